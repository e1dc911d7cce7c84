/*
 * Plays one new game in which the player walks up into the elder's dialog and pages back to the
 * field, then opens each game-menu entry and checks the lists built from the game state. Every
 * test ends in backToTheField, which presses the right soft key twice: the detail screen goes back
 * to the menu (16), then the menu to the field (11). The next test therefore starts on the idle
 * field. The tests change shared state, such as the player's hp and the inventory, and do not
 * restore it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game menu's lists on a new game, after the elder has handed over his skill and a herb. */
public class GameMenuTest {
	@BeforeClass
	public static void talkToTheElder() throws Exception {
		Game.newGame();
		// Holding up ends once state 12 (a dialog) appears, that is, once the player has walked
		// into the elder. pageToField then fires through the dialog until the field takes keys
		// again.
		Game.walk(-1, () -> Game.state() == 12);
		Game.pageToField();
	}

	private static void backToTheField() {
		Game.key(-7);
		assertEquals(16, Game.state());
		Game.key(-7);
		assertEquals(11, Game.state());
	}

	@Test
	public void questsListTheQuestLinesSetSoFar() {
		Game.menu(0);
		assertEquals(40, Game.state());
		Game.paint();
		Menu quests = (Menu) Game.get("detailMenu");
		String[] lines = {"\u5230\u6751\u91cc\u627e\u8001\u4eba\u6253\u542c\u6d88\u606f", "\u8001\u4eba\u6258\u4f60\u53bb\u6751\u5317\u9664\u6389\u5c0f\u5996"};
		assertArrayEquals("the 28 empty slots are left out", lines, quests.items);
		assertArrayEquals(lines, (String[]) Game.get("listItems"));
		// Down moves both the selection and detailOffset to 1. At the last entry a second down
		// leaves them there, and up brings both back to 0.
		Game.key(-2);
		assertEquals(1, quests.selected);
		assertEquals(1, Game.get("detailOffset"));
		Game.key(-2);
		assertEquals("the last entry stays", 1, quests.selected);
		Game.key(-1);
		assertEquals(0, quests.selected);
		assertEquals(0, Game.get("detailOffset"));
		backToTheField();
	}

	@Test
	public void statusShowsThePlayer() {
		// The money is written before the screen opens, so the status line shows 1234, which shows
		// that the lines are built from the player's fields when the screen opens.
		Game.player().money = 1234;
		Game.menu(1);
		assertEquals(17, Game.state());
		Game.paint();
		assertArrayEquals(new String[] {"\u7ecf\u9a8c\uff1a\u963f\u9752 (1\u7ea7)", "\u846b\u82a6\u7c7d\uff1a1234", "\u751f\u547d\uff1a120/120",
				"\u6cd5\u529b\uff1a40/40", "\u6b66\u5668\uff1a\u7a7a", "\u62a4\u5177\uff1a\u7a7a", "\u653b/\u9632\uff1a30/10"},
				((Menu) Game.get("statusMenu")).items);
		// Fire on the status screen returns to the game menu (16). The selection is still on entry
		// 1, so a second fire reopens the status screen.
		Game.key(-5);
		assertEquals(16, Game.state());
		Game.key(-5);
		assertEquals(17, Game.state());
		backToTheField();
	}

	@Test
	public void theHerbIsUsedOnlyAfterConfirmation() {
		Actor player = Game.player();
		Vector inventory = (Vector) Game.get("inventory");
		// hp is dropped to 1 so that the healing shows, and so that its cap at maxHp (120) can be
		// checked.
		player.hp = 1;
		Game.menu(2);
		assertEquals(24, Game.state());
		Game.paint();
		Menu items = (Menu) Game.get("itemMenu");
		assertArrayEquals(new String[] {"\u91ce\u6c99\u68d8"}, items.items);
		assertEquals("\u8840\u56de\u590d200", items.title);
		Game.key(-5);
		assertEquals(23, Game.state());
		Game.paint();
		assertEquals("\u4f7f\u7528\u7269\u54c1", ((Menu) Game.get("confirmMenu")).title);
		// Down moves the confirmation to its second answer, so fire declines, and the list comes
		// back with the herb (inventory still [0]).
		Game.key(-2);
		Game.key(-5);
		assertEquals("no keeps the herb", 24, Game.state());
		assertEquals("[0]", inventory.toString());
		assertEquals(1, player.hp);
		// The first fire reopens the confirmation on its first answer and the second fire accepts
		// it. The herb heals from 1 to 120, not beyond.
		Game.key(-5);
		Game.key(-5);
		assertEquals(24, Game.state());
		assertEquals("healed up to the maximum", 120, player.hp);
		assertEquals(0, inventory.size());
		assertEquals(0, items.items.length);
		assertEquals("\u6ca1\u6709\u4efb\u4f55\u7269\u54c1", items.title);
		// With the bag empty, fire stays on the list (24) and opens no confirmation.
		Game.key(-5);
		assertEquals("an empty bag asks nothing", 24, Game.state());
		backToTheField();
	}

	@Test
	public void skillsShowTheSelectedSkillsDescription() {
		Game.menu(4);
		assertEquals(28, Game.state());
		Game.paint();
		Menu skills = (Menu) Game.get("skillListMenu");
		assertArrayEquals(new String[] {"\u706b\u7403\u672f"}, skills.items);
		String description = "\u8017" + "10\u6cd5\u529b\uff0c\u706b\u7403\u4f24\u654c";
		assertEquals(description, skills.title);
		// The skill list has only one entry, so down keeps the selection and the title keeps the
		// same description.
		Game.key(-2);
		assertEquals(description, skills.title);
		backToTheField();
	}
}
