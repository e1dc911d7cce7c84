/*
 * Runs map 2 as one continuing game in fixed name order, a to e, with each test picking up where
 * the previous one left off. First the door script loads the map; then the player walks and
 * scrolls the view; then script commands move and pose the two monsters; then the win script
 * removes 小妖; last, a queue exercises the variable, jump and actor commands. Scripts are injected
 * with Game.play, which fills the command queue and sets uiMode to 3. Each step then waits for
 * state 11 with uiMode 5 before it reads fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The wild (map 2, bigger than the screen) and the actor commands. The door's script is queued
 * rather than walked to (the walk takes 15 s); stepping onto a script tile is TileTest's.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Map2Test {
	/**
	 * Reads a private Actor field by reflection, for pose values the tests have no other way to
	 * reach.
	 */
	static Object actorField(Actor actor, String name) throws Exception {
		Field field = Actor.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(actor);
	}

	@Test
	public void a_theDoorScriptOpensTheBigMap() throws Exception {
		Game.newGame();
		Game.play("6/door.s");
		Game.waitFor("map 2", () -> (Integer) Game.staticField("mapCols") == 20 && Game.state() == 11 && Game.uiMode() == 5);
		assertEquals(24, Game.staticField("mapRows"));
		Actor player = Game.player();
		// Tile 10,22 at 16 px a tile gives world position 160,352. With viewX -48 and viewY -64,
		// the player's screen position is 160-48=112 and 352-64=288.
		assertEquals("'0' places the player on tile 10,22", 160, player.worldX);
		assertEquals(352, player.worldY);
		assertEquals("the view follows to the map's bottom edge", -48, Game.get("viewX"));
		assertEquals(-64, Game.get("viewY"));
		assertEquals(112, player.x);
		assertEquals(288, player.y);
		assertEquals("'>d' turns the player the other way, into the map", 3, player.direction);
		Actor boss = Game.actor("大妖");
		assertEquals(272, boss.worldX);
		assertEquals(32, boss.worldY);
		Actor imp = Game.actor("小妖");
		assertTrue("'9b1=1' is false, so 小妖 is spawned too", imp != null && imp.id == 2);
	}

	@Test
	public void b_monstersWanderAndTheViewScrollsPastTheMidline() throws Exception {
		Actor imp = Game.actor("小妖");
		int x0 = imp.worldX;
		int y0 = imp.worldY;
		Game.waitFor("小妖 wanders", () -> imp.worldX != x0 || imp.worldY != y0);
		// Both monsters are stopped first, so their positions stay fixed while the player walks
		// and the last check can compare against x1,y1.
		Game.play("C2,false", "C1,false");
		Game.waitFor("'C' stops both monsters", () -> !imp.active && Game.state() == 11 && Game.uiMode() == 5);
		int x1 = imp.worldX;
		int y1 = imp.worldY;
		Actor player = Game.player();
		// Walking left from 160 to 144 keeps player.x at 112 while the view takes up the move.
		// viewX becomes -48+160-144=-32.
		Game.hold(-3, "the walk left", () -> player.worldX <= 144);
		assertEquals("the player stays on the midline", 112, player.x);
		assertEquals("and the view scrolls by the distance walked", -48 + 160 - player.worldX, Game.get("viewX"));
		// Going up moves the player on the screen instead. At worldY 344, for example, y is
		// 288-(352-344)=280 while viewY stays -64.
		Game.hold(-1, "the walk up", () -> player.worldY <= 344);
		assertEquals("below the midline the player moves on the screen", 288 - (352 - player.worldY), player.y);
		assertEquals("and the view stays", -64, Game.get("viewY"));
		// The down key is held 400 ms past reaching 352, so the player would walk on if nothing
		// blocked it.
		Game.canvas.keyPressed(-2);
		Game.waitFor("the walk down", () -> player.worldY >= 352);
		Thread.sleep(400);
		Game.canvas.keyReleased(-2);
		assertEquals("the wall row below (y 368) blocks the box (y+2..y+14)", 353, player.worldY);
		assertEquals("an inactive monster stays put", x1, imp.worldX);
		assertEquals(y1, imp.worldY);
	}

	@Test
	public void c_theMonstersScriptedMovesAndPoses() throws Exception {
		Actor imp = Game.actor("小妖");
		Actor boss = Game.actor("大妖");
		int x = imp.worldX;
		int y = imp.worldY;
		// from is the number of states recorded so far, so statesSince(from) holds only the states
		// this test produces. The wait ends once 36 appears among them.
		int from = Game.states.size();
		// the lines of fight1.s and fight2.s before their dialog and battle
		Game.play("B2,u,1", "e2,1", "A大妖,d", "d1,3");
		Game.waitFor("the scripted move", () -> Game.statesSince(from).contains((byte) 36));
		Game.idle();
		assertEquals("'B2,u,1' walks 小妖 one tile up", y - 16, imp.worldY);
		assertEquals(x, imp.worldX);
		assertEquals(3, imp.direction);
		assertEquals("'e2,1' shows column 1", 1, actorField(imp, "animationColumn"));
		assertEquals("'A大妖,d' turns it down", 1, boss.direction);
		assertEquals("'d1,3' takes the hurt pose", 3, actorField(boss, "action"));
	}

	@Test
	public void d_theWinScriptSplashesAndRemovesTheMonster() throws Exception {
		int from = Game.states.size();
		Game.play("6/win1.s");
		Game.waitFor("the splash and back", () -> Game.statesSince(from).contains((byte) 110)
				&& Game.state() == 11 && Game.uiMode() == 5);
		// States are recorded without repeats, so these four values are the whole path the win
		// script takes.
		assertEquals("'W' waits (14), 'j' splashes (110)", Arrays.asList((byte) 14, (byte) 11, (byte) 110, (byte) 11), Game.statesSince(from));
		assertEquals("小妖已除，回村向老人复命", ((String[]) Game.get("questLog"))[1]);
		assertEquals(Integer.valueOf(1), Game.entry("b1"));
		assertNull("'g小妖' removes it", Game.actor("小妖"));
		assertFalse((Boolean) Game.get("inputLocked"));
	}

	@Test
	public void e_commandsNoDataScriptUsesStillWork() throws Exception {
		Actor boss = Game.actor("大妖");
		Actor player = Game.player();
		// hp and mp are lowered so that the refill by 'V' shows in both.
		player.hp = 10;
		player.mp = 0;
		// Trace for zz: it is defined as 5 and the second '7' is ignored. Times 3 gives 15, minus
		// 1 gives 14, and 14>13 jumps to 'big:', past '8zz,0'. Trace for yy: it is defined as 4,
		// and '!4' is false so play goes on. Plus 1 gives 5, and 5<5 is false, so '8yy,7' is
		// skipped.
		Game.play("7zz,5", "7zz,9", "8zz,3,*", "8zz,1,-", "9zz>13,big", "8zz,0", "big:",
				"h1,yy,4", "9yy!4,small", "8yy,1,+", "small:", "9yy<5", "8yy,7", "a",
				"K1,/sign.s", "L1,/win1.s", "c1,2", "N0,false", "N0,false", "O0,false", "V", "@1");
		// The queue leaves 大妖 gone, and the wait uses that as the sign the whole queue has been
		// played.
		Game.waitFor("the queue is played", () -> Game.actor("大妖") == null);
		Game.idle();
		assertEquals("'7' defines once, '8' multiplies and subtracts, '9 >' jumps", Integer.valueOf(14), Game.entry("zz"));
		assertEquals("'h' defines, '9 !' false goes on, '9 <' false skips to 'a'", Integer.valueOf(5), Game.entry("yy"));
		assertEquals("'K' sets the talk script", "/sign.s", boss.script);
		assertEquals("'L' sets the defeat script", "/win1.s", boss.defeatScript);
		assertEquals("'c' sets the speed", 2, boss.speed);
		assertEquals("'N' learns once, 'O' forgets", (byte) 0, Game.get("skillCount"));
		assertEquals("'V' refills hp", player.maxHp, player.hp);
		assertEquals("and mp", player.maxMp, player.mp);
	}
}
