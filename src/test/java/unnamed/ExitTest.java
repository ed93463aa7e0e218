/*
 * Checks that confirming the main menu's last row with key 5 ends the MIDlet, seen as
 * MicroEmulator dropping its context.
 */
package unnamed;

import static org.junit.Assert.assertNull;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void exitEndsTheMidlet() throws InterruptedException {
		MIDlet midlet = EmulatorHarness.start();
		EmulatorHarness.toMenu();
		// Six taps of key 8 reach row 7 from any row.
		for (int i = 0; i < 6; i++) {
			EmulatorHarness.tap(56);
		}
		// No frame follows the exit, so the key is not released.
		EmulatorHarness.press(53);
		long end = System.currentTimeMillis() + 5000;
		while (MIDletBridge.getMIDletContext(midlet) != null && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertNull(MIDletBridge.getMIDletContext(midlet));
	}
}
