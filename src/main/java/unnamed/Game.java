package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An animation bank read from /res/anim<id>.bin: one image holding every frame, each frame's
 * place in it and its box (x1..x2, y1..y2, in pixels around the anchor point), and for each state
 * the frames it shows and how many ticks each lasts. Entities draw and collide with the frame of
 * their state; the menus use the same banks as plain sprite sheets through drawFrame.
 */
public final class Game {
	private static Game[] cache = new Game[512];

	public int[] x1;
	public int[] x2;
	public int[] y1;
	public int[] y2;
	private int id;
	private Image image;
	private int[] sourceX;
	private int[] sourceY;
	private int[][] sequences;
	private int[] delays;

	private Game(int id) {
		this.id = id;
		load(true);
	}

	/**
	 * Loads bank id unless it is already held, and returns it. variant is kept for the callers'
	 * form and selects nothing: each bank has one set of frames.
	 */
	public static Game prepare(int id, int variant) {
		if (cache[id] == null) {
			cache[id] = new Game(id);
		} else if (cache[id].image == null) {
			cache[id].load(false);
		}
		return cache[id];
	}

	public static Game get(int id) {
		return prepare(id, 0);
	}

	/**
	 * Drops the images of every bank while a level is swapped; the frame tables stay.
	 */
	public static void suspendAll() {
		for (int i = 0; i < cache.length; i++) {
			if (cache[i] != null) {
				cache[i].image = null;
			}
		}
	}

	/**
	 * Reads back the images that suspendAll dropped.
	 */
	public static void resumeAll() {
		for (int i = 0; i < cache.length; i++) {
			if (cache[i] != null && cache[i].image == null) {
				cache[i].load(false);
			}
		}
	}

	private void load(boolean tables) {
		try {
			DataInputStream in = new DataInputStream(
					Game.class.getResourceAsStream("/res/anim" + id + ".bin"));
			byte[] png = new byte[in.readInt()];
			in.readFully(png);
			image = Image.createImage(png, 0, png.length);
			if (tables) {
				int frames = in.readShort();
				sourceX = new int[frames];
				sourceY = new int[frames];
				x1 = new int[frames];
				y1 = new int[frames];
				x2 = new int[frames];
				y2 = new int[frames];
				for (int i = 0; i < frames; i++) {
					sourceX[i] = in.readShort();
					sourceY[i] = in.readShort();
					x1[i] = in.readShort();
					y1[i] = in.readShort();
					x2[i] = in.readShort();
					y2[i] = in.readShort();
				}
				int states = in.readShort();
				sequences = new int[states][];
				delays = new int[states];
				for (int s = 0; s < states; s++) {
					delays[s] = in.readByte();
					sequences[s] = new int[in.readByte()];
					for (int i = 0; i < sequences[s].length; i++) {
						sequences[s][i] = in.readShort();
					}
				}
			}
			in.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The frames of a state; a state the bank does not animate shows the frames of state 0.
	 */
	public int[] sequence(int state) {
		if (state < sequences.length && sequences[state].length > 0) {
			return sequences[state];
		}
		return sequences[0];
	}

	public int delay(int state) {
		return state < delays.length && sequences[state].length > 0 ? delays[state] : delays[0];
	}

	/**
	 * Draws a frame around the anchor (x, y), usually an entity's feet. Bit 31 of frame mirrors it
	 * left to right; dx and dy move it further.
	 */
	public void draw(Graphics g, int x, int y, int frame, int dx, int dy) {
		int f = frame & 0xFFFF;
		if (frame < 0) {
			paint(g, f, x - x2[f] + dx, y + y1[f] + dy, Sprite.TRANS_MIRROR);
		} else {
			paint(g, f, x + x1[f] + dx, y + y1[f] + dy, Sprite.TRANS_NONE);
		}
	}

	/**
	 * Draws a frame with its top left corner at (x, y). Bit 15 of frame mirrors it left to right,
	 * bit 14 top to bottom.
	 */
	public void drawFrame(Graphics g, int x, int y, int frame) {
		int transform = Sprite.TRANS_NONE;
		if ((frame & 0xC000) == 0xC000) {
			transform = Sprite.TRANS_ROT180;
		} else if ((frame & 0x8000) != 0) {
			transform = Sprite.TRANS_MIRROR;
		} else if ((frame & 0x4000) != 0) {
			transform = Sprite.TRANS_MIRROR_ROT180;
		}
		paint(g, frame & 0x3FFF, x, y, transform);
	}

	private void paint(Graphics g, int f, int x, int y, int transform) {
		if (image != null && x2[f] > x1[f] && y2[f] > y1[f]) {
			g.drawRegion(image, sourceX[f], sourceY[f], x2[f] - x1[f], y2[f] - y1[f], transform,
					x, y, Graphics.TOP | Graphics.LEFT);
		}
	}
}
