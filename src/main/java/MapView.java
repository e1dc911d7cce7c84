import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Off-screen renderer of the map's ground layer. render() draws the tiles visible for a view
 * offset into a screen-sized mutable image, which paint() then draws at (x, y) under the actors.
 * The tiles come from the static GameCanvas.tileset, cut into tileW x tileH cells row-major.
 */
class MapView {
	/** Screen-sized mutable image holding the ground tiles of the last render; null if it could not be made. */
	Image buffer;
	/** Where paint() draws the buffer (in the map's coordinates, after the centring translate). */
	int x, y;
	private int tileW;
	private int tileH;
	// What the buffer currently shows, so an unchanged view is not redrawn every frame.
	private byte[][] lastLayer;
	private Image lastTileset;
	private int lastViewX;
	private int lastViewY;

	/** Creates the view for tiles of tileW x tileH pixels and a screen-sized buffer. */
	MapView(int tileW, int tileH) {
		this.tileW = tileW > 0 ? tileW : 16;
		this.tileH = tileH > 0 ? tileH : 16;
		int w = iApp.screenWidth > 0 ? iApp.screenWidth : 240;
		int h = iApp.screenHeight > 0 ? iApp.screenHeight : 320;
		try {
			buffer = Image.createImage(w, h);
		} catch (Throwable e) {
			buffer = null;
		}
	}

	/** Loads an image from the jar; null when it is missing or cannot be decoded. */
	static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Redraws the buffer for the view offset (viewX, viewY), both 0 or negative: layer[col][row]
	 * lands at (col * tileW + viewX, row * tileH + viewY), the same place paint() draws the overlay
	 * layer, so the buffer is drawn at (0, 0). A value v draws tileset cell abs(v) - 1; 0 is empty
	 * and stays black.
	 */
	void render(byte[][] layer, int viewX, int viewY) {
		x = 0;
		y = 0;
		Image tiles = GameCanvas.tileset;
		if (buffer == null || (layer == lastLayer && tiles == lastTileset && viewX == lastViewX && viewY == lastViewY)) {
			return;
		}
		lastLayer = layer;
		lastTileset = tiles;
		lastViewX = viewX;
		lastViewY = viewY;

		int bw = buffer.getWidth();
		int bh = buffer.getHeight();
		Graphics g = buffer.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, bw, bh);
		if (layer == null || tiles == null) {
			return;
		}
		int tilesPerRow = tiles.getWidth() / tileW;
		int tileRows = tiles.getHeight() / tileH;
		if (tilesPerRow <= 0 || tileRows <= 0) {
			return;
		}

		// visible columns and rows, clipped to the layer
		int firstCol = Math.max(0, -viewX / tileW);
		int lastCol = Math.min(layer.length - 1, (bw - 1 - viewX) / tileW);
		int firstRow = Math.max(0, -viewY / tileH);
		for (int col = firstCol; col <= lastCol; ++col) {
			byte[] column = layer[col];
			if (column == null) {
				continue;
			}
			int lastRow = Math.min(column.length - 1, (bh - 1 - viewY) / tileH);
			for (int row = firstRow; row <= lastRow; ++row) {
				int cell = Math.abs(column[row]) - 1;
				if (cell < 0 || cell >= tilesPerRow * tileRows) {
					continue;
				}
				g.drawRegion(tiles, cell % tilesPerRow * tileW, cell / tilesPerRow * tileH, tileW, tileH, 0,
						col * tileW + viewX, row * tileH + viewY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
}
