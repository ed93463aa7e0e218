/*
 * Loads chapter 7's scene straight onto the canvas with the MIDlet paused, so no frame runs
 * between steps, and spawns three boss clones. It checks the slots Player3 records for them, then
 * runs one drawState in state 25 and checks that play resumes at stage 2, with every clone gone
 * and all slots zeroed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The boss's clones on chapter 7's scene, stepped by hand with the frame loop paused.
 */
public class BossRulesTest {
	@Test
	public void clonesKeepTheirSlotsAndGoWhenTheHeroRevives() throws Exception {
		MIDletBridge.getMIDletAccess(EmulatorHarness.start()).pauseApp();
		GameCanvas canvas = EmulatorHarness.canvas();
		EntityList scene = EntityList.load(canvas, 7);
		canvas.scene = scene;
		scene.start();
		Entity boss = null;
		for (int i = 1; i < EntityList.count; i++) {
			// Keeps the last type 26 entity in the list.
			boss = EntityList.entities[i].type == 26 ? EntityList.entities[i] : boss;
		}
		// Positions are fixed point with 10 fractional bits, so 60 << 10 is 60 pixels.
		boss.spawnCloneLeft(26, 8, boss.y - (60 << 10), boss.z);
		boss.spawnCloneMid(26, 8, boss.y + (60 << 10), boss.z);
		boss.spawnCloneRight(26, 8, boss.y + (120 << 10), boss.z);
		int[] slots = { Player3.cloneLeft, Player3.cloneMid, Player3.cloneRight };
		for (int i = 0; i < 3; i++) {
			Entity clone = EntityList.entities[slots[i]];
			assertTrue(clone instanceof Player3 && clone != boss && clone.state == 8);
		}
		GameUtil.setRecord(2, 10);
		GameUtil.setRecord(4, 16);
		GameCanvas.chapterIndex = 7;
		GameCanvas.gameState = 25;
		canvas.clearKeys();
		canvas.pushKey(16);
		canvas.drawState(Image.createImage(240, 320).getGraphics());
		assertEquals(4, GameCanvas.gameState);
		assertEquals(2, Player3.stage);
		for (int i = 0; i < 3; i++) {
			assertFalse(EntityList.entities[slots[i]].active);
		}
		assertEquals(0, Player3.cloneLeft + Player3.cloneMid + Player3.cloneRight);
	}
}
