/*
 * Runs the whole New game path from the language menu and checks each stage by its state or
 * screen. The title slides away, then level 0 loads. A typewriter dialog comes next, then a paged
 * popup, then a camera pan. Key 0 skips to the ready sign, which gives way to play with the level
 * music. The opening screens are read from the head of GameScreen2's screen stack, so each FIRE
 * press is checked against whatever screen comes next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 2: New game slides the title away, loads level 0 and runs its opening screens, the ready sign and play. */
public class NewGameTest {
	@Test
	public void newGameShowsTheOpeningScreensInOrderThenPlays() throws Exception {
		GameScreen game = Emulator.start();
		Emulator.menu("English");
		Emulator.choose("New game");
		Emulator.shows(GameScreen.class);
		// Five ticks in, the title is still sliding, with gameState 1 and a positive transitionX.
		// Thirty more ticks reach state 7.
		Emulator.ticks(5);
		assertEquals("the title slides", 1, game.gameState);
		assertTrue(game.transitionX > 0);
		Emulator.ticks(30);
		assertEquals(7, game.gameState);
		assertEquals(0, game.levelIndex);

		Dialog dialog = (Dialog) GameScreen2.screenStack.elementAt(0);
		int shown = dialog.charIndex;
		Emulator.ticks(5);
		// The dialog shows one more character per tick, so 5 ticks move charIndex by exactly 5.
		assertEquals("typewriter: a character a tick", shown + 5, dialog.charIndex);
		Emulator.press(Canvas.KEY_NUM5, 1);
		PopupScreen popup = (PopupScreen) GameScreen2.screenStack.elementAt(0);
		assertEquals(0, popup.portrait);
		assertTrue(popup.pageCount > 1);
		Emulator.press(Canvas.KEY_NUM5, 1);
		assertEquals("FIRE turns the page", 1, popup.pageIndex);
		// Pages 1 to pageCount-1 take pageCount-1 presses, and this loop makes one more, closing
		// the popup. With 3 pages: the first press reaches page 1, the loop reaches page 2, and
		// its last press closes the popup.
		for (int i = 1; i < popup.pageCount; i++)
			Emulator.press(Canvas.KEY_NUM5, 1);
		assertTrue("then the camera pans", GameScreen2.screenStack.elementAt(0) instanceof Shot);
		int offset = game.mapOffsetX;
		Emulator.ticks(5);
		// A falling mapOffsetX over 5 ticks shows the pan moving the map.
		assertTrue(game.mapOffsetX < offset);

		Emulator.press(Canvas.KEY_NUM0, 1);
		assertEquals("key 0 skips the rest", 0, GameScreen2.screenStack.size());
		assertEquals("ready sign", 5, game.gameState);
		Emulator.ticks(30);
		assertEquals(2, game.gameState);
		assertEquals("level music", 7, GameScreen.currentMusicIndex);
	}
}
