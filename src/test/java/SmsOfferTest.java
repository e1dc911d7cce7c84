/*
 * Tests, in one shared game started once by field(), the book shop opened from the field with the
 * left soft key and the offer on the chest. Each purchase goes through the shared confirmation and
 * then a script chosen by the row: /sms1.s to /sms3.s for the books, /sms4.s for the chest. The
 * outcome of each depends on SmsSender.setSent, which the After method sets back to not sent.
 * field() also waits for the idle field, so the tests call it after each message to let the script
 * end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** The 秘笈 shop on the field's left soft key and the treasure offer. */
public class SmsOfferTest {
	private static final String NOT_SENT = "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25!";
	private static final String SENT = "\u77ed\u4fe1\u53d1\u9001\u6210\u529f";
	private static boolean started;

	@After
	public void notSent() {
		SmsSender.setSent(false);
	}

	private static void field() throws Exception {
		if (!started) {
			Game.newGame();
			started = true;
		}
		Game.idle();
	}

	private static String title() {
		return ((Menu) Game.get("confirmMenu")).title;
	}

	/** Walks down from the start until the chest (data/map1/1.map, 7,17) blocks, and fires facing it. */
	private static void chest() throws Exception {
		Actor p = Game.player();
		Game.idle();
		// Map2Test notes a collision box of y+2..y+14. By that box, a chest on row 17 (y 272)
		// stops the player at 257, since 257+14=271, so the walk ends exactly when the chest
		// blocks.
		Game.walk(-2, () -> p.worldY >= 257);
		Game.key(-5);
	}

	/** Opens the 秘笈 shop, picks the book and fires. */
	private static void book(int row) {
		Game.key(-6);
		assertEquals(39, Game.state());
		while (((Menu) Game.get("buyBookMenu")).selected != row) {
			Game.key(-2);
		}
		Game.key(-5);
	}

	@Test
	public void bookShopSendsEachBookThroughItsSmsFileAndRefusesWhatCannotBeHad() throws Exception {
		field();
		Game.key(-6);
		assertEquals(39, Game.state());
		Menu books = (Menu) Game.get("buyBookMenu");
		assertEquals("\u8d2d\u4e70\u846b\u82a6\u7c7d\u8d2d\u4e70\u7b49\u7ea7\u53cc\u500d\u7ecf\u9a8c\u91d1\u94b1", String.join("", books.items));
		// Two downs select row 2, whose offer text is polled until it appears in promptText rather
		// than read once.
		Game.key(-2);
		Game.key(-2);
		assertEquals("\u53cc\u500d\u7ecf\u9a8c\u91d1\u94b1", books.title);
		Game.waitFor("the offer text", () -> String.valueOf(Game.get("promptText")).startsWith("\u83b7\u5f97\u53cc\u500d\u7ecf\u9a8c\u846b\u82a6\u7c7d!"));
		Game.key(-5);
		assertEquals(23, Game.state());
		assertEquals("\u8d2d\u4e70\u79d8\u7c4d", title());
		Game.answer(false);
		assertEquals("no: back to the books", 39, Game.state());
		Game.key(-5);
		Game.answer(true);
		Game.waitFor("the answer of /sms3.s", () -> Game.state() == 14);
		assertEquals(NOT_SENT, Game.message());
		// A failed send leaves expMultiplier at 1.
		assertEquals(1, Game.get("expMultiplier"));
		field();
		SmsSender.setSent(true);
		int money = Game.player().money;
		int level = Game.player().level;
		// With the sender set to sent, each row is bought in turn. Row n runs /sms(n+1).s, and
		// field() waits for its message to close before the next row.
		for (int row = 0; row < 3; row++) {
			book(row);
			Game.answer(true);
			Game.waitFor("the answer of /sms" + (row + 1) + ".s", () -> Game.state() == 14);
			assertTrue(Game.message().startsWith(SENT));
			field();
		}
		assertEquals("/sms1.s", money + 5000, Game.player().money);
		assertEquals("/sms2.s", level + 5, Game.player().level);
		assertEquals("/sms3.s", 2, Game.get("expMultiplier"));
		assertEquals(2, Game.get("seedMultiplier"));
		// Row 2 bought a second time skips the confirmation and shows a message at once (14). Row
		// 1 does the same once the level is 99.
		book(2);
		assertEquals(14, Game.state());
		assertEquals("\u60a8\u5df2\u7ecf\u5f00\u542f\u4e86\u53cc\u500d\u7ecf\u9a8c+\u846b\u82a6\u7c7d", Game.message());
		field();
		Game.player().level = 99;
		book(1);
		assertEquals(14, Game.state());
		assertEquals("\u60a8\u7684\u7b49\u7ea7\u5df2\u7ecf\u8fbe\u5230\u4e0a\u9650", Game.message());
		field();
	}

	@Test
	public void treasureOfferDeclinedClearsTheEntryAndBoughtOpensTheChest() throws Exception {
		field();
		// saveEntry is the chest's script variable bx33. Its value is 0 after the offer is
		// declined and 3 once the chest is bought.
		Entry chest = (Entry) Game.get("saveEntry");
		assertEquals("bx33", chest.name);
		chest();
		Game.waitFor("the treasure offer", () -> Game.state() == 23);
		assertEquals("\u8d2d\u4e70\u5b9d\u7bb1\u79d8\u7c4d", title());
		assertEquals("\u83b7\u5f97\u5929\u4e0b\u5b9d\u7269!\u53ea\u9700\u53d1\u90011\u6761\u77ed\u4fe1(2\u5143/\u6761\u4e0d\u542b\u901a\u8baf\u8d39)\u661f\u6cb3\u5ba2\u670d:000-00000000",
				String.join("", ((Menu) Game.get("treasureMenu")).items));
		// Declining returns straight to the field with the entry at 0, so the next approach to the
		// chest brings the offer again.
		Game.answer(false);
		assertEquals(11, Game.state());
		assertEquals(0, chest.value);
		chest();
		Game.waitFor("the treasure offer", () -> Game.state() == 23);
		Game.answer(true);
		Game.waitFor("the answer of /sms4.s", () -> Game.state() == 14);
		assertEquals(NOT_SENT, Game.message());
		// A failed send returns to the offer (23), so answering yes again retries the send.
		Game.waitFor("the offer again: the chest is not bought", () -> Game.state() == 23);
		SmsSender.setSent(true);
		Game.answer(true);
		Game.waitFor("the answer of /sms4.s", () -> Game.state() == 14);
		assertTrue(Game.message().startsWith(SENT));
		assertEquals(2, Game.get("bonusUnlock"));
		assertEquals(3, chest.value);
		field();
		// After the purchase, 200 ms on the field pass with no new offer appearing.
		Thread.sleep(200);
		assertEquals("no more offers", 11, Game.state());
		Vector bag = (Vector) Game.staticField("inventory");
		int items = bag.size();
		// Opening the chest appends item "16" to the bag. Trying the chest again adds nothing, so
		// the bag grows by exactly one.
		chest();
		Game.waitFor("the chest opens", () -> Game.state() == 14);
		assertEquals("\u4f60\u6253\u5f00\u4e86\u5b9d\u7bb1\uff0c\u91cc\u9762\u662f\u4e00\u9897\u5341\u5168\u5927\u8865\u4e38\u3002", Game.message());
		field();
		assertEquals("16", bag.lastElement());
		chest();
		Thread.sleep(200);
		assertEquals("opened once", items + 1, bag.size());
	}
}
