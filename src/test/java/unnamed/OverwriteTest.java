/*
 * Saves a game record, then checks that new game asks before overwriting it: -22 backs out to the
 * menu, and -21 starts over at the story with chapter 0 and score 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OverwriteTest {
	@Test
	public void newGameOverASaveAsksFirst() {
		EmulatorHarness.toMenu();
		GameUtil.setRecord(0, 2);
		GameUtil.setRecord(6, 900);
		GameUtil.saveRecords();
		EmulatorHarness.tap(53);
		assertEquals(29, GameCanvas.gameState);
		EmulatorHarness.tap(-22);
		assertEquals(2, GameCanvas.gameState);
		EmulatorHarness.tap(53);
		assertEquals(29, GameCanvas.gameState);
		EmulatorHarness.tap(-21);
		assertEquals(18, GameCanvas.gameState);
		assertEquals(0, GameCanvas.chapterIndex);
		assertEquals(0, Entity.score);
	}
}
