import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 4: each item changes the player and the panel, and the first of each kind shows its hint. */
public class ItemsTest {
	GameScreen game;

	/** Puts the item on the tile right of the player and walks onto it; returns the hint shown, if any. */
	String pickUp(int item) throws Exception {
		Emulator.at(1, 1);
		game.setTile(2, 1, item);
		int score = Emulator.score();
		Emulator.walk(Canvas.KEY_NUM6, 1);
		assertEquals(19, game.mapTiles[2][1]);
		assertEquals(item == 57 ? score : score + 10000, Emulator.score());
		String hint = null;
		if (game.gameState == 7)
			hint = ((PopupScreen) GameScreen2.screenStack.elementAt(0)).pages[0];
		while (game.gameState == 7)
			Emulator.press(Canvas.KEY_NUM5, 1);
		return hint;
	}

	@Test
	public void everyItemChangesThePlayerAndShowsItsHintOnce() throws Exception {
		game = Emulator.newGame();
		game.ghosts.removeAllElements();
		Player2 player = game.player;

		assertTrue(pickUp(44).startsWith("Blast power!"));
		assertEquals(2, player.bombPower);
		assertTrue(pickUp(45).startsWith("Extra bomb!"));
		assertEquals(2, player.bombCapacity);
		assertEquals(2, player.countBombs());
		assertTrue(pickUp(46).startsWith("Speed shoes!"));
		assertEquals("already at the top speed", 40, player.step);
		assertTrue(pickUp(47).startsWith("Health up!"));
		assertEquals(1, player.health);
		assertEquals("no hint for a life", null, pickUp(57));
		assertEquals(3, game.lives);
		assertTrue(pickUp(43).startsWith("Boost!"));
		assertTrue(player.boosted);

		assertEquals("the second time, no hint", null, pickUp(44));
		assertEquals(3, player.bombPower);
		assertFalse(game.powerHintPending);
	}
}
