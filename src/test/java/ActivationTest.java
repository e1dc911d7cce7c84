/*
 * Checks activation from main menu entry 0: with sends set to succeed, the success message shows,
 * purchase status 3 is written to the save store, and a new game starts without a save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ActivationTest {
	@Test
	public void sentActivationStartsANewGameAndIsRemembered() throws Exception {
		Game.choose(0);
		Game.key(-5);
		assertEquals(99, Game.state());
		SmsSender.setSent(true);
		Game.key(-6);
		assertTrue(((String[]) Game.staticField("storyLines"))[0].startsWith("\u77ed\u4fe1\u53d1\u9001\u6210\u529f"));
		SaveStore store = new SaveStore();
		store.open("abcd");
		// The first byte of record 1 in store abcd holds the status that a fresh GameCanvas reads
		// back below.
		assertEquals(3, store.read(1)[0]);
		store.close();
		Game.waitFor("the new game starts", () -> Game.state() != 14);
		assertEquals(3, Game.get("purchaseStatus"));
		assertFalse((Boolean) Game.get("hasSave"));
		assertEquals("a later canvas finds the record", 3, Game.get(new GameCanvas(), "purchaseStatus"));
	}
}
