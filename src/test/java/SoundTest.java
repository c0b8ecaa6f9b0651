/*
 * Goes through every entry in GameScreen.musicFiles. Each entry must be loaded and parse as a MIDI
 * sequence of nonzero length, and it must reach STARTED through playMusic while both categories
 * are on. It then shows that music off still lets track 2 (the bomb sound) play, and that sound
 * off stops that too.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Player;
import javax.sound.midi.MidiSystem;

import org.junit.Test;

/** Job 14: every track of GameScreen.musicFiles is a MIDI file in res.pak and plays through MMAPI when its category is on. */
public class SoundTest {
	@Test
	public void everyTrackPlaysWhenItsCategoryIsOn() throws Exception {
		Emulator.start();
		Emulator.menu("English");
		GameScreen.musicEnabled = true;
		GameScreen.sfxEnabled = true;
		for (int track = 0; track < GameScreen.musicFiles.length; track++) {
			assertTrue(GameScreen.musicFiles[track], GameScreen.musicLoaded[track]);
			// MidiSystem parses the loaded bytes, so a track that is empty or not MIDI fails here.
			assertTrue(MidiSystem.getSequence(new ByteArrayInputStream(GameScreen.musicData[track])).getTickLength() > 0);
			GameScreen.playMusic(track, 1);
			assertEquals(track, GameScreen.currentMusicIndex);
			assertEquals(Player.STARTED, GameScreen.musicPlayer.getState());
		}

		GameScreen.musicEnabled = false;
		// Track 7, the level music in NewGameTest, counts as music and is not played when music is
		// off.
		GameScreen.playMusic(7, 1);
		assertNull("music off: no level music", GameScreen.musicPlayer);
		// Track 2 falls under the sound flag, so it still plays while music is off.
		GameScreen.playMusic(2, 1);
		assertEquals("but the bomb sound", 2, GameScreen.currentMusicIndex);
		GameScreen.sfxEnabled = false;
		GameScreen.playMusic(2, 1);
		assertNull(GameScreen.musicPlayer);
	}
}
