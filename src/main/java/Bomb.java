import javax.microedition.lcdui.Graphics;

/**
 * Represents a bomb entity in the game.
 * A bomb can be placed by a player, has a fuse timer, and explodes,
 * creating a "blast" radiating outwards in four directions.
 */
public final class Bomb {

    // Static reference to the main game engine to access map data and other entities.
    private static GameScreen engine;

    // The player who owns/placed this bomb.
    public Player2 owner = null;

    // The current state of the bomb (0 = ticking, 1 = exploding).
    public byte state = 0;

    // The explosion radius in tiles.
    public int range;

    // The time the bomb was placed.
    public long placedTime;

    // The current animation frame.
    public byte frame;

    // The tile coordinates of the bomb on the map grid.
    public int tileX, tileY;

    // The pixel coordinates of the bomb on the map.
    public int pixelX, pixelY;

    // The time of the last animation frame update.
    public long lastFrameTime;

    // The calculated boundaries of the explosion blast.
    public int blastTop, blastBottom, blastLeft, blastRight;

    /**
     * Constructor for a bomb placed at a specific location by a player.
     * @param p The player placing the bomb.
     * @param tx The tile x-coordinate.
     * @param ty The tile y-coordinate.
     * @param r The blast range.
     */
    public Bomb(Player2 p, int tx, int ty, int r) {
        // With no capacity left, nothing is initialised: the bomb is not added to engine.bombs
        // and no tile is marked.
        if (p.bombCapacity > 0) {
            owner = p;
            // Given back in update when the explosion ends.
            owner.bombCapacity--;
            init(tx, ty, r);
        }
    }

    /**
     * Constructor for a bomb placed without an owner.
     * @param tx The tile x-coordinate.
     * @param ty The tile y-coordinate.
     * @param r The blast range.
     */
    public Bomb(int tx, int ty, int r) {
        // Ownerless bombs skip the capacity check and never return capacity.
        init(tx, ty, r);
    }

    /**
     * Sets the static reference to the game engine.
     * @param e The GameScreen instance.
     */
    public static void setEngine(GameScreen e) {
        // Must run before any Bomb is built, since init and every other method use the engine.
        engine = e;
    }

    /**
     * Initializes the bomb's properties and calculates its blast radius.
     * @param tx Tile x-coordinate.
     * @param ty Tile y-coordinate.
     * @param r Blast range.
     */
    private void init(int tx, int ty, int r) {
        range = r;
        tileX = tx;
        tileY = ty;
        // Tiles are 32 px square, so pixel positions are the tile index times 32.
        pixelX = tx * 32;
        pixelY = ty * 32;
        frame = 0;

        // Stays in engine.bombs until the explosion ends in update. Tile 22 is in the 22 to 24
        // range that isBombAt checks, which is how other blasts find this bomb.
        engine.bombs.addElement(this);
        engine.setTile(tx, ty, 22); // Mark the bomb's tile on the map.

        // Calculate the explosion blast extent in all four directions, checking for walls and other obstacles.
        int i = ty - 1;
        blastTop = 0;
        for (; i >= 0; i--) {
            // && binds tighter than ||. A type-0 walkable tile always stops the scan; a type-1 one
            // stops it only once the distance reaches r.
            if (engine.isWalkable((byte) 0, tx, i) ||
                    engine.isWalkable((byte) 1, tx, i) && ty - i >= r) {
                blastTop++;
                break;
            }
            if (!engine.canStandOn(tx, i)) {
                // Steps back so the extent ends at the last tile before the blocker.
                i++;
                break;
            }
        }
        // The added 1 stays below 32, so blastTop / 32 still gives the tile row. explode()
        // recomputes all four extents before the exploding state reads them.
        blastTop += i * 32;
        i = ty + 1;
        blastBottom = 0;
        for (; i < engine.mapHeight; i++) {
            if (engine.isWalkable((byte) 0, tx, i) ||
                    engine.isWalkable((byte) 1, tx, i) && i - ty >= r) {
                blastTop--;
                i++;
                break;
            }
            if (!engine.canStandOn(tx, i)) {
                break;
            }
        }
        blastBottom += i * 32;
        i = tx - 1;
        blastLeft = 0;
        for (; i >= 0; i--) {
            if (engine.isWalkable((byte) 0, i, ty) ||
                    engine.isWalkable((byte) 1, i, ty) && tx - i >= r) {
                blastLeft++;
                break;
            }
            if (!engine.canStandOn(i, ty)) {
                i++;
                break;
            }
        }
        blastLeft += i * 32;
        i = tx + 1;
        blastRight = 0;
        for (; i < engine.mapWidth; i++) {
            if (engine.isWalkable((byte) 0, i, ty)
                    || engine.isWalkable((byte) 1, i, ty) && i - tx >= r) {
                blastRight--;
                i++;
                break;
            }
            if (!engine.canStandOn(i, ty)) {
                break;
            }
        }
        blastRight += i * 32;
        placedTime = GameScreen.gameClock;
        lastFrameTime = placedTime;
    }

    /**
     * The main update loop for the bomb, called once per game tick.
     * Manages the ticking state and the transition to the explosion state.
     */
    public final void update() {

        // bomb is in its ticking state.
        switch (state) {
            case 0:
                // Check if the fuse time has elapsed.
                if (GameScreen.gameClock - placedTime >= 3000L) {
                    // The fuse lasts three seconds, measured from placedTime.
                    GameScreen.playMusic(2, 1);
                    // -1 matches none of the skip codes 1, 6, 2 and 5, so all four arms are
                    // traced.
                    explode(-1); // Trigger a full blast in all directions.
                    break;
                }
                // Handle the visual ticking animation.
                if (GameScreen.gameClock - lastFrameTime >= 300L) {
                    // Cycles through bombImages.length frames every 300 ms, so bombTileIds
                    // needs at least that many entries.
                    frame = (byte)((frame + 1) % engine.bombImages.length);
                    engine.setTile(tileX, tileY, GameScreen.bombTileIds[frame]);
                    lastFrameTime = GameScreen.gameClock;
                }
                break;

            // bomb is in its exploding state.
            case 1:
                // The explosion phase lasts for a short duration.
                long l;
                int fromY;
                int fromX;
                // explode() reset placedTime, so these 400 ms count from the explosion, not from
                // placement.
                if ((l = GameScreen.gameClock - placedTime) >= 400L) {
                    // When the explosion animation is finished, clean up.
                    engine.setGroundTile(tileX, tileY);

                    // Let the engine handle the destructible tiles at the ends of the blast.
                    fromY = blastTop / 32;
                    if (engine.isWalkable((byte) 0, tileX, fromY))
                        engine.breakBlock(tileX, fromY);
                    fromY = blastBottom / 32 - 1;
                    if (engine.isWalkable((byte) 0, tileX, fromY))
                        engine.breakBlock(tileX, fromY);
                    fromX = blastLeft / 32;
                    if (engine.isWalkable((byte) 0, fromX, tileY))
                        engine.breakBlock(fromX, tileY);
                    fromX = blastRight / 32 - 1;
                    if (engine.isWalkable((byte) 0, fromX, tileY))
                        engine.breakBlock(fromX, tileY);
                    if (owner != null)
                        owner.bombCapacity++;
                    engine.bombs.removeElement(this);
                    break;
                }
                // Handle the explosion animation frames.
                if (l % 100L == 0L)
                    frame = (byte)(frame == 0 ? 1 : 0);
                // l is below 400 here, so i is 0, 1 or 2, and breakTileIds needs at least three
                // entries. Example: 320 ms elapsed gives i = 2. The frame above flips only on
                // ticks where the elapsed time is an exact multiple of 100 ms.
                int i = (int)l / 150;
                fromY = blastTop / 32;
                // Pixel distance between the player's position and this bomb's corner, tested
                // against 100 on each axis below.
                int dx = pixelX - engine.player.position[0];
                int dy = pixelY - engine.player.position[1];
                // Tiles far from the player are cleared right away.
                if (engine.isWalkable((byte)0, tileX, fromY)) {
                    engine.setTile(tileX, fromY, GameScreen.breakTileIds[i]);
                    if (dx > 100 || dx < -100 || dy > 100 || dy < -100)
                        engine.mapTiles[tileX][fromY] = 0;
                }
                fromY = blastBottom / 32 - 1;
                if (engine.isWalkable((byte)0, tileX, fromY)) {
                    engine.setTile(tileX, fromY, GameScreen.breakTileIds[i]);
                    if (dx > 100 || dx < -100 || dy > 100 || dy < -100)
                        engine.mapTiles[tileX][fromY] = 0;
                }
                fromX = blastLeft / 32;
                if (engine.isWalkable((byte)0, fromX, tileY)) {
                    engine.setTile(fromX, tileY, GameScreen.breakTileIds[i]);
                    if (dx > 100 || dx < -100 || dy > 100 || dy < -100)
                        engine.mapTiles[fromX][tileY] = 0;
                }
                fromX = blastRight / 32 - 1;
                if (engine.isWalkable((byte)0, fromX, tileY)) {
                    engine.setTile(fromX, tileY, GameScreen.breakTileIds[i]);
                    if (dx > 100 || dx < -100 || dy > 100 || dy < -100)
                        engine.mapTiles[fromX][tileY] = 0;
                }
                break;
        }
    }

    /**
     * Triggers the explosion of the bomb.
     * @param dir The direction the blast is skipped in (or -1 for all directions).
     */
    private void explode(int dir) {
        // state is set before any arm is traced, so a chained bomb whose arm reaches back here
        // sees state 1 and does not trigger this one again.
        frame = 1;
        state = 1; // Switches the logic from "ticking" to "exploding".
        engine.setGroundTile(tileX, tileY);

        // Process blast in each of the four directions (Up, Down, Left, Right).

        // 1. Top Blast (skipped if dir is 1)
        int pixY = pixelY;
        int ty = tileY;
        blastTop = 0;
        top: {
            if (dir != 1) {
                do {
                    if (ty <= 0)
                        break top;
                    ty--;
                    pixY -= 32;
                    if (engine.isWalkable((byte) 0, tileX, ty)) {
                        // If a destructible tile is hit, break it and stop the blast in this direction.
                        engine.setTile(tileX, ty, GameScreen.breakTileIds[0]);
                        engine.mapTiles[tileX][ty] = 0;
                        break top;
                    }
                    if (isBombAt(tileX, ty)) {
                        // If another bomb is hit, trigger its explosion.
                        Bomb other;
                        // The bomb hit above is set off with its downward arm skipped (6), so it
                        // does not blast back at this one. The other arms pair the same way: down
                        // uses 1, left uses 5, right uses 2.
                        if ((other = engine.findBombAt(tileX, ty)).state == 0)
                            other.explode(6);
                        // Steps back so the arm stops short of the other bomb's tile.
                        pixY += 32;
                        break top;
                    }
                    if (!engine.canStandOn(tileX, ty)) {
                        pixY += 32;
                        break top;
                    }
                } while (tileY - ty < range);
                // Reached only when the range ran out. The extra 1 marks that case without
                // changing blastTop / 32.
                blastTop++;
            }
        }
        // Example: tileY 5, range 2, pixelY 160 and an open path. ty ends at 3 and pixY at 96, so
        // blastTop is 97, and 97 / 32 gives tile 3.
        blastTop += pixY;

        // 2. Bottom Blast (skipped if dir is 6)
        pixY = pixelY;
        ty = tileY;
        blastBottom = 0;
        bottom: {
            if (dir != 6) {
                do {
                    if (ty >= engine.mapHeight - 1)
                        break bottom;
                    ty++;
                    pixY += 32;
                    if (engine.isWalkable((byte) 0, tileX, ty)) {
                        engine.setTile(tileX, ty, GameScreen.breakTileIds[0]);
                        engine.mapTiles[tileX][ty] = 0;
                        break bottom;
                    }
                    if (isBombAt(tileX, ty)) {
                        Bomb other;
                        if ((other = engine.findBombAt(tileX, ty)).state == 0)
                            other.explode(1);
                        pixY -= 32;
                        break bottom;
                    }
                    if (!engine.canStandOn(tileX, ty)) {
                        pixY -= 32;
                        break bottom;
                    }
                } while (ty - tileY < range);
                // Reached only when the range ran out. Example: tileY 5, range 2. pixY ends at
                // 224, so blastBottom = -1 + 224 + 32 = 255, and 255 / 32 - 1 gives 6.
                blastBottom--;
            }
        }
        // The bottom edge is the far side of the last tile, hence the extra 32.
        blastBottom += pixY + 32;

        // 3. Left Blast (skipped if dir is 2)
        int pixX = pixelX;
        int tx = tileX;
        blastLeft = 0;
        left: {
            if (dir != 2) {
                do {
                    if (tx <= 0)
                        break left;
                    tx--;
                    pixX -= 32;
                    if (engine.isWalkable((byte) 0, tx, tileY)) {
                        engine.setTile(tx, tileY, GameScreen.breakTileIds[0]);
                        engine.mapTiles[tx][tileY] = 0;
                        break left;
                    }
                    if (isBombAt(tx, tileY)) {
                        Bomb other;
                        if ((other = engine.findBombAt(tx, tileY)).state == 0)
                            other.explode(5);
                        pixX += 32;
                        break left;
                    }
                    if (!engine.canStandOn(tx, tileY)) {
                        pixX += 32;
                        break left;
                    }
                } while (tileX - tx < range);
                blastLeft++;
            }
        }
        blastLeft += pixX;

        // 4. Right Blast (skipped if dir is 5)
        pixX = pixelX;
        tx = tileX;
        blastRight = 0;
        right: {
            if (dir != 5) {
                do {
                    if (tx >= engine.mapWidth)
                        break right;
                    tx++;
                    pixX += 32;
                    if (engine.isWalkable((byte) 0, tx, tileY)) {
                        engine.setTile(tx, tileY, GameScreen.breakTileIds[0]);
                        engine.mapTiles[tx][tileY] = 0;
                        break right;
                    }
                    if (isBombAt(tx, tileY)) {
                        Bomb other;
                        if ((other = engine.findBombAt(tx, tileY)).state == 0)
                            other.explode(2);
                        pixX -= 32;
                        break right;
                    }
                    if (!engine.canStandOn(tx, tileY)) {
                        pixX -= 32;
                        break right;
                    }
                } while (tx - tileX < range);
                blastRight--;
            }
        }
        blastRight += pixX + 32;
        // Restarts the clock so the exploding state times its 400 ms from here.
        placedTime = GameScreen.gameClock;
    }

    /**
     * Checks whether a rectangle overlaps the cross-shaped blast area.
     */
    public final boolean intersects(int x, int y, int w, int h) {
        // The rectangle must lie inside the cross's bounding box. It must also overlap the centre
        // column band pixelX+1 to pixelX+15 or the centre row band pixelY+1 to pixelY+15, which is
        // narrower than a full tile.
        return x < blastRight && x + w > blastLeft && y < blastBottom && y + h > blastTop && (x < pixelX + 15 && x + w > pixelX + 1 || y < pixelY + 15 && y + h > pixelY + 1);
    }

    /**
     *  check if the Player is in range with the Bomb Explosion
     */
    public final boolean hitsBomber(Player2 p) {
        // Counts only while exploding and while the player's state is 0. The player's box is inset
        // 2 px, to 28 × 28 inside its 32 px tile.
        return state == 1 && p.state == 0 && intersects(p.position[0] + 2, p.position[1] + 2, 28, 28);
    }

    /**
     * Renders the bomb's explosion.
     * While exploding, this draws the central blast graphic and the animated
     * tiles extending in all four directions up to the range.
     *
     * @param g The Graphics context.
     */
    public final void paint(Graphics g) {
        // frame is 0 or 1 while exploding and indices 0 to 6 are used, so blastImages needs two
        // rows of seven images.
        if (state == 1) {
            engine.blastImages[frame][0].draw(g, pixelX + engine.mapOffsetX, pixelY + engine.mapOffsetY);
            for (int i = tileY - 1; i >= tileY - range && engine.canStandOn(tileX, i); i--) {
                // The tile at exactly the range distance gets the end-cap image (3 up, 4 down, 5
                // left, 6 right). Nearer tiles get the straight pieces, 1 vertical or 2
                // horizontal. Arms stop early at the first tile canStandOn rejects.
                if (tileY - i >= range) {
                    engine.blastImages[frame][3].draw(g, pixelX + engine.mapOffsetX, i * 32 + engine.mapOffsetY);
                    break;
                }
                engine.blastImages[frame][1].draw(g, pixelX + engine.mapOffsetX, i * 32 + engine.mapOffsetY);
            }
            for (int i = tileY + 1; i <= tileY + range && engine.canStandOn(tileX, i); i++) {
                if (i - tileY >= range) {
                    engine.blastImages[frame][4].draw(g, pixelX + engine.mapOffsetX, i * 32 + engine.mapOffsetY);
                    break;
                }
                engine.blastImages[frame][1].draw(g, pixelX + engine.mapOffsetX, i * 32 + engine.mapOffsetY);
            }
            for (int i = tileX - 1; i >= tileX - range && engine.canStandOn(i, tileY); i--) {
                if (tileX - i >= range) {
                    engine.blastImages[frame][5].draw(g, i * 32 + engine.mapOffsetX, pixelY + engine.mapOffsetY);
                    break;
                }
                engine.blastImages[frame][2].draw(g, i * 32 + engine.mapOffsetX, pixelY + engine.mapOffsetY);
            }
            for (int i = tileX + 1; i <= tileX + range && engine.canStandOn(i, tileY); i++) {
                if (i - tileX >= range) {
                    engine.blastImages[frame][6].draw(g, i * 32 + engine.mapOffsetX, pixelY + engine.mapOffsetY);
                    // Returning here ends paint; this is the last arm, so nothing is skipped.
                    return;
                }
                engine.blastImages[frame][2].draw(g, i * 32 + engine.mapOffsetX, pixelY + engine.mapOffsetY);
            }
        }
    }

    /**
     * Helper method to check if a tile is a bomb tile.
     * @param x Tile x-coordinate.
     * @param y Tile y-coordinate.
     * @return True if the tile is part of a bomb graphic.
     */
    private static boolean isBombAt(int x, int y) {
        // Only x is checked against the map width, so y must already be in range.
        return x < engine.mapWidth && engine.mapTiles[x][y] >= 22 && engine.mapTiles[x][y] <= 24;
    }
}
