/*
 * Checks the high score table: shown from the menu, filled through insertScore and its name form,
 * and read back from the record store. The first test uses the game's own table and expects it to
 * start empty. The second deletes the store and builds fresh tables, so its order checks start
 * from zero.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 10: the table of four from the menu, and a ranking score's name prompt, kept in "Dexter HighScore". */
public class HighScoresTest {
	HighScoreCanvas table;

	/** Offers a score as the game does at its end, and enters a name if it ranks. */
	boolean offer(int score, String name) throws Exception {
		List menu = (List) Emulator.shows(List.class);
		// insertScore returns false for a score that does not rank, and then no name form appears.
		if (!table.insertScore(score, menu))
			return false;
		TextField field = (TextField) ((Form) Emulator.shows(Form.class)).get(0);
		// Names are capped at six characters.
		assertEquals(6, field.getMaxSize());
		field.setString(name);
		Emulator.command("OK");
		Emulator.shows(HighScoreCanvas.class);
		Emulator.command("Back");
		return true;
	}

	@Test
	public void theTableShowsFromTheMenuAndARankingScoreAsksForAName() throws Exception {
		GameScreen game = Emulator.start();
		Emulator.toMenu();
		table = game.highScores;
		Emulator.choose("High scores");
		Emulator.shows(HighScoreCanvas.class);
		assertArrayEquals(new int[4], table.scores);
		assertEquals("PLAYER", table.names[3]);
		Emulator.command("Back");

		List menu = (List) Emulator.shows(List.class);
		assertTrue(table.insertScore(500, menu));
		TextField field = (TextField) ((Form) Emulator.shows(Form.class)).get(0);
		assertEquals("Rank 1 with 500 points. Your name:", field.getLabel());
		assertEquals("the default name", "PLAYER", field.getString());
		field.setString("BOB");
		Emulator.command("OK");
		Emulator.shows(HighScoreCanvas.class);
		assertEquals("BOB", table.names[0]);
		Emulator.command("Back");

		assertTrue(table.insertScore(300, (List) Emulator.shows(List.class)));
		field = (TextField) ((Form) Emulator.shows(Form.class)).get(0);
		assertEquals("the last name is offered", "BOB", field.getString());
		assertEquals("Rank 2 with 300 points. Your name:", field.getLabel());
		Emulator.command("OK");
		Emulator.shows(HighScoreCanvas.class);
		Emulator.command("Back");
	}

	@Test
	public void scoresAreInsertedInOrderAndKeptInTheRecordStore() throws Exception {
		Emulator.start();
		Emulator.toMenu();
		RecordStore.deleteRecordStore("Dexter HighScore");
		table = new HighScoreCanvas(DexterMidlet.instance);
		assertTrue(offer(300, "A"));
		assertTrue(offer(500, "B"));
		// After A 300, B 500 and C 300 the table reads B 500, A 300, C 300, 0. D 100 fills it. E's
		// equal 100 would rank fifth, F's 0 does not rank, and G 400 pushes D out.
		assertTrue("a tie ranks below", offer(300, "C"));
		assertTrue(offer(100, "D"));
		assertFalse("past four, the lowest is left out", offer(100, "E"));
		assertFalse(offer(0, "F"));
		assertTrue(offer(400, "G"));
		assertArrayEquals(new int[] { 500, 400, 300, 300 }, table.scores);
		assertArrayEquals(new String[] { "B", "G", "A", "C" }, table.names);

		// A second canvas loads the store, so matching arrays show the table was saved. The last
		// name entered comes back as the default.
		HighScoreCanvas read = new HighScoreCanvas(DexterMidlet.instance);
		assertArrayEquals(table.scores, read.scores);
		assertArrayEquals(table.names, read.names);
		assertEquals("G", read.playerName);
	}
}
