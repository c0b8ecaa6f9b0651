/*
 * Checks scoring through addScore, where one unit is worth 250 points. Ghosts hit in the same
 * blast score more for each one, and an extra life comes at every 250000 points. Points over the
 * mark are not carried into the next count.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The scoring the jobs rest on: 250 a unit, rising scores in one tick, and a life every 250000. */
public class ScoreTest {
	@Test
	public void ghostsBlastedInOneTickScoreMoreAndEvery250000GivesALife() throws Exception {
		GameScreen game = Emulator.newGame();
		Emulator.at(1, 1);
		game.ghosts.removeAllElements();
		// Both ghosts are in column 1, at rows 5 and 7, inside the vertical arm of the range 1
		// bomb at (1, 6).
		game.ghosts.addElement(new Ghost(32, 5 * 32, (byte) 0, (byte) 0));
		game.ghosts.addElement(new Ghost(32, 7 * 32, (byte) 1, (byte) 0));
		new Bomb(1, 6, 1);
		Emulator.ticks(61);
		assertEquals("5000 for the first ghost, 10000 for the second", 15000, Emulator.score());
		assertEquals(2, game.effects.size());
		assertEquals(10000, ((Effect) game.effects.elementAt(1)).value);

		assertEquals(2, game.lives);
		// 939 × 250 = 234750, added to 15000, makes 249750.
		game.addScore(939, 0, 0);
		assertEquals("249750 so far", 2, game.lives);
		// Two units, 500 points, reach 250250, past the mark, which gives a life.
		game.addScore(2, 0, 0);
		assertEquals(3, game.lives);
		game.addScore(999, 0, 0);
		// The 250 over the mark is dropped, so 999 units bring the new count to 249750, and one
		// more unit reaches the next life.
		assertEquals("the surplus of 250 was dropped", 3, game.lives);
		game.addScore(1, 0, 0);
		assertEquals(4, game.lives);
	}
}
