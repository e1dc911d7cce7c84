import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * Covers pausing from the title: hiding the canvas behind another screen pauses the game into
 * state 38 and clears the held up flag. The right soft key then restores the stored title state
 * (101) and resets hideCount.
 */
public class PauseTest {
	@Test
	public void hidingPausesOnceAndTheRightSoftKeyResumes() throws Exception {
		Game.choose(1);
		Display display = Display.getDisplay(iApp.instance);
		Game.set("upPressed", Boolean.TRUE);
		display.setCurrent(new Form("call"));
		Game.waitFor("the game pauses", () -> Game.state() == 38);
		// A second hideNotify, sent while already paused, must not overwrite pausedState with 38.
		Game.canvas.hideNotify();
		assertEquals("the screen is stored once", (byte) 101, Game.staticField("pausedState"));
		assertFalse((Boolean) Game.get("upPressed"));
		display.setCurrent(Game.canvas);
		Game.waitFor("the canvas is back", () -> display.getCurrent() == Game.canvas);
		assertEquals(38, Game.state());
		Game.key(-7);
		assertEquals(101, Game.state());
		assertEquals(0, Game.get("hideCount"));
	}
}
