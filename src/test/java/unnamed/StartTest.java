/*
 * Walks start-up: the splash in state 0, then the sound prompt (23), where -21 turns sound on and
 * moves to state 24, then key 5 opens the menu (2).
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class StartTest {
	@Test
	public void splashThenSoundPromptThenTitleThenMenu() {
		EmulatorHarness.start();
		assertEquals(0, GameCanvas.gameState);
		EmulatorHarness.waitFrames(3);
		// The first splash stage centres logo.bin image 0 (200 x 120) on the screen.
		BufferedImage splash = EmulatorHarness.screen();
		// A centre pixel unlike the corner shows that the splash image is drawn.
		assertTrue(splash.getRGB(120, 160) != splash.getRGB(5, 5));

		EmulatorHarness.waitForState(23);
		EmulatorHarness.tap(-21);
		assertTrue(GameCanvas.soundEnabled);
		assertEquals(24, GameCanvas.gameState);
		EmulatorHarness.tap(53);
		assertEquals(2, GameCanvas.gameState);
	}
}
