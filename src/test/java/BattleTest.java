/*
 * Plays one battle with 小妖 as tests that share one game in name order: a collects the old man's
 * gifts, walks into map 2, meets the monster and checks the wheel keys and the HUD pixels; b to e
 * use the item, shop, skill and fight commands; f wins with no pending script. The phases vector,
 * filled through Game.record, collects each currentPhase, so tests can check the order of battle
 * phases.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One battle with 小妖 on map 2, after the old man's skill and herb: the wheel and its five commands. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
	/** Every currentPhase seen since the last clear, without repeats. */
	static final Vector phases = new Vector();

	@Test
	public void a_scriptStartsTheBattleAndTheWheelSteps() throws Exception {
		Game.newGame();
		// Walking moves a pixel a frame: short frames keep the walks short.
		GameCanvas.frameDelay = 5;
		// The first walk up ends in the old man's dialog; pageToField pages through it and his
		// gifts.
		Game.walk(-1, () -> Game.state() != 11);
		Game.pageToField();
		Game.walkTo(5, 6, false);
		Game.walkTo(5, 1, true);
		Game.walkTo(7, 1, false);
		Game.walk(-1, () -> ((Number) Game.get("mapCols")).intValue() == 20);
		Game.pageToField();
		// From here each new currentPhase value is added to phases.
		Game.record("currentPhase", phases);
		Game.meet("小妖");
		assertEquals("小妖", Game.monster().name);
		assertEquals("/win1.s", Game.get("pendingScript"));
		for (String image : new String[] {"battleBackground", "statusPanelImage", "commandWheelImage", "hpBarImage", "mpBarImage",
				"enemyBarImage", "enemyPanelImage", "commandCenter0", "commandHighlight4"}) {
			assertNotNull(image, Game.get(image));
		}
		assertTrue((Boolean) Game.get("showCommandWheel"));
		Menu wheel = Game.battleMenu();
		assertEquals(5, wheel.items.length);
		// The wheel is a ring of five: -4 and -2 step forward, -1 and -3 step back, wrapping, e.g.
		// 0 back to 4 and 4 forward to 0.
		int[] keys = {-4, -1, -1, -2, -3, -4};
		int[] selected = {1, 0, 4, 0, 4, 0};
		for (int i = 0; i < keys.length; i++) {
			Game.key(keys[i]);
			assertEquals("after key " + i, selected[i], wheel.selected);
		}
		// the HUD: the monster's name, hp/mp numbers and bars (black covers the missing share)
		Actor player = Game.player();
		// Paints once at full hp and mp, then again at half with an empty monster name, and
		// compares pixels.
		int[] full = Game.paint();
		String name = Game.monster().name;
		player.hp = player.maxHp / 2;
		player.mp = player.maxMp / 2;
		Game.monster().name = "";
		int[] half = Game.paint();
		Game.monster().name = name;
		player.hp = player.maxHp;
		player.mp = player.maxMp;
		// Pixel 140,277 is in the right half of the hp bar: red when full, black at half, while x
		// 60 stays red; row 300 is the blue mp bar.
		assertEquals(0xffdc2828, full[277 * 240 + 140]);
		assertEquals(0xff000000, half[277 * 240 + 140]);
		assertEquals(0xffdc2828, half[277 * 240 + 60]);
		assertEquals(0xff2850dc, full[300 * 240 + 140]);
		assertEquals(0xff000000, half[300 * 240 + 140]);
		// Rows 15..35 hold the name, and rows 258..274 and 281..297 the hp and mp numbers.
		assertTrue("the name", differ(full, half, 15, 35));
		assertTrue("the hp and mp numbers", differ(full, half, 258, 274) && differ(full, half, 281, 297));
	}

	/** Whether the two screens differ in rows top..bottom, left half. */
	static boolean differ(int[] a, int[] b, int top, int bottom) {
		// Screens are 240 px wide, row-major, so pixel x,y sits at y * 240 + x.
		for (int y = top; y < bottom; y++) {
			for (int x = 0; x < 120; x++) {
				if (a[y * 240 + x] != b[y * 240 + x]) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void b_itemHealsAndIsUsedUp() throws Exception {
		// Hp 50 lets the herb's heal of 200 show the cap at maxHp.
		Game.player().hp = 50;
		// Command 3 opens the item list (25), one row per inventory entry; fire asks to confirm
		// (26) and fire again uses the item.
		Game.command(3);
		assertEquals(25, Game.state());
		int count = inventory().size();
		assertEquals(count, ((Menu) Game.get("itemMenu")).items.length);
		Game.key(-5);
		assertEquals(26, Game.state());
		assertEquals("使用物品", confirmMenu().title);
		Game.key(-5);
		assertEquals(25, Game.state());
		assertEquals("herb 0 heals 200, up to maxHp", Game.player().maxHp, Game.player().hp);
		assertEquals(count - 1, inventory().size());
		// -7 leaves the list back to the wheel (19).
		Game.key(-7);
		assertEquals(19, Game.state());
		assertTrue((Boolean) Game.get("showCommandWheel"));
	}

	@Test
	public void c_battleShopBuysOrOffersCoins() throws Exception {
		// Command 2 opens the battle shop (27), whose rows show the prices from itemPrices.
		Game.command(2);
		assertEquals(27, Game.state());
		String[] rows = ((Menu) Game.get("battleShopMenu")).items;
		int[] prices = (int[]) Game.staticField("itemPrices");
		assertEquals(prices.length, rows.length);
		for (int i = 0; i < rows.length; i++) {
			assertTrue(rows[i], rows[i].contains("-" + prices[i] + "颗"));
		}
		int money = Game.player().money;
		int count = inventory().size();
		// Fire asks to confirm (41); the second fire buys item 0, which is appended to the
		// inventory as "0".
		Game.key(-5);
		assertEquals(41, Game.state());
		assertEquals("战斗购买物品", confirmMenu().title);
		Game.key(-5);
		Game.waitFor("back in the shop", () -> Game.state() == 27);
		assertEquals(money - prices[0], Game.player().money);
		assertEquals(count + 1, inventory().size());
		assertEquals("0", inventory().lastElement());
		// One seed short turns the next purchase into the 5000-seed offer; declining leaves money
		// and inventory as they were.
		Game.player().money = prices[0] - 1;
		Game.key(-5);
		assertEquals(41, Game.state());
		assertEquals("购买5000葫芦籽", confirmMenu().title);
		Game.key(-2);
		Game.key(-5);
		assertEquals(27, Game.state());
		assertEquals(prices[0] - 1, Game.player().money);
		assertEquals(count + 1, inventory().size());
		Game.key(-7);
		assertEquals(19, Game.state());
	}

	@Test
	public void d_skillsAreLockedUntilBoughtThenCostManaAndHit() throws Exception {
		// Command 4 opens the skill list (32); while skillsUnlocked is 0, fire offers the skill
		// book instead of casting.
		Game.command(4);
		assertEquals(32, Game.state());
		Game.key(-5);
		assertEquals(41, Game.state());
		assertEquals("购买技能秘籍", confirmMenu().title);
		Game.key(-5);
		Game.waitFor("back to the skill list", () -> Game.state() == 32);
		assertEquals("not sent: still locked", 0, Game.get("skillsUnlocked"));
		Game.key(-5);
		assertEquals("购买技能秘籍", confirmMenu().title);
		SmsSender.setSent(true);
		// The flag is reset in finally, so later tests see failed sends.
		try {
			Game.key(-5);
			Game.waitFor("back to the skill list", () -> Game.state() == 32);
		} finally {
			SmsSender.setSent(false);
		}
		assertEquals(2, Game.get("skillsUnlocked"));

		// 9 mp is below the cost of 10 (40 falls to 30 below), so the cast fails with a message
		// and costs nothing.
		Game.player().mp = 9;
		Game.key(-5);
		assertEquals(19, Game.state());
		assertEquals("法力不足！", ((String[]) Game.get("popupLines"))[0]);
		assertEquals(9, Game.player().mp);

		Game.player().mp = 40;
		Actor monster = Game.monster();
		monster.hp = monster.maxHp;
		Game.command(4);
		phases.clear();
		Game.key(-5);
		// phase 58 starts at once: the flash /rf.i and the effect of /m01.r
		Skill skill = (Skill) Game.get("currentSkill");
		assertTrue((Boolean) Game.staticField("skillActive"));
		assertNotNull(Game.staticField("skillFlashImage"));
		assertEquals(30, Game.player().mp);
		assertEquals("火球术", skill.name);
		assertEquals(5, skill.steps);
		// Phase 53 applies the damage held in attackValue; the wheel helper waits for the round to
		// end.
		Game.waitFor("the damage", () -> phases.contains(53));
		int hit = ((Number) Game.get("attackValue")).intValue();
		Game.wheel();
		assertTrue("phases " + phases, phases.contains(52) && phases.indexOf(52) < phases.indexOf(53));
		assertTrue("the effect moved", skill.step > 0);
		assertEquals(monster.maxHp - hit, monster.hp);
		assertFalse((Boolean) Game.staticField("skillActive"));
	}

	@Test
	public void e_fightRoundHitsBothSides() throws Exception {
		Actor monster = Game.monster();
		monster.hp = monster.maxHp;
		int hp = Game.player().hp;
		int energy = monster.mp;
		phases.clear();
		Game.command(0);
		Game.wheel();
		// Phase -1 entries are dropped; a fight round passes through 52 to 55 in order.
		Vector seen = new Vector(phases);
		seen.removeIf(phase -> phase.equals(-1));
		assertEquals("[52, 53, 54, 55]", seen.toString());
		assertEquals(monster.maxHp - ((Number) Game.get("attackValue")).intValue(), monster.hp);
		assertEquals(hp - ((Number) Game.get("damageToPlayer")).intValue(), Game.player().hp);
		// A round drains a tenth of the monster's maxMp, floored at 0: mp 5 with maxMp 100 becomes
		// 0.
		assertEquals(Math.max(0, energy - monster.maxMp / 10), monster.mp);
	}

	@Test
	public void f_victoryWithoutAScriptRemovesTheMonster() throws Exception {
		// as after 'D' without a script (fight2.s); 小妖 has no defeat script
		Game.set("pendingScript", null);
		// One hp, so a single attack wins.
		Game.monster().hp = 1;
		Game.states.clear();
		Game.command(0);
		Game.waitFor("the summary", () -> Game.state() == 14 && Game.message().contains("经验增加"));
		Game.pageToField();
		assertNull(Game.actor("小妖"));
		// Byte 110 is win1.s's splash, which does not run here.
		assertFalse("win1.s did not run", Game.states.contains(Byte.valueOf((byte) 110)));
		assertEquals("老人托你去村北除掉小妖", ((String[]) Game.get("questLog"))[1]);
	}

	static Vector inventory() {
		return (Vector) Game.get("inventory");
	}

	static Menu confirmMenu() {
		return (Menu) Game.get("confirmMenu");
	}
}
