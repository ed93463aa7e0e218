package unnamed;

import com.sinaflying.engine.GameMIDlet;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Enumeration;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper, not a test. Boots MicroEmulator headless in the test JVM, with the phone's key
 * map from stubs/ and memory RMS, and starts GameMIDlet through MicroEmulator's own start path.
 * MicroEmulator keeps its state in statics, so there is one emulator and one running game per
 * JVM, shared by all tests.
 */
public final class EmulatorHarness {
	/**
	 * stubs/device/device.xml, as a resource path.
	 */
	public static final String DEVICE = "device/device.xml";
	private static MIDlet midlet;

	private EmulatorHarness() {
	}

	/**
	 * Starts the emulator and the game on the first call, then waits until the canvas is shown
	 * and one frame has run. Later calls return the same MIDlet.
	 */
	public static synchronized MIDlet start() {
		if (midlet == null) {
			System.setProperty("java.awt.headless", "true");
			// The system class loader keeps the game's classes the same as the tests' classes.
			Headless.main(new String[] { "--device", DEVICE, "--appclassloader", "system",
					GameMIDlet.class.getName() });
			midlet = MIDletBridge.getCurrentMIDlet();
			if (!(midlet instanceof GameMIDlet)) {
				throw new IllegalStateException("GameMIDlet did not start");
			}
			long end = System.currentTimeMillis() + 10000;
			while (!(Display.getDisplay(midlet).getCurrent() instanceof GameCanvas)
					|| !canvas().isShown()) {
				if (System.currentTimeMillis() > end) {
					throw new IllegalStateException("GameCanvas is not shown");
				}
				sleep(10);
			}
			waitFrames(1);
		}
		return midlet;
	}

	/**
	 * The running game's canvas: what the MIDlet's Display shows.
	 */
	public static GameCanvas canvas() {
		return (GameCanvas) Display.getDisplay(start()).getCurrent();
	}

	/**
	 * Presses a key as the phone would: through MicroEmulator's input method, by the device
	 * button that sends keyCode (as a keyboard key or a click on the phone image does). A code
	 * no button sends goes straight to the Display. The canvas gets keyPressed on MicroEmulator's
	 * event thread, shortly after this returns.
	 */
	public static void press(int keyCode) {
		J2SEButton button = button(keyCode);
		if (button != null) {
			inputMethod().buttonPressed(button, '\0');
		} else {
			MIDletBridge.getMIDletAccess(start()).getDisplayAccess().keyPressed(keyCode);
		}
	}

	/**
	 * Releases a key pressed with press. MicroEmulator delivers a button's keyReleased about
	 * 50 ms later, since the device has repeat events.
	 */
	public static void release(int keyCode) {
		J2SEButton button = button(keyCode);
		if (button != null) {
			inputMethod().buttonReleased(button, '\0');
		} else {
			MIDletBridge.getMIDletAccess(start()).getDisplayAccess().keyReleased(keyCode);
		}
	}

	/**
	 * A short press: down for two frames, then up for two, so the game reads it once.
	 */
	public static void tap(int keyCode) {
		press(keyCode);
		waitFrames(2);
		release(keyCode);
		waitFrames(2);
	}

	/**
	 * Waits up to 10 s for GameCanvas.gameState to become state.
	 */
	public static void waitForState(int state) {
		long end = System.currentTimeMillis() + 10000;
		while (GameCanvas.gameState != state) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("state " + GameCanvas.gameState + ", not " + state);
			}
			sleep(10);
		}
		waitFrames(1);
	}

	/**
	 * The first live entity of the type after the hero, or null.
	 */
	public static Entity find(int type) {
		for (int i = 1; i < EntityList.count; i++) {
			if (EntityList.entities[i].active && EntityList.entities[i].type == type) {
				return EntityList.entities[i];
			}
		}
		return null;
	}

	/**
	 * Takes every entity but the hero out of the scene.
	 */
	public static void clearOthers() {
		for (int i = 1; i < EntityList.count; i++) {
			if (EntityList.entities[i].active) {
				EntityList.entities[i].remove();
			}
		}
	}

	/**
	 * From the start, through the sound prompt (sound off) and the title, to the main menu. A game
	 * already past the title is left where it is.
	 */
	public static void toMenu() {
		start();
		if (GameCanvas.gameState == 0 || GameCanvas.gameState == 23) {
			waitForState(23);
			tap(-22);
			waitForState(24);
			tap(53);
			waitForState(2);
		}
	}

	/**
	 * Picks the main menu row that shows label, from play or from the menu.
	 */
	public static void choose(String label) {
		toMenu();
		if (GameCanvas.gameState == 4) {
			tap(-21);
		}
		for (int i = 0; i < 7; i++) {
			tap(50);
		}
		for (int row = 1; !label.equals(GameCanvas.menuLabels[row]); row++) {
			tap(56);
		}
		tap(53);
	}

	/**
	 * Saves chapter with a score, loads the save from the menu and plays through the chapter's
	 * card, dialogue or story into play.
	 */
	public static void toChapter(int chapter) {
		toMenu();
		GameUtil.setRecord(0, chapter);
		GameUtil.setRecord(6, 100);
		GameUtil.saveRecords();
		choose("载入游戏");
		waitForState(15);
		tap(53);
		for (int i = 0; i < 40 && GameCanvas.gameState != 4; i++) {
			tap(GameCanvas.gameState == 18 ? -22 : 53);
		}
		waitForState(4);
	}

	/**
	 * Puts the hero standing with its feet at (x, floor) and lets it settle.
	 */
	public static Player2 place(int x, int floor) {
		Player2 hero = (Player2) canvas().scene.player;
		hero.respawnAt(x - 10, floor - 24, 0);
		waitFrames(8);
		return hero;
	}

	/**
	 * A new game from the menu (over any save), through its story, chapter card and dialogue
	 * into play.
	 */
	public static void toPlay() {
		choose("新游戏");
		if (GameCanvas.gameState == 29) {
			tap(-21);
		}
		waitForState(18);
		tap(-22);
		waitForState(15);
		tap(53);
		for (int i = 0; i < 40 && GameCanvas.gameState == 14; i++) {
			tap(53);
		}
		waitForState(4);
	}

	/**
	 * Waits until n more frames of the game loop (GameMIDlet.ticks) have been painted. Fails
	 * if the loop stops.
	 */
	public static void waitFrames(int n) {
		int target = GameMIDlet.ticks + n;
		int last = GameMIDlet.ticks;
		long end = System.currentTimeMillis() + 5000;
		// Frame target is painted once frame target + 1 has started.
		while (GameMIDlet.ticks <= target) {
			if (GameMIDlet.ticks != last) {
				last = GameMIDlet.ticks;
				end = System.currentTimeMillis() + 5000;
			} else if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("the frame loop stopped at tick " + last);
			}
			sleep(5);
		}
	}

	/**
	 * A copy of the phone's screen (240x320) as MicroEmulator last painted it. The copy is taken
	 * between two frames: a frame is painted just after GameMIDlet.ticks moves on.
	 */
	public static BufferedImage screen() {
		start();
		int tick = GameMIDlet.ticks;
		while (GameMIDlet.ticks == tick) {
			sleep(1);
		}
		sleep(35);
		J2SEMutableImage image = (J2SEMutableImage) DeviceImpl.getEmulatorContext()
				.getDisplayComponent().getDisplayImage();
		BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(),
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g = copy.createGraphics();
		g.drawImage(image.getImage(), 0, 0, null);
		g.dispose();
		return copy;
	}

	/**
	 * True when a screen pixel shows the colour, as the phone's 16-bit display rounds it.
	 */
	public static boolean near(int colour, int rgb) {
		for (int shift = 0; shift < 24; shift += 8) {
			if (Math.abs((colour >> shift & 0xFF) - (rgb >> shift & 0xFF)) > 8) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when two screens show the same text panel (x 20 to 220, y 20 to 280).
	 */
	public static boolean samePanel(BufferedImage a, BufferedImage b) {
		for (int y = 20; y < 280; y++) {
			for (int x = 20; x < 220; x++) {
				if (a.getRGB(x, y) != b.getRGB(x, y)) {
					return false;
				}
			}
		}
		return true;
	}

	private static J2SEInputMethod inputMethod() {
		start();
		return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
	}

	private static J2SEButton button(int keyCode) {
		start();
		for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
			J2SEButton button = (J2SEButton) e.nextElement();
			if (button.getKeyCode() == keyCode) {
				return button;
			}
		}
		return null;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}
}
