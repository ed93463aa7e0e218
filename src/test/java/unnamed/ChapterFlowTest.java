/*
 * Drives the running game through the emulator's keys to check chapter mechanics end to end: a
 * machine opening the exit and the save written at chapter end, a key-card door with an ambush, a
 * teleport door, and a checkpoint used on revive. Each test finds an Item by type and places the
 * hero beside it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Doors, machines, triggers and the way from one chapter to the next. Each chapter's level puts
 * a machine, door, trigger or checkpoint where the test goes to it.
 */
public class ChapterFlowTest {
	private static Item find(int type) {
		return (Item) EmulatorHarness.find(type);
	}

	/**
	 * Walks right until the state changes from play, answering dialogue on the way.
	 */
	private static void walkRight(int frames) {
		EmulatorHarness.press(54);
		for (int i = 0; i < frames && GameCanvas.gameState == 4; i++) {
			EmulatorHarness.waitFrames(1);
			// Topping up health keeps enemies from ending the walk early.
			Player2.health = 68;
		}
		EmulatorHarness.release(54);
	}

	@Test
	public void machineOpensTheExitAndTheChapterEndSavesTheNext() {
		EmulatorHarness.toPlay();
		Item machine = find(25);
		// Standing on the machine opens its prompt (state 22) with the arrow keys in use; 5 closes
		// it, and 2 then turns on switch 0.
		EmulatorHarness.place(machine.y >> 10, 288);
		assertEquals(22, GameCanvas.gameState);
		assertTrue(GameCanvas.useArrowKeys);
		EmulatorHarness.tap(53);
		assertEquals(4, GameCanvas.gameState);
		EmulatorHarness.tap(50);
		assertTrue(EntityList.switchFlags[0]);
		Entity.score = 700;
		walkRight(60);
		EmulatorHarness.waitForState(21);
		EmulatorHarness.tap(53);
		assertEquals(15, GameCanvas.gameState);
		GameUtil.loadRecords();
		// Record 0 now holds the next chapter, and record 6 the score set above.
		assertEquals(1, GameUtil.getRecord(0));
		assertEquals(700, GameUtil.getRecord(6));
		EmulatorHarness.tap(53);
		assertEquals(1, GameCanvas.chapterIndex);
		assertEquals(18, GameCanvas.gameState);
		EmulatorHarness.tap(-22);
		EmulatorHarness.waitForState(4);
		assertEquals(1, EntityList.currentLevel);
	}

	@Test
	public void lockedDoorAsksForTheCardAndAmbushWarns() {
		EmulatorHarness.toChapter(1);
		Item ambush = find(28);
		EmulatorHarness.place((ambush.y >> 10) - 30, 288);
		walkRight(20);
		assertEquals(28, GameCanvas.gameState);
		EmulatorHarness.tap(53);
		assertEquals(4, GameCanvas.gameState);
		int foes = 0;
		for (int i = 1; i < EntityList.count; i++) {
			foes += EntityList.entities[i].active && EntityList.entities[i].type == 1 ? 1 : 0;
		}
		assertTrue(foes >= 2);
		Item door = find(17);
		Player2.hasKey = false;
		EmulatorHarness.place((door.y >> 10) - 40, 288);
		// Without the card, the first touch of the kind 4 door shows state 19; with it, the door
		// opens and ends the chapter.
		walkRight(20);
		assertEquals(19, GameCanvas.gameState);
		EmulatorHarness.tap(53);
		assertEquals(4, GameCanvas.gameState);
		Player2.hasKey = true;
		EmulatorHarness.place((door.y >> 10) - 40, 288);
		walkRight(40);
		EmulatorHarness.waitForState(21);
	}

	@Test
	public void machineOpensATeleportDoor() {
		EmulatorHarness.toChapter(2);
		Item machine = find(25);
		EmulatorHarness.place(machine.y >> 10, 288);
		EmulatorHarness.tap(53);
		EmulatorHarness.tap(50);
		walkRight(30);
		EmulatorHarness.waitForState(16);
		EmulatorHarness.waitForState(4);
		assertEquals(1010, EmulatorHarness.canvas().scene.player.y >> 10);
	}

	@Test
	public void checkpointIsWhereTheReviveBringsTheHero() {
		EmulatorHarness.toPlay();
		Item checkpoint = find(16);
		Player2 hero = EmulatorHarness.place(checkpoint.y >> 10, 288);
		// Record 2 is the checkpoint's x in 16-pixel tiles; for these positive positions, >> 14 is
		// the same as >> 10 then / 16.
		assertEquals(checkpoint.y >> 14, GameUtil.getRecord(2));
		EmulatorHarness.place((checkpoint.y >> 10) + 200, 288);
		Player2.health = 0;
		hero.setState(28);
		EmulatorHarness.waitForState(7);
		EmulatorHarness.tap(53);
		EmulatorHarness.tap(53);
		EmulatorHarness.waitForState(4);
		// The revive puts the hero at the tile times 16 plus 10: a checkpoint at x 170 stores 10
		// and brings the hero back at 170.
		assertEquals((checkpoint.y >> 14) * 16 + 10, EmulatorHarness.canvas().scene.player.y >> 10);
	}
}
