/*
 * Tests bombs on level 0, whose tile layout the coordinates below depend on. mapTiles is indexed
 * by column, then row. Blast extents are pixel bounds, so dividing by 32 gives tiles. Each test
 * places the player away from its bombs with Emulator.at and creates bombs with (column, row,
 * range). It then lets 60 ticks pass for the blast and 8 more for the broken blocks to change tile
 * and score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** Job 3: walking, dropping a bomb, and the blast it makes (level 0's layout, src/main/data/levels/0.txt). */
public class PlayTest {
	GameScreen game;

	/**
	 * Each test gets a new game, with the ghosts removed so that only the bombs act on the map.
	 */
	@Before
	public void playLevel0() throws Exception {
		game = Emulator.newGame();
		game.ghosts.removeAllElements();
	}

	@Test
	public void walkDropABombAndBreakABlock() throws Exception {
		Player2 player = game.player;
		Emulator.walk(Canvas.KEY_NUM6, 5);
		// Five steps right end at column 4, 128 pixels, because the block at column 5 blocks the
		// way.
		assertEquals("stopped by the block at (5, 1)", 4 * 32, player.position[0]);
		Emulator.press(Canvas.KEY_NUM5, 1);
		assertEquals(1, game.bombs.size());
		assertEquals(22, game.mapTiles[4][1]);
		// One bomb in play uses up the only capacity. It comes back to 1 once the blast is over.
		assertEquals(0, player.bombCapacity);
		// Key code -3 and the letter f both walk left, one tile each.
		Emulator.walk(-3, 1);
		assertEquals("the left arrow", 3 * 32, player.position[0]);
		Emulator.walk('f', 1);
		assertEquals("the letter f walks left too", 2 * 32, player.position[0]);

		Emulator.ticks(60);
		assertEquals(0, game.bombs.size());
		assertEquals("the block is broken", 19, game.mapTiles[5][1]);
		assertEquals(250, Emulator.score());
		assertEquals(1, player.bombCapacity);
		assertEquals(0, player.state);
	}

	@Test
	public void aBlastReachesItsRangeStopsAtWallsAndBlocksAndBreaksThem() throws Exception {
		Emulator.at(1, 9);
		int score = Emulator.score();
		// Range 2 at (5, 3): the arms reach two tiles unless something stops them first.
		Bomb bomb = new Bomb(5, 3, 2);
		Bomb wall = new Bomb(1, 1, 2);
		Emulator.ticks(60);
		assertEquals(1, bomb.state);
		assertEquals("left: stops on the block at (3, 3)", 3, bomb.blastLeft / 32);
		assertEquals("right: two tiles", 7, bomb.blastRight / 32);
		assertEquals("up: the block at (5, 1)", 1, bomb.blastTop / 32);
		// blastBottom is the exclusive lower edge, so 1 is taken off. For row 3 with range 2 the
		// last row is 5, blastBottom is 192, and (192 - 1) / 32 = 5.
		assertEquals("down: two tiles", 5, (bomb.blastBottom - 1) / 32);
		assertEquals("walls stop it at once", 1, wall.blastTop / 32);
		assertEquals(1, wall.blastLeft / 32);
		assertTrue(bomb.intersects(7 * 32, 3 * 32, 32, 32));
		// The blast is a cross, so (6, 4), diagonal to the bomb, is not hit even though it lies
		// inside the bounding box.
		assertTrue("only the cross, not the corners", !bomb.intersects(6 * 32, 4 * 32, 32, 32));

		Emulator.ticks(8);
		assertEquals(19, game.mapTiles[3][3]);
		assertEquals(19, game.mapTiles[5][1]);
		// Two blocks break in the same tick. The second scores double, so 250 + 500 = 750.
		assertEquals("two blocks in one tick score 250, then 500", score + 750, Emulator.score());
	}

	@Test
	public void aBlastWithRangeLeftStopsAtTheMapsEdges() throws Exception {
		Emulator.at(13, 9);
		// 19, the value broken blocks take in these tests, opens tiles on the map's edges so only
		// the edge can stop the arms.
		game.mapTiles[3][0] = 19; // open ground in the top row,
		game.mapTiles[0][5] = 19; // the left column
		game.mapTiles[5][10] = 19; // and the bottom row
		Bomb up = new Bomb(3, 1, 2);
		Bomb left = new Bomb(1, 5, 2);
		Bomb down = new Bomb(5, 10, 2);
		Emulator.ticks(60);
		assertEquals(1, up.state);
		assertEquals("up: row 0", 0, up.blastTop / 32);
		assertEquals("left: column 0", 0, left.blastLeft / 32);
		assertEquals(3, left.blastRight / 32);
		// At row 10 the down arm cannot go past the bomb's own row.
		assertEquals("down: the bomb's own row", 10, (down.blastBottom - 1) / 32);
		assertEquals(1, down.state);
	}

	@Test
	public void aBlastRevealsAHiddenItemAndSetsOffABombInItsArm() throws Exception {
		Emulator.at(1, 9);
		Bomb first = new Bomb(3, 5, 1);
		Emulator.ticks(20);
		// The second bomb sits in the first's right arm and is 40 ticks old when the first goes
		// off.
		Bomb second = new Bomb(4, 5, 1);
		Emulator.ticks(40);
		assertEquals(1, first.state);
		assertEquals("set off at once, not after its own 3 s", 1, second.state);
		Emulator.ticks(8);
		// The up arm broke (3, 4) and left item tile 47 there, which adds one entry to
		// markedTiles.
		assertEquals("the health item under (3, 4)", 47, game.mapTiles[3][4]);
		assertEquals(1, game.markedTiles.size());
		assertEquals(0, game.bombs.size());
	}
}
