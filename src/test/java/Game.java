import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts iApp once per test run in MicroEmulator's headless runner, records every screenState
 * the game passes through, and reads or sets GameCanvas fields for the tests.
 */
class Game {
	static GameCanvas canvas;
	/** Every screenState seen, in order, without repeats. */
	static final Vector states = new Vector();

	static synchronized GameCanvas start() throws Exception {
		if (canvas == null) {
			System.setProperty("java.awt.headless", "true");
			record("screenState", states);
			Thread emulator = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "iApp"}));
			emulator.setDaemon(true);
			emulator.start();
			waitFor("the canvas is shown", () -> iApp.instance != null
					&& Display.getDisplay(iApp.instance).getCurrent() instanceof GameCanvas);
			canvas = (GameCanvas) Display.getDisplay(iApp.instance).getCurrent();
		}
		return canvas;
	}

	/** Records every value the static field takes from now on, in order, without repeats. */
	static void record(String field, Vector seen) {
		Thread recorder = new Thread(() -> {
			while (true) {
				Object value = staticField(field);
				if (seen.isEmpty() || !seen.lastElement().equals(value)) {
					seen.addElement(value);
				}
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		recorder.setDaemon(true);
		recorder.start();
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting until " + what);
			}
			Thread.sleep(5);
		}
	}

	static Object get(String name) {
		return get(canvas, name);
	}

	static Object get(GameCanvas target, String name) {
		try {
			Field field = GameCanvas.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void set(String name, Object value) {
		try {
			Field field = GameCanvas.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(canvas, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static Object staticField(String name) {
		return get(null, name);
	}

	static int state() {
		return ((Number) staticField("screenState")).intValue();
	}

	/** Waits for the title to take keys, then moves its selection to option. */
	static void choose(int option) throws Exception {
		start();
		waitFor("the title takes keys", () -> state() == 101 && ((SpriteSheet) get("titleAnimation")).getState() != 0);
		while (((Number) get("titleSelection")).intValue() != option) {
			key(-2);
		}
	}

	/**
	 * Activates through the SMS stand-in (sent, then back to "not sent") and waits for the new
	 * game to reach the field.
	 */
	static void newGame() throws Exception {
		choose(0);
		key(-5);
		SmsSender.setSent(true);
		key(-6);
		SmsSender.setSent(false);
		idle();
	}

	static void key(int code) {
		canvas.keyPressed(code);
		canvas.keyReleased(code);
	}

	/** Moves the shared confirmation (是/否) to the answer by keys and fires. */
	static void answer(boolean yes) {
		Menu confirm = (Menu) get("confirmMenu");
		while (confirm.selected != (yes ? 0 : 1)) {
			key(-2);
		}
		key(-5);
	}

	/** The text of the message on screen (state 14). */
	static String message() {
		return String.join("", (String[]) staticField("storyLines")).trim();
	}

	static Actor player() {
		return (Actor) staticField("player");
	}

	/** Holds the movement key until the condition holds (or the field is left), then lets go. */
	static void walk(int code, Condition until) throws Exception {
		hold(code, "the walk ends", () -> until.holds() || state() != 11);
	}

	/** Walks to the tile's pixel position, across first, or up or down first when verticalFirst. */
	static void walkTo(int column, int row, boolean verticalFirst) throws Exception {
		for (int pass = 0; pass < 2 && state() == 11; pass++) {
			if (verticalFirst == (pass == 0)) {
				int y = row * 16;
				if (player().worldY < y) {
					walk(-2, () -> player().worldY >= y);
				} else if (player().worldY > y) {
					walk(-1, () -> player().worldY <= y);
				}
			} else {
				int x = column * 16;
				if (player().worldX < x) {
					walk(-4, () -> player().worldX >= x);
				} else if (player().worldX > x) {
					walk(-3, () -> player().worldX <= x);
				}
			}
		}
	}

	/** Pages through dialogs until the field is idle and takes keys again. */
	static void pageToField() throws Exception {
		pageUntil("the field", () -> state() == 11 && uiMode() == 5 && !(Boolean) get("inputLocked"));
	}

	/** Opens the game menu on the field (right soft key) and chooses its entry. */
	static void menu(int entry) {
		key(-7);
		if (state() != 16) {
			throw new AssertionError("the game menu did not open: state " + state());
		}
		for (int i = 0; i < entry; i++) {
			key(-2);
		}
		key(-5);
	}

	/** Paints the current screen into an image, so that a fault in paint fails the test; its pixels, row by row. */
	static int[] paint() {
		Image shot = Image.createImage(iApp.screenWidth, iApp.screenHeight);
		canvas.paint(shot.getGraphics());
		int[] rgb = new int[iApp.screenWidth * iApp.screenHeight];
		shot.getRGB(rgb, 0, iApp.screenWidth, 0, 0, iApp.screenWidth, iApp.screenHeight);
		return rgb;
	}

	/** Calls one of the game's own no-argument methods. */
	static void call(String method) throws Exception {
		java.lang.reflect.Method m = GameCanvas.class.getDeclaredMethod(method);
		m.setAccessible(true);
		m.invoke(canvas);
	}

	/** The actor with this name on the map, or null. */
	static Actor actor(String name) {
		Vector actors = (Vector) get("actors");
		for (int i = 0; i < actors.size(); i++) {
			Actor actor = (Actor) actors.elementAt(i);
			if (actor.name.equals(name)) {
				return actor;
			}
		}
		return null;
	}

	/** Pages through dialogs (fire) until the state holds. */
	static void pageUntil(String what, Condition condition) throws Exception {
		waitFor(what, () -> {
			if (state() == 12 && !(Boolean) get("inputLocked")) {
				key(-5);
				Thread.sleep(30);
			}
			return condition.holds();
		});
	}

	/** Walks into the named actor until its script starts a battle, then waits for the wheel. */
	static void meet(String name) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		boolean turn = false;
		int lastX = -1, lastY = -1;
		while (state() == 11 && System.currentTimeMillis() < end) {
			Actor target = actor(name);
			int dx = target.worldX - player().worldX, dy = target.worldY - player().worldY;
			boolean across = Math.abs(dx) > Math.abs(dy) != turn;
			int code = across ? (dx > 0 ? -4 : -3) : (dy > 0 ? -2 : -1);
			if (across && dx == 0 || !across && dy == 0) {
				code = dy > 0 ? -2 : dy < 0 ? -1 : dx > 0 ? -4 : -3;
			}
			waitFor("input unlocked", () -> !(Boolean) get("inputLocked"));
			canvas.keyPressed(code);
			Thread.sleep(150);
			canvas.keyReleased(code);
			turn = player().worldX == lastX && player().worldY == lastY ? !turn : false;
			lastX = player().worldX;
			lastY = player().worldY;
		}
		pageUntil("the battle with " + name, () -> state() == 19);
		wheel();
	}

	/** The actor being fought (activeSlot). */
	static Actor monster() {
		int id = ((Number) get("activeSlot")).intValue();
		Vector actors = (Vector) get("actors");
		for (int i = 0; i < actors.size(); i++) {
			if (((Actor) actors.elementAt(i)).id == id) {
				return (Actor) actors.elementAt(i);
			}
		}
		return null;
	}

	static Menu battleMenu() {
		return (Menu) get("battleMenu");
	}

	/** Whether the battle wheel takes keys (no phase running). */
	static boolean wheelReady() {
		return state() == 19 && battleMenu() != null && battleMenu().active && !(Boolean) get("inputLocked")
				&& !(Boolean) get("phaseActive");
	}

	static void wheel() throws Exception {
		waitFor("the wheel takes keys", Game::wheelReady);
	}

	/** Turns the wheel to command n (0 fight, 1 flee, 2 shop, 3 items, 4 skills) and fires. */
	static void command(int n) throws Exception {
		wheel();
		while (battleMenu().selected != n) {
			key(-4);
		}
		key(-5);
	}

	static int uiMode() {
		return ((Number) staticField("uiMode")).intValue();
	}

	/** Waits until the field is idle: state 11 with no script running. */
	static void idle() throws Exception {
		waitFor("the field is idle", () -> state() == 11 && uiMode() == 5);
	}

	/** Holds the arrow key (the field walks while it is down) until the condition holds. */
	static void hold(int code, String what, Condition until) throws Exception {
		canvas.keyPressed(code);
		try {
			waitFor(what, until);
		} finally {
			canvas.keyReleased(code);
		}
	}

	/** Queues script lines as loadScript does; run() plays them one a frame. */
	static void play(String... lines) {
		Vector queue = (Vector) staticField("commandQueue");
		queue.removeAllElements();
		for (String line : lines) {
			queue.addElement(line);
		}
		set("commandCounter", 0);
		set("uiMode", 3);
	}

	/** A copy of the screenStates seen from index from on. */
	static java.util.List statesSince(int from) {
		java.util.List copy = new java.util.ArrayList(states);
		return copy.subList(from, copy.size());
	}

	/** The value of a script variable, or null when it does not exist. */
	static Integer entry(String name) {
		Vector entries = (Vector) staticField("entries");
		for (int i = 0; i < entries.size(); i++) {
			if (((Entry) entries.elementAt(i)).name.equals(name)) {
				return ((Entry) entries.elementAt(i)).value;
			}
		}
		return null;
	}
}
