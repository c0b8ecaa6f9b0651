/*
 * Moves one walking figure over a GameScreen tile map and picks the looping frames that draw shows
 * from the world's deedeeImages. Each update first sets nextMove according to kind, then steps at
 * most one unit in that direction, then swaps or advances the animation set. Kind 1 steers toward
 * world.exitPosition by scoring the four neighbour tiles that world.isWalkable accepts, and can
 * call world.activateExit. The shared world reference and GameScreen.gameClock are read on every
 * update.
 */
import javax.microedition.lcdui.Graphics;

// Movement codes: -1 none, 1 up, 2 left, 5 right, 6 down.
public final class Enemy {
    /**
     * Kind 0 walks right until posX reaches world.mapPixelWidth. Kind 1 walks toward
     * world.exitPosition, and walks right like kind 0 once world.hasExit is set. Any other kind
     * keeps moving down as set in the constructor.
     */
    private byte kind;
    /**
     * Shared game state read on each update: map width, exit position and flag, walkability,
     * random source, map offsets and images.
     */
    private GameScreen world;
    /**
     * Each entry is an index into world.deedeeImages. frames only ever holds one of these eight
     * arrays, and update compares them by reference to choose the idle frame.
     */
    public static final byte[] walkLeft = new byte[] {10, 11};
    public static final byte[] walkRight = new byte[] {7, 8};
    public static final byte[] walkUp = new byte[] {4, 5};
    public static final byte[] walkDown = new byte[] {1, 2};
    public static final byte[] idleUp = new byte[] {3};
    public static final byte[] idleDown = new byte[] {0};
    public static final byte[] idleLeft = new byte[] {9};
    public static final byte[] idleRight = new byte[] {6};
    /**
     * Current animation set; frameIndex is the position in it and frame is the cached image index
     * that draw uses.
     */
    private byte[] frames;
    public short posX;
    public short posY;
    /**
     * Direction applied on every update; kind 1 changes it only at grid alignment, so it keeps
     * steering between tiles.
     */
    private int nextMove;
    private byte frameIndex;
    private byte frame;
    /**
     * Clock value of the last frame change, not of the last step; an unchanged animation advances
     * only after 200 clock units.
     */
    private long lastMoveTime;
    
    public Enemy(GameScreen world, byte kind, int pixelX, int pixelY)
    {
        this.world = world;
        this.kind = kind;
        // Stored at twice the given coordinates; tile lookups divide these values by 32, and draw
        // adds the map offsets to them as they are.
        this.posX = (short)(pixelX<<1);
        this.posY = (short)(pixelY<<1);
        // The kind 0 start direction lasts only until the first update, which replaces it with
        // right or none before any step is taken.
        if (kind == 0)
        {
            this.nextMove = 1; // up
            this.frames = walkUp;
        }
        else
        {
            this.nextMove = 6; // down
            this.frames = walkDown;
        }
        
        // lastMoveTime starts at the current clock, so an unchanged animation waits 200 units
        // before its first advance.
        this.frameIndex = 0;
        this.frame = this.frames[this.frameIndex];
        this.lastMoveTime = GameScreen.gameClock;
    }
    
    public final void update ()
    {
        int best;
        
        switch (this.kind)
        {
            case 0:
                if (this.posX < this.world.mapPixelWidth)
                {
                    this.nextMove = 5; // right
                }
                else
                {
                    this.nextMove = -1; // none
                }
            break;
            case 1:
                // Triggers only on an exact match one 32-unit tile left of the exit position. The
                // direction choice below still runs in the same update.
                if ((this.posX == this.world.exitPosition[0] - 32) && (this.posY == this.world.exitPosition[1]))
                {
                    this.world.activateExit();
                }
                else if (this.world.hasExit)
                {
                    if (this.posX < this.world.mapPixelWidth)
                    {
                        this.nextMove = 5; // right
                    }
                    else
                    {
                        this.nextMove = -1; // none
                    }
                    break;
                }
                
                int targetX = this.world.exitPosition[0];
                int targetY = this.world.exitPosition[1];
                // only pick a new direction when aligned to the tile grid or standing still
                if (!(
                        (((this.nextMove == 1) || (this.nextMove == 6)) && ((this.posY % 32) == 0)) ||
                        (((this.nextMove == 2) || (this.nextMove == 5)) && ((this.posX % 32) == 0)) ||
                        (this.nextMove == -1)
                  )
                    )
                {
                    // Example: moving down at posY 65 fails the test above, so nextMove stays 6
                    // and the enemy steps down again; at posY 64 (64 % 32 == 0) it chooses anew.
                    break;
                }
                
                // The default is {-1} with count 1 and best 0, so with no walkable neighbour the
                // enemy stops; every walkable neighbour scores at least 10 and replaces that
                // default.
                int[] possibleMoves = new int[5];
                int possibleCount = 1;
                possibleMoves[0] = -1;
                best = 0;
                                
                // Tile indices come from integer division, so posX 96 gives column 3.
                int tileX = this.posX / 32;
                int tileY = this.posY / 32;
                // Each open neighbour starts at 30, loses 20 for reversing nextMove, or else loses
                // 10 when it does not lead toward the target; for up, that is when the target is
                // at or below posY.
                if (this.world.isWalkable((byte)1, tileX, tileY - 1))
                {
                    int priority = 30;
                    if (this.nextMove == 6)
                    {
                        priority -= 20;
                    }
                    else if ((this.posY - targetY) <= 0)
                    {
                        priority -= 10;
                    }
                    
                    best = priority;
                    possibleMoves[0] = 1;
                    possibleCount = 1;
                }
                // Only up can have been recorded before this check, so a tie here always goes into
                // slot 1.
                if (this.world.isWalkable((byte)1, tileX, tileY + 1))
                {
                    int priority = 30;
                    if (this.nextMove == 1)
                    {
                        priority -= 20;
                    }
                    else if ((targetY - this.posY) <= 0)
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
                if (this.world.isWalkable((byte)1, tileX - 1, tileY))
                {
                    int priority = 30;
                    if (this.nextMove == 5)
                    {
                        priority -= 20;
                    }
                    else if ((this.posX - targetX) <= 0)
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
                // Example: aligned, moving right, with the exit down and to the right, up scores
                // 20, down 30, left 10 and right 30, so down and right tie and the pick below
                // chooses between them at random.
                if (this.world.isWalkable((byte)1, tileX + 1, tileY))
                {
                    int priority = 30;
                    if (this.nextMove == 2)
                    {
                        priority -= 20;
                    }
                    else if ((targetX - this.posX) <= 0)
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
                
                // One candidate is taken directly; ties are broken with world.random, through
                // Math.abs and modulo the candidate count.
                if (possibleCount == 1)
                {
                    this.nextMove = possibleMoves[0];
                }
                else
                {
                    this.nextMove = possibleMoves[Math.abs(this.world.random.nextInt()) % possibleCount];
                }
            break;
        }
        
        // newFrames starts as the current set, so stopping while an idle set is already shown
        // keeps the same array and falls into the timed branch below.
        byte[] newFrames = this.frames;
        switch (this.nextMove)
        {
            case 1: // up
                // Each move is one unit per update with no timing of its own, so the walking speed
                // follows how often update is called.
                this.posY--;
                newFrames = walkUp;
            break;
            case 5: // right
                this.posX++;
                newFrames = walkRight;
            break;
            case 6: // down
                this.posY++;
                newFrames = walkDown;
            break;
            case 2: // left
                this.posX--;
                newFrames = walkLeft;
            break;
            case -1: // none
                // The idle frame faces the last walking direction; if frames is already an idle
                // set, none of these tests match.
                if (this.frames == walkUp)
                {
                    newFrames = idleUp;
                }
                else if (this.frames == walkDown)
                {
                    newFrames = idleDown;
                }
                else if (this.frames == walkLeft)
                {
                    newFrames = idleLeft;
                }
                else if (this.frames == walkRight)
                {
                    newFrames = idleRight;
                }
            break;
        }
        // A new animation set shows its first frame at once; an unchanged set advances only after
        // 200 clock units and wraps at its end.
        if (newFrames != this.frames)
        {
            this.frameIndex = 0;
            this.frames = newFrames;
        }
        else 
        {
            if ((GameScreen.gameClock - this.lastMoveTime) < 200)
            {
                return;
            }
            this.frameIndex++;
            if (this.frameIndex >= this.frames.length)
            {
                this.frameIndex = 0;
            }
        }
        this.frame = this.frames[this.frameIndex];
        this.lastMoveTime = GameScreen.gameClock;
    }

    public final void draw (Graphics g)
    {
        // The image is shifted by the map offsets and drawn (32 << 1) - 32 = 32 units above posY.
        this.world.deedeeImages[this.frame].draw(g, this.posX + this.world.mapOffsetX, this.posY + this.world.mapOffsetY - ((32 << 1) - 32));
    }
}
