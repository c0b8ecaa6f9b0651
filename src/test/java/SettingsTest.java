/*
 * Checks that the music and sound flags are read from record 1 of the "settings" store when a
 * language is chosen. The Settings form shows them as check boxes 0 (music) and 1 (sound). OK
 * writes them back as one byte and starts or stops the music. From the asserted values, bit 0
 * holds music and bit 1 holds sound, so 1 is music only, 2 is sound only and 3 is both.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 11: the music and sound check boxes, kept in the record store "settings" and read at the start. */
public class SettingsTest {
	/**
	 * Reads the saved byte array from record 1. The store is opened without create, so it must
	 * already exist.
	 */
	byte[] record() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("settings", false);
		byte[] settings = rs.getRecord(1);
		rs.closeRecordStore();
		return settings;
	}

	@Test
	public void settingsAreReadAtTheStartSavedByOkAndStartOrStopTheMusic() throws Exception {
		GameScreen game = Emulator.start();
		// The record is seeded after start but before the language menu, since the settings are
		// read when the language is chosen.
		RecordStore rs = RecordStore.openRecordStore("settings", true);
		rs.addRecord(new byte[] { 1 }, 0, 1);
		rs.closeRecordStore();
		Emulator.menu("English");
		assertTrue(GameScreen.musicEnabled);
		assertFalse("sound effects off, as saved", GameScreen.sfxEnabled);

		Emulator.choose("Settings");
		Form form = (Form) Emulator.shows(Form.class);
		assertEquals("Settings", form.getTitle());
		assertTrue(game.settingsChoices.isSelected(0));
		assertFalse(game.settingsChoices.isSelected(1));
		game.settingsChoices.setSelectedIndex(0, false);
		game.settingsChoices.setSelectedIndex(1, true);
		Emulator.command("OK");
		Emulator.shows(List.class);
		// Music off and sound on gives 2, and the music player is cleared.
		assertArrayEquals(new byte[] { 2 }, record());
		assertFalse(GameScreen.musicEnabled);
		assertNull("the music stops", GameScreen.musicPlayer);

		Emulator.choose("Settings");
		Emulator.shows(Form.class);
		game.settingsChoices.setSelectedIndex(0, true);
		Emulator.command("OK");
		Emulator.shows(List.class);
		assertArrayEquals(new byte[] { 3 }, record());
		// Turning music back on writes 3 and restarts track 0, the title music.
		assertEquals("the title music starts again", 0, GameScreen.currentMusicIndex);
	}
}
