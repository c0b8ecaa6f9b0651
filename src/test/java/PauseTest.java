/*
 * Checks pausing on a fresh game. Key * enters state 3 and drops the music player. The first key
 * pressed afterwards only resumes play and does not move the player. While paused, the static
 * gameClock does not advance. Opening the main menu with the left soft key also pauses, and the
 * menu's Back returns to play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** Job 9: * pauses and stops the music, any key resumes; the left soft key opens the menu, whose Back returns. */
public class PauseTest {
	@Test
	public void starPausesAnyKeyResumesAndTheMenuLeavesAndReturns() throws Exception {
		GameScreen game = Emulator.newGame();
		Emulator.press(Canvas.KEY_STAR, 1);
		assertEquals(3, game.gameState);
		assertNull("music stopped", GameScreen.musicPlayer);
		int x = game.player.position[0];
		// The walk right is used up by resuming, so x stays the same.
		Emulator.walk(Canvas.KEY_NUM6, 1);
		assertEquals("a key only resumes", x, game.player.position[0]);
		assertEquals(2, game.gameState);
		Emulator.press(Canvas.KEY_STAR, 1);
		long clock = GameScreen.gameClock;
		Emulator.ticks(20);
		// 20 paused ticks leave the static gameClock where it was.
		assertEquals("time stands still", clock, GameScreen.gameClock);
		Emulator.press(Canvas.KEY_NUM9, 1);
		assertEquals(2, game.gameState);

		// -6 is the key code this test uses for the left soft key.
		Emulator.press(-6, 1);
		List menu = (List) Emulator.shows(List.class);
		assertEquals("Main menu", menu.getTitle());
		assertEquals("leaving the screen pauses", 3, game.gameState);
		Emulator.command("Back");
		Emulator.shows(GameScreen.class);
		assertEquals(2, game.gameState);
	}
}
