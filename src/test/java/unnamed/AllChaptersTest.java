package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A new game played through chapters 0 to 6 in order, each from its start to its exit; chapter
 * 7 ends with the boss (BossTest).
 */
public class AllChaptersTest {
	@Test
	public void everyChapterLeadsToTheNext() {
		EmulatorHarness.toPlay();
		for (int chapter = 0; chapter < 7; chapter++) {
			assertEquals(chapter, EntityList.currentLevel);
			Item exit = null;
			for (int i = 1; i < EntityList.count; i++) {
				Entity e = EntityList.entities[i];
				if (e.active && (e.type == 18 || e.type == 17 && ((Item) e).kind % 2 == 1
						|| e.type == 17 && ((Item) e).kind == 4)) {
					exit = (Item) e;
				}
			}
			// What the chapter asks for on the way: the machine's switch or the key card.
			EntityList.switchFlags[0] = true;
			Player2.hasKey = true;
			EmulatorHarness.place((exit.y >> 10) - 60, 288);
			EmulatorHarness.press(54);
			for (int i = 0; i < 100 && GameCanvas.gameState != 21; i++) {
				if (GameCanvas.gameState != 4) {
					EmulatorHarness.tap(53);
				}
				Player2.health = 68;
				EmulatorHarness.waitFrames(1);
			}
			EmulatorHarness.release(54);
			assertEquals("end of chapter " + chapter, 21, GameCanvas.gameState);
			EmulatorHarness.tap(53);
			EmulatorHarness.tap(53);
			for (int i = 0; i < 40 && GameCanvas.gameState != 4; i++) {
				EmulatorHarness.tap(GameCanvas.gameState == 18 ? -22 : 53);
			}
			EmulatorHarness.waitForState(4);
		}
		assertEquals(7, EntityList.currentLevel);
		assertEquals(2, Player3.stage);
	}
}
