import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The player, an NPC or a monster: a sprite sheet, a place on the map and battle stats, read from
 * a ".r" text resource of "key=value" lines (name, img, w, h, frames, box=x,y,w,h, speed, level,
 * hp, mp, atk, def, exp, money, energy, escape, talk, script, defeat, move, anim, active, life).
 * The sheet has four rows, one per direction (1 down, 2 left, 3 up, 4 right), of frames columns;
 * frames[0] is also the dialog portrait.
 * worldX/worldY are map pixels and x/y screen pixels; while the player walks, x = worldX + viewX.
 */
class Actor {
	/**
	 * Battle layout on the 240x320 screen: the enemy stands on the left at enemyX, the player on
	 * the right at playerX, both with their top at baseY (above the status panel at y 240 and
	 * clear of the command wheel at x 82..160).
	 */
	static int playerX = 164, enemyX = 60, baseY = 120;

	/** Milliseconds a pose set by setAction is shown. */
	private static final int ACTION_MS = 300;

	int id;
	String name;
	int worldX, worldY, x, y, width, height, boxX, boxY, boxW, boxH, speed;
	/** Facing: 1 down, 2 left, 3 up, 4 right. */
	byte direction;
	/** Map frames drawn in a row without walking on its own; over 10 lets the actor turn to the player. */
	int idleTicks;
	boolean active, movable, animated;
	/** Current column of the walk cycle, 0..frameCount-1. */
	int frame, frameCount;
	Image[] frames;
	int hp, maxHp, mp, maxMp, attack, defense, level, exp, money;
	String script, defeatScript;
	boolean talkable, canEscape;
	/** The facing last set through setDirection or face (see keepFacing). */
	int lastFacing;

	/** Column shown by setAnimation until animationEnd (ms). */
	private int animationColumn;
	private long animationEnd;
	/** Pose set by setAction (3 = hurt) until actionEnd (ms). */
	private int action;
	private long actionEnd;

	/**
	 * Loads the actor from the .r resource at path. Absent keys take defaults, so a missing file
	 * still gives a usable (invisible) actor.
	 */
	Actor(String path, int id) {
		this.id = id;
		Hashtable p = ResourcePack.readProperties(path);
		name = (String) p.get("name");
		if (name == null) {
			name = "";
		}
		width = ResourcePack.intValue(p, "w", 16);
		height = ResourcePack.intValue(p, "h", 16);
		if (width < 1) {
			width = 16;
		}
		if (height < 1) {
			height = 16;
		}
		frameCount = ResourcePack.intValue(p, "frames", 0);
		String img = (String) p.get("img");
		if (img == null || img.length() == 0) {
			img = path.endsWith(".r") ? path.substring(0, path.length() - 2) + ".png" : path + ".png";
		}
		frames = loadFrames(img, frameCount, width, height);
		if (frameCount < 1) {
			frameCount = frames.length >= 4 ? frames.length / 4 : frames.length;
		}
		boxX = 0;
		boxY = 0;
		boxW = width;
		boxH = height;
		String box = (String) p.get("box");
		if (box != null) {
			boxX = field(box, 1);
			boxY = field(box, 2);
			boxW = field(box, 3);
			boxH = field(box, 4);
		}
		speed = ResourcePack.intValue(p, "speed", 1);
		if (speed < 1) {
			speed = 1;
		}
		level = ResourcePack.intValue(p, "level", 1);
		maxHp = ResourcePack.intValue(p, "hp", ResourcePack.intValue(p, "life", 1));
		maxMp = ResourcePack.intValue(p, "mp", ResourcePack.intValue(p, "energy", 0));
		hp = maxHp;
		mp = maxMp;
		attack = ResourcePack.intValue(p, "atk", 0);
		defense = ResourcePack.intValue(p, "def", 0);
		exp = ResourcePack.intValue(p, "exp", 0);
		money = ResourcePack.intValue(p, "money", 0);
		canEscape = ResourcePack.intValue(p, "escape", 1) != 0;
		talkable = ResourcePack.intValue(p, "talk", 0) != 0;
		script = textOrNull((String) p.get("script"));
		defeatScript = textOrNull((String) p.get("defeat"));
		movable = ResourcePack.intValue(p, "move", 0) != 0;
		animated = ResourcePack.intValue(p, "anim", 1) != 0;
		active = ResourcePack.intValue(p, "active", 1) != 0;
		setDirection(1);
	}

	/** The index-th (from 1) comma-separated number of s; 0 when absent or bad. */
	private static int field(String s, int index) {
		String f = GameCanvas.splitField(s, index, ",");
		return f == null ? 0 : GameCanvas.parseInt(f.trim());
	}

	/** s trimmed, or null when it is absent or blank. */
	private static String textOrNull(String s) {
		if (s == null || s.trim().length() == 0) {
			return null;
		}
		return s.trim();
	}

	/**
	 * The sheet cut into w x h frames, through GameCanvas's cache from the pack that holds it
	 * (a pack falls back to the jar). If the cache cannot serve it, the sheet is cut here. Never
	 * null or empty: a missing sheet gives one transparent frame.
	 */
	private static Image[] loadFrames(String img, int n, int w, int h) {
		Image[] cut = null;
		try {
			ResourcePack pack = GameCanvas.dataLoader;
			if (pack == null || pack.indexOf(img) < 0) {
				pack = GameCanvas.coPack != null ? GameCanvas.coPack : pack;
			}
			if (pack != null) {
				cut = GameCanvas.loadImageCached(pack, img, n, w, h);
			}
		} catch (Exception e) {
			cut = null;
		}
		if (cut == null || cut.length == 0) {
			try {
				Image sheet = ResourcePack.findImage(img);
				int cols = sheet.getWidth() / w;
				int rows = sheet.getHeight() / h;
				cut = new Image[cols * rows];
				for (int i = 0; i < cut.length; i++) {
					cut[i] = Image.createImage(sheet, i % cols * w, i / cols * h, w, h, 0);
				}
			} catch (Exception e) {
				cut = null;
			}
		}
		if (cut == null || cut.length == 0) {
			cut = new Image[] {Image.createRGBImage(new int[w * h], w, h, true)};
		}
		return cut;
	}

	/** Sets the facing d (1 down, 2 left, 3 up, 4 right); other values are ignored. */
	void setDirection(int d) {
		if (d >= 1 && d <= 4) {
			direction = (byte) d;
			lastFacing = d;
		}
	}

	/**
	 * Faces along movement code k (1 up, 2 right, 3 down, 4 left), which is the facing with the
	 * opposite number: 1 to 3, 2 to 4, 3 to 1, 4 to 2.
	 */
	void face(int k) {
		setDirection((k + 1) % 4 + 1);
	}

	/** Walks one speed step along movement code k on the map while the view scrolls instead. */
	void walkInPlace(int k) {
		worldX += stepX(k);
		worldY += stepY(k);
		step();
	}

	/**
	 * Walks one speed step along movement code k on the map and on the screen, the sprite kept
	 * inside the screen rectangle x0,y0..x1,y1; the map position moves by the same clamped amount.
	 */
	void moveWithin(int k, int x0, int y0, int x1, int y1) {
		int nx = Math.max(x0, Math.min(x + stepX(k), x1 - width));
		int ny = Math.max(y0, Math.min(y + stepY(k), y1 - height));
		worldX += nx - x;
		worldY += ny - y;
		x = nx;
		y = ny;
		step();
	}

	private int stepX(int k) {
		return k == 2 ? speed : (k == 4 ? -speed : 0);
	}

	private int stepY(int k) {
		return k == 3 ? speed : (k == 1 ? -speed : 0);
	}

	/** Next column of the walk cycle. */
	private void step() {
		idleTicks = 0;
		if (++frame >= frameCount) {
			frame = 0;
		}
	}

	/** Whether the map point lies strictly inside the collision box. */
	boolean containsPoint(int px, int py) {
		int left = worldX + boxX;
		int top = worldY + boxY;
		return px > left && px < left + boxW && py > top && py < top + boxH;
	}

	/** Back to the map origin: map and screen position 0,0, walk cycle and poses cleared. */
	void reset() {
		worldX = 0;
		worldY = 0;
		x = 0;
		y = 0;
		frame = 0;
		idleTicks = 0;
		animationEnd = 0;
		actionEnd = 0;
	}

	/**
	 * Shows column a of the sheet for ms milliseconds, stepped forward toward the opponent in
	 * battle (the attack); ms 0 ends it.
	 */
	void setAnimation(int a, int ms) {
		animationColumn = a;
		animationEnd = ms > 0 ? System.currentTimeMillis() + ms : 0;
	}

	/** Takes pose a for a moment; pose 3 (hurt) shakes the sprite back and forth. */
	void setAction(int a) {
		action = a;
		actionEnd = System.currentTimeMillis() + ACTION_MS;
	}

	/** Draws at the battle position: the player on the right facing left, others on the left facing right. */
	void draw(Graphics g) {
		drawOffset(g, 0, 0);
	}

	/** Draws at the battle position shifted by dx, dy. */
	void drawOffset(Graphics g, int dx, int dy) {
		boolean isPlayer = id == 0;
		int forward = isPlayer ? -1 : 1;
		int px = (isPlayer ? playerX : enemyX) + dx;
		if (System.currentTimeMillis() < animationEnd) {
			px += 6 * forward;
		}
		px -= forward * shake();
		drawFrame(g, isPlayer ? 2 : 4, column(0), px, baseY + dy);
	}

	/**
	 * Draws the current walk frame at the map position plus the view offset (vx, vy are 0 or
	 * negative). An actor that does not walk on its own counts idle frames here.
	 */
	void drawInView(Graphics g, int vx, int vy) {
		if (movable && animated) {
			idleTicks = 0;
		} else if (idleTicks < 10000) {
			idleTicks++;
		}
		drawFrame(g, direction, column(frame), worldX + vx - shake(), worldY + vy);
	}

	/** The column to draw: the setAnimation column while it lasts, else walkColumn. */
	private int column(int walkColumn) {
		return System.currentTimeMillis() < animationEnd ? animationColumn : walkColumn;
	}

	/** Horizontal shake of the hurt pose: 0 or 3 pixels, alternating every 60 ms. */
	private int shake() {
		long now = System.currentTimeMillis();
		if (action == 3 && now < actionEnd) {
			return (int) (now / 60 % 2) * 3;
		}
		return 0;
	}

	/** Draws the frame of direction row d (1..4) and column col at px, py (top left). */
	private void drawFrame(Graphics g, int d, int col, int px, int py) {
		int perRow = frames.length >= 4 ? frames.length / 4 : frames.length;
		int row = frames.length >= 4 && d >= 1 && d <= 4 ? d - 1 : 0;
		if (col < 0) {
			col = 0;
		}
		GameCanvas.drawImageIfPresent(g, frames[row * perRow + col % perRow], px, py);
	}

	/** After a battle: hp and mp back to full, poses cleared. */
	void refresh() {
		hp = maxHp;
		mp = maxMp;
		frame = 0;
		animationEnd = 0;
		actionEnd = 0;
	}

	/**
	 * Called after a battle when the actor already faces v, the player's facing: it keeps it.
	 */
	void keepFacing(int v) {
		setDirection(v);
	}

	/**
	 * Called after a battle when the actor faces elsewhere: it turns to v, the player's facing,
	 * so a monster the player walked into turns away instead of bumping into the player again.
	 */
	void turnTo(int v) {
		setDirection(v);
	}
}
