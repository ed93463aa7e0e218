package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The base class's motion and tile probes, on a small map of 16 x 16 tiles: a ceiling block at
 * x 48 to 64, y 16 to 32; a platform (tile 2) at x 96 to 112, y 48; a wall block at x 16 to 32,
 * y 64 to 80; the floor at y 80. The body is the health pickup's, 12 px wide and 10 px tall.
 */
public class ProbeTest {
	private static final String[] MAP = { "........", "...#....", "........", "......=.",
			".#......", "########" };
	private Mover body;

	@Before
	public void setUp() throws IOException {
		MIDletBridge.getMIDletAccess(EmulatorHarness.start()).pauseApp();
		byte[] data = new byte[8 + 48];
		data[1] = 8;
		data[3] = 6;
		data[5] = 16;
		data[7] = 16;
		for (int i = 0; i < 48; i++) {
			char c = MAP[i / 8].charAt(i % 8);
			data[8 + i] = (byte) (c == '#' ? 1 : c == '=' ? 2 : 0);
		}
		body = new Mover(22, Game.get(22));
		body.level = new Collisions(new DataInputStream(new ByteArrayInputStream(data)));
	}

	private void at(int x, int feet, int velX, int velY) {
		body.y = x << 10;
		body.z = feet << 10;
		body.velX = velX;
		body.velY = velY;
	}

	private void run(int ticks) {
		for (int i = 0; i < ticks; i++) {
			body.update();
		}
	}

	@Test
	public void fallsOneTickLateThenLandsOnTheFloor() {
		at(80, 40, 0, 0);
		// The first tick finds no floor and sets gravity; the second takes it into the speed;
		// only the third moves by it.
		run(2);
		assertEquals(40, body.z >> 10);
		assertEquals(Entity.GRAVITY, body.velY);
		run(1);
		assertEquals(42, body.z >> 10);
		run(20);
		assertEquals(81, body.z >> 10);
		assertEquals(0, body.velY);
		assertTrue(body.onGround);
		run(3);
		assertEquals(81, body.z >> 10);
	}

	@Test
	public void wallsStopTheStepOnBothSides() {
		at(60, 81, -8192, 0);
		run(6);
		assertEquals(38, body.y >> 10);
		at(0, 81, 0, 0);
		body.y = 5 << 10;
		body.velX = 8192;
		run(4);
		assertEquals(9, body.y >> 10);
	}

	@Test
	public void aRisingHeadStopsUnderACeiling() {
		at(56, 60, 0, -8192);
		run(3);
		assertEquals(0, body.velY);
		assertEquals(42, body.z >> 10);
	}

	@Test
	public void platformsAreJumpedThroughAndStoodOn() {
		at(104, 70, 0, -8192);
		run(4);
		assertTrue((body.z >> 10) < 48);
		assertFalse(body.onGround);
		run(20);
		assertEquals(49, body.z >> 10);
		assertTrue(body.onGround);
	}
}
