package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A level's tile map. Values: 0 empty, 1, 4 and 10 solid, 2 a platform that is only stood on, 3
 * ladder, 5 and 6 grabbable ledges. Lookups take pixels; past the left, right and bottom edges the
 * map counts as solid, above it as empty. The art is one row of tiles in /res/tiles.png, tile t
 * at x = t * tileWidth.
 */
public final class Collisions {
	private static Image art;
	public int tileWidth;
	public int tileHeight;
	public int columns;
	public int rows;
	private byte[] tiles;
	private byte[] original;

	public Collisions(DataInputStream in) throws IOException {
		columns = in.readShort();
		rows = in.readShort();
		tileWidth = in.readShort();
		tileHeight = in.readShort();
		original = new byte[columns * rows];
		in.readFully(original);
		tiles = new byte[original.length];
		reset();
		resume();
	}

	public int getTile(int px, int py) {
		if (py < 0) {
			return 0;
		}
		if (px < 0 || px >= columns * tileWidth || py >= rows * tileHeight) {
			return 1;
		}
		return tiles[py / tileHeight * columns + px / tileWidth];
	}

	public void setTile(int column, int row, int tile) {
		tiles[row * columns + column] = (byte) tile;
	}

	/**
	 * Puts back every tile that setTile changed, as after a revive that closes the doors again.
	 */
	public void reset() {
		System.arraycopy(original, 0, tiles, 0, tiles.length);
	}

	/**
	 * Draws the tiles in view of a camera whose top left corner is (left, top) in pixels.
	 */
	public void draw(Graphics g, int left, int top) {
		if (art == null) {
			return;
		}
		int lastColumn = Math.min(columns - 1, (left + ScreenMetrics.width) / tileWidth);
		int lastRow = Math.min(rows - 1, (top + ScreenMetrics.height) / tileHeight);
		for (int row = Math.max(0, top / tileHeight); row <= lastRow; row++) {
			for (int column = Math.max(0, left / tileWidth); column <= lastColumn; column++) {
				int tile = tiles[row * columns + column];
				if (tile != 0) {
					g.drawRegion(art, tile * tileWidth, 0, tileWidth, tileHeight, 0,
							column * tileWidth - left, row * tileHeight - top,
							Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	/**
	 * Frees the tile art while a level is swapped.
	 */
	public static void suspend() {
		art = null;
	}

	public static void resume() {
		try {
			if (art == null) {
				art = Image.createImage("/res/tiles.png");
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
}
