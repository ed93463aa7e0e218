/*
 * Drives the main menu with key taps and reads the highlight back from the screen, then opens
 * help, about, sound and load. Each test starts at row 1 through top. select walks down with key
 * 8, checks the highlight, then confirms with key 5.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Before;
import org.junit.Test;

/**
 * The main menu as first shown: rows 1 (新游戏) to 7 (退出), row 1 highlighted.
 */
public class MenuTest {
	@Before
	public void atMenu() {
		EmulatorHarness.toMenu();
		top();
	}

	/**
	 * Back to row 1 from wherever the highlight is.
	 */
	private static void top() {
		// From row 7, the farthest, six taps of key 2 reach row 1, and the highlight stops there.
		for (int i = 0; i < 6; i++) {
			EmulatorHarness.tap(50);
		}
	}

	/**
	 * The highlighted row, read off the screen: its fill is a bright blink colour (strong red and
	 * blue) where the other rows show the dark panel.
	 */
	private static int highlightedRow() {
		// One frame passes first, so the capture shows the latest highlight.
		EmulatorHarness.waitFrames(1);
		BufferedImage screen = EmulatorHarness.screen();
		int found = -1;
		for (int row = 1; row < 8; row++) {
			int bright = 0;
			// Row r's band runs 14 px down from y 167+16r, so row 1 covers y 183 to 196 across x
			// 82 to 157.
			for (int y = 167 + row * 16; y < 181 + row * 16; y++) {
				for (int x = 82; x < 158; x++) {
					int rgb = screen.getRGB(x, y);
					if ((rgb >> 16 & 0xFF) > 0x60 && (rgb & 0xFF) > 0x60) {
						bright++;
					}
				}
			}
			// Over 200 of the band's 1064 pixels must be bright, and a second such row fails the
			// check.
			if (bright > 200) {
				assertEquals("one highlighted row", -1, found);
				found = row;
			}
		}
		return found;
	}

	private static void select(int row) {
		top();
		for (int i = 1; i < row; i++) {
			EmulatorHarness.tap(56);
		}
		assertEquals(row, highlightedRow());
		EmulatorHarness.tap(53);
	}

	@Test
	public void highlightMovesAndStaysWithinTheRows() {
		assertEquals(1, highlightedRow());
		// -1 on row 1 stays put; -2 moves down like key 8, so 8 then -2 reach row 3.
		EmulatorHarness.tap(-1);
		assertEquals(1, highlightedRow());
		EmulatorHarness.tap(56);
		EmulatorHarness.tap(-2);
		assertEquals(3, highlightedRow());
		for (int i = 0; i < 6; i++) {
			EmulatorHarness.tap(56);
		}
		assertEquals(7, highlightedRow());
		EmulatorHarness.tap(50);
		assertEquals(6, highlightedRow());
	}

	@Test
	public void helpPagesWrapAndRightSoftKeyReturns() {
		select(5);
		EmulatorHarness.waitForState(9);
		BufferedImage first = EmulatorHarness.screen();
		// -21 turns the page, and -22 returns to the menu.
		EmulatorHarness.tap(-21);
		BufferedImage second = EmulatorHarness.screen();
		assertFalse(EmulatorHarness.samePanel(first, second));
		// Text 0 has two pages, so the next page is the first again.
		EmulatorHarness.tap(-21);
		assertTrue(EmulatorHarness.samePanel(first, EmulatorHarness.screen()));
		EmulatorHarness.tap(-22);
		assertEquals(2, GameCanvas.gameState);
	}

	@Test
	public void aboutShowsTextOne() {
		select(6);
		EmulatorHarness.waitForState(10);
		BufferedImage first = EmulatorHarness.screen();
		EmulatorHarness.tap(-21);
		assertFalse(EmulatorHarness.samePanel(first, EmulatorHarness.screen()));
		EmulatorHarness.tap(-22);
		assertEquals(2, GameCanvas.gameState);
	}

	@Test
	public void soundSettingTurnsSoundOnAndOff() {
		select(3);
		EmulatorHarness.waitForState(23);
		// -21 turns sound on and -22 turns it off; both go back to the menu.
		EmulatorHarness.tap(-21);
		assertEquals(2, GameCanvas.gameState);
		assertTrue(GameCanvas.soundEnabled);
		select(3);
		EmulatorHarness.waitForState(23);
		EmulatorHarness.tap(-22);
		assertEquals(2, GameCanvas.gameState);
		assertFalse(GameCanvas.soundEnabled);
	}

	@Test
	public void loadWithoutSaveSaysSoAndReturns() {
		select(2);
		EmulatorHarness.waitForState(26);
		// Without a save, -21 keeps the notice up; only -22 returns.
		EmulatorHarness.tap(-21);
		assertEquals(26, GameCanvas.gameState);
		EmulatorHarness.tap(-22);
		assertEquals(2, GameCanvas.gameState);
	}
}
