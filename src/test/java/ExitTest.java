/*
 * Confirming main menu entry 4 closes the music player and clears iApp.instance.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest {
	@Test
	public void exitClosesTheMusicAndEndsTheMidlet() throws Exception {
		Game.choose(4);
		MusicPlayer music = (MusicPlayer) Game.staticField("musicPlayer");
		assertNotNull(music.player);
		Game.key(-5);
		assertNull(iApp.instance);
		assertNull(music.player);
	}
}
