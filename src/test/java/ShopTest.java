/*
 * Tests the two village shops in one shared game. field() starts it once, raises the player's
 * speed to 4, and reuses it afterwards, so each test begins wherever the last one left the player.
 * enterShop walks to y 192, along that row to the shop's column, then holds down until the tile's
 * script takes over the field. The tests then drive the buy, sell and confirmation screens by keys
 * while checking money, bag size and equipment count. The After method sets the sender back to not
 * sent, so a successful send cannot carry into the next test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** The village shops: 'G',1 at tile 3,14 (shop1.s) and 'G',2,6 at tile 11,14 (shop2.s). */
public class ShopTest {
	static final String COINS = "\u8d2d\u4e705000\u846b\u82a6\u7c7d";
	static final String COINS_TEXT = "\u846b\u82a6\u7c7d\u4e0d\u8db3!\u83b7\u5f975000\u9897\u846b\u82a6\u7c7d,\u53ea\u9700\u53d1\u90011\u6761\u77ed\u4fe1(2\u5143/\u6761\u4e0d\u542b\u901a\u8baf\u8d39)\u793a\u4f8b\u5ba2\u670d:000-00000000";
	/**
	 * Keeps newGame to whichever test of this class JUnit runs first.
	 */
	private static boolean started;

	@After
	public void notSent() {
		SmsSender.setSent(false);
	}

	private static void field() throws Exception {
		if (!started) {
			Game.newGame();
			// walking at 1 px a frame of 80 ms would take most of the run ('c' sets the same field)
			Game.player().speed = 4;
			started = true;
		}
		Game.idle();
	}

	private static int money() {
		return Game.player().money;
	}

	private static String title() {
		return ((Menu) Game.get("confirmMenu")).title;
	}

	private static int equipCount() {
		return ((Number) Game.get("equipCount")).intValue();
	}

	/** Presses the key until the menu's selection is row. */
	private static void select(String menu, int row) {
		while (((Menu) Game.get(menu)).selected != row) {
			Game.key(-2);
		}
	}

	/** Holds the arrow key until the player has arrived or a script has taken the field. */
	private static void walk(int code, Game.Condition arrived) throws Exception {
		// The key is released in finally, so a timed-out walk does not leave it down for the steps
		// that follow.
		Game.canvas.keyPressed(code);
		try {
			Game.waitFor("the walk", () -> arrived.holds() || Game.state() != 11);
		} finally {
			Game.canvas.keyReleased(code);
		}
	}

	/** Walks to row 12, along it to column tx, then down onto the shop tile tx,14, and waits for the shop. */
	private static void enterShop(int tx, int shop) throws Exception {
		field();
		Actor p = Game.player();
		// Row 12 is y 12*16=192. From there the column walk and one step down reach the shop tile
		// on row 14.
		if (p.worldY < 192) {
			walk(-2, () -> p.worldY >= 192);
		} else {
			walk(-1, () -> p.worldY <= 192);
		}
		if (p.worldX < tx * 16) {
			walk(-4, () -> p.worldX >= tx * 16);
		} else {
			walk(-3, () -> p.worldX <= tx * 16);
		}
		// The condition never holds, so the walk ends only when the shop tile's script moves the
		// state away from 11, or after the 15 s timeout.
		walk(-2, () -> false);
		Game.waitFor("the shop", () -> Game.state() == shop);
	}

	@Test
	public void itemShopSellsEveryHerbAndBuysBackAtAQuarter() throws Exception {
		field();
		// Money is set to 500 so each purchase and refund can be checked by exact arithmetic.
		Game.player().money = 500;
		enterShop(3, 20);
		Vector bag = (Vector) Game.staticField("inventory");
		int herbs = bag.size();
		Game.key(-5);
		assertEquals(21, Game.state());
		int[] prices = (int[]) Game.staticField("itemPrices");
		String[] list = ((Menu) Game.get("buyItemMenu")).items;
		assertEquals(prices.length, list.length);
		for (int i = 0; i < prices.length; i++) {
			// Each buy row must contain '-' followed by its price from itemPrices.
			assertTrue(list[i], list[i].contains("-" + prices[i] + "\u9897"));
		}
		// Down selects row 1, and its description becomes the title. Buying it appends the id "1"
		// to the bag and takes prices[1] from the money.
		Game.key(-2);
		assertEquals(((String[]) Game.staticField("itemDescriptions"))[1], ((Menu) Game.get("buyItemMenu")).title);
		Game.key(-5);
		assertEquals(23, Game.state());
		assertEquals("\u8d2d\u4e70\u7269\u54c1", title());
		Game.answer(true);
		Game.waitFor("back to the list", () -> Game.state() == 21);
		assertEquals(herbs + 1, bag.size());
		assertEquals("1", bag.lastElement());
		assertEquals(500 - prices[1], money());
		Game.key(-7);
		assertEquals(20, Game.state());
		// From the shop's first menu (20), down and fire open the sell list (22).
		Game.key(-2);
		Game.key(-5);
		assertEquals(22, Game.state());
		// The herb bought above was appended, so it sits at row herbs. It sells for a quarter,
		// rounded down: a price of 50 would give 12.
		select("sellItemMenu", herbs);
		assertTrue(((Menu) Game.get("sellItemMenu")).items[herbs].endsWith(" - " + prices[1] / 4 + "\u9897"));
		Game.key(-5);
		assertEquals("\u5356\u51fa\u7269\u54c1", title());
		Game.answer(true);
		assertEquals(22, Game.state());
		assertEquals(herbs, bag.size());
		assertEquals(500 - prices[1] + prices[1] / 4, money());
		// Two right soft key presses leave the sell list, then the shop, back to the field.
		Game.key(-7);
		Game.key(-7);
		assertEquals(11, Game.state());
	}

	@Test
	public void equipmentShopSellsTheFirstNAndWillNotBuyWhatIsWorn() throws Exception {
		field();
		Game.player().money = 500;
		enterShop(11, 33);
		Game.key(-5);
		assertEquals(34, Game.state());
		int[] prices = (int[]) Game.staticField("equipPrices");
		String[] list = ((Menu) Game.get("buyEquipMenu")).items;
		assertEquals("shop2.s says G2,6", 6, list.length);
		assertTrue(list[5].endsWith(" - " + prices[5] + "\u9897"));
		int owned = equipCount();
		// Row 1 is bought first (down, fire), then row 0 (up, fire). The bag therefore gets the
		// row-1 piece at position owned and the row-0 piece at owned+1.
		for (int row = 1; row >= 0; row--) {
			Game.key(row == 1 ? -2 : -1);
			Game.key(-5);
			assertEquals("\u8d2d\u4e70\u88c5\u5907", title());
			Game.answer(true);
			Game.waitFor("back to the list", () -> Game.state() == 34);
		}
		assertEquals(owned + 2, equipCount());
		assertEquals(500 - prices[1] - prices[0], money());
		// not enough seeds here too: the coin offer, and "no" comes back to this list
		Game.player().money = prices[0] - 1;
		Game.key(-5);
		assertEquals(COINS, title());
		Game.answer(false);
		assertEquals(34, Game.state());
		// Declining also makes buyEquipMenu the current menu again, so keys go back to the list.
		assertSame(Game.get("buyEquipMenu"), Menu.current);
		Game.player().money = 500;
		// Two presses leave the list and the shop. The third opens the game menu, whose entry 3
		// leads to the equipment screen (30).
		Game.key(-7);
		Game.key(-7);
		// wear the piece bought first (bag position owned) through 装备
		Game.key(-7);
		select("gameMenu", 3);
		Game.key(-5);
		assertEquals(30, Game.state());
		select("equipmentMenu", owned);
		Game.key(-5);
		Game.answer(true);
		int weapon = ((Number) Game.get("equippedWeaponIndex")).intValue();
		int armour = ((Number) Game.get("equippedArmorIndex")).intValue();
		// The piece may land in either slot, depending on whether it is a weapon or armour.
		assertTrue(weapon == owned || armour == owned);
		Game.key(-7);
		Game.key(-7);
		enterShop(11, 33);
		Game.key(-2);
		Game.key(-5);
		assertEquals(35, Game.state());
		// The unworn row-0 piece at owned+1 is offered at prices[0]/4.
		assertTrue(((Menu) Game.get("sellEquipMenu")).items[owned + 1].endsWith(" - " + prices[0] / 4 + "\u9897"));
		select("sellEquipMenu", owned);
		Game.key(-5);
		assertEquals("\u5356\u51fa\u88c5\u5907", title());
		// Selling the worn piece goes through the keys but changes neither the equipment count nor
		// the money.
		Game.answer(true);
		assertEquals(35, Game.state());
		assertEquals("the worn piece stays", owned + 2, equipCount());
		assertEquals(500, money());
		select("sellEquipMenu", owned + 1);
		Game.key(-5);
		Game.answer(true);
		assertEquals(owned + 1, equipCount());
		// Only the unworn piece sells: the count drops by one and the money gains prices[0]/4.
		assertEquals(500 + prices[0] / 4, money());
		Game.key(-7);
		Game.key(-7);
	}

	@Test
	public void notEnoughSeedsOffersFiveThousandBySms() throws Exception {
		field();
		Game.player().money = 0;
		enterShop(3, 20);
		Game.key(-5);
		// The first fire opens the buy list (21). The second fire, with no money, opens the coin
		// offer on the shared confirmation (23).
		Game.key(-5);
		assertEquals(23, Game.state());
		assertEquals(COINS, title());
		assertEquals(COINS_TEXT, String.join("", ((Menu) Game.get("buyCoinsPrompt")).items));
		Game.answer(false);
		assertEquals("no: back to the list", 21, Game.state());
		assertSame(Game.get("buyItemMenu"), Menu.current);
		// With the sender still not sent, yes runs /sms1.s, which shows a message (14) and goes
		// back to the list with the money still at 0.
		Game.key(-5);
		Game.answer(true);
		Game.waitFor("the answer of /sms1.s", () -> Game.state() == 14);
		assertEquals("\u77ed\u4fe1\u53d1\u9001\u5931\u8d25!", Game.message());
		Game.waitFor("back to the list", () -> Game.state() == 21);
		assertEquals(0, money());
		// S1 is deleted first, ignoring the error if it does not exist, so the record counted
		// after the send can only come from this purchase.
		try {
			RecordStore.deleteRecordStore("S1");
		} catch (Exception none) {
		}
		SmsSender.setSent(true);
		Game.key(-5);
		Game.answer(true);
		Game.waitFor("the answer of /sms1.s", () -> Game.state() == 14);
		assertTrue(Game.message().startsWith("\u77ed\u4fe1\u53d1\u9001\u6210\u529f"));
		assertEquals(5000, money());
		// Reopening S1 must show exactly one record, which shows that the successful send saved
		// the game.
		SaveStore save = new SaveStore();
		save.open("S1");
		assertEquals("saved", 1, save.count());
		save.close();
		Game.waitFor("back to the list", () -> Game.state() == 21);
		Game.key(-7);
		Game.key(-7);
	}
}
