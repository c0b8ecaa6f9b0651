/*
 * Plays the ends of levels on the shared emulator. It opens and steps onto the exit on level 0,
 * which saves the next level. It then loads all twelve levels through saved games and beats level
 * 11's robot to reach the end screen and the high score table. Waits use bounded loops, so a stuck
 * game fails an assertion instead of hanging.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 7: the exit opens, stepping on it saves and starts the next level; level 11's robot ends the game. */
public class LevelEndTest {
	GameScreen game;

	@Test
	public void theBoostOpensTheExitAndSteppingOnItSavesAndStartsTheNextLevel() throws Exception {
		game = Emulator.newGame();
		game.ghosts.removeAllElements();
		// From (10, 7), key 5 and a step left then up leave a blast that, 70 ticks later, has
		// uncovered the boost item 43 at (11, 7).
		Emulator.at(10, 7);
		Emulator.press(Canvas.KEY_NUM5, 1);
		Emulator.walk(Canvas.KEY_NUM4, 1);
		Emulator.walk(Canvas.KEY_NUM2, 1);
		Emulator.ticks(70);
		assertEquals("the boost was under (11, 7)", 43, game.mapTiles[11][7]);
		Emulator.walk(Canvas.KEY_NUM8, 1);
		Emulator.walk(Canvas.KEY_NUM6, 2);
		assertTrue(game.player.boosted);
		Emulator.press(Canvas.KEY_NUM5, 1);
		Emulator.walk(Canvas.KEY_NUM6, 2);
		Emulator.walk(Canvas.KEY_NUM2, 2);
		Emulator.ticks(1);
		// After the second round the player stands beside the exit, which shows as tile 21 at (14,
		// 5).
		assertTrue("beside the exit", game.hasExit);
		assertEquals(21, game.mapTiles[14][5]);

		Emulator.walk(Canvas.KEY_NUM6, 1);
		Emulator.ticks(1);
		assertEquals(1, game.levelIndex);
		// Stepping on the exit saves level 1, the level to play next, not the one just finished.
		// Five bytes lie between lives and the int score.
		RecordStore rs = RecordStore.openRecordStore("save", false);
		DataInputStream save = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
		rs.closeRecordStore();
		assertEquals("saved at the next level", 1, save.readByte());
		assertEquals("lives", 2, save.readByte());
		save.skip(5);
		assertEquals(10250, save.readInt());
		Emulator.play();
		assertEquals(1, game.levelIndex);
	}

	@Test
	public void everyLevelLoadsAndHasAWayToOpenItsExit() throws Exception {
		game = Emulator.start();
		for (int level = 0; level < 12; level++) {
			Emulator.level(level);
			assertEquals(level, game.levelIndex);
			boolean boost = false;
			// A level passes if it holds the boost item 43, a turret, a robot, or, on level 5, the
			// guardian that opens the exit. Level 11 needs no exit because its robot ends the
			// game.
			for (int col = 0; col < game.mapWidth; col++)
				for (int row = 0; row < game.mapHeight; row++)
					boost |= game.mapObjects[col][row] == 43;
			assertTrue("level " + level, boost || game.turrets.size() > 0 || game.robots.size() > 0
					|| level == 5 && game.guardian != null);
			assertTrue("level " + level + "'s exit", level == 11 || game.exitPosition[0] > 0);
		}
	}

	@Test
	public void level11sRobotEndsTheGame() throws Exception {
		game = Emulator.start();
		Emulator.level(11);
		Player2 robot = (Player2) game.robots.elementAt(0);
		Emulator.at(1, 1);
		for (int hit = 0; hit < 5; hit++) {
			robot.state = 0;
			robot.takeHit();
		}
		for (int i = 0; i < 60 && game.gameState == 2; i++)
			Emulator.ticks(1);
		// The robot's defeat shows one message. After two presses of key 5 a second message
		// appears, with a Dialog under it on the stack.
		assertTrue(((PopupScreen) GameScreen2.screenStack.elementAt(0)).pages[0].startsWith("Impossible!"));
		Emulator.press(Canvas.KEY_NUM5, 1);
		Emulator.press(Canvas.KEY_NUM5, 1);
		for (int i = 0; i < 100 && game.gameState == 2; i++)
			Emulator.ticks(1);
		assertTrue(((PopupScreen) GameScreen2.screenStack.elementAt(0)).pages[0].startsWith("And stay out!"));
		assertTrue(GameScreen2.screenStack.elementAt(1) instanceof Dialog);
		Emulator.press(Canvas.KEY_NUM5, 1);
		Emulator.press(Canvas.KEY_NUM5, 1);
		Emulator.ticks(1);
		// State 0 with splash index 3 is the end screen. After 40 ticks the name form for the
		// 50000 score follows, and Back returns to the title at index 2.
		assertEquals("the end screen", 0, game.gameState);
		assertEquals(3, GameScreen.splashIndex);
		assertEquals("endscreen", game.splashImage.name);

		Emulator.ticks(40);
		Form name = (Form) Emulator.shows(Form.class);
		((TextField) name.get(0)).setString("ANA");
		Emulator.command("OK");
		HighScoreCanvas table = (HighScoreCanvas) Emulator.shows(HighScoreCanvas.class);
		assertEquals("ANA", table.names[0]);
		assertEquals(50000, table.scores[0]);
		Emulator.command("Back");
		Emulator.shows(GameScreen.class);
		assertEquals("back to the title", 2, GameScreen.splashIndex);
		Emulator.press(Canvas.KEY_NUM1, 1);
		Emulator.shows(List.class);
	}
}
