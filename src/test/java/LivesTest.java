/*
 * Drives one game through repeated bomb hits on the player, with the ghosts cleared, and checks
 * the results in turn. The first hit takes the last point of health. Each later hit costs a life,
 * respawns the player at (32, 32) and starts a camera pan. The hit after lives reach 0 ends the
 * game and offers the 250-point score for the table. Every step works on the shared game field,
 * and each hit waits out the blinking state first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Job 6: a hit costs health, then a life; a respawn pans the camera; no lives left is game over. */
public class LivesTest {
	GameScreen game;

	/** Lets the player's blinking pass, then sets off a bomb on its tile. */
	void hit() throws Exception {
		// Waits at most 60 ticks for state 0, since the test treats state 1 (blinking) as safe and
		// a blast then would not count.
		for (int i = 0; i < 60 && game.player.state != 0; i++)
			Emulator.ticks(1);
		// Pixel position over 32 gives the tile, so x 128 is column 4. The range 1 bomb lands
		// under the player.
		new Bomb(game.player.position[0] / 32, game.player.position[1] / 32, 1);
		// A bomb goes off after 60 ticks in PlayTest. The one extra tick lets the blast take
		// effect.
		Emulator.ticks(61);
	}

	@Test
	public void hitsCostHealthThenLivesThenTheGameIsOverAndTheScoreIsOffered() throws Exception {
		game = Emulator.newGame();
		game.ghosts.removeAllElements();
		Player2 player = game.player;
		assertEquals(2, game.lives);
		// Tile (4, 1) puts the block at (5, 1) inside the range 1 blast, which is where the 250
		// points come from.
		Emulator.at(4, 1);
		player.health = 1;

		hit();
		assertEquals("health first", 0, player.health);
		assertEquals("blinking, safe for 2.5 s", 1, player.state);
		assertEquals(2, game.lives);
		// After 8 more ticks the broken block is scored, matching PlayTest's blast timing.
		Emulator.ticks(8);
		assertEquals("the blast broke (5, 1)", 250, Emulator.score());

		hit();
		assertEquals("dying", 2, player.state);
		Emulator.ticks(12);
		assertEquals(1, game.lives);
		assertEquals("the camera pans back to the start", 7, game.gameState);
		// The respawn pushes a Shot, the pan, as the first entry of the screen stack.
		assertTrue(GameScreen2.screenStack.elementAt(0) instanceof Shot);
		assertEquals(32, player.position[0]);
		assertEquals(32, player.position[1]);
		// Key 0 skips the pan, as in NewGameTest, and returns to play state 2.
		Emulator.press(Canvas.KEY_NUM0, 1);
		assertEquals(2, game.gameState);

		hit();
		Emulator.ticks(12);
		Emulator.press(Canvas.KEY_NUM0, 1);
		// The third hit took the last life. The next one, at 0 lives, ends the game.
		assertEquals(0, game.lives);
		hit();
		Emulator.ticks(12);
		assertEquals("game over", 4, game.gameState);
		assertEquals(0, game.lives);
		assertEquals("die", 3, GameScreen.currentMusicIndex);

		Emulator.ticks(31);
		Form name = (Form) Emulator.shows(Form.class);
		assertEquals("High score!", name.getTitle());
		assertEquals("Rank 1 with 250 points. Your name:", ((TextField) name.get(0)).getLabel());
	}
}
