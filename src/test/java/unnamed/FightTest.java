package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/**
 * Fights in chapter 0, whose level puts a grunt (type 1) that drops health at x 400.
 */
public class FightTest {
	private Player2 hero;

	@Before
	public void inPlay() {
		if (GameCanvas.gameState != 4) {
			EmulatorHarness.toPlay();
		}
		hero = (Player2) EmulatorHarness.canvas().scene.player;
	}

	/**
	 * Places the hero as EmulatorHarness.place does, with every other entity gone.
	 */
	private void alone(int x, int floor) {
		EmulatorHarness.place(x, floor);
		EmulatorHarness.clearOthers();
	}

	/**
	 * Closes in on the entity and attacks with 5 until it is gone, at most the given number of
	 * moves. The hero's health is kept up.
	 */
	private void beat(Entity foe, int moves) {
		for (int i = 0; i < moves && foe.active; i++) {
			Player2.health = 68;
			int dx = (foe.y - hero.y) >> 10;
			if (dx > 24 || dx < -24 || dx < 0 != hero.facingLeft) {
				EmulatorHarness.tap(dx < 0 ? 52 : 54);
			}
			EmulatorHarness.tap(53);
		}
	}

	@Test
	public void gruntIsBeatenScoresAndDropsHealth() {
		Entity grunt = EmulatorHarness.find(1);
		EmulatorHarness.place((grunt.y >> 10) - 30, 288);
		int score = Entity.score;
		beat(grunt, 60);
		assertFalse(grunt.active);
		assertEquals(score + 200, Entity.score);
		EmulatorHarness.waitFrames(5);
		Entity health = EmulatorHarness.find(22);
		Player2.health = 30;
		EmulatorHarness.place(health.y >> 10, 288);
		EmulatorHarness.waitFrames(3);
		assertEquals(68, Player2.health);
		assertFalse(health.active);
	}

	/**
	 * Chapter 3 puts a kind-10 stranger at x 900; it walks up to the hero and turns into the
	 * kind-100 rival.
	 */
	@Test
	public void rivalAppearsFightsAndLeavesRemains() throws Exception {
		EmulatorHarness.toChapter(3);
		hero = (Player2) EmulatorHarness.canvas().scene.player;
		EmulatorHarness.place(840, 288);
		Entity rival = null;
		for (int i = 0; i < 300 && rival == null; i++) {
			Player2.health = 68;
			EmulatorHarness.waitFrames(1);
			rival = EmulatorHarness.find(100);
		}
		// The rival takes 1 a hit out of its 36; this test starts it at 4.
		Field health = Player.class.getDeclaredField("health");
		health.setAccessible(true);
		health.setInt(null, 4);
		for (int i = 0; i < 200 && rival.active; i++) {
			beat(rival, 1);
		}
		boolean remains = false;
		for (int i = 0; i < 10 && !remains; i++) {
			remains = EmulatorHarness.find(10) != null;
			EmulatorHarness.waitFrames(1);
		}
		assertTrue(remains);
	}

	@Test
	public void crateBlocksCarriesAndBreaks() {
		alone(560, 288);
		Entity crate = hero.world.spawn(15, 0, 620 << 10, 289 << 10);
		EmulatorHarness.press(54);
		EmulatorHarness.waitFrames(12);
		EmulatorHarness.release(54);
		assertEquals("stopped at the crate's side", 620 - 16 - 9, hero.y >> 10);
		EmulatorHarness.place(620, 240);
		EmulatorHarness.waitFrames(10);
		assertEquals("on the crate", (crate.z >> 10) - 32, hero.z >> 10);
		EmulatorHarness.place(590, 288);
		beat(crate, 40);
		assertFalse("broken", crate.active);
	}

	/**
	 * With the hero standing on chapter 0's pillar (top y 208), a type 3 on the floor below
	 * dodges once, then holds that move for its 1 s lock.
	 */
	@Test
	public void jumperBelowTheHeroDodgesOnceASecond() {
		if (GameCanvas.chapterIndex != 0) {
			EmulatorHarness.toPlay();
			hero = (Player2) EmulatorHarness.canvas().scene.player;
		}
		alone(904, 208);
		long start = System.currentTimeMillis();
		Entity jumper = hero.world.spawn(3, 0, 1000 << 10, 289 << 10);
		EmulatorHarness.waitFrames(1);
		int dodge = jumper.state;
		// The dodge came after start, so its lock holds for the first 900 ms at least.
		for (long t = 0; t < 900; t = System.currentTimeMillis() - start) {
			assertEquals(dodge, jumper.state);
			EmulatorHarness.waitFrames(1);
		}
	}

	@Test
	public void deathShowsTheVillainThenRevivesAtTheCheckpoint() {
		GameUtil.setRecord(2, 40);
		GameUtil.setRecord(4, 16);
		alone(300, 288);
		Player2.health = 1;
		hero.world.spawn(1, Integer.MIN_VALUE, 320 << 10, 289 << 10);
		for (int i = 0; i < 200 && GameCanvas.gameState == 4; i++) {
			EmulatorHarness.waitFrames(1);
		}
		assertEquals(7, GameCanvas.gameState);
		EmulatorHarness.tap(53);
		assertEquals(25, GameCanvas.gameState);
		EmulatorHarness.tap(53);
		assertEquals(4, GameCanvas.gameState);
		Entity revived = EmulatorHarness.canvas().scene.player;
		assertEquals(40 * 16 + 10, revived.y >> 10);
		assertEquals(68, Player2.health);
	}
}
