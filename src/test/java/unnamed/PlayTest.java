package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

/**
 * Chapter 0 played with the keys. Its map: floor top at y 288, a step at x 464 to 496, a
 * platform (tile 2) at x 240 to 320, y 224, a ladder at x 672 to 688 up to a platform at y 144,
 * and a pillar at x 880 to 928 whose top (y 208) is a ledge. The chapter's enemies are cleared
 * first: these are the hero's own moves.
 */
public class PlayTest {
	private Entity hero;

	@Before
	public void inPlay() {
		if (GameCanvas.gameState == 2 && "返回游戏".equals(GameCanvas.menuLabels[1])) {
			for (int i = 0; i < 6; i++) {
				EmulatorHarness.tap(50);
			}
			EmulatorHarness.tap(53);
		}
		if (GameCanvas.gameState != 4) {
			EmulatorHarness.toPlay();
		}
		hero = EmulatorHarness.canvas().scene.player;
		EmulatorHarness.clearOthers();
	}

	private void place(int x, int floor) {
		EmulatorHarness.place(x, floor);
	}

	private void hold(int key, int frames) {
		EmulatorHarness.press(key);
		EmulatorHarness.waitFrames(frames);
		EmulatorHarness.release(key);
		EmulatorHarness.waitFrames(1);
	}

	/**
	 * Holds key for the given frames and returns the states the hero went through.
	 */
	private Vector states(int key, int frames) {
		Vector seen = new Vector();
		EmulatorHarness.press(key);
		for (int i = 0; i < frames; i++) {
			EmulatorHarness.waitFrames(1);
			seen.addElement(Integer.valueOf(hero.state));
		}
		EmulatorHarness.release(key);
		EmulatorHarness.waitFrames(1);
		return seen;
	}

	/**
	 * The highest the feet rise (smallest z, in pixels) within the given frames.
	 */
	private int peak(int frames) {
		int top = hero.z >> 10;
		for (int i = 0; i < frames; i++) {
			EmulatorHarness.waitFrames(1);
			top = Math.min(top, hero.z >> 10);
		}
		return top;
	}

	@Test
	public void walksTurnsAndStopsAtWalls() {
		place(300, 288);
		hold(54, 30);
		assertEquals(455, hero.y >> 10);
		assertEquals(289, hero.z >> 10);
		hold(52, 6);
		assertTrue(hero.facingLeft);
		assertTrue((hero.y >> 10) < 420);
	}

	@Test
	public void jumpsStraightDiagonallyAndHigh() {
		place(150, 288);
		hold(50, 3);
		int straight = peak(20);
		assertTrue("straight " + straight, straight < 230);
		assertEquals(150, hero.y >> 10);
		assertTrue(hero.onGround);
		hold(51, 3);
		peak(20);
		assertTrue("diagonal to " + (hero.y >> 10), (hero.y >> 10) > 200);
		place(150, 288);
		hold(55, 3);
		int high = peak(30);
		assertTrue("high " + high, high < straight - 60);
		EmulatorHarness.waitFrames(20);
		assertEquals(289, hero.z >> 10);
	}

	@Test
	public void crouchesAndDropsThroughPlatform() {
		place(280, 288);
		hold(50, 6);
		EmulatorHarness.waitFrames(20);
		assertEquals(225, hero.z >> 10);
		assertTrue(states(56, 4).contains(Integer.valueOf(30)));
		hold(56, 3);
		EmulatorHarness.waitFrames(12);
		assertEquals(289, hero.z >> 10);
	}

	@Test
	public void attacksChargesAndDashes() {
		place(150, 288);
		assertTrue(states(53, 3).contains(Integer.valueOf(19)));
		EmulatorHarness.waitFrames(6);
		EmulatorHarness.press(48);
		EmulatorHarness.waitFrames(12);
		assertEquals(22, hero.state);
		// The charge meter fills on the HUD, in blue from x 34 along y 19.
		assertTrue(EmulatorHarness.near(0x0079FF, EmulatorHarness.screen().getRGB(40, 19)));
		EmulatorHarness.release(48);
		EmulatorHarness.waitFrames(2);
		assertTrue(hero.state == 23 || hero.state == 24);
		EmulatorHarness.waitFrames(12);
		int x = hero.y >> 10;
		hold(57, 2);
		EmulatorHarness.waitFrames(14);
		assertTrue((hero.y >> 10) > x + 60);
	}

	@Test
	public void repeatedAttacksChainTheComboOnAnEnemy() {
		place(150, 288);
		hero.world.spawn(1, Integer.MIN_VALUE, 175 << 10, 289 << 10);
		Vector seen = new Vector();
		for (int i = 0; i < 8; i++) {
			seen.addAll(states(53, 2));
		}
		assertTrue(seen.contains(Integer.valueOf(20)));
		assertTrue(seen.contains(Integer.valueOf(21)));
	}

	@Test
	public void climbsTheLadderAndPullsUpOntoALedge() {
		place(680, 288);
		hold(50, 30);
		EmulatorHarness.waitFrames(30);
		assertEquals(145, hero.z >> 10);
		hold(56, 40);
		EmulatorHarness.waitFrames(10);
		assertEquals(289, hero.z >> 10);
		place(840, 288);
		assertTrue(states(51, 12).contains(Integer.valueOf(17)));
		hold(50, 4);
		EmulatorHarness.waitFrames(10);
		assertEquals(209, hero.z >> 10);
		assertTrue(hero.onGround);
	}

	@Test
	public void cameraFollowsWithinTheMapAndHudShows() {
		place(1580, 288);
		EmulatorHarness.waitFrames(30);
		GameCanvas canvas = EmulatorHarness.canvas();
		assertEquals(1600 - 241, canvas.scrollX >> 10);
		// Back by 10 px a frame.
		place(1000, 288);
		EmulatorHarness.waitFrames(60);
		assertEquals(1000 - 120, canvas.scrollX >> 10);
		// The health bar: yellow for each point of health, out of 68 px from x 32.
		Player2.health = 40;
		BufferedImage screen = EmulatorHarness.screen();
		assertTrue(EmulatorHarness.near(0xFFFA00, screen.getRGB(70, 8)));
		assertTrue(EmulatorHarness.near(0x003300, screen.getRGB(74, 8)));
	}

	@Test
	public void leftSoftKeyPausesAndReturnResumes() {
		place(200, 288);
		EmulatorHarness.tap(-21);
		assertEquals(2, GameCanvas.gameState);
		assertEquals("返回游戏", GameCanvas.menuLabels[1]);
		EmulatorHarness.tap(50);
		EmulatorHarness.tap(53);
		assertEquals(4, GameCanvas.gameState);
		assertEquals(200, hero.y >> 10);
		GameCanvas canvas = EmulatorHarness.canvas();
		Display display = Display.getDisplay(EmulatorHarness.start());
		display.setCurrent(new Form("call"));
		EmulatorHarness.waitFrames(3);
		assertEquals(2, GameCanvas.gameState);
		display.setCurrent(canvas);
	}
}
