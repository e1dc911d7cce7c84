/*
 * Checks the title menu through Game.choose and key presses. Up from option 0 wraps to 4 and right
 * wraps back to 0. Keys are ignored while the title animation's state is 0. The sound question
 * (103) switches soundOn. Help (102) scrolls on its own. Option 1 gets "not sent" from SmsSender
 * and so comes back to the title with purchase status 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleTest {
	private static int selection() {
		return ((Number) Game.get("titleSelection")).intValue();
	}

	@Test
	public void choosingWrapsAndWaitsForTheAnimation() throws Exception {
		Game.choose(0);
		SpriteSheet title = (SpriteSheet) Game.get("titleAnimation");
		Game.key(-1);
		assertEquals(4, selection());
		assertEquals(4, ((SpriteSheet) Game.get("titleOptions")).getState());
		Game.key(-4);
		assertEquals(0, selection());
		// State 0 of the title animation makes keys wait; setting it back to 1 afterwards lets
		// later tests move the selection.
		title.setState(0);
		Game.key(-2);
		assertEquals("keys wait for the first animation", 0, selection());
		title.setState(1);
	}

	@Test
	public void soundQuestionTurnsTheMusicOffAndOn() throws Exception {
		Game.choose(2);
		Game.key(-5);
		assertEquals(103, Game.state());
		Game.key(-7);
		assertEquals(101, Game.state());
		assertEquals((byte) 0, Game.staticField("soundOn"));
		Game.key(-5);
		Game.key(-6);
		assertEquals(101, Game.state());
		assertEquals((byte) 1, Game.staticField("soundOn"));
	}

	@Test
	public void helpScrollsByItselfAndFireReturns() throws Exception {
		Game.choose(3);
		Game.key(53);
		assertEquals(102, Game.state());
		Menu help = (Menu) Game.get("helpMenu");
		assertTrue(help.items.length > help.rows);
		Game.waitFor("the help text scrolls", () -> help.scrollIndex > 0);
		Game.key(-5);
		assertEquals(101, Game.state());
	}

	@Test
	public void unsentActivationReturnsToTheTitle() throws Exception {
		Game.choose(1);
		Game.key(-6);
		assertEquals(99, Game.state());
		Game.key(-7);
		assertEquals(101, Game.state());
		// SmsSender answers "not sent" unless a test sets it, so the second press leads to the
		// failure message.
		Game.key(-6);
		Game.key(-6);
		assertEquals(14, Game.state());
		assertEquals(1, Game.get("purchaseStatus"));
		assertEquals("\u77ed\u4fe1\u53d1\u9001\u5931\u8d25!", ((String[]) Game.staticField("storyLines"))[0].trim());
		Game.waitFor("the title returns", () -> Game.state() == 101);
		// A second try must still reach the field mode, which shows the frame loop survived the
		// first failure.
		Game.key(-6);
		Game.waitFor("the frame loop still runs at a second try", () -> Game.uiMode() == 5);
		Game.key(-7);
	}
}
