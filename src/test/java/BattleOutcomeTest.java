/*
 * Plays map 2's battle endings as one game, with each test going on from where the previous one
 * stopped, so the name order matters: a flees from 小妖 until it works, b beats it and checks the
 * level-up numbers and win1.s, c loses to 大妖 and lets the revive purchase fail, d declines revive,
 * and e calls refreshStatus by reflection. The canvas, the Game helpers and the SmsSender flag
 * carry over between tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** How battles end on map 2: fleeing from 小妖, beating it (fight1.s, win1.s), losing to 大妖 (fight2.s). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleOutcomeTest {
	@Test
	public void a_fleeingWorksAboutHalfTheTime() throws Exception {
		Game.newGame();
		// Walking moves a pixel a frame: short frames keep the walks short.
		GameCanvas.frameDelay = 5;
		// The route from the start to the door, then up into map 2, which is recognised by its 20
		// columns.
		Game.walkTo(5, 1, false);
		Game.walkTo(7, 1, false);
		Game.walk(-1, () -> ((Number) Game.get("mapCols")).intValue() == 20);
		Game.pageToField();
		Game.meet("小妖");
		int failures = 0;
		int[] field = {-1, -1};
		// At most 30 failed flees, so a broken flee chance fails the assertion below rather than
		// looping on.
		while (field[0] != 11 && failures < 30) {
			// Topping up hp keeps the counterattacks after failed flees from ending the battle.
			if (Game.player().hp < 60) {
				Game.player().hp = Game.player().maxHp;
			}
			int hp = Game.player().hp;
			// Cleared so the failure check sees only this round's popup.
			Game.set("popupLines", null);
			Game.command(1);
			Game.waitFor("the flee outcome", () -> {
				field[0] = Game.state();
				field[1] = Game.uiMode();
				// Stops on either outcome: back on the field (11), or the wheel ready for the next
				// command.
				return field[0] == 11 || Game.wheelReady();
			});
			// Still in battle state 19 means the flee failed and the monster hit back for
			// damageToPlayer.
			if (field[0] == 19) {
				failures++;
				assertEquals("撤退失败！", ((String[]) Game.get("popupLines"))[0]);
				assertEquals("the monster's turn", hp - ((Number) Game.get("damageToPlayer")).intValue(), Game.player().hp);
			} else {
				assertEquals(hp, Game.player().hp);
			}
		}
		assertEquals("fled after " + failures + " failures", 11, field[0]);
		assertEquals(5, field[1]);
		Actor monster = Game.actor("小妖");
		assertEquals("refreshStatus restores the monster", monster.maxHp, monster.hp);
	}

	@Test
	public void b_victoryGivesExperienceSeedsALevelAndRunsTheScript() throws Exception {
		Game.meet("小妖");
		int money = Game.player().money;
		int attack = Game.player().attack;
		int defense = Game.player().defense;
		while (Game.state() == 19) {
			Game.command(0);
			Game.waitFor("the round", () -> Game.state() != 19 || Game.wheelReady());
		}
		Game.waitFor("the summary", () -> Game.state() == 14 && summary().contains("经验增加"));
		String summary = summary();
		assertTrue(summary, summary.startsWith("升级至：2"));
		// Takes the number after the experience label; 104..154 is 130 scaled by 80%..119%
		// (13000/100 and 15470/100).
		int gain = Integer.parseInt(summary.replaceAll(".*经验增加：(\\d+).*", "$1"));
		assertTrue(summary, gain >= 130 * 80 / 100 && gain <= 130 * 119 / 100);
		// Level 2 costs 100 experience and the rest is kept: a gain of 120 leaves exp 20.
		assertEquals(gain - 100, Game.player().exp);
		assertEquals(2, Game.player().level);
		assertEquals(132, Game.player().maxHp);
		// Integer growth, e.g. an attack of 20 becomes 2600/101 = 25.
		assertEquals("attack grows 130/101", attack * 130 / 101, Game.player().attack);
		assertEquals("defense grows 130/102", defense * 130 / 102, Game.player().defense);
		// The seed drop is random; when it shows, it is 20 seeds and money rises by exactly that.
		if (summary.contains("得到葫芦籽")) {
			assertTrue(summary, summary.endsWith("得到葫芦籽：20"));
			assertEquals(money + 20, Game.player().money);
		} else {
			assertEquals(money, Game.player().money);
		}
		Game.pageToField();
		assertTrue("win1.s splash " + Game.states, Game.states.contains(Byte.valueOf((byte) 110)));
		assertNull("win1.s removed it", Game.actor("小妖"));
		assertEquals("小妖已除，回村向老人复命", ((String[]) Game.get("questLog"))[1]);
		assertNull(Game.get("pendingScript"));
	}

	@Test
	public void c_unescapableMonsterWinsThenReviveNotSentEndsTheGame() throws Exception {
		Game.walkTo(10, 2, false);
		Game.meet("大妖");
		// Unlike 小妖 with /win1.s, meeting 大妖 queues no victory script.
		assertNull(Game.get("pendingScript"));
		// A large hp keeps the player alive through six failed flees.
		Game.player().hp = 9999;
		for (int attempt = 0; attempt < 6; attempt++) {
			Game.set("popupLines", null);
			Game.command(1);
			Game.waitFor("the flee outcome", () -> Game.state() == 11 || Game.wheelReady());
			assertEquals("大妖 does not let the player flee", 19, Game.state());
			assertEquals("撤退失败！", ((String[]) Game.get("popupLines"))[0]);
		}
		// One hp, so the next counterattack ends in a loss.
		Game.player().hp = 1;
		Game.states.clear();
		Game.command(0);
		Game.waitFor("the end.s message", () -> Game.state() == 14 && summary().startsWith("胜败乃兵家常事"));
		// Waits for the revive purchase confirm (23) after the end.s message (14) has been
		// recorded.
		Game.waitFor("the revive offer", () -> Game.state() == 23 && "购买复活秘籍".equals(((Menu) Game.get("confirmMenu")).title)
				&& Game.states.lastIndexOf(Byte.valueOf((byte) 14)) >= 0);
		assertEquals(0, Game.player().hp);
		assertNotNull("the monster stays", Game.actor("大妖"));
		Menu offer = (Menu) Game.get("confirmMenu");
		while (offer.selected != 0) {
			Game.key(-1);
		}
		// A new game replaces the entries table, so a new reference marks the reset.
		Object table = Game.staticField("entries");
		Game.key(-5);
		// Sending was not set to succeed, so sms99.s reports failure and the game restarts.
		Game.waitFor("sms99.s: not sent", () -> Game.state() == 14);
		assertEquals("短信发送失败!", summary());
		Game.waitFor("a new game", () -> Game.staticField("entries") != table);
		Game.pageToField();
		// Back on the 15-column village at level 1 with full hp.
		assertEquals(15, Game.get("mapCols"));
		assertEquals(1, Game.player().level);
		assertEquals(Game.player().maxHp, Game.player().hp);
	}

	@Test
	public void d_reviveDeclinedResetsTheGame() throws Exception {
		// the field after a loss
		Game.player().hp = 0;
		Game.waitFor("the revive offer", () -> Game.state() == 23 && "购买复活秘籍".equals(((Menu) Game.get("confirmMenu")).title));
		Menu offer = (Menu) Game.get("confirmMenu");
		// Moves to the second answer, which declines.
		while (offer.selected != 1) {
			Game.key(-2);
		}
		Game.states.clear();
		Object table = Game.staticField("entries");
		Game.key(-5);
		Game.waitFor("a new game", () -> Game.staticField("entries") != table);
		// Declining sends nothing, so no message state 14 appears before the new game.
		assertFalse("no SMS message: " + Game.states, Game.states.contains(Byte.valueOf((byte) 14)));
		Game.pageToField();
		assertEquals(Game.player().maxHp, Game.player().hp);
	}

	@Test
	public void e_refreshStatusAfterALossGivesATenthOfHpAndHalfTheSeeds() throws Exception {
		// Only the script command 'E' (no script uses it) reaches refreshStatus with hp 0; it needs the
		// actor met last in activeSlot.
		Game.set("activeSlot", Game.actor("老人").id);
		// An odd amount shows the halving rounds down: 75 / 2 = 37.
		Game.player().money = 75;
		Game.player().hp = 0;
		Method refreshStatus = GameCanvas.class.getDeclaredMethod("refreshStatus");
		refreshStatus.setAccessible(true);
		refreshStatus.invoke(Game.canvas);
		// A tenth of maxHp; for maxHp 132 that would be 13.
		assertEquals(Game.player().maxHp / 10, Game.player().hp);
		assertEquals(37, Game.player().money);
		assertEquals(11, Game.state());
		assertEquals(5, Game.staticField("uiMode"));
	}

	/**
	 * Joins the story lines into one string for the summary checks.
	 */
	static String summary() {
		return String.join("", (String[]) Game.get("storyLines"));
	}
}
