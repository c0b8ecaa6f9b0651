/*
 * Models one walking character, the player or an enemy, on a tile map. Position is kept both in
 * pixels and in tenths of a pixel (target), and each move call adds step to target, updates facing
 * and animation frame, then copies target back into pixels. chooseMove scores staying, dropping a
 * bomb and the four neighbour tiles with tileScore and the player's position, then passes the
 * winner to move. move also runs a timed state machine: takeHit sends state 0 to blinking 1 or
 * dying 2, 1 returns to 0 after 2500 ms, and 2 advances frames until dead 3. Map, bomb, clock and
 * scrolling data all come through the static engine and GameScreen.gameClock, and setPosition or
 * reset places the character and aligns target with position.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Player / enemy entity holding position, health, movement and AI
 * state. Each instance represents one character (player or enemy) and
 * carries its own animation frame, bomb counters, and a
 * pointer back to the shared GameScreen for map queries.
 */
public final class Player2 {
    /**
     * Shared by every instance. setEngine must run before chooseMove, move, paint or countBombs,
     * all of which dereference it.
     */
    public static GameScreen engine;
    public byte playerType; // 0 = player, otherwise an enemy type
    /**
     * Pixels; in states 0 and 1 move rewrites this from target on every call, so target is the
     * value that actually persists.
     */
    public int[] position = new int[2]; // x, y
    /**
     * The working coordinate: move adds or subtracts step here, and a value divisible by
     * engine.tileWidthTenths or tileHeightTenths means the character sits on a grid line, where
     * turns and tile checks happen.
     */
    public int[] target = new int[2]; // x, y scaled by 10
    /**
     * Tenths of a pixel added to target per move call; it also divides the 250 ms animation
     * interval, so a walking move needs it to be nonzero.
     */
    public byte step;
    /**
     * Index into engine.dexterImages[playerType]: 0, 3, 6 and 9 are the standing frames for up,
     * down, left and right, 1-2, 4-5, 7-8 and 10-11 the walking pairs, and takeHit starts dying at
     * 12.
     */
    public byte frame;
    /**
     * Set by move to 1 up, 2 left, 5 right or 6 down; chooseMove compares it to penalise
     * reversals.
     */
    public byte direction;
    /**
     * 0 normal, 1 invincible and blinking, 2 dying, 3 dead; move and takeHit both switch on it.
     */
    public byte state;
    /**
     * Clock value when the current state began or, while dying, when the last frame advanced; the
     * 2500 ms blink and 500 ms dying timers measure from it.
     */
    public long stateStart;
    /**
     * Clock value of the last facing change or walking frame swap, pacing the walk animation.
     */
    public long turnStart;
    /**
     * Toggled on each move call in state 1; paint skips the sprite while it is false.
     */
    public boolean visible;
    public boolean boosted;
    /**
     * Drops by one per takeHit; death comes only when a hit would take it below 0, so maxHealth +
     * 1 hits are fatal.
     */
    public byte health;
    public byte maxHealth;
    public byte bombPower; // blast radius in tiles
    /**
     * chooseMove only considers a bomb while this is above 0, and countBombs adds it into its
     * result.
     */
    public byte bombCapacity;

    public static void setEngine(GameScreen engine) {
        Player2.engine = engine;
    }

    /**
     * Only sets defaults; position, health, maxHealth and state stay 0 until setPosition or reset
     * places the character.
     */
    public Player2(byte playerType) {
        this.step = (byte) 1;
        this.visible = true;
        this.boosted = false;
        this.bombPower = (byte) 1;
        this.bombCapacity = (byte) 1;
        System.out.println(new StringBuffer().append("adding player type: ").append(playerType).toString());
        this.playerType = playerType;
    }

    /**
     * Places the character without touching health or bomb stats, syncing target to position times
     * 10 so the next move starts at exactly this pixel; e.g. (64, 96) gives target (640, 960).
     */
    public final void setPosition(int x, int y) {
        position[0] = x;
        position[1] = y;
        target[0] = x * 10;
        target[1] = y * 10;
        // This interim 0 is overwritten below; the character ends in state 1 and so blinks and
        // ignores takeHit for 2500 ms after placement.
        state = (byte) 0;
        frame = (byte) 3;
        direction = (byte) 6;
        visible = true;
        state = (byte) 1;
        // Starts the blink timer now; an old stateStart would make move end invincibility at once.
        stateStart = GameScreen.gameClock;
    }

    /**
     * Full respawn: like setPosition, but also refills health, sets bomb stats and speed, and
     * clears boosted.
     */
    public final void reset(int x, int y, byte maxHealth, byte bombCapacity, byte bombPower, byte speed) {
        position[0] = x;
        position[1] = y;
        target[0] = x * 10;
        target[1] = y * 10;
        this.maxHealth = maxHealth;
        health = maxHealth;
        this.bombCapacity = bombCapacity;
        this.bombPower = bombPower;
        // Player speed is scaled by 40 tenths and enemy speed used as is, so speed 2 gives the
        // player 80 tenths (8 pixels) per move and an enemy 2 tenths. The byte cast wraps any
        // product above 127, e.g. speed 4 for the player gives 160, stored as -96.
        step = (byte) (speed * (playerType == (byte) 0 ? 40 : 1));
        if (playerType == (byte) 0) {
            System.out.println(new StringBuffer().append("player.step: ").append(step).append(" speed: ").append(speed)
                    .toString());
        }
        boosted = false;
        frame = (byte) 3;
        direction = (byte) 6;
        // Ends in the blinking state with a fresh stateStart, like setPosition.
        state = (byte) 1;
        visible = true;
        stateStart = GameScreen.gameClock;
    }

    /**
     * Sets blinking state 1 from the current clock whatever the previous state, so a dying or dead
     * character becomes active again.
     */
    public final void resume() {
        state = (byte) 1;
        stateStart = GameScreen.gameClock;
    }

    /**
     * Each call takes one action: keep going, walk one of four directions, drop a bomb (8) or stay
     * (-1). Every option is scored and one of the best is picked. Requires engine.player to be set.
     */
    public final void chooseMove() { // run enemy AI to pick the best movement direction
        // The player's pixel position is read once; every distance test below compares it with
        // this character's position.
        int pPX = engine.player.position[0];
        int pPY = engine.player.position[1];
        switch (state) {
            case 0:
            case 1:
                // A vertical walker may re-plan only when target y is on a row line, and a
                // horizontal one only when target x is on a column line; otherwise it keeps its
                // heading. Example: if tileHeightTenths were 320 and direction 6, target y 1000
                // leaves remainder 40, so it keeps walking down.
                if (((direction != (byte) 1 && direction != (byte) 6) || target[1] % engine.tileHeightTenths != 0)
                        && ((direction != (byte) 2 && direction != (byte) 5) || target[0] % engine.tileWidthTenths != 0)) {
                    // no change in direction allowed at these
                    // coordinates
                    move(direction);
                    return;
                }
                {
                        // Six slots fit every tie: stay or bomb in the first two, plus four
                        // directions. Slot 0 starts as -1, meaning stand still, so staying wins
                        // when nothing beats the current tile's score.
                        int[] possibleMoves = new int[6];
                        int numMoves = 1;
                        possibleMoves[0] = -1;
                        final int BOMB_VALUE = 100; // cost of dropping a bomb or of a poor move
                        final int ENEMY_VALUE = 200; // base value of moving to an open neighbour tile
                        final int DANGER_VALUE = 500; // bonus when the player is within blast range
                        int maxValue = 0;
                        int i;
                        int tileX = 0;
                        int tileY = 0;
                        // The baseline is the danger of the current tile: 0 with no idle bomb
                        // overlapping it, negative otherwise, and -10000 inside an explosion.
                        maxValue = tileScore(position[0], position[1]);

                        // figure out where we are now
                        tileX = position[0] / 32;
                        tileY = position[1] / 32;

                        // figure out if this is the best place to drop a bomb
                        if (engine.isWalkable((byte) 1, tileX, tileY) && bombCapacity > 0) {
                            i = maxValue - BOMB_VALUE;

                            // The player counts as in line when within 30 pixels (32 minus 2) on
                            // the cross axis and no farther than bombPower tiles plus the engine
                            // offset along the other; e.g. bombPower 2 and offsetX 16 allow a
                            // horizontal gap of 80 pixels.
                            if ((pPY >= position[1] - 32 + 2 && pPY <= position[1] + 32 - 2 && Math.abs(pPX - position[0]) <= bombPower * 32 + engine.offsetX) ||
                                    (pPX >= position[0] - 32 + 2 && pPX <= position[0] + 32 - 2 && Math.abs(pPY - position[1]) <= bombPower * 32 + engine.offsetY)) {
                                i += DANGER_VALUE;
                            }
                            // A strictly better score replaces the candidate list; an equal score
                            // joins it.
                            if (i > maxValue) {
                                maxValue = i;
                                possibleMoves[0] = 8;
                                numMoves = 1;
                            } else if (i == maxValue) {
                                possibleMoves[1] = 8;
                                numMoves++;
                            }
                        }
                        // Up: an open neighbour scores 200 plus its bomb danger, so any open tile
                        // with no bomb on it beats staying at 0.
                        if (engine.isWalkable((byte) 1, tileX, tileY - 1)) {
                            i = ENEMY_VALUE + tileScore(position[0], position[1] - 32);
                            // Reversing straight back from a downward walk costs 100.
                            if (this.direction == (byte) 6) {
                                i -= BOMB_VALUE;
                            }
                            // Costs 100 when the player is more than 64 pixels below, since moving
                            // up takes the character away.
                            if (position[1] - pPY < -64) {
                                i -= BOMB_VALUE;
                            } else if (playerType == (byte) 3) {
                                // Type 3 pays 100 when the player is vertically within 64 pixels
                                // (strictly above, inclusively below) and within offsetX
                                // horizontally.
                                if (position[1] - pPY < 64 && pPX <= position[0] + engine.offsetX
                                        && pPX >= position[0] - engine.offsetX) {
                                    // player lies in line with this tile
                                    i -= BOMB_VALUE;
                                }
                            } else if (position[1] - pPY <= 64 + engine.offsetY
                                    && pPX <= position[0] + 32 && pPX >= position[0] - 32) {
                                // Other types pay 100 when the player is between 64 + offsetY
                                // above and 64 below, within 32 pixels horizontally.
                                i -= BOMB_VALUE;
                            }
                            // Example: open tile, no bombs, no reversal, player far away: 200
                            // beats the baseline 0, so up becomes the only candidate.
                            if (i > maxValue) {
                                maxValue = i;
                                possibleMoves[0] =  1;
                                numMoves = 1;
                            } else if (i == maxValue) {
                                possibleMoves[numMoves] = 1;
                                numMoves++;
                            }
                        }
                        // Down mirrors the up scoring with the vertical differences negated;
                        // reversing from up costs 100.
                        if (engine.isWalkable((byte) 1, tileX, tileY + 1)) {
                            i = ENEMY_VALUE + tileScore(position[0], position[1] + 32);
                            if (direction == (byte) 1) {
                                i -= BOMB_VALUE;
                            }
                            if (pPY - position[1] < -64) {
                                i -= BOMB_VALUE;
                            } else if (playerType == 3) {
                                if (pPY - position[1] < 64 && pPX <= position[0] + engine.offsetX
                                        && pPX >= position[0] - engine.offsetX) {
                                    // player lies in line with this tile
                                    i -= BOMB_VALUE;
                                }
                            } else if (pPY - position[1] <= 64 + engine.offsetY
                                    && pPX <= position[0] + 32 && pPX >= position[0] - 32) {
                                i -= BOMB_VALUE;
                            }
                            if (i > maxValue) {
                                maxValue = i;
                                possibleMoves[0] = 6;
                                numMoves = 1;
                            } else if (i == maxValue) {
                                possibleMoves[numMoves] = 6;
                                numMoves++;
                            }
                        }
                        // Left applies the same scoring along x, with offsetX and offsetY swapping
                        // roles; reversing from right costs 100.
                        if (engine.isWalkable((byte) 1, tileX - 1, tileY)) {
                            i = ENEMY_VALUE + tileScore(position[0] - 32, position[1]);
                            if (direction == (byte) 5) {
                                i -= BOMB_VALUE;
                            }
                            if (position[0] - pPX < -64) {
                                i -= BOMB_VALUE;
                            } else if (playerType == 3) {
                                if (position[0] - pPX < 64 && pPY <= position[1] + engine.offsetY
                                        && pPY >= position[1] - engine.offsetY) {
                                    // player lies in line with this tile
                                    i -= BOMB_VALUE;
                                }
                            } else if (position[0] - pPX <= 64 + engine.offsetX
                                    && pPY <= position[1] + 32 && pPY >= position[1] - 32) {
                                i -= BOMB_VALUE;
                            }
                            if (i > maxValue) {
                                maxValue = i;
                                possibleMoves[0] = 2;
                                numMoves = 1;
                            } else if (i == maxValue) {
                                possibleMoves[numMoves] = 2;
                                numMoves++;
                            }
                        }
                        // Right mirrors left; reversing from left costs 100.
                        if (engine.isWalkable((byte) 1, tileX + 1, tileY)) {
                            i = ENEMY_VALUE + tileScore(position[0] + 32, position[1]);
                            if (direction == (byte) 2) {
                                i -= BOMB_VALUE;
                            }
                            if (pPX - position[0] < -64) {
                                i -= BOMB_VALUE;
                            } else if (playerType == 3) {
                                if (pPX - position[0] < 64 && pPY <= position[1] + engine.offsetY
                                        && pPY >= position[1] - engine.offsetY) {
                                    // player lies in line with this tile
                                    i -= BOMB_VALUE;
                                }
                            } else if (pPX - position[0] <= 64 + engine.offsetX
                                    && pPY <= position[1] + 32 && pPY >= position[1] - 32) {
                                i -= BOMB_VALUE;
                            }
                            if (i > maxValue) {
                                maxValue = i;
                                possibleMoves[0] = 5;
                                numMoves = 1;
                            } else if (i == maxValue) {
                                possibleMoves[numMoves] = 5;
                                numMoves++;
                            }
                        }
                        // Ties are broken at random with engine.random; e.g. up and right both at
                        // 200 give numMoves 2 and an even pick.
                        if (numMoves == 1) {
                            move(possibleMoves[0]);
                        } else {
                            i = Math.abs(engine.random.nextInt()) % numMoves;
                            move(possibleMoves[i]);
                        }
                        // Leaves the switch, so the default branch does not move a second time in
                        // the same call.
                        break;
                }
            // Dying and dead states skip planning; move(direction) runs their animation and exit
            // logic.
            default:
                move(direction);
                break;
        }
    }

    /**
     * Scores a 32x32 pixel box by the bombs overlapping it. Any overlapping bomb whose state is
     * not 0 returns -10000 at once; otherwise the result is the smallest of 0 and each overlapping
     * idle bomb's placedTime minus the clock. Example: differences of -300 and -1200 give -1200.
     */
    private static int tileScore(int pX, int pY) { // if a bomb is going to explode here, don't go here
        int value = 0;
        for (int i = 0; i < engine.bombs.size(); i++) {
            Bomb t = (Bomb) engine.bombs.elementAt(i);
            if (t.intersects(pX, pY, 32, 32)) {
                if (t.state != 0) {
                    // if the bomb is exploding, run away
                    return -10000;
                } else {
                    final int timeToExplode = (int) (t.placedTime - GameScreen.gameClock);
                    // value starts at 0, so a positive difference is never kept and the result
                    // never exceeds 0.
                    if (timeToExplode <= value) {
                        value = timeToExplode;
                    }
                }
            }
        }
        return value;
    }

    /**
     * Advances the character by one tick. In states 0 and 1, dir 1, 2, 5 or 6 walks, 8 drops a
     * bomb and anything else stands still; states 2 and 3 ignore dir.
     */
    public final void move(int dir) {
        switch (state) {
            case 0: // normal
            case 1: // invincible
                // The blink flips on every call, so its rate follows how often move runs.
                if (state == 1) {
                    visible = !visible;
                    if (GameScreen.gameClock - stateStart >= 2500L) {
                        // after the blinking period, return to normal state
                        visible = true;
                        state = 0;
                        stateStart = GameScreen.gameClock;
                    }
                }
                int tempXY;
                int mapX;
                int mapY;
                switch (dir) {
                    case 1:
                        // Up walks only along a column line; off it, the else branch below slides
                        // sideways toward a column when just one of the two overlapped tiles above
                        // is open. tempXY keeps the remainder so the arrival checks can tell when
                        // this step lands exactly on a line.
                        if ((tempXY = target[0] % engine.tileWidthTenths) == 0) {
                            // aligned with a column
                            if ((tempXY = (target[1] % engine.tileHeightTenths)) != 0) {
                                // between rows going up
                                target[1] -= step;
                                // If the remainder before the step equalled step, target y now
                                // sits on a row line, so onPlayerTile is told the tile entered;
                                // e.g. remainder 40 with step 40 lands on the line.
                                if (tempXY == step) // just reached a grid line
                                {
                                    engine.onPlayerTile(this, target[0] / engine.tileWidthTenths, target[1] / engine.tileHeightTenths);
                                }
                            } else // aligned with a row
                            {
                                // Tile indexes come from position, which the last call set to
                                // target / 10, so they reflect target before this step.
                                mapX = position[0] / 32;
                                mapY = position[1] / 32 - 1;
                                if (mapY >= 0 // in bounds
                                        && engine.isWalkable((byte) 1, mapX, mapY)) { // no blocking
                                    target[1] -= step;
                                }
                            }
                        } else // between columns
                        {
                            if ((target[1] % engine.tileHeightTenths) == 0) {
                                mapX = position[0] / 32;
                                mapY = position[1] / 32 - 1;

                                if (mapY >= 0) {
                                    // Straddling two columns, up proceeds only if both tiles above
                                    // are open. Otherwise the character slides sideways toward the
                                    // single open one, rounding corners without exact alignment.
                                    if (engine.isWalkable((byte) 1, mapX, mapY)
                                            && engine.isWalkable((byte) 1, mapX + 1, mapY)) {
                                        // going up
                                        target[1] -= step;
                                    } else if (engine.isWalkable((byte) 1, mapX, mapY)) { // only the left tile is open
                                        target[0] -= step;
                                        // Here tempXY is the x remainder, so this fires when the
                                        // sideways slide reaches the column line.
                                        if (tempXY == step) { // just reached a grid line
                                            engine.onPlayerTile(this, mapX, mapY + 1);
                                        }
                                    } else if (engine.isWalkable((byte) 1, mapX + 1, mapY)) { // only the right tile is open
                                        target[0] += step;
                                        // Sliding right reaches the line when the remainder was
                                        // one step short of a full tile width.
                                        if (tempXY == engine.tileWidthTenths - step) { // just reached a grid line
                                            engine.onPlayerTile(this, mapX + 1, mapY + 1);
                                        }

                                    }
                                }
                            } else { // continue going up
                                target[1] -= step;
                            }
                        }
                        // Turning to face up shows walking frame 1 at once and restarts the timer;
                        // continuing up swaps frames 1 and 2.
                        if (direction != (byte) 1) {
                            // change to first back frame
                            frame = (byte) 1;
                            turnStart = GameScreen.gameClock;
                        } else {
                            // The interval is 250 / step * 10 ms with the division first: step 40
                            // gives 6 * 10 = 60 ms, step 1 gives 2500 ms.
                            if (GameScreen.gameClock - turnStart > 250 / step * 10) {
                                // alternate between walking frames
                                frame = (byte) (frame % 2 + 1);
                                turnStart = GameScreen.gameClock;
                            }
                        }
                        direction = (byte) 1;
                        break;
                    // Left is the up logic turned sideways: walking needs target y on a row line,
                    // and when straddling rows it slides up or down toward the single open tile on
                    // the left.
                    case 2:
                        if ((tempXY = target[1] % engine.tileHeightTenths) == 0) {
                            if ((tempXY = target[0] % engine.tileWidthTenths) != 0) {
                                target[0] -= step;
                                if (tempXY == step) {
                                    engine.onPlayerTile(this, target[0] / engine.tileWidthTenths, target[1] / engine.tileHeightTenths);
                                }
                            } else {
                                mapX = position[0] / 32 - 1;
                                mapY = position[1] / 32;
                                // Column 0 has no tile to its left, hence the mapX >= 0 test.
                                if (mapX >= 0 && engine.isWalkable((byte) 1, mapX, mapY)) {
                                    target[0] -= step;
                                }
                            }
                        } else { // between rows
                            if ((target[0] % engine.tileWidthTenths) == 0) {
                                mapX = position[0] / 32 - 1;
                                mapY = position[1] / 32;
                                if (mapX >= 0) {
                                    if (engine.isWalkable((byte) 1, mapX, mapY)
                                            && engine.isWalkable((byte) 1, mapX, mapY + 1))  // no block above or
                                    // below
                                    {
                                        target[0] -= step;
                                    } else if (engine.isWalkable((byte) 1, mapX, mapY)) { // only the upper tile is open
                                        target[1] -= step;
                                        if (tempXY == step) { // just reached a grid line
                                            engine.onPlayerTile(this, mapX + 1, mapY);
                                        }
                                    } else if (engine.isWalkable((byte) 1, mapX, mapY + 1)) { // only the lower tile is open
                                        target[1] += step;
                                        if (tempXY == engine.tileHeightTenths - step) { // just reached a grid line
                                            engine.onPlayerTile(this, mapX + 1, mapY + 1);
                                        }
                                    }
                                }
                            } else { // continue going left
                                target[0] -= step;
                            }
                        }
                        // Unlike up, the swap check below also runs right after a turn, but with a
                        // positive step it cannot fire because turnStart was just reset.
                        if (direction != (byte) 2) {
                            // change to left facing frame
                            frame = (byte) 7;
                            turnStart = GameScreen.gameClock;
                        }
                        if (GameScreen.gameClock - turnStart > 250 / step * 10) {
                            // alternate between left-facing walking frames
                            frame = (byte) ((frame - 6) % 2 + 7);
                            turnStart = GameScreen.gameClock;
                        }
                        direction = (byte) 2;
                        break;
                    // Right mirrors left, bounded by engine.mapWidth instead of 0.
                    case 5:
                        if ((tempXY = target[1] % engine.tileHeightTenths) == 0) {
                            if ((tempXY = target[0] % engine.tileWidthTenths) != 0) {
                                target[0] += step;
                                if (tempXY == engine.tileWidthTenths - step) { // just reached a grid line
                                    engine.onPlayerTile(this, target[0] / engine.tileWidthTenths, target[1] / engine.tileHeightTenths);
                                }
                            } else {
                                mapX = position[0] / 32 + 1;
                                mapY = position[1] / 32;
                                if (mapX < engine.mapWidth && engine.isWalkable((byte) 1, mapX, mapY)) {
                                    target[0] += step;
                                }
                            }
                        } else { // between rows
                            if ((target[0] % engine.tileWidthTenths) == 0) {
                                mapX = position[0] / 32 + 1;
                                mapY = position[1] / 32;
                                if (mapX < engine.mapWidth) {
                                    if (engine.isWalkable((byte) 1, mapX, mapY)
                                            && engine.isWalkable((byte) 1, mapX, mapY + 1))  // no block above or below
                                    {
                                        target[0] += step;
                                    } else if (engine.isWalkable((byte) 1, mapX, mapY)) { // only the upper tile is open
                                        target[1] -= step;
                                        if (tempXY == step) { // just reached a grid line
                                            engine.onPlayerTile(this, mapX - 1, mapY);
                                        }
                                    } else if (engine.isWalkable((byte) 1, mapX, mapY + 1)) { // only the lower tile is open
                                        target[1] += step;
                                        if (tempXY == engine.tileHeightTenths - step) { // just reached a grid line

                                            engine.onPlayerTile(this, mapX - 1, mapY + 1);
                                        }
                                    }
                                }
                            } else { // continue going right
                                target[0] += step;
                            }
                        }
                        if (direction != (byte) 5) {
                            // change to right facing frame
                            frame = (byte) 10;
                            turnStart = GameScreen.gameClock;
                        }
                        if (GameScreen.gameClock - turnStart > 250 / step * 10) { // alternate between right-facing walking frames
                            // Frames 10 and 11 alternate the same way: 10 gives 11, 11 gives 10.
                            frame = (byte) ((frame - 9) % 2 + 10);
                            turnStart = GameScreen.gameClock;
                        }
                        direction = (byte) 5;
                        break;
                    // Down mirrors up, bounded by engine.mapHeight instead of 0.
                    case 6:
                        if ((tempXY = target[0] % engine.tileWidthTenths) == 0) {
                            if ((tempXY = target[1] % engine.tileHeightTenths) != 0) { // between rows
                                target[1] += step;
                                if (tempXY == engine.tileHeightTenths - step) { // just reached a grid line
                                    engine.onPlayerTile(this, target[0] / engine.tileWidthTenths, target[1] / engine.tileHeightTenths);
                                }
                            } else { // aligned with a row
                                mapX = position[0] / 32;
                                mapY = position[1] / 32 + 1;
                                if (mapY < engine.mapHeight && engine.isWalkable((byte) 1, mapX, mapY)) {
                                    target[1] += step;
                                }
                            }
                        } else { // between columns
                            if ((target[1] % engine.tileHeightTenths) == 0) {
                                mapX = position[0] / 32;
                                mapY = position[1] / 32 + 1;
                                if (mapY < engine.mapHeight) {
                                    if (engine.isWalkable((byte) 1, mapX, mapY)
                                            && engine.isWalkable((byte) 1, mapX + 1, mapY)) // going down
                                    {
                                        target[1] += step;
                                    } else if (engine.isWalkable((byte) 1, mapX, mapY)) { // only the left tile is open
                                        target[0] -= step;
                                        if (tempXY == step) { // just reached a grid line
                                            engine.onPlayerTile(this, mapX, mapY - 1);
                                        }
                                    } else if (engine.isWalkable((byte) 1, mapX + 1, mapY)) { // only the right tile is open
                                        target[0] += step;
                                        if (tempXY == engine.tileWidthTenths - step) { // just reached a grid line
                                            engine.onPlayerTile(this, mapX + 1, mapY - 1);
                                        }

                                    }
                                }
                            } else { // continue going down
                                target[1] += step;
                            }
                        }
                        if (direction != (byte) 6) {
                            // change to front frame
                            frame = (byte) 4;
                            turnStart = GameScreen.gameClock;
                        }
                        if (GameScreen.gameClock - turnStart > 250 / step * 10) {
                            // alternate between front facing walking frames
                            frame = (byte) ((frame - 3) % 2 + 4);
                            turnStart = GameScreen.gameClock;
                        }
                        direction = (byte) 6;
                        break;
                    // Any other dir, including -1 from chooseMove, stands still with the standing
                    // frame for the current facing, one below that direction's first walking
                    // frame.
                    default:
                        switch (direction) {
                            case 1:
                                frame = (byte) 0;
                                break;
                            case 2:
                                frame = (byte) 6;
                                break;
                            case 5:
                                frame = (byte) 9;
                                break;
                            case 6:
                                frame = (byte) 3;
                                break;
                        }
                        break;
                    // Drops a bomb on the tile the character mostly covers: mapX plus 1 when x
                    // within the tile is at least offsetX, mapY plus 1 when y within it is at
                    // least offsetY. Both facing groups reach the same tile; only the nesting
                    // order differs. Example: position (70, 40) with offsets of 16 gives tile (2,
                    // 1).
                    case 8:
                        mapX = position[0] / 32;
                        mapY = position[1] / 32;
                        switch (direction) {
                            case 1:
                            case 6:
                                if (position[1] % 32 < engine.offsetY) { // top part of tile
                                    if (position[0] % 32 < engine.offsetX) { // left part
                                        // When isFreeTile refuses the tile, no bomb is placed.
                                        if (isFreeTile(mapX, mapY))
                                        {
                                            new Bomb(this, mapX, mapY, bombPower);
                                        }
                                    } else { // right part
                                        if (isFreeTile(mapX + 1, mapY))
                                        {
                                            new Bomb(this, mapX + 1, mapY, bombPower);
                                        }
                                    }
                                } else { // bottom part
                                    if (position[0] % 32 < engine.offsetX) { // left part
                                        if (isFreeTile(mapX, mapY + 1))
                                        {
                                            new Bomb(this, mapX, mapY + 1, bombPower);
                                        }
                                    } else { // right part
                                        if (isFreeTile(mapX + 1, mapY + 1))
                                        {
                                            new Bomb(this, mapX + 1, mapY + 1, bombPower);
                                        }
                                    }
                                }
                                break;
                            case 2:
                            case 5:
                                if (position[0] % 32 < engine.offsetX) { // left part of tile
                                    if (position[1] % 32 < engine.offsetY) { // top part
                                        if (isFreeTile(mapX, mapY))
                                        {
                                            new Bomb(this, mapX, mapY, bombPower);
                                        }
                                    } else { 
                                        if (isFreeTile(mapX, mapY + 1))
                                        {
                                            new Bomb(this, mapX, mapY + 1, bombPower);
                                        }
                                    }
                                } else { // right part of tile
                                    if (position[1] % 32 < engine.offsetY) { // top part
                                        if (isFreeTile(mapX + 1, mapY))
                                        {
                                            new Bomb(this, mapX + 1, mapY, bombPower);
                                        }
                                    } else {
                                        if (isFreeTile(mapX + 1, mapY + 1))
                                        {
                                            new Bomb(this, mapX + 1, mapY + 1, bombPower);
                                        }
                                    }
                                }
                                break;
                        }
                        break;
                }
                // The player's moves also scroll the view by the pixel change, while enemies just
                // take the new pixel position. Integer division drops the tenths, e.g. target x
                // 1275 gives pixel 127.
                if (playerType == 0) {
                    int newX = target[0] / 10;
                    int newY = target[1] / 10;
                    int dX = newX - position[0];
                    int dY = newY - position[1];
                    if (dX < 0) {
                        // The scroll follows the sign of the change, and an axis with no change
                        // does not scroll.
                        engine.scrollLeft(-dX);
                    } else if (dX > 0) {
                        engine.scrollRight(dX);
                    }
                    if (dY < 0) {
                        engine.scrollUp(-dY);
                    } else if (dY > 0) {
                        engine.scrollDown(dY);
                    }
                    position[0] = newX;
                    position[1] = newY;
                } else {
                    position[0] = target[0] / 10;
                    position[1] = target[1] / 10;
                }
                break;
            // Every 500 ms of dying the frame advances. When it runs past the last image for this
            // type, the character becomes dead and holds the final frame.
            case 2: // dying
                if (GameScreen.gameClock - stateStart > 500L) { // advance the dying animation
                    frame++;
                    if (frame >= engine.dexterImages[playerType].length) {
                        state = 3;
                        // Steps back to the last valid index so paint never reads past the image
                        // array.
                        frame--;
                        // An enemy dying while gameState is not 4 shows a level-specific message
                        // on levels 3, 7 and 11 only.
                        if (engine.gameState != 4 && playerType != 0) {
                            switch (engine.levelIndex) {
                                case 3:
                                    GameScreen2.showMessage(7);
                                    break;
                                case 7:
                                    GameScreen2.showMessage(8);
                                    break;
                                case 11:
                                    GameScreen2.showMessage(10);
                                    break;
                            }
                        }
                    }
                    // Reset on each advance, so the next frame waits another 500 ms.
                    stateStart = GameScreen.gameClock;
                }
                break;
            case 3: // dead
                if (engine.gameState != 4 && playerType != 0) {
                    // A dead enemy walks right 8 pixels per call, writing position directly and
                    // skipping target and tile checks, until it reaches mapPixelWidth.
                    if (position[0] < engine.mapPixelWidth) { // walk the dead enemy off to the right
                        step = 8;
                        position[0] += step;
                        direction = 5;
                        // With step forced to 8, the walk frames swap every 250 / 8 * 10 = 310 ms.
                        if (GameScreen.gameClock - turnStart > 250 / step * 10) {
                            // alternate between right-facing walking frames
                            frame = (byte) ((frame - 9) % 2 + 10);
                            turnStart = GameScreen.gameClock;
                        }
                        // The right edge is crossed on one call only, so these level 7 and 11
                        // actions run once.
                        if (position[0] >= engine.mapPixelWidth) {
                            if (engine.levelIndex == 7) {
                                GameScreen2.showMessage(9);
                            } else if (engine.levelIndex == 11) {
                                engine.gameState = 8;
                                GameScreen2.showMessage(11);
                            }
                        }
                    } else if (!engine.hasExit) {
                        engine.activateExit();
                    }
                }
                break;
        }
    }

    /**
     * Draws the current frame at the map position shifted by the scroll offsets; enemies are drawn
     * 32 pixels above their position.
     */
    public final void paint(Graphics g) {
        int drawX = position[0] + engine.mapOffsetX;
        int drawY = position[1] + engine.mapOffsetY;
        if (playerType != 0) {
            drawY -= 32;
        }

        // While blinking, visible is false on alternate calls, so the sprite flickers.
        if (visible) {
            engine.dexterImages[playerType][frame].draw(g, drawX, drawY);
        }

        // Enemies not yet dying get a 32x4 health bar just above the sprite, coloured by the share
        // of health left.
        if (playerType != 0 && state != 2 && state != 3) {
            g.setColor(0xFF000000);
            g.drawRect(drawX, drawY - 4, 32, 4);
            // The +1 on both sides keeps a zero maxHealth from dividing by zero and reflects that
            // health 0 is still alive. Example: health 2 of 5 gives 3 * 100 / 6 = 50, shown
            // yellow; health 0 of 5 gives 16, shown red.
            int healthPercent = (health + 1) * 100 / (maxHealth + 1);
            if (healthPercent >= 67) {
                g.setColor(0xFF00FF00);
            } else if (healthPercent >= 33) {
                g.setColor(0xFFFFFF00);
            } else {
                g.setColor(0xFFFF0000);
            }
            // The fill sits one pixel inside the outline: full health is 32 * 100 / 100 - 1 = 31
            // pixels wide, and health 0 of 5 is 32 * 16 / 100 - 1 = 4.
            g.fillRect(drawX + 1, drawY - 4 + 1, 32 * healthPercent / 100 - 1, 3);
        }
    }

    /**
     * A hit counts only in state 0, so blinking, dying and dead characters ignore it. Example:
     * maxHealth 2 survives hits down to 1 and 0 and dies on the third.
     */
    public final void takeHit() {
        if (this.state == 0) {
            this.health = (byte) (this.health - 1);
            // Going below 0 clamps health to 0 and starts dying at frame 12; the player vibrates
            // and an enemy awards 200 points at its position.
            if (this.health < 0) {
                this.health = (byte) 0;
                this.state = (byte) 2;
                this.frame = (byte) 12;
                if (this.playerType == (byte) 0) {
                    GameScreen.vibrate(500);
                } else {
                    engine.addScore(200, this.position[0], this.position[1]);
                }
            } else {
                // A hit that leaves health at 0 or more starts the 2500 ms blinking invincibility,
                // which move times from stateStart.
                this.state = (byte) 1;
                if (this.playerType == (byte) 0) {
                    engine.needsHudRedraw = true;
                    GameScreen.vibrate(200);
                }
            }
            // Set in both cases, so it starts either the blink period or the 500 ms dying frame
            // timer.
            this.stateStart = GameScreen.gameClock;
        }
    }

    /**
     * Returns the bombs this entity owns in engine.bombs plus bombCapacity, not the owned count alone.
     */
    public final byte countBombs() {
        // Byte arithmetic: two owned bombs and bombCapacity 1 give 3, and sums above 127 wrap.
        byte n = (byte) 0;
        for (int i = 0; i < engine.bombs.size(); i++) {
            if (((Bomb) engine.bombs.elementAt(i)).owner == this) {
                n = (byte) (n + 1);
            }
        }
        return (byte) (n + this.bombCapacity);
    }

    /**
     * Reads engine.mapTiles before isWalkable, so mapX and mapY must be valid array indexes. A
     * tile passes only if it is walkable, its id is below 43, and it is neither 21 nor 28.
     */
    private static boolean isFreeTile(int mapX, int mapY) {
        byte tile = engine.mapTiles[mapX][mapY];
        return engine.isWalkable((byte) 1, mapX, mapY) && tile < 43 && tile != 21 && tile != 28;
    }
}
