import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void logoGivesWayToTheTitle() throws Exception {
		Game.start();
		Game.waitFor("the title shows", () -> Game.states.contains(Byte.valueOf((byte) 101)));
		int logo = Game.states.indexOf(Byte.valueOf((byte) 100));
		assertTrue("the logo came first: " + Game.states, logo >= 0 && logo < Game.states.indexOf(Byte.valueOf((byte) 101)));
	}
}
