/*
 * Checks the utility layer the menus use: the two-slot key queue, paged text, saved records, and
 * reading packs and dialogue lines. The MIDlet is paused and its key queue emptied once for the
 * class.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The rules the menus rest on, with the emulator up (for images, fonts and records) and the frame
 * loop paused, so no screen takes the keys.
 */
public class GameUtilTest {
	@BeforeClass
	public static void pauseGame() {
		MIDletBridge.getMIDletAccess(EmulatorHarness.start()).pauseApp();
		EmulatorHarness.canvas().clearKeys();
	}

	@Test
	public void keyQueueKeepsTheTwoNewestInOrder() {
		GameCanvas canvas = EmulatorHarness.canvas();
		// A third push drops the oldest, 4; polls return 8, 16, then 0 when empty.
		canvas.pushKey(4);
		canvas.pushKey(8);
		canvas.pushKey(16);
		assertEquals(8, canvas.pollKey());
		assertEquals(16, canvas.pollKey());
		assertEquals(0, canvas.pollKey());
	}

	@Test
	public void pagesEndOnTheLastLine() {
		int[] stats = new int[5];
		String text = GameUtil.loadText("/res/string.bin", 0, stats);
		// stats[0] is the line count and stats[1] the lines per page; stats[4] is passed on to
		// drawPage.
		assertEquals(stats[0], text.split("\n").length);
		assertTrue(stats[0] > stats[1]);
		Graphics g = Image.createImage(240, 320).getGraphics();
		assertFalse(GameUtil.drawPage(g, text, 0, stats[1], 24, 24, stats[4], 20));
		// First line of the last page: 23 lines at 10 a page give (23-1)/10*10 = 20.
		int last = (stats[0] - 1) / stats[1] * stats[1];
		assertTrue(GameUtil.drawPage(g, text, last, stats[1], 24, 24, stats[4], 20));
	}

	@Test
	public void recordsKeepOnlyWhatWasSaved() {
		GameUtil.loadRecords();
		assertEquals(0, GameUtil.getRecord(6));
		GameUtil.setRecord(0, 3);
		GameUtil.setRecord(6, 1200);
		GameUtil.saveRecords();
		// Changed but not saved, so the reload brings back 1200.
		GameUtil.setRecord(6, 5);
		GameUtil.loadRecords();
		assertEquals(3, GameUtil.getRecord(0));
		assertEquals(1200, GameUtil.getRecord(6));
	}

	@Test
	public void packsAndDialogueRead() {
		Image background = GameUtil.loadImage("/res/img.bin", 0);
		assertEquals(240, background.getWidth());
		assertEquals(320, background.getHeight());
		String list = GameUtil.loadDialogue("/res/dialoge.bin", 0);
		String line = GameUtil.getLine(list, 1);
		assertEquals(line.substring(0, line.indexOf('|')), GameUtil.getSpeaker(line));
		assertTrue(GameUtil.getBody(line).length() > 0);
		// An index equal to the line count is past the end.
		assertNull(GameUtil.getLine(list, list.split("\n").length));
		// Bytes 1 and 2 at offset 1, read big-endian, give 0x0102 = 258.
		assertEquals(0x0102, GameUtil.readUnsigned(new byte[] { 9, 1, 2 }, 1, 2));
	}
}
