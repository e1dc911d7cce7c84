import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A list or grid of text rows drawn on a panel, used by every menu of GameCanvas. Items are laid
 * out row by row, columns per row, and rows of them are visible at once (the view scrolls).
 * The fire key reports the selected index to owner.handleMenuAction; GameCanvas does the rest.
 */
class Menu {
	/** The focused menu (set by GameCanvas and show()); it gets the solid highlight. */
	static Menu current;
	/** Receives handleMenuAction(this, selected index) when fire is pressed. */
	static GameCanvas owner;

	/** Item text colour, as used by GameCanvas for panel text. */
	private static final int ITEM_COLOR = 0xE4F5A0;
	/** Text colour on the solid highlight. */
	private static final int SELECTED_COLOR = 0x202818;
	/** Space between the panel edge and the text. */
	private static final int PAD_X = 6;
	private static final int PAD_Y = 8;

	/** Heading line; not drawn when null or blank. GameCanvas also uses it as a tag (confirmMenu). */
	String title;
	String[] items;
	/** Selected item index (row * columns + column). */
	int selected;
	/** Number of visible rows. */
	int rows;
	/** Number of columns; 1 for a plain list. */
	int columns;
	/** Screen y of the panel; GameCanvas may move it (off-screen for the battle menu). */
	int top;
	/** When false, handleKey ignores every key; paint still draws. */
	boolean active;
	/** When false (display-only lists) no highlight is drawn and up/down scroll the text. */
	boolean showCursor;
	/** Auto-scrolling text: GameCanvas.run() advances scrollIndex every scrollDelay frames. */
	boolean scrollText;
	/** First visible row. */
	int scrollIndex;
	/** Frames counted towards scrollDelay (advanced by GameCanvas). */
	int scrollTick;
	/** Frames per auto-scroll step. */
	int scrollDelay;
	/** Number of items (lines); kept equal to items.length. */
	int itemCount;
	/** 0 = text left-aligned, 1 = text centred in its cell (set by showListMenu). */
	byte style;

	private int x;
	private int width;

	/**
	 * rows is the visible row count and columns the column count; title may be null or " ".
	 */
	Menu(String title, String[] items, int x, int y, int rows, int columns, int width) {
		this.title = title;
		this.items = items != null ? items : new String[0];
		this.x = x;
		this.top = y;
		this.rows = rows;
		this.columns = columns > 0 ? columns : 1;
		this.width = width;
		active = true;
		showCursor = true;
		scrollDelay = 20;
		itemCount = this.items.length;
	}

	/**
	 * Moves the selection (up/down by a row, left/right by a column, or a page in a one-column
	 * list) and reports fire to owner. Does nothing while the menu is not active.
	 */
	void handleKey(int keyCode) {
		if (!active) {
			return;
		}
		int n = items.length;
		if (GameCanvas.isFireKey(keyCode)) {
			if (owner != null && getSelectedIndex() >= 0) {
				owner.handleMenuAction(this, getSelectedIndex());
			}
			return;
		}
		int dir = 0;
		switch (keyCode) {
			case -1:
			case 1:
			case Canvas.KEY_NUM2:
				dir = 1;
				break;
			case -2:
			case 6:
			case Canvas.KEY_NUM8:
				dir = 2;
				break;
			case -3:
			case 2:
			case Canvas.KEY_NUM4:
				dir = 3;
				break;
			case -4:
			case 5:
			case Canvas.KEY_NUM6:
				dir = 4;
				break;
			default:
				return;
		}
		if (!showCursor) {
			// Display-only list: up and down scroll the text by one line.
			if (dir == 1) {
				scrollIndex--;
			} else if (dir == 2) {
				scrollIndex++;
			}
			fit();
			return;
		}
		if (n == 0) {
			return;
		}
		int cols = cols();
		if (cols == 1) {
			// Up/down wrap around; left/right jump a page and stop at the ends.
			int page = rows > 0 ? rows : 1;
			if (dir == 1) {
				selected = selected > 0 ? selected - 1 : n - 1;
			} else if (dir == 2) {
				selected = selected < n - 1 ? selected + 1 : 0;
			} else if (dir == 3) {
				selected = selected - page < 0 ? 0 : selected - page;
			} else {
				selected = selected + page > n - 1 ? n - 1 : selected + page;
			}
		} else {
			// Grid: left/right step one cell and wrap; up/down move a row if that cell exists.
			if (dir == 3) {
				selected = selected > 0 ? selected - 1 : n - 1;
			} else if (dir == 4) {
				selected = selected < n - 1 ? selected + 1 : 0;
			} else if (dir == 1 && selected - cols >= 0) {
				selected -= cols;
			} else if (dir == 2 && selected + cols < n) {
				selected += cols;
			}
		}
		fit();
	}

	/** The selected index, or -1 when the list is empty. */
	int getSelectedIndex() {
		if (items.length == 0) {
			return -1;
		}
		return selected;
	}

	/** Selection and view back to the first row. */
	void reset() {
		selected = 0;
		scrollIndex = 0;
		scrollTick = 0;
		fit();
	}

	/** Re-reads the items after a change of items or title: recounts them, keeps selection and view valid. */
	void refresh() {
		itemCount = items.length;
		scrollTick = 0;
		fit();
	}

	/** Makes the menu take keys again (active) and refreshes it, keeping the selection. */
	void open() {
		active = true;
		refresh();
	}

	/** Gives this menu the focus (Menu.current). */
	void show() {
		current = this;
	}

	/** Removes an item; the selection stays on the same index, or the new last one. */
	void removeItem(int row) {
		int n = items.length;
		if (row < 0 || row >= n) {
			return;
		}
		String[] rest = new String[n - 1];
		System.arraycopy(items, 0, rest, 0, row);
		System.arraycopy(items, row + 1, rest, row, n - 1 - row);
		items = rest;
		if (row < selected) {
			selected--;
		}
		refresh();
	}

	/** Per-frame tick: keeps the scroll position within the text (and the selection in view). */
	void update() {
		fit();
	}

	/**
	 * Draws the panel at (x, top): the title line when not blank, then the visible rows. The
	 * selected cell has a solid highlight when this menu is focused and active, an outline
	 * otherwise, and none when showCursor is false.
	 */
	void paint(Graphics g) {
		fit();
		Font font = GameCanvas.defaultFont;
		Font oldFont = g.getFont();
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		int fh = font.getHeight();
		int rh = rowHeight();
		boolean hasTitle = title != null && title.trim().length() > 0;
		int height = PAD_Y * 2 + (hasTitle ? rh : 0) + (rows > 0 ? rows : 0) * rh;
		try {
			GameCanvas.drawPanel(g, x, top, width, height, true);
		} catch (Exception e) {
			// Frame images not loaded: a plain panel.
			g.setClip(clipX, clipY, clipW, clipH);
			g.setColor(88, 96, 78);
			g.fillRect(x, top, width, height);
		}
		g.setFont(font);
		int innerX = x + PAD_X;
		int innerW = width - PAD_X * 2;
		int rowY = top + PAD_Y;
		if (hasTitle) {
			g.setClip(clipX, clipY, clipW, clipH);
			g.clipRect(innerX - 1, rowY - 1, innerW + 2, rh + 2);
			GameCanvas.drawOutlinedString(g, title, innerX, rowY + (rh - fh) / 2, 0, GameCanvas.textColor);
			rowY += rh;
		}
		int n = items.length;
		int cols = cols();
		int cellW = innerW / cols;
		boolean focused = current == this && active;
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				int i = (scrollIndex + r) * cols + c;
				if (i >= n) {
					break;
				}
				int cellX = innerX + c * cellW;
				int cellY = rowY + r * rh;
				g.setClip(clipX, clipY, clipW, clipH);
				g.clipRect(cellX, cellY, cellW, rh);
				boolean mark = showCursor && i == selected;
				if (mark && focused) {
					g.setColor(ITEM_COLOR);
					g.fillRect(cellX, cellY, cellW, rh);
				} else if (mark) {
					g.setColor(ITEM_COLOR);
					g.drawRect(cellX, cellY, cellW - 1, rh - 1);
				}
				String s = items[i] != null ? items[i] : "";
				int tx = cellX + 2;
				if (style == 1) {
					tx = cellX + (cellW - font.stringWidth(s)) / 2;
				}
				g.setColor(mark && focused ? SELECTED_COLOR : ITEM_COLOR);
				g.drawString(s, tx, cellY + (rh - fh) / 2, Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setClip(clipX, clipY, clipW, clipH);
		g.setFont(oldFont);
	}

	/** The column count, at least 1. */
	private int cols() {
		return columns > 0 ? columns : 1;
	}

	/** Height of one row: the font height plus spacing, at least 20 pixels. */
	private int rowHeight() {
		int h = GameCanvas.defaultFont.getHeight() + 4;
		return h < 20 ? 20 : h;
	}

	/**
	 * Keeps selected inside the items and scrollIndex inside the text; with a cursor (and no
	 * auto-scroll) the view follows the selected row.
	 */
	private void fit() {
		int n = items.length;
		int cols = cols();
		if (selected >= n) {
			selected = n - 1;
		}
		if (selected < 0) {
			selected = 0;
		}
		int lines = (n + cols - 1) / cols;
		int max = lines - rows;
		if (showCursor && !scrollText && n > 0 && rows > 0) {
			int row = selected / cols;
			if (row < scrollIndex) {
				scrollIndex = row;
			} else if (row >= scrollIndex + rows) {
				scrollIndex = row - rows + 1;
			}
		}
		if (scrollIndex > max) {
			scrollIndex = max;
		}
		if (scrollIndex < 0) {
			scrollIndex = 0;
		}
	}
}
