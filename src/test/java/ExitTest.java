import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 13: Exit in the menu ends the MIDlet; the emulator goes back to its own launcher. */
public class ExitTest {
	@Test
	public void exitEndsTheMidlet() throws Exception {
		Emulator.start();
		Emulator.toMenu();
		DexterMidlet midlet = DexterMidlet.instance;
		Emulator.choose("Exit");
		for (int i = 0; i < 300 && MIDletBridge.getCurrentMIDlet() == midlet; i++)
			Thread.sleep(10);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
