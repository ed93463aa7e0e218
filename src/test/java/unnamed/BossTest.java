package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The boss of chapters 4 and 7, fought with the keys.
 */
public class BossTest {
	private static Entity boss() {
		return EmulatorHarness.find(26);
	}

	/**
	 * Meets the boss and answers the dialogue it opens.
	 */
	private static void meet() {
		Entity boss = boss();
		EmulatorHarness.place((boss.y >> 10) - 60, 288);
		EmulatorHarness.waitForState(20);
		for (int i = 0; i < 40 && GameCanvas.gameState == 20; i++) {
			EmulatorHarness.tap(53);
		}
		assertEquals(4, GameCanvas.gameState);
	}

	/**
	 * Fights the boss with the keys, as a player does: closes in, faces it, jumps when it stands
	 * above and strikes with 5, until its health is gone. The hero's health is kept up. Returns
	 * the most entities the scene held on the way.
	 */
	private static int defeat() {
		Player2 hero = (Player2) EmulatorHarness.canvas().scene.player;
		int most = 0;
		for (int i = 0; i < 1000 && Player3.health > 0; i++) {
			Player2.health = 68;
			Entity boss = boss();
			int dx = (boss.y - hero.y) >> 10;
			if (dx > 24 || dx < -24 || dx < 0 != hero.facingLeft) {
				EmulatorHarness.tap(dx < 0 ? 52 : 54);
			}
			if (hero.z - boss.z > 30 << 10) {
				EmulatorHarness.tap(50);
			}
			EmulatorHarness.tap(53);
			most = Math.max(most, EntityList.count);
		}
		for (int i = 0; i < 100 && boss().state != 12; i++) {
			Player2.health = 68;
			EmulatorHarness.waitFrames(1);
		}
		assertTrue(Player3.health <= 0);
		return most;
	}

	@Test
	public void chapterFourBossMeetsFightsSpeaksAndLeaves() {
		EmulatorHarness.toChapter(4);
		assertEquals(1, Player3.stage);
		meet();
		assertEquals(6, Player3.stage);
		defeat();
		EmulatorHarness.waitForState(20);
		assertEquals("斯雷德", GameCanvas.speakerName);
		EmulatorHarness.tap(53);
		assertEquals(4, GameCanvas.gameState);
		assertEquals(3, Player3.stage);
		EmulatorHarness.waitFrames(20);
		assertNull(boss());
	}

	@Test
	public void finalBossEndsTheGame() {
		EmulatorHarness.toChapter(7);
		assertEquals(2, Player3.stage);
		meet();
		assertEquals(4, Player3.stage);
		assertTrue("the scene never filled up", defeat() < EntityList.entities.length);
		EmulatorHarness.waitForState(30);
		EmulatorHarness.tap(-22);
		assertEquals(21, GameCanvas.gameState);
		EmulatorHarness.tap(53);
		assertEquals(13, GameCanvas.gameState);
		EmulatorHarness.tap(53);
		assertEquals(2, GameCanvas.gameState);
		assertEquals("新游戏", GameCanvas.menuLabels[1]);
		assertTrue(Player3.stage == 0);
	}
}
