/*
 * Runs one map monster with two states: active (0), which moves and animates, and dying (1), which
 * steps through death frames until the ghost removes itself from world.ghosts. update receives a
 * target pixel position. Kind 0 wanders and turns at tile-aligned points when blocked or on a
 * 1-in-8 chance, while kind 1 scores the walkable neighbour tiles against the target the same way
 * Enemy does. Positions are kept in tenths (fineX/fineY) so that speed can add fractions of a
 * pixel, and posX/posY are derived from them for tiles, collision and drawing. kill starts dying,
 * touchesPlayer and hitByBlast test overlap with world.player and world.bombs, and every instance
 * uses the one static world.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Movement codes: -1 none, 1 up, 2 left, 5 right, 6 down.
public final class Ghost {
    /**
     * Frame pairs per kind: row 0 is for kind 0 and row 1 for kind 1, and entries index
     * world.enemyImages[kind]. Every pair is two long and starts on an even number, which the
     * frame step in update relies on.
     */
    public static final byte[][] upFrames = new byte[][]
    {
        new byte[] {0, 1}, new byte[] {0, 1}
    };
    public static final byte[][] downFrames = new byte[][]
    {
        new byte[] {0, 1}, new byte[] {2, 3}
    };
    public static final byte[][] leftFrames = new byte[][]
    {
        new byte[] {0, 1}, new byte[] {4, 5}
    };
    public static final byte[][] rightFrames = new byte[][]
    {
        new byte[] {0, 1}, new byte[] {6, 7}
    };
    /**
     * kill starts the dying animation at the first entry of the kind's row; later frames come from
     * counting up, not from this array.
     */
    public static final byte[][] deadFrames = new byte[][]
    {
        new byte[] {2, 3, 4}, new byte[] {8, 9, 10}
    };
    /**
     * One GameScreen shared by every ghost; it must be assigned before update, the collision tests
     * or draw run.
     */
    public static GameScreen world;
    public byte kind;
    /**
     * Whole-pixel position, kept equal to fineX / 10 and fineY / 10 after each move; used for tile
     * lookup, collision and drawing.
     */
    public int posX;
    public int posY;
    /**
     * Position in tenths of a pixel. speed is added here, so speed 5 moves half a pixel per update
     * and posX changes every second update.
     */
    public int fineX;
    public int fineY;
    /**
     * Direction code, where -1 means none; kind 0 offers all four directions when it holds -1.
     */
    public int direction;
    /**
     * 0 is active and 1 is dying; any other value makes update do nothing and both collision tests
     * return false.
     */
    public byte state;
    public byte speed = 5;
    /**
     * Index into world.enemyImages[kind] for the image that draw shows.
     */
    public byte frame;
    /**
     * Clock value of the last frame change; a change of direction sets it to 0.
     */
    public long lastTick = 0;

    public Ghost (int pixelX, int pixelY, byte kind, byte speed)
    {
        this.posX = pixelX;
        this.posY = pixelY;
        // Tenths start exactly on the given pixel, so pixel 64 gives 640.
        this.fineX = this.posX * 10;
        this.fineY = this.posY * 10;
        this.kind = kind;
        this.speed = speed;
        this.state = 0;
        this.frame = Ghost.downFrames[kind][0];
        this.direction = -1;
        this.lastTick = GameScreen.gameClock;
    }
    
    /**
     * pixelX and pixelY are the chase target; only kind 1 reads them.
     */
    public final void update (int pixelX, int pixelY)
    {
        switch (this.state)
        {
            case 0: // active
            {
                int tileX = 0;
                int tileY = 0;
                
                // Saved so a turn can be detected after the choice, which resets the animation
                // timing.
                int oldDirection = this.direction;
                // A break out of this labelled switch keeps the old direction; every other path
                // sets direction, possibly to -1.
                chooseDirection:
                switch (this.kind)
                {
                    case 0:
                    {
                        // check to see if we can set a new direction
                        // var for vector of candidate directions
                        Vector dirs = null;
                        // A plain break in the cases below leaves only this inner switch and goes
                        // to the candidate loop, while break chooseDirection skips that loop.
                        switch (this.direction)
                        {
                            // Any value not listed, including -1, gets all four candidates with no
                            // alignment check.
                            default:
                            {
                                tileX = this.posX / 32;
                                tileY = this.posY / 32;

                                // no direction yet!
                                // so pick a random one
                                dirs = new Vector();
                                dirs.addElement(new Integer(1));
                                dirs.addElement(new Integer(6));
                                dirs.addElement(new Integer(2));
                                dirs.addElement(new Integer(5));
                            }
                            break;
                            case 5: // right
                            {
                                // Because posX is fineX / 10, it can stay on a multiple of 32 for
                                // several updates when speed is below 10, so this test and its
                                // 1-in-8 roll can pass more than once at one tile.
                                if ((this.posX % 32) == 0)
                                {
                                    tileX = this.posX / 32;
                                    tileY = this.posY / 32;

                                    // Turns when the tile ahead is blocked, or at random on one
                                    // aligned update in eight; the reverse direction stays a
                                    // candidate.
                                    if ((!Ghost.world.isWalkable((byte)2, tileX + 1, tileY)) ||
                                        ((Math.abs(Ghost.world.random.nextInt()) % 8) == 0)
                                       )
                                    {
                                        // pick a random direction
                                        // but never the current one
                                        dirs = new Vector();
                                        dirs.addElement(new Integer(1));
                                        dirs.addElement(new Integer(6));
                                        dirs.addElement(new Integer(2));
                                        break;
                                    }
                                }
                            }
                            break chooseDirection;
                            case 6: // down
                            {
                                if ((this.posY % 32) == 0)
                                {
                                    tileX = this.posX / 32;
                                    tileY = this.posY / 32;

                                    if ((!Ghost.world.isWalkable((byte)2, tileX, tileY + 1)) ||
                                        ((Math.abs(Ghost.world.random.nextInt()) % 8) == 0)
                                       )
                                    {
                                        // pick a random direction
                                        // but never the current one
                                        dirs = new Vector();
                                        dirs.addElement(new Integer(1));
                                        dirs.addElement(new Integer(2));
                                        dirs.addElement(new Integer(5));
                                        break;
                                    }
                                }
                            }
                            break chooseDirection;
                            case 2: // left
                            {
                                if ((this.posX % 32) == 0)
                                {
                                    tileX = this.posX / 32;
                                    tileY = this.posY / 32;

                                    if ((!Ghost.world.isWalkable((byte)2, tileX - 1, tileY)) ||
                                        ((Math.abs(Ghost.world.random.nextInt()) % 8) == 0)
                                       )
                                    {
                                        // pick a random direction
                                        // but never the current one
                                        dirs = new Vector();
                                        dirs.addElement(new Integer(1));
                                        dirs.addElement(new Integer(6));
                                        dirs.addElement(new Integer(5));
                                        break;
                                    }
                                }
                            }
                            break chooseDirection;
                            case 1: // up
                            {
                                if ((this.posY % 32) == 0)
                                {
                                    tileX = this.posX / 32;
                                    tileY = this.posY / 32;

                                    if ((!Ghost.world.isWalkable((byte)2, tileX, tileY - 1)) ||
                                        ((Math.abs(Ghost.world.random.nextInt()) % 8) == 0)
                                       )
                                    {
                                        // pick a random direction
                                        // but never the current one
                                        dirs = new Vector();
                                        dirs.addElement(new Integer(6));
                                        dirs.addElement(new Integer(2));
                                        dirs.addElement(new Integer(5));
                                        break;
                                    }
                                }
                            }
                            break chooseDirection;
                        }
                        // Candidates are drawn at random and removed when blocked, so each is
                        // tried at most once. Example: with {1, 6, 2} and only 6 open, 1 and 2 may
                        // be drawn and removed before 6 is accepted.
                        while (dirs.size() > 0)
                        {
                            // pick a possible direction
                            Integer directionNum = (Integer)dirs.elementAt(Math.abs(Ghost.world.random.nextInt()) % dirs.size());
                            // check to make sure direction is possible
                            switch (directionNum.intValue())
                            {
                                case 5:
                                {
                                    if (Ghost.world.isWalkable((byte)2, tileX + 1, tileY))
                                    {
                                        this.direction = 5;
                                        break chooseDirection;
                                    }
                                }
                                break;
                                case 6:
                                {
                                    if (Ghost.world.isWalkable((byte)2, tileX, tileY + 1))
                                    {
                                        this.direction = 6;
                                        break chooseDirection;
                                    }
                                }
                                break;
                                case 2:
                                {
                                    if (Ghost.world.isWalkable((byte)2, tileX - 1, tileY))
                                    {
                                        this.direction = 2;
                                        break chooseDirection;
                                    }
                                }
                                break;
                                case 1:
                                {
                                    if (Ghost.world.isWalkable((byte)2, tileX, tileY - 1))
                                    {
                                        this.direction = 1;
                                        break chooseDirection;
                                    }
                                }
                                break;
                            }
                            // can't go that way! remove the choice
                            dirs.removeElement(directionNum);
                        }
                        // no place to go?  stand still
                        this.direction = -1;
                    }
                    break;
                    // Same scoring as Enemy, aimed at pixelX, pixelY. Grid alignment is tested on
                    // fineX/fineY against world.tileWidthTenths/tileHeightTenths, not on posX/posY
                    // against 32.
                    case 1:
                    {
                        // only pick a new direction when aligned to the grid or standing still
                        if (!(
                                (((this.direction == 1) || (this.direction == 6)) && ((this.fineY % Ghost.world.tileHeightTenths) == 0)) ||
                                (((this.direction == 2) || (this.direction == 5)) && ((this.fineX % Ghost.world.tileWidthTenths) == 0)) ||
                                (this.direction == -1)
                              )
                            )
                        {
                            break;
                        }

                        // Same default as Enemy: {-1} with best 0, so a ghost with no open
                        // neighbour stops, and every open neighbour scores at least 10.
                        int[] possibleMoves = new int[5];
                        int possibleCount = 1;
                        possibleMoves[0] = -1;
                        int best = 0;

                        // Tiles still come from posX / 32, even though alignment was tested in
                        // tenths.
                        tileX = this.posX / 32;
                        tileY = this.posY / 32;
                        // Each open neighbour scores 30, loses 20 for reversing direction, or else
                        // loses 10 when it does not lead toward pixelX, pixelY.
                        if (Ghost.world.isWalkable((byte)1, tileX, tileY - 1))
                        {
                            int priority = 30;
                            if (this.direction == 6)
                            {
                                priority -= 20;
                            }
                            else if ((this.posY - pixelY) <= 0)
                            {
                                priority -= 10;
                            }

                            best = priority;
                            possibleMoves[0] = 1;
                            possibleCount = 1;
                        }
                        // Example: with direction -1 and the target straight above, up scores 30
                        // while down, left and right each score 20, so up is taken.
                        if (Ghost.world.isWalkable((byte)1, tileX, tileY + 1))
                        {
                            int priority = 30;
                            if (this.direction == 1)
                            {
                                priority -= 20;
                            }
                            else if ((pixelY - this.posY) <= 0)
                            {
                                priority -= 10;
                            }

                            if (priority > best)
                            {
                                best = priority;
                                possibleMoves[0] = 6;
                                possibleCount = 1;
                            }
                            else if (priority == best)
                            {
                                possibleMoves[1] = 6;
                                possibleCount++;
                            }
                        }
                        if (Ghost.world.isWalkable((byte)1, tileX - 1, tileY))
                        {
                            int priority = 30;
                            if (this.direction == 5)
                            {
                                priority -= 20;
                            }
                            else if ((this.posX - pixelX) <= 0)
                            {
                                priority -= 10;
                            }

                            if (priority > best)
                            {
                                best = priority;
                                possibleMoves[0] = 2;
                                possibleCount = 1;
                            }
                            else if (priority == best)
                            {
                                possibleMoves[possibleCount] = 2;
                                possibleCount++;
                            }
                        }
                        if (Ghost.world.isWalkable((byte)1, tileX + 1, tileY))
                        {
                            int priority = 30;
                            if (this.direction == 2)
                            {
                                priority -= 20;
                            }
                            else if ((pixelX - this.posX) <= 0)
                            {
                                priority -= 10;
                            }

                            if (priority > best)
                            {
                                possibleMoves[0] = 5;
                                possibleCount = 1;
                            }
                            else if (priority == best)
                            {
                                possibleMoves[possibleCount] = 5;
                                possibleCount++;
                            }
                        }

                        // One candidate is taken directly; ties are broken with world.random,
                        // through Math.abs and modulo the candidate count.
                        if (possibleCount == 1)
                        {
                            this.direction = possibleMoves[0];
                        }
                        else
                        {
                            this.direction = possibleMoves[Math.abs(Ghost.world.random.nextInt()) % possibleCount];
                        }
                    }
                    break;
                }
                                   
                int pixelsToTravel = 0;
                // A turn zeroes lastTick, so once gameClock exceeds 200 the frame advances in this
                // same update to a frame from the new direction's pair.
                if (oldDirection != this.direction)
                {
                    this.lastTick = 0;
                }
                // Direction -1 matches no case, so the ghost neither moves nor animates.
                switch (this.direction)
                {
                    case 1: // up
                        // The move is made in tenths first and the whole pixel is derived after:
                        // fineY 645 minus speed 5 is 640, giving posY 64.
                        this.fineY -= this.speed;
                        this.posY = this.fineY / 10;
                        if ((GameScreen.gameClock - this.lastTick) > 200)
                        {
                            // This step maps any frame into the direction's pair. For kind 1 going
                            // right, frame 6 gives (7 % 2) + 6 = 7 and frame 7 gives 6, and coming
                            // from down frame 3 gives (4 % 2) + 6 = 6.
                            this.frame = (byte)(((this.frame + 1) % upFrames[this.kind].length) + upFrames[this.kind][0]);
                            this.lastTick = GameScreen.gameClock;
                        }
                    break;
                    case 6: // down
                        this.fineY += this.speed;
                        this.posY = this.fineY / 10;
                        if ((GameScreen.gameClock - this.lastTick) > 200)
                        {
                            this.frame = (byte)(((this.frame + 1) % downFrames[this.kind].length) + downFrames[this.kind][0]);
                            this.lastTick = GameScreen.gameClock;
                        }
                    break;
                    case 5: // right
                        this.fineX += this.speed;
                        this.posX = this.fineX / 10;
                        if ((GameScreen.gameClock - this.lastTick) > 200)
                        {
                            this.frame = (byte)(((this.frame + 1) % rightFrames[this.kind].length) + rightFrames[this.kind][0]);
                            this.lastTick = GameScreen.gameClock;
                        }
                    break;
                    case 2: // left
                        this.fineX -= this.speed;
                        this.posX = this.fineX / 10;
                        if ((GameScreen.gameClock - this.lastTick) > 200)
                        {
                            this.frame = (byte)(((this.frame + 1) % leftFrames[this.kind].length) + leftFrames[this.kind][0]);
                            this.lastTick = GameScreen.gameClock;
                        }
                    break;
                }
            }
            break;
            // Advances one frame every 400 clock units, starting at deadFrames[kind][0]. Once
            // frame reaches the length of enemyImages[kind], the ghost is removed from
            // world.ghosts.
            case 1: // dying
            {
                // if the clock has moved passed the time
                if ((GameScreen.gameClock - this.lastTick) >= 400)
                {
                    this.frame++;
                    // Removal only takes the ghost out of world.ghosts; state stays 1 and lastTick
                    // is still reset below.
                    if (this.frame >= Ghost.world.enemyImages[this.kind].length)
                    {
                        // animation finished: remove from the list
                        Ghost.world.ghosts.removeElement(this);
                    }
                    this.lastTick = GameScreen.gameClock;
                }
            }
            break;
        }
    }
    
    /**
     * Only an active ghost changes, so the GameScreen.playMusic(4, 1) call and the death animation
     * start once; calling kill on a dying ghost does nothing.
     */
    public final void kill ()
    {
        if (this.state == 0) // active?
        {
            GameScreen.playMusic(4, 1);
            this.state = 1; // dying
            this.frame = deadFrames[this.kind][0];
            this.lastTick = GameScreen.gameClock;                                                        
        }
    }
    
    /**
     * The ghost's box is inset by 4 on each side, so it touches only when the 32-pixel boxes
     * overlap by more than 4 on both axes: a ghost at posX 100 touches a player at x 127 (104 <
     * 159 and 128 > 127) but not one at 128.
     */
    public final boolean touchesPlayer ()
    {
        if (this.state == 0) // active?
        {
            return (
                        (((this.posY + 4) < (Ghost.world.player.position[1] + 32)) && (((this.posY + 32) - 4) > Ghost.world.player.position[1])) &&
                        (((this.posX + 4) < (Ghost.world.player.position[0] + 32)) && (((this.posX + 32) - 4) > Ghost.world.player.position[0])) 
                   );
        }
        else
        {
            return false;
        }
    }
    
    /**
     * An active ghost is hit when its inset box overlaps the blast rectangle of a bomb in state 1.
     * It must also overlap the bomb's own 32-pixel column or row, so only a cross through the bomb
     * counts. Returns on the first such bomb; world.bombs is read as Bomb objects.
     */
    public final boolean hitByBlast ()
    {
        // After kill the state is no longer 0, so later calls return false; this method only
        // reports a hit and does not change state.
        if (this.state == 0) // active?
        {
            Bomb currentBomb;
            
            // Bombs are checked in list order, and the first match ends the search.
            for (int i = 0; i < Ghost.world.bombs.size(); i++)
            {
                currentBomb = (Bomb)Ghost.world.bombs.elementAt(i);
                // Example, with a blast spanning 0 to 160 on both axes and the bomb at (64, 64): a
                // ghost at (120, 64) overlaps the bomb's row 64 to 96 and is hit, but a ghost at
                // (120, 100) has its inset box start at 104 and 124, misses both row and column,
                // and is not hit.
                if ((currentBomb.state == 1) && 
                    (((this.posX + 4) < currentBomb.blastRight) && (((this.posX + 32) - 4) > currentBomb.blastLeft)) &&
                    (((this.posY + 4) < currentBomb.blastBottom) && (((this.posY + 32) - 4) > currentBomb.blastTop)) &&
                    (
                      (((this.posX + 4) < currentBomb.pixelX + 32) && (((this.posX + 32) - 4) > currentBomb.pixelX)) ||
                      (((this.posY + 4) < currentBomb.pixelY + 32) && (((this.posY + 32) - 4) > currentBomb.pixelY))
                    )
                   )
                {
                    return true;
                }
            }
        }
        
        return false;
    }
        
    public final void draw (Graphics g)
    {
        int drawX = this.posX + Ghost.world.mapOffsetX;
        int drawY = this.posY + Ghost.world.mapOffsetY;
        
        // Skipped only when the 32-pixel box lies wholly outside the view: drawX -32 is skipped,
        // while -31 is drawn.
        if ((drawX < Ghost.world.viewWidth) && ((drawX + 32) > 0) &&
            (drawY < Ghost.world.viewHeight) && ((drawY + 32) > 0)
           )
        {
            Ghost.world.enemyImages[this.kind][this.frame].draw(g, drawX, drawY);
        }
        
   }
}
