/*
 * Drives the village map with Game's key helpers and checks its two script tiles. Firing at the
 * sign shows its dialog, then pans the view 64 pixels and back. Stepping onto the herb gives an
 * item, sets b5, shows a toast and an overlay, turns the cell to grass and removes its script so
 * it cannot run again. The tests run in name order, a_ before b_.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The village's script tiles: the sign, read by fire, and the herb, run by stepping on it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TileTest {
	@Test
	public void a_fireFacingTheSignReadsItAndPansTheCamera() throws Exception {
		Game.newGame();
		Actor player = Game.player();
		// Right is held until x reaches 176; y must still be 160, so the walk never drifted.
		Game.hold(-4, "the walk right", () -> player.worldX >= 176);
		assertEquals("the right arrow walks straight right", 160, player.worldY);
		Game.canvas.keyPressed(-1);
		Game.waitFor("the walk up", () -> player.worldY <= 142);
		// Up stays held 400 ms after y reaches 142, so a y still at 142 shows the sign's tile
		// stopped the walk.
		Thread.sleep(400);
		Game.canvas.keyReleased(-1);
		assertEquals("the sign's tile blocks like a wall", 142, player.worldY);
		assertEquals(11, Game.state());
		Game.key(-5);
		Game.waitFor("the sign's dialog", () -> Game.state() == 12);
		assertEquals("告示", Game.get("speakerName"));
		assertEquals("村北山中有妖怪出没，过往行人务必小心！", String.join("", (String[]) Game.staticField("dialogLines")));
		Game.key(-5);
		Game.waitFor("the pan", () -> Game.state() == 15);
		// The pan lasts several frames, so viewY is polled every 5 ms and its highest value kept;
		// until the field is back, only the pan state or a non-field mode may show.
		int highest = 0;
		while (!(Game.state() == 11 && Game.uiMode() == 5)) {
			assertTrue("keys wait during the pan", Game.state() == 15 || Game.state() == 11 && Game.uiMode() != 5);
			highest = Math.max(highest, (Integer) Game.get("viewY"));
			Thread.sleep(5);
		}
		assertEquals("'=0,-64,4' pans 64 pixels", 64, highest);
		assertEquals("'=0,64,4' pans back", 0, Game.get("viewY"));
		assertEquals(142, player.worldY);
	}

	@Test
	public void b_steppingOnTheHerbRunsItOnce() throws Exception {
		Game.play("03,9");
		Game.idle();
		Actor player = Game.player();
		assertEquals(48, player.worldX);
		assertEquals(144, player.worldY);
		byte[] map = ((ResourcePack) Game.staticField("dataLoader")).data;
		// Four bytes come first, then two bytes a cell: row 8, column 3 with 15 cells a row gives
		// 4 + 2 * 123 = 250, the cell above the player at (48, 144).
		int cell = 4 + 2 * (8 * 15 + 3);
		assertEquals(4, map[cell]);
		Game.hold(-1, "the herb's message", () -> Game.state() == 14);
		assertEquals("地上长着一株蛇舌草，你把它采了下来。", String.join("", (String[]) Game.staticField("storyLines")));
		boolean flash = false;
		boolean toast = false;
		// The toast and the overlay are brief, so they are sampled every 2 ms and latched until
		// the field returns.
		while (!(Game.state() == 11 && Game.uiMode() == 5)) {
			flash |= Game.get("flashImage") != null;
			toast |= (Boolean) Game.get("popupVisible");
			Thread.sleep(2);
		}
		assertEquals("'51' gives the herb", Arrays.asList("1"), new Vector((Vector) Game.staticField("inventory")));
		assertEquals(Integer.valueOf(1), Game.entry("b5"));
		assertTrue("'Q' shows its toast", toast);
		assertTrue("'\\' flashes the overlay", flash);
		Game.waitFor("the overlay ends and frees the keys", () -> Game.get("flashImage") == null && !(Boolean) Game.get("inputLocked"));
		assertEquals("'?' turns the herb cell into grass", 1, map[cell]);
		List scripts = Arrays.asList((String[]) Game.get("scriptNames"));
		assertFalse("'S' removes the herb's script", scripts.contains("herb.s"));
		assertTrue(scripts.contains("sign.s"));
		// Stepping off and back must add no state to the log, which shows the removed script did
		// not run again.
		int seen = Game.states.size();
		Game.hold(-2, "off the herb tile", () -> player.worldY >= 140);
		Game.hold(-1, "back onto it", () -> player.worldY <= 128);
		Thread.sleep(200);
		assertEquals("it does not run again", seen, Game.states.size());
		assertEquals(1, ((Vector) Game.staticField("inventory")).size());
	}
}
