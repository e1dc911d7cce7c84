import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The system menu (save, load, sound, back to the main menu) and the continue from the title. */
public class SystemMenuTest {
	@BeforeClass
	public static void talkToTheElder() throws Exception {
		Game.newGame();
		Game.walk(-1, () -> Game.state() == 12);
		Game.pageToField();
	}

	/** Opens the system menu from the field and chooses the option. */
	private static void system(int option) {
		Game.menu(5);
		assertEquals(18, Game.state());
		Game.paint();
		for (int i = 0; i < option; i++) {
			Game.key(-2);
		}
		Game.key(-5);
	}

	/** Saves through the system menu and returns what the save holds. */
	private static String save() throws Exception {
		system(0);
		assertEquals(14, Game.state());
		assertEquals("\u6e38\u620f\u5df2\u4fdd\u5b58", ((String[]) Game.staticField("storyLines"))[0].trim());
		String saved = game();
		Game.pageToField();
		return saved;
	}

	/** Spends the save's seeds and herb, so that only a load can bring them back. */
	private static void change(String saved) throws Exception {
		Game.player().money = 1;
		Game.menu(2);
		Game.key(-5);
		Game.key(-5);
		Game.key(-7);
		Game.key(-7);
		assertNotEquals(saved, game());
	}

	private static void waitForTheLoad() throws Exception {
		Game.waitFor("the saved game is back", () -> !(Boolean) Game.get("hasSave") && Game.state() == 11
				&& Game.uiMode() == 5);
	}

	/** What a save holds: position, stats, inventory, skills, equipment, quest lines and variables. */
	private static String game() {
		Actor p = Game.player();
		StringBuilder text = new StringBuilder("at " + p.worldX + "," + p.worldY + " facing " + p.direction + " level " + p.level
				+ " exp " + p.exp + " seeds " + p.money + " hp " + p.hp + "/" + p.maxHp + " mp " + p.mp + "/" + p.maxMp
				+ " attack " + p.attack + " defence " + p.defense + " items " + Game.get("inventory") + " skills "
				+ Game.get("skillCount") + " equipment " + Game.get("equipCount") + " quests "
				+ Arrays.toString((String[]) Game.get("questLog")) + " variables");
		for (Object entry : (Vector) Game.get("entries")) {
			if (((Entry) entry).value != 0) {
				text.append(" " + ((Entry) entry).name + "=" + ((Entry) entry).value);
			}
		}
		return text.toString();
	}

	@Test
	public void loadBringsBackTheSavedGame() throws Exception {
		Game.player().money = 777;
		String saved = save();
		change(saved);
		system(1);
		waitForTheLoad();
		assertEquals(saved, game());
	}

	@Test
	public void soundTogglesTheMusicAndItsLabel() {
		system(2);
		Menu options = (Menu) Game.get("optionMenu");
		assertEquals("\u97f3\u6548\uff1a\u5173", options.items[2]);
		assertEquals((byte) 0, Game.staticField("soundOn"));
		Game.key(-7);
		Game.key(-5);
		options = (Menu) Game.get("optionMenu");
		assertEquals("the label shows the setting", "\u97f3\u6548\uff1a\u5173", options.items[2]);
		Game.key(-2);
		Game.key(-2);
		Game.key(-5);
		assertEquals("\u97f3\u6548\uff1a\u5f00", options.items[2]);
		assertEquals((byte) 1, Game.staticField("soundOn"));
		Game.key(-7);
		Game.key(-7);
		assertEquals(11, Game.state());
	}

	@Test
	public void backToTheMainMenuRestartsAndContinueBringsBackTheSavedGame() throws Exception {
		Game.player().money = 888;
		String saved = save();
		change(saved);
		system(3);
		Game.idle();
		assertEquals("the start script placed the player", 7 * 16, Game.player().worldX);
		assertEquals(500, Game.player().money);
		Game.call("loadMainResources");
		Game.choose(1);
		Game.key(-5);
		waitForTheLoad();
		assertEquals(saved, game());
	}
}
