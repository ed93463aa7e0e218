package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Static helpers: resource packs, outlined text, word-wrapped pages, dialogue lines, the saved
 * record, sounds and random numbers.
 *
 * A pack file (logo.bin, img.bin, sound.bin) is an int count followed by count entries, each an
 * int length and that many bytes. string.bin is an int count followed by count UTF strings.
 * dialoge.bin is an int count followed by count entries, each an int chapter and a UTF string
 * whose lines, separated by '\n', read speaker|portrait|body.
 */
public final class GameUtil {
	/**
	 * Text panel layout used by loadText: left edge, top edge, wrap width and page height.
	 */
	private static final int PANEL_X = 24;
	private static final int PANEL_Y = 24;
	private static final int PANEL_WIDTH = 190;
	private static final int PANEL_HEIGHT = 260;
	private static final String STORE_NAME = "save";
	/**
	 * Saved values: slot 0 chapter, 2 and 4 checkpoint, 6 score.
	 */
	private static int[] records = new int[8];
	private static Player[] sounds = new Player[0];
	private static int volume = 100;
	private static Random random = new Random();

	/**
	 * Opens a resource, read whole into memory so callers need not close it.
	 */
	private static DataInputStream open(String path) throws Exception {
		InputStream in = GameUtil.class.getResourceAsStream(path);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	/**
	 * Returns the bytes of entry index of a pack file, or null when it cannot be read.
	 */
	private static byte[] readEntry(String pack, int index) {
		try {
			DataInputStream data = open(pack);
			if (index < 0 || index >= data.readInt()) {
				return null;
			}
			for (int i = 0; i < index; i++) {
				data.skipBytes(data.readInt());
			}
			byte[] bytes = new byte[data.readInt()];
			data.readFully(bytes);
			return bytes;
		} catch (Exception ex) {
			System.out.println("cannot read " + pack + " entry " + index);
			return null;
		}
	}

	/**
	 * Returns the PNG at index of a pack file, or null when it is missing.
	 */
	public static Image loadImage(String pack, int index) {
		byte[] bytes = readEntry(pack, index);
		if (bytes == null) {
			return null;
		}
		return Image.createImage(bytes, 0, bytes.length);
	}

	/**
	 * Draws s in color over a 1-pixel outline in outlineColor. A null s draws nothing.
	 */
	public static void drawText(Graphics g, String s, int x, int y, int anchor, 
			int outlineColor, int color) {
		if (s == null) {
			return;
		}
		if (anchor == 0) {
			anchor = Graphics.TOP | Graphics.LEFT;
		}
		g.setColor(outlineColor);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	/**
	 * Breaks s into lines no wider than width in font, one character at a time (the texts have
	 * no spaces to break at), and also at every '\n'. A null font breaks at '\n' only.
	 */
	private static String[] wrap(String s, Font font, int width) {
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		int lineWidth = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\n') {
				lines.addElement(line.toString());
				line.setLength(0);
				lineWidth = 0;
				continue;
			}
			int w = font == null ? 0 : font.charWidth(c);
			// Closing punctuation may hang past width rather than start a line.
			if (font != null && lineWidth + w > width && line.length() > 0 
					&& "，。！？、；：”’）】…".indexOf(c) < 0) {
				lines.addElement(line.toString());
				line.setLength(0);
				lineWidth = 0;
			}
			line.append(c);
			lineWidth += w;
		}
		if (line.length() > 0) {
			lines.addElement(line.toString());
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Splits text at '\n'. A null text has no lines.
	 */
	private static String[] split(String text) {
		return wrap(text == null ? "" : text, null, 0);
	}

	/**
	 * Loads text index of path, wraps it for the text panel and returns the lines joined by
	 * '\n'. stats gets [0] line count, [1] lines per page, [2] x, [3] y, [4] line height.
	 */
	public static String loadText(String path, int index, int[] stats) {
		String text = "";
		try {
			DataInputStream data = open(path);
			int count = data.readInt();
			for (int i = 0; i < count; i++) {
				String s = data.readUTF();
				if (i == index) {
					text = s;
				}
			}
		} catch (Exception ex) {
			System.out.println("cannot read " + path + " text " + index);
		}
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		String[] lines = wrap(text, font, PANEL_WIDTH);
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			if (i > 0) {
				result.append('\n');
			}
			result.append(lines[i]);
		}
		int lineHeight = font.getHeight() + 2;
		stats[0] = lines.length;
		stats[1] = PANEL_HEIGHT / lineHeight;
		stats[2] = PANEL_X;
		stats[3] = PANEL_Y;
		stats[4] = lineHeight;
		return result.toString();
	}

	/**
	 * Draws lineCount lines of text from firstLine in the current colour. Returns true when this
	 * page shows the last line.
	 */
	public static boolean drawPage(Graphics g, String text, int firstLine, int lineCount, 
			int x, int y, int lineHeight, int anchor) {
		String[] lines = split(text);
		for (int i = 0; i < lineCount && firstLine + i < lines.length; i++) {
			g.drawString(lines[firstLine + i], x, y + i * lineHeight, anchor);
		}
		return firstLine + lineCount >= lines.length;
	}

	/**
	 * Wraps body to width in the current font and draws lineCount of its lines from firstLine,
	 * outlined when outline is true. Returns true when the whole body has been shown.
	 */
	public static boolean drawScrollText(Graphics g, String body, int firstLine, int lineCount, 
			int x, int y, int width, int lineHeight, boolean outline, int outlineColor, 
			int color) {
		String[] lines = wrap(body == null ? "" : body, g.getFont(), width);
		for (int i = 0; i < lineCount && firstLine + i < lines.length; i++) {
			if (outline) {
				drawText(g, lines[firstLine + i], x, y + i * lineHeight, Graphics.TOP | Graphics.LEFT,
						outlineColor, color);
			} else {
				g.setColor(color);
				g.drawString(lines[firstLine + i], x, y + i * lineHeight, Graphics.TOP | Graphics.LEFT);
			}
		}
		return firstLine + lineCount >= lines.length;
	}

	/**
	 * Draws left in the bottom left corner and right in the bottom right corner; a null label is
	 * left out.
	 */
	private static void drawKeys(Graphics g, int w, int h, String left, String right) {
		drawText(g, left, 2, h - 2, Graphics.BOTTOM | Graphics.LEFT, 15360, 16580429);
		drawText(g, right, w - 2, h - 2, Graphics.BOTTOM | Graphics.RIGHT, 15360, 16580429);
	}

	/**
	 * Soft-key labels for paged text: "下页" on the left, "返回" on the right.
	 */
	public static void drawPageKeys(Graphics g, int w, int h, boolean more, boolean back) {
		drawKeys(g, w, h, more ? "下页" : null, back ? "返回" : null);
	}

	/**
	 * Soft-key labels for a yes/no question: "是" on the left, "否" on the right.
	 */
	public static void drawChoiceKeys(Graphics g, int w, int h, boolean yes, boolean no) {
		drawKeys(g, w, h, yes ? "是" : null, no ? "否" : null);
	}

	/**
	 * Soft-key labels for story text: "下页" on the left, "继续" on the right.
	 */
	public static void drawStoryKeys(Graphics g, int w, int h, boolean more, boolean next) {
		drawKeys(g, w, h, more ? "下页" : null, next ? "继续" : null);
	}

	/**
	 * Fills the rectangle with color.
	 */
	public static void fillScreen(Graphics g, int x, int y, int w, int h, int color) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	/**
	 * Returns the dialogue of chapter from path, lines separated by '\n', or null when the
	 * chapter has none.
	 */
	public static String loadDialogue(String path, int chapter) {
		try {
			DataInputStream data = open(path);
			int count = data.readInt();
			for (int i = 0; i < count; i++) {
				int id = data.readInt();
				String list = data.readUTF();
				if (id == chapter) {
					return list;
				}
			}
		} catch (Exception ex) {
			System.out.println("cannot read " + path + " chapter " + chapter);
		}
		return null;
	}

	/**
	 * Returns line index of a dialogue list, or null past the end.
	 */
	public static String getLine(String list, int index) {
		String[] lines = split(list);
		if (index < 0 || index >= lines.length) {
			return null;
		}
		return lines[index];
	}

	/**
	 * Returns field n (0 speaker, 1 portrait, 2 body) of a speaker|portrait|body line, or null.
	 */
	private static String field(String line, int n) {
		if (line == null) {
			return null;
		}
		int start = 0;
		for (int i = 0; i < n; i++) {
			start = line.indexOf('|', start) + 1;
			if (start == 0) {
				return null;
			}
		}
		int end = n < 2 ? line.indexOf('|', start) : -1;
		return end < 0 ? line.substring(start) : line.substring(start, end);
	}

	/**
	 * Returns the speaker of a dialogue line, or null for a null line.
	 */
	public static String getSpeaker(String line) {
		return field(line, 0);
	}

	/**
	 * Returns the portrait frame of a dialogue line, 0 when it has none.
	 */
	public static int getPortrait(String line) {
		try {
			return Integer.parseInt(field(line, 1).trim());
		} catch (Exception ex) {
			return 0;
		}
	}

	/**
	 * Returns the text of a dialogue line, or null for a null line.
	 */
	public static String getBody(String line) {
		return field(line, 2);
	}

	/**
	 * Reads the saved ints from the record store; a missing store reads as all zeros.
	 */
	public static void loadRecords() {
		records = new int[8];
		try {
			RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
			byte[] record = store.getNumRecords() > 0 ? store.getRecord(1) : null;
			store.closeRecordStore();
			if (record != null) {
				DataInputStream data = new DataInputStream(new ByteArrayInputStream(record));
				for (int i = 0; i < records.length; i++) {
					records[i] = data.readInt();
				}
			}
		} catch (Exception ex) {
			System.out.println("cannot read records");
		}
	}

	/**
	 * Writes all saved ints to the record store as one record.
	 */
	public static void saveRecords() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(bytes);
			for (int i = 0; i < records.length; i++) {
				data.writeInt(records[i]);
			}
			byte[] record = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
			if (store.getNumRecords() > 0) {
				store.setRecord(1, record, 0, record.length);
			} else {
				store.addRecord(record, 0, record.length);
			}
			store.closeRecordStore();
		} catch (Exception ex) {
			System.out.println("cannot write records");
		}
	}

	/**
	 * Returns saved slot i as last loaded or set.
	 */
	public static int getRecord(int i) {
		return records[i];
	}

	/**
	 * Sets saved slot i in memory; saveRecords writes it.
	 */
	public static void setRecord(int i, int v) {
		records[i] = v;
	}

	/**
	 * Loads count WAV entries of path as players. A sound that cannot be played stays null.
	 */
	public static void loadSounds(int count, String path) {
		sounds = new Player[count];
		for (int i = 0; i < count; i++) {
			try {
				byte[] bytes = readEntry(path, i);
				if (bytes != null) {
					Player player = Manager.createPlayer(new ByteArrayInputStream(bytes), 
							"audio/x-wav");
					player.realize();
					player.prefetch();
					sounds[i] = player;
					applyVolume(player);
				}
			} catch (Throwable ex) {
				System.out.println("cannot load sound " + i);
			}
		}
	}

	private static void applyVolume(Player player) {
		try {
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(volume);
			}
		} catch (Throwable ex) {
		}
	}

	/**
	 * Sets the volume; level 12 or more is full volume (level * 8, at most 100).
	 */
	public static void setVolume(int level) {
		volume = Math.max(0, Math.min(100, level * 8));
		for (int i = 0; i < sounds.length; i++) {
			if (sounds[i] != null) {
				applyVolume(sounds[i]);
			}
		}
	}

	/**
	 * Plays sound id from the start, loopCount times, or forever when loopCount is -1.
	 */
	public static void playSound(int id, int loopCount) {
		if (id < 0 || id >= sounds.length || sounds[id] == null) {
			return;
		}
		stopSound();
		try {
			Player player = sounds[id];
			player.setLoopCount(loopCount == -1 ? -1 : Math.max(1, loopCount));
			player.setMediaTime(0);
			player.start();
		} catch (Throwable ex) {
			System.out.println("cannot play sound " + id);
		}
	}

	/**
	 * Stops every sound that plays.
	 */
	public static void stopSound() {
		for (int i = 0; i < sounds.length; i++) {
			try {
				if (sounds[i] != null && sounds[i].getState() == Player.STARTED) {
					sounds[i].stop();
				}
			} catch (Throwable ex) {
			}
		}
	}

	/**
	 * Returns a random int in [0, n).
	 */
	public static int nextInt(int n) {
		return (random.nextInt() >>> 1) % n;
	}

	/**
	 * Returns the unsigned big-endian value of length bytes of data from offset.
	 */
	public static int readUnsigned(byte[] data, int offset, int length) {
		int value = 0;
		for (int i = 0; i < length; i++) {
			value = (value << 8) | (data[offset + i] & 0xff);
		}
		return value;
	}
}
