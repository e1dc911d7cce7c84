/*
 * Plays the village as tests that share one game in name order: a checks that a new game loads the
 * map before the field, places the player and the old man and draws them; b walks into him and
 * checks each state and gift his script records; c takes his other branch by bump and by fire; d
 * plays a script with a long dialog; e sets the win flags and checks his reward. The helpers page
 * through the dialogs that his random turns restart while the two boxes overlap.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One play-through of the village: the new game, the walk up to the old man and the talks with him. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldTest {
	/**
	 * His first dialog; after it, his script sets entry b0 to 1.
	 */
	static final String FIRST = "少侠请留步！村北来了妖怪，这本秘籍和草药你拿去防身。";
	/**
	 * The two later lines, picked by the value of entry b3.
	 */
	static final String[] AGAIN = {"村北的大妖刀枪不入，千万别去招惹。", "村西长着草药，可以去采。"};

	static String dialog() {
		return String.join("", (String[]) Game.staticField("dialogLines"));
	}

	static String[] quests() {
		return (String[]) Game.get("questLog");
	}

	static boolean saved() {
		// A save exists once store S1 is listed; listRecordStores gives null when there are no
		// stores.
		String[] stores = RecordStore.listRecordStores();
		return stores != null && Arrays.asList(stores).contains("S1");
	}

	/** Whether text is drawn on the bottom wall row (y 304..319) between x0 and x1. */
	static boolean labelIn(int[] rgb, int x0, int x1) {
		// The wall colour is sampled mid-row, so any other pixel in the range counts as text.
		int wall = rgb[312 * 240 + 120];
		for (int y = 304; y < 320; y++) {
			for (int x = x0; x < x1; x++) {
				if (rgb[y * 240 + x] != wall) {
					return true;
				}
			}
		}
		return false;
	}

	/** Waits until a dialog is shown and recorded. */
	static void dialogShown(String what) throws Exception {
		// Requires 12 to be the last recorded state too, so the recorder has caught up.
		Game.waitFor(what, () -> Game.state() == 12 && Game.states.lastElement().equals((byte) 12));
	}

	/**
	 * While the player's box overlaps the old man's (the bump stops it up to 6 px inside), his
	 * random turns in run() case 11 bump into the player and run his script again. This fires
	 * through such dialogs until the field has been idle for two frames.
	 */
	static void pageToField() throws Exception {
		// since holds the time field state 11 in uiMode 5 was first seen; any other state resets
		// it, so 200 ms of unbroken field are needed.
		long[] since = {0};
		Game.waitFor("the field", () -> {
			if (Game.state() == 12) {
				Game.key(-5);
			}
			if (Game.state() != 11 || Game.uiMode() != 5) {
				since[0] = 0;
			} else if (since[0] == 0) {
				since[0] = System.currentTimeMillis();
			}
			return since[0] != 0 && System.currentTimeMillis() - since[0] > 200;
		});
	}

	/**
	 * Ends the dialog and holds the down arrow: the player moves once the script is done. No
	 * dialog may come before that (he can start again only once the script is done). Then it
	 * walks on until the player is clear of the old man, firing through any dialog he starts.
	 */
	static void stepBack() throws Exception {
		int start = Game.player().worldY;
		// Clear once the player is 12 px below the old man.
		int clear = Game.actor("老人").worldY + 12;
		Game.key(-5);
		Game.canvas.keyPressed(-2);
		try {
			// Stops when the player moves down or a dialog appears, which the assert then rejects.
			Game.waitFor("the end of the script", () -> Game.player().worldY > start || Game.state() == 12);
			assertTrue("the rest of the script shows no dialog", Game.player().worldY > start);
			Game.waitFor("the step back", () -> {
				if (Game.state() == 12) {
					Game.key(-5);
					// After each dialog, the down key is pressed again before walking on.
					Game.canvas.keyPressed(-2);
				}
				return Game.player().worldY >= clear;
			});
		} finally {
			Game.canvas.keyReleased(-2);
		}
		pageToField();
	}

	@Test
	public void a_newGameRunsTheStartScriptIntoTheVillage() throws Exception {
		Game.newGame();
		assertTrue("the map loads before the field: " + Game.states, Game.states.indexOf((byte) 13) < Game.states.indexOf((byte) 11));
		assertEquals(15, Game.staticField("mapCols"));
		assertEquals(20, Game.staticField("mapRows"));
		Actor player = Game.player();
		// Tiles are 16 px: tile 7,10 is 112,160.
		assertEquals("'0' places the player on tile 7,10", 112, player.worldX);
		assertEquals(160, player.worldY);
		Actor npc = Game.actor("老人");
		assertEquals("'<' spawns the old man on tile 7,5", 112, npc.worldX);
		assertEquals(80, npc.worldY);
		assertEquals("到村里找老人打听消息", quests()[0]);
		int[] rgb = Game.paint();
		// Grass is sampled at 40,200; the pixel 8 px into each actor's tile must differ from it.
		int grass = rgb[200 * 240 + 40];
		assertNotEquals("the player is drawn", grass, rgb[(160 + 8) * 240 + 112 + 8]);
		assertNotEquals("the old man is drawn", grass, rgb[(80 + 8) * 240 + 112 + 8]);
		assertTrue("the left soft-key label", labelIn(rgb, 0, 40));
		assertTrue("the right soft-key label", labelIn(rgb, 200, 240));
	}

	@Test
	public void b_walkingUpIntoTheOldManTalksAndHisScriptGoesOn() throws Exception {
		assertFalse(saved());
		Actor player = Game.player();
		Actor npc = Game.actor("老人");
		Game.hold(-1, "the bump opens his dialog", () -> Game.state() == 12);
		assertEquals("the up arrow walks straight up", 112, player.worldX);
		// The player stops below him and above y 100.
		assertTrue("the old man blocks the way: " + player.worldY, player.worldY < 100 && player.worldY > npc.worldY);
		// y equals worldY, as the village does not scroll.
		assertEquals("the village does not scroll", player.worldY, player.y);
		int stop = player.worldY;
		assertEquals("老人", Game.get("speakerName"));
		assertEquals(2, ((String[]) Game.staticField("dialogLines")).length);
		assertEquals(FIRST, dialog());
		dialogShown("the dialog is recorded");
		Game.key(-5);
		assertEquals("fire on the last page ends the dialog", 11, Game.state());
		// Idling, a 300 ms pause and idling again let the script finish.
		Game.idle();
		Thread.sleep(300);
		Game.idle();
		List after = Game.statesSince(Game.states.lastIndexOf((byte) 12) + 1);
		// After the dialog: field, message, field, message, field, then 36 for the step back, then
		// field.
		assertEquals("the gift messages, then the step back; ';' stops before the other branch", Arrays.asList((byte) 11, (byte) 14, (byte) 11, (byte) 14, (byte) 11, (byte) 36, (byte) 11), after);
		assertEquals("'N0' teaches skill 0", (byte) 1, Game.get("skillCount"));
		assertEquals("'50' gives item 0", Arrays.asList("0"), new Vector((Vector) Game.staticField("inventory")));
		assertEquals("老人托你去村北除掉小妖", quests()[1]);
		assertEquals(Integer.valueOf(1), Game.entry("b0"));
		// 16 px is one tile.
		assertEquals("'Fd,1' steps the player one tile back down", stop + 16, player.worldY);
		assertTrue("'U' saves", saved());
	}

	@Test
	public void c_bumpAndFireFacingHimTakeTheOtherBranch() throws Exception {
		Game.hold(-1, "the second bump", () -> Game.state() == 12);
		assertEquals("'[' picks b3, '9b3=..' without a label skips to 'a'", AGAIN[Game.entry("b3")], dialog());
		pageToField();
		Game.key(-5);
		Game.waitFor("fire facing him talks", () -> Game.state() == 12);
		assertEquals(AGAIN[Game.entry("b3")], dialog());
		stepBack();
		assertEquals("':bye' skips the reward branch", Integer.valueOf(0), Game.entry("b2"));
	}

	@Test
	public void d_aLongDialogPagesTwoLinesAtATime() throws Exception {
		// The long text wraps into at least five lines.
		Game.play("1老人,一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十,/-", "4下一行,300");
		Game.waitFor("the dialog", () -> Game.state() == 12);
		int lines = ((String[]) Game.staticField("dialogLines")).length;
		assertTrue("wrapped into several pages: " + lines, lines >= 5);
		int presses = 0;
		while (Game.state() == 12) {
			assertEquals(12, Game.state());
			Game.key(-5);
			presses++;
			if (Game.state() == 12) {
				// Each fire moves the first shown line on by two, stopping at lines - 2 so the
				// last page still shows two: with 7 lines it goes 2, 4, then 5.
				assertEquals("two lines a page", Math.min(2 * presses, lines - 2), Game.get("dialogLine"));
			}
		}
		// Two lines a page, so presses equal the pages rounded up: 7 lines take 4.
		assertEquals((lines + 1) / 2, presses);
		Game.waitFor("the script goes on after the dialog", () -> Game.state() == 14);
		Game.idle();
	}

	@Test
	public void e_afterTheWinHeRewardsThePlayer() throws Exception {
		((Vector) Game.staticField("inventory")).addElement("1");
		for (Object entry : (Vector) Game.staticField("entries")) {
			if (((Entry) entry).name.equals("b1")) {
				((Entry) entry).value = 1;
			}
		}
		Actor player = Game.player();
		// Hp 50 shows that the level-up restores hp to the new maxHp.
		player.hp = 50;
		int talk = Game.states.size();
		Game.hold(-1, "the bump", () -> Game.state() == 12);
		assertEquals("你果然除掉了小妖！把采到的蛇舌草给我，我再传你些功力。", dialog());
		dialogShown("the dialog is recorded");
		stepBack();
		// The first eight states after the bump: dialog, message, animation 112 and the level-up
		// message, each followed by the field.
		List after = Game.statesSince(talk).subList(0, 8);
		assertEquals("'P1,true' says so, 'k' plays the animation (112), then the level-up message",
				Arrays.asList((byte) 12, (byte) 11, (byte) 14, (byte) 11, (byte) 112, (byte) 11, (byte) 14, (byte) 11), after);
		assertEquals("'P1' takes the herb", Arrays.asList("0"), new Vector((Vector) Game.staticField("inventory")));
		assertEquals("']' levels up", 2, player.level);
		// At level 2 maxHp is 132, the same as after the battle win.
		assertEquals(132, player.maxHp);
		assertEquals(player.maxHp, player.hp);
		assertEquals(Integer.valueOf(1), Game.entry("b2"));
		assertEquals("老人传你功力，等级提升", quests()[2]);
	}
}
