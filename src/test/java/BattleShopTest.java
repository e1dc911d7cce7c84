/*
 * From a new game, walks into map 2, starts a battle with 小妖 by pinning it above the player, opens
 * the battle shop from the wheel and buys with no seeds. The coin offer is first declined, which
 * returns to the same shop menu, then accepted with sends set to succeed, which adds 5000 seeds
 * and returns to the shop. notSent resets the send flag after the test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** The shop on the battle wheel (27) and its coin offer. */
public class BattleShopTest {
	@After
	public void notSent() {
		SmsSender.setSent(false);
	}

	/** Holds the arrow key until the condition holds. */
	private static void walk(int code, Game.Condition until) throws Exception {
		// Released in finally, so a timed-out walk leaves no key held for later tests.
		Game.canvas.keyPressed(code);
		try {
			Game.waitFor("the walk", until);
		} finally {
			Game.canvas.keyReleased(code);
		}
	}

	/**
	 * Searches the canvas's actor list by name; null when no actor matches.
	 */
	private static Actor actor(String name) {
		Vector actors = (Vector) Game.get("actors");
		for (int i = 0; i < actors.size(); i++) {
			if (((Actor) actors.elementAt(i)).name.equals(name)) {
				return (Actor) actors.elementAt(i);
			}
		}
		return null;
	}

	@Test
	public void notEnoughSeedsInBattleOffersCoinsAndComesBackToTheShop() throws Exception {
		Game.newGame();
		Actor p = Game.player();
		p.speed = 4;
		// around the old man at 7,5 to the door at 7,0 (door.s: map 2)
		walk(-3, () -> p.worldX <= 80);
		walk(-1, () -> p.worldY <= 16);
		walk(-4, () -> p.worldX >= 112);
		walk(-1, () -> ((Number) Game.get("mapCols")).intValue() == 20);
		Game.idle();
		// precondition: 小妖 (fight1.s) wanders; keep it just above the player until the bump starts the fight
		Actor monster = actor("\u5c0f\u5996");
		Game.canvas.keyPressed(-1);
		try {
			// Moving the monster 12 px above the player on each poll makes the held up key walk
			// into it; leaving state 11 means the bump began.
			Game.waitFor("the bump", () -> {
				monster.worldX = p.worldX;
				monster.worldY = p.worldY - 12;
				return Game.state() != 11;
			});
		} finally {
			Game.canvas.keyReleased(-1);
		}
		Menu[] wheel = new Menu[1];
		Game.waitFor("the battle wheel", () -> {
			// A dialog may come first, so fire pages through it until the wheel is active in state
			// 19.
			if (Game.state() == 12) {
				Game.key(-5);
			}
			wheel[0] = (Menu) Game.get("battleMenu");
			return Game.state() == 19 && wheel[0] != null && wheel[0].active;
		});
		while (wheel[0].selected != 2) {
			Game.key(-4);
		}
		Game.key(-5);
		assertEquals(27, Game.state());
		// With no seeds, fire on an item opens the coin offer (41) instead of buying.
		p.money = 0;
		Game.key(-5);
		assertEquals(41, Game.state());
		Menu confirm = (Menu) Game.get("confirmMenu");
		assertEquals(ShopTest.COINS, confirm.title);
		assertEquals(ShopTest.COINS_TEXT, String.join("", ((Menu) Game.get("buyCoinsPrompt")).items));
		Game.answer(false);
		assertEquals("no: back to the shop", 27, Game.state());
		assertSame(Game.get("battleShopMenu"), Menu.current);
		SmsSender.setSent(true);
		Game.key(-5);
		Game.answer(true);
		Game.waitFor("the answer of /sms1.s", () -> Game.state() == 14);
		assertTrue(Game.message().startsWith("\u77ed\u4fe1\u53d1\u9001\u6210\u529f"));
		assertEquals(5000, p.money);
		Game.waitFor("back to the shop", () -> Game.state() == 27);
		assertSame(Game.get("battleShopMenu"), Menu.current);
	}
}
