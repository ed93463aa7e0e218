/*
 * Follows a new game from menu row 1 through the story pages (state 18), chapter 0's card (15) and
 * its dialogue (14) into play (4), where the hero lands in state 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class NewGameTest {
	@Test
	public void storyCardDialogueThenPlay() {
		EmulatorHarness.toMenu();
		EmulatorHarness.tap(53);
		EmulatorHarness.waitForState(18);
		BufferedImage page = EmulatorHarness.screen();
		EmulatorHarness.tap(-21);
		assertEquals(18, GameCanvas.gameState);
		assertFalse(EmulatorHarness.samePanel(page, EmulatorHarness.screen()));
		EmulatorHarness.tap(-22);
		EmulatorHarness.waitForState(15);
		assertEquals(0, GameCanvas.chapterIndex);
		EmulatorHarness.tap(53);
		assertEquals(14, GameCanvas.gameState);
		String first = GameCanvas.speakerName;
		assertNotNull(first);
		int lines = 1;
		while (GameCanvas.gameState == 14 && lines < 40) {
			String body = GameCanvas.dialogueBody;
			EmulatorHarness.tap(53);
			// A line counts only when the body is a new string object, since != compares
			// references; 40 caps the loop.
			if (GameCanvas.dialogueBody != body) {
				lines++;
			}
		}
		assertTrue(lines > 2);
		EmulatorHarness.waitForState(4);
		Entity hero = EmulatorHarness.canvas().scene.player;
		EmulatorHarness.waitFrames(5);
		assertTrue(hero.onGround);
		assertEquals(0, hero.state);
	}
}
