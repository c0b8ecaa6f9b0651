/*
 * Drives Continue from the main menu three ways in one test, since each step leaves the record
 * store and game state the next needs. With no save record it starts level 0. With a hand-written
 * record it resumes that level, player and score. After a game over it starts the saved level
 * again with the score back at zero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 8: Continue resumes the saved game, starts a new one with no save, and retries after game over. */
public class ContinueTest {
	@Test
	public void continueStartsNewResumesTheSaveAndRetriesAfterGameOver() throws Exception {
		GameScreen game = Emulator.start();
		Emulator.toMenu();
		Emulator.choose("Continue");
		Emulator.play();
		assertEquals("no save: a new game", 0, game.levelIndex);
		assertEquals(2, game.lives);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream save = new DataOutputStream(bytes);
		// Seven bytes, then an int score, the layout LevelEndTest reads back. The asserts below
		// tie the first five bytes to level, lives, health, bomb capacity and bomb power.
		save.write(new byte[] { 3, 1, 2, 3, 2, 1, 1 });
		save.writeInt(12345);
		RecordStore rs = RecordStore.openRecordStore("save", true);
		rs.addRecord(bytes.toByteArray(), 0, bytes.size());
		rs.closeRecordStore();
		Emulator.toMenu();
		Emulator.choose("Continue");
		Emulator.play();
		assertEquals(3, game.levelIndex);
		assertEquals(1, game.lives);
		assertEquals("health", 2, game.player.health);
		assertEquals("bombs", 3, game.player.bombCapacity);
		assertEquals("power", 2, game.player.bombPower);
		assertEquals(40, game.player.step);
		assertTrue("the health hint is still to come", game.healthHintPending);
		assertFalse(game.powerHintPending);
		assertEquals(12345, Emulator.score());

		// No lives left and state 0, past the respawn blink, so this hit ends the game. State 4
		// comes within 60 ticks, and 31 more bring up the name form.
		game.lives = 0;
		game.player.state = 0;
		game.player.health = 0;
		game.player.takeHit();
		for (int i = 0; i < 60 && game.gameState != 4; i++)
			Emulator.ticks(1);
		Emulator.ticks(31);
		Emulator.shows(Form.class);
		Emulator.command("OK");
		Emulator.shows(HighScoreCanvas.class);
		Emulator.command("Back");
		Emulator.choose("Continue");
		Emulator.play();
		assertEquals("the same level again", 3, game.levelIndex);
		assertEquals(1, game.lives);
		assertEquals(0, Emulator.score());
	}
}
