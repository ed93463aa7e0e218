/*
 * Checks contact damage by foe type, breaking out of a grab, both answers to the revive prompt,
 * and health pickups. setUp starts chapter 0's scene, removes the entities from index 1 up and
 * runs four updates before each test. damage resets the hero, spawns a foe on it and reads the
 * health lost to onCollide.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Contacts and the revive prompt on chapter 0's scene, stepped by hand with the frame loop paused.
 */
public class FightRulesTest {
	private GameCanvas canvas;
	private EntityList scene;
	private Player2 hero;

	@Before
	public void setUp() throws Exception {
		MIDletBridge.getMIDletAccess(EmulatorHarness.start()).pauseApp();
		canvas = EmulatorHarness.canvas();
		scene = EntityList.load(canvas, 0);
		canvas.scene = scene;
		scene.start();
		hero = (Player2) scene.player;
		for (int i = 1; i < EntityList.count; i++) {
			EntityList.entities[i].remove();
		}
		for (int i = 0; i < 4; i++) {
			scene.update();
		}
		// 68 is full health, which the pickups restore.
		Player2.health = 68;
	}

	/**
	 * The health a hit from the type costs, the hero standing.
	 */
	private int damage(int type) {
		hero.setState(0);
		Player2.health = 68;
		Entity other = scene.spawn(type, 0, hero.y, hero.z);
		hero.onCollide(other);
		other.remove();
		// Health lost: a type 12 hit leaves 58, so 10.
		return 68 - Player2.health;
	}

	@Test
	public void eachTypeHitsForItsOwnDamage() {
		assertEquals(4, damage(1));
		assertEquals(6, damage(8));
		assertEquals(10, damage(12));
		assertEquals(8, damage(100));
		assertEquals(0, damage(10));
	}

	@Test
	public void grabbedHeroBreaksFreeWithFive() {
		PlayerSprite grabber = (PlayerSprite) scene.spawn(4, 3, hero.y, hero.z);
		grabber.strike();
		assertEquals(29, hero.state);
		assertEquals(2, grabber.state);
		// keyCode is reset right after this one tick, so no later update sees it.
		canvas.keyCode = 16;
		hero.tick();
		canvas.keyCode = 0;
		assertEquals(19, hero.state);
		assertEquals(5, grabber.state);
	}

	@Test
	public void revivePromptRestartsTheChapterOrLeavesForTheMenu() {
		// Records 2 and 4 place the revived hero (40 and 16 give x 650 in FightTest), so they are
		// zeroed here.
		GameUtil.setRecord(2, 0);
		GameUtil.setRecord(4, 0);
		Graphics g = Image.createImage(240, 320).getGraphics();
		GameCanvas.gameState = 25;
		canvas.clearKeys();
		canvas.pushKey(16);
		canvas.drawState(g);
		assertEquals(15, GameCanvas.gameState);
		assertEquals(68, Player2.health);
		GameCanvas.gameState = 25;
		canvas.pushKey(524288);
		canvas.drawState(g);
		assertEquals("the back soft key leaves for the menu", 2, GameCanvas.gameState);
		assertEquals("新游戏", GameCanvas.menuLabels[1]);
	}

	@Test
	public void pickupsHealUpToFull() {
		Player2.health = 20;
		// From 20, argument 1 heals 34, half of 68, to reach 54; argument 0 fills to 68.
		Item half = (Item) scene.spawn(22, 1, hero.y, hero.z);
		half.strike();
		assertEquals(54, Player2.health);
		assertTrue(!half.active);
		Item full = (Item) scene.spawn(22, 0, hero.y, hero.z);
		full.strike();
		assertEquals(68, Player2.health);
	}
}
