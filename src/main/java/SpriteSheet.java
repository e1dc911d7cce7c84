import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A frame animation read from an .asp text ("w=", "h=" cell size, "a0=", "a1=", ... one comma-separated
 * cell list per action) and a PNG cut row-major into w x h cells. The state selects the action, the
 * frame is the position in that action's list. A missing or bad file leaves no frames; nothing throws.
 */
class SpriteSheet {
	/** The whole sheet; null when the PNG is missing. */
	private Image image;
	/** Cell size in pixels. */
	private int cellWidth;
	private int cellHeight;
	/** Cells per row of the sheet. */
	private int columns;
	/** actions[state][frame] = cell number. */
	private int[][] actions = new int[0][];
	private int state;
	private int frame;
	/** Whether nextFrame goes back to the first frame after the last one. */
	private boolean loop;

	/**
	 * Reads the .asp at aspPath and the PNG at pngPath (map pack, then /co.pak, then the jar).
	 * Actions are a0, a1, ... up to the first missing key; cells outside the image are dropped.
	 */
	SpriteSheet(String aspPath, String pngPath) {
		try {
			image = ResourcePack.findImage(pngPath);
			if (image == null) {
				return;
			}
			Hashtable props = ResourcePack.readProperties(aspPath);
			cellWidth = ResourcePack.intValue(props, "w", image.getWidth());
			cellHeight = ResourcePack.intValue(props, "h", image.getHeight());
			if (cellWidth <= 0 || cellHeight <= 0 || cellWidth > image.getWidth() || cellHeight > image.getHeight()) {
				return;
			}
			columns = image.getWidth() / cellWidth;
			int cellCount = columns * (image.getHeight() / cellHeight);
			Vector list = new Vector();
			String cells;
			while ((cells = (String) props.get("a" + list.size())) != null) {
				list.addElement(parseCells(cells, cellCount));
			}
			actions = new int[list.size()][];
			list.copyInto(actions);
		} catch (Exception e) {
			actions = new int[0][];
		}
	}

	/**
	 * The numbers of a comma-separated list that are valid cell numbers (0..cellCount-1).
	 */
	private static int[] parseCells(String text, int cellCount) {
		int[] found = new int[text.length() / 2 + 1];
		int count = 0;
		int start = 0;
		while (start <= text.length()) {
			int comma = text.indexOf(',', start);
			if (comma < 0) {
				comma = text.length();
			}
			try {
				int cell = Integer.parseInt(text.substring(start, comma).trim());
				if (cell >= 0 && cell < cellCount) {
					found[count++] = cell;
				}
			} catch (NumberFormatException e) {
			}
			start = comma + 1;
		}
		int[] result = new int[count];
		System.arraycopy(found, 0, result, 0, count);
		return result;
	}

	/**
	 * Moves to frame f of the current action, kept within 0..getFrameCount()-1.
	 */
	void setFrame(int f) {
		int count = getFrameCount();
		frame = f >= count ? count - 1 : f;
		if (frame < 0) {
			frame = 0;
		}
	}

	int getFrame() {
		return frame;
	}

	/**
	 * The number of frames of the current action; 0 when the action does not exist.
	 */
	int getFrameCount() {
		return state >= 0 && state < actions.length ? actions[state].length : 0;
	}

	/**
	 * Advances one frame; after the last frame it goes back to 0 when looping, otherwise it stays.
	 */
	void nextFrame() {
		if (frame < getFrameCount() - 1) {
			frame++;
		} else if (loop) {
			frame = 0;
		}
	}

	int getState() {
		return state;
	}

	/**
	 * Switches to action s and restarts it at frame 0.
	 */
	void setState(int s) {
		state = s;
		frame = 0;
	}

	void setLoop(boolean l) {
		loop = l;
	}

	/**
	 * Draws the current cell centred on (x, y); nothing when there is no frame.
	 */
	void draw(Graphics g, int x, int y) {
		if (image == null || frame >= getFrameCount()) {
			return;
		}
		int cell = actions[state][frame];
		g.drawRegion(image, cell % columns * cellWidth, cell / columns * cellHeight, cellWidth, cellHeight,
				Sprite.TRANS_NONE, x - cellWidth / 2, y - cellHeight / 2, Graphics.TOP | Graphics.LEFT);
	}
}
