/*
 * Checks two start-up rules: the state log records the logo state (100) before the title state
 * (101), and decodeUtf8 drops a leading byte order mark but keeps the rest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class StartTest {
	@Test
	public void logoGivesWayToTheTitle() throws Exception {
		Game.start();
		Game.waitFor("the title shows", () -> Game.states.contains(Byte.valueOf((byte) 101)));
		int logo = Game.states.indexOf(Byte.valueOf((byte) 100));
		assertTrue("the logo came first: " + Game.states, logo >= 0 && logo < Game.states.indexOf(Byte.valueOf((byte) 101)));
	}

	@Test(timeout = 10000)
	public void textDataLosesOnlyItsByteOrderMark() throws Exception {
		Game.start();
		byte[] text = "\ufeff\u5c0f\u5996\r\n".getBytes("UTF-8");
		assertEquals("\u5c0f\u5996\r\n", GameCanvas.decodeUtf8(text, 0, text.length));
		// The first seven bytes hold the 3-byte mark, the first 3-byte character and one byte of
		// the second, so only the first character comes back.
		assertEquals("a sequence cut short ends the text", "\u5c0f", GameCanvas.decodeUtf8(Arrays.copyOf(text, 7), 0, 7));
	}
}
