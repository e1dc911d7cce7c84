/*
 * Buys two weapons in the equipment shop, then checks the equipment menu: equipping adds the
 * weapon's bonus, the weapon in use is refused with a popup, declining the confirm keeps the
 * current weapon, and equipping the other one swaps bonuses instead of adding both. The status
 * screen then shows the new weapon and its attack.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EquipmentMenuTest {
	@Test
	public void aWeaponReplacesTheOneInUseAndTheOneInUseIsRefused() throws Exception {
		Game.newGame();
		// buy gloves (attack +20) and leather gloves (+30) in the equipment shop
		Game.walkTo(11, 14, false);
		// Walking to tile 11,14 opens the shop (33); each purchase ends in state 34.
		Game.waitFor("the equipment shop", () -> Game.state() == 33);
		Game.key(-5);
		Game.key(-5);
		Game.key(-5);
		Game.waitFor("bought", () -> Game.state() == 34);
		Game.key(-2);
		Game.key(-5);
		Game.key(-5);
		Game.waitFor("bought", () -> Game.state() == 34);
		Game.key(-7);
		Game.key(-7);
		Game.pageToField();
		Actor player = Game.player();
		// Attack 30 while neither weapon is equipped.
		assertEquals(30, player.attack);

		Game.menu(3);
		assertEquals(30, Game.state());
		Game.paint();
		Menu equipment = (Menu) Game.get("equipmentMenu");
		assertArrayEquals(new String[] {"\u624b\u5957", "\u76ae\u624b\u5957"}, equipment.items);
		assertEquals("\u653b\u51fb\u529b+20", equipment.title);
		Game.key(-5);
		assertEquals(23, Game.state());
		Game.paint();
		assertEquals("\u66f4\u6362\u88c5\u5907", ((Menu) Game.get("confirmMenu")).title);
		Game.key(-5);
		assertEquals(30, Game.state());
		// The gloves' +20 on 30 gives 50.
		assertEquals(50, player.attack);
		Game.key(-5);
		assertEquals("the gloves in use are refused", 30, Game.state());
		assertTrue((Boolean) Game.get("popupVisible"));
		assertEquals("\u6b64\u88c5\u5907\u6b63\u5728\u4f7f\u7528\u4e2d\uff01", ((String[]) Game.get("popupLines"))[0].trim());
		Game.key(-2);
		assertEquals("\u653b\u51fb\u529b+30", equipment.title);
		Game.key(-5);
		Game.key(-2);
		Game.key(-5);
		assertEquals("no keeps the gloves", 50, player.attack);
		Game.key(-5);
		Game.key(-5);
		// Replacing removes the gloves' 20 and adds 30: 50 - 20 + 30 = 60.
		assertEquals("the leather gloves replace the gloves", 60, player.attack);
		assertEquals(10, player.defense);
		Game.key(-7);
		assertEquals(16, Game.state());
		// Two up presses in the menu (16) reach the status screen (17).
		Game.key(-1);
		Game.key(-1);
		Game.key(-5);
		assertEquals(17, Game.state());
		Game.paint();
		String[] status = ((Menu) Game.get("statusMenu")).items;
		assertEquals("\u6b66\u5668\uff1a\u76ae\u624b\u5957", status[4]);
		assertEquals("\u653b/\u9632\uff1a60/10", status[6]);
		assertFalse(status[5].contains("\u624b\u5957"));
	}
}
