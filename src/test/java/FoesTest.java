/*
 * Checks each kind of foe on the saved level that holds it, ticking the shared GameScreen by hand.
 * Every test starts through level(), which continues a saved game, fixes the random seed and
 * raises the player's health to 100 so hits along the way do not end the game. Foes are hurt by
 * creating Bomb objects at chosen tiles and ticking until the blasts resolve. The player is moved
 * to (1, 1) first so the blast misses it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 5: ghosts, turrets, robots, teleporters and the walkers, on the levels that hold them. */
public class FoesTest {
	GameScreen game;

	/**
	 * A fixed seed of 5 makes the game's random choices repeat from run to run.
	 */
	void level(int level) throws Exception {
		game = Emulator.start();
		Emulator.level(level);
		game.random = new Random(5);
		game.player.health = 100;
	}

	/**
	 * A ghost lying between tiles covers two of them, so both its top-left and bottom-right
	 * corners are tested. At posX 40 these are columns 40/32 = 1 and 71/32 = 2.
	 */
	boolean onWalkable(Ghost ghost) {
		return game.isWalkable((byte) 2, ghost.posX / 32, ghost.posY / 32)
				&& game.isWalkable((byte) 2, (ghost.posX + 31) / 32, (ghost.posY + 31) / 32);
	}

	@Test
	public void ghostsWanderOnGroundChaseTheirTargetHurtAndDieInABlast() throws Exception {
		level(1);
		Emulator.at(1, 1);
		Ghost wanderer = new Ghost(32, 5 * 32, (byte) 0, (byte) 10);
		wanderer.direction = 1;
		Ghost chaser = new Ghost(13 * 32, 11 * 32, (byte) 1, (byte) 10);
		for (int i = 0; i < 600; i++) {
			wanderer.update(0, 0);
			chaser.update(13 * 32, 32);
			assertTrue("a wanderer keeps to ground, heading up too", onWalkable(wanderer));
		}
		// After 600 updates the chaser is within 160 pixels, five tiles, of its target (13, 1) by
		// Manhattan distance.
		assertTrue("the chaser closed in", Math.abs(chaser.posX - 13 * 32) + Math.abs(chaser.posY - 32) < 160);

		// Only the wanderer is left, and the player is placed exactly on it, so no other ghost can
		// take part in the touch check.
		game.ghosts.removeAllElements();
		game.ghosts.addElement(wanderer);
		Emulator.at(wanderer.posX / 32, wanderer.posY / 32);
		game.player.position[0] = wanderer.posX;
		game.player.position[1] = wanderer.posY;
		assertTrue(wanderer.touchesPlayer());
		game.player.takeHit();
		assertEquals("a touch hurts", 99, game.player.health);

		int score = Emulator.score();
		// The bomb goes off at the ghost's tile while the player waits at (1, 1). After 61 ticks
		// the ghost is dying and the kill has scored 5000; 40 more ticks remove it.
		new Bomb(wanderer.posX / 32, wanderer.posY / 32, 1).update();
		Emulator.at(1, 1);
		Emulator.ticks(61);
		assertEquals("dying", 1, wanderer.state);
		assertEquals(score + 5000, Emulator.score());
		Emulator.ticks(40);
		assertFalse(game.ghosts.contains(wanderer));
	}

	@Test
	public void aTurretAimsFiresBlinksWhenHitAndItsDeathOpensTheExit() throws Exception {
		level(2);
		GameHelper turret = (GameHelper) game.turrets.elementAt(0);
		Emulator.at(13, 9);
		Emulator.ticks(40);
		assertTrue("turned toward the player, right or down right", turret.frame == 6 || turret.frame == 7);
		for (int i = 0; i < 100 && game.bombs.size() == 0; i++)
			Emulator.ticks(1);
		assertTrue("a shell landed as a bomb", game.bombs.size() > 0);

		// Two blasts 61 ticks apart. The first leaves the turret alive but blinking; the second
		// comes after the blink and kills it.
		new Bomb(7, 5, 1);
		Emulator.ticks(61);
		assertEquals("hit once, blinking", GameHelper.ALIVE, turret.state);
		new Bomb(9, 5, 1);
		Emulator.ticks(61);
		assertEquals("the blink passes in 2000, then a hit kills", GameHelper.DYING, turret.state);
		assertFalse(game.hasExit);
		Emulator.ticks(30);
		assertFalse(game.turrets.contains(turret));
		assertTrue(game.hasExit);
		// The packer writes a closed exit as tile 20, so 21 at (16, 7) is the opened exit.
		assertEquals(21, game.mapTiles[16][7]);
	}

	@Test
	public void aRobotWalksBombsDiesShowsItsMessageAndWalksOffToOpenTheExit() throws Exception {
		level(3);
		Player2 robot = (Player2) game.robots.elementAt(0);
		Emulator.at(1, 1);
		int x = robot.position[0], y = robot.position[1];
		Emulator.ticks(200);
		assertTrue("it walks", robot.position[0] != x || robot.position[1] != y);
		// With the player on the robot's own tile, chooseMove drops the robot's one bomb within
		// 100 calls.
		Emulator.at(robot.position[0] / 32, robot.position[1] / 32);
		for (int i = 0; i < 100 && robot.bombCapacity > 0; i++)
			robot.chooseMove();
		assertEquals("next to the player it drops its bomb", 0, robot.bombCapacity);
		Emulator.at(1, 1);

		// State is reset to 0 before each hit so that the blink from the last hit does not absorb
		// it. Three hits leave the robot in state 2.
		for (int hit = 0; hit < 3; hit++) {
			robot.state = 0;
			robot.takeHit();
		}
		assertEquals(2, robot.state);
		for (int i = 0; i < 80 && game.gameState == 2; i++)
			Emulator.ticks(1);
		PopupScreen message = (PopupScreen) GameScreen2.screenStack.elementAt(0);
		assertEquals("the robot's own portrait", 1, message.portrait);
		assertTrue(message.pages[0].startsWith("My suit is overheating!"));
		// Two presses of key 5 page through and close the message. The robot then walks past the
		// right edge of the map, and the exit opens.
		Emulator.press(Canvas.KEY_NUM5, 1);
		Emulator.press(Canvas.KEY_NUM5, 1);
		for (int i = 0; i < 100 && !game.hasExit; i++)
			Emulator.ticks(1);
		assertTrue(robot.position[0] >= game.mapPixelWidth);
		assertTrue(game.hasExit);
	}

	@Test
	public void aTeleporterMovesThePlayerWithACameraPan() throws Exception {
		level(4);
		Emulator.at(4, 9);
		Emulator.walk(Canvas.KEY_NUM6, 1);
		assertEquals(7, game.gameState);
		assertTrue(GameScreen2.screenStack.elementAt(0) instanceof Shot);
		// The packer stores destination column 9 as 9 * 16 = 144 half-pixel units, which arrive
		// here as 9 * 32 = 288 pixels.
		assertEquals("at the destination (9, 1)", 9 * 32, game.player.position[0]);
		assertEquals(32, game.player.position[1]);
		Emulator.ticks(20);
		assertTrue("then its hint", GameScreen2.screenStack.elementAt(0) instanceof PopupScreen);
	}

	@Test
	public void theWalkersOfLevels2And5() throws Exception {
		level(2);
		int x = game.guardian.posX;
		Emulator.ticks(10);
		// Level 2's guardian moves one pixel a tick, so 10 ticks add 10.
		assertEquals("level 2's walks right", x + 10, game.guardian.posX);

		Emulator.level(5);
		Emulator.at(1, 1);
		for (int i = 0; i < 400 && !game.hasExit; i++)
			Emulator.ticks(1);
		assertTrue("level 5's opened the exit", game.hasExit);
		assertEquals("beside the exit", 15, game.guardian.posX / 32);
		assertEquals(6 * 32, game.guardian.posY);
	}
}
