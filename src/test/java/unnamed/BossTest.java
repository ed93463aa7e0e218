package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The boss of chapters 4 and 7. Its health is set low once the fight starts, to keep the test
 * short.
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
	 * The hero lands one charged hit on the boss: its health is set to what the hit takes, so it
	 * goes down.
	 */
	private static void defeat() {
		Entity boss = boss();
		Player2 hero = (Player2) EmulatorHarness.canvas().scene.player;
		Player3.health = 3;
		// The boss shrugs off hits for a while after each one; the hero tries until it lands.
		for (int i = 0; i < 40 && Player3.health > 0; i++) {
			hero.setState(24);
			hero.y = boss.y - (20 << 10);
			hero.z = boss.z;
			boss.onCollide(hero);
			EmulatorHarness.waitFrames(1);
		}
		for (int i = 0; i < 100 && boss.state != 12; i++) {
			Player2.health = 68;
			EmulatorHarness.waitFrames(1);
		}
		assertTrue(Player3.health <= 0);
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
		defeat();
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
