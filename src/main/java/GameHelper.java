/*
 * Runs one map turret. Each update moves its projectiles. While alive, the turret turns one step
 * among eight directions every turnDelay, tries to fire every fireDelay and plays the blink and
 * muzzle animations. While dying, it steps through three frames and then removes itself from
 * game.turrets. hit() switches it to a grace blink or to dying, and paint draws the turret, its
 * projectiles and the muzzle flash. The static game must be set before update, hit or paint runs.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameHelper {
	/**
	 * Pixel offset of the muzzle flash from the turret's draw position, indexed by direction.
	 */
	private static final byte[][] drawOffsets = { { 10, 25 }, { -6, 19 }, { -12, 7 }, { -6, -4 }, { 11, -11 },
			{ 26, -4 }, { 32, 7 }, { 26, 19 } };

	/**
	 * Tile step for each direction: 0 is +y, 2 is -x, 4 is -y, 6 is +x, and odd values are the
	 * diagonals between them.
	 */
	private static final byte[][] directions = { { 0, 1 }, { -1, 1 }, { -1, 0 }, { -1, -1 }, { 0, -1 }, { 1, -1 },
			{ 1, 0 }, { 1, 1 } };

	/**
	 * Dying frames of turretImages; while alive, the frame equals the direction, 0-7.
	 */
	private static final byte[] frames = { 8, 9, 10 };

	public static GameScreen game;

	public short tileX, tileY;
	public int pixelX, pixelY;

	public static final byte DYING = 1;
	public static final byte ALIVE = 0;
	public byte state;

	public byte frame;
	public byte frameIndex;

	public long stateTime = 0;
	public long lastAimTime = 0;
	public long lastTurnTime = 0;

	public long blinkTime = 0;
	public long lastShotTime = 0;

	private boolean blinking = false;
	private boolean shooting = false;

	private boolean visible = true;
	private boolean facingRight = true;
	private boolean explodeOnDeath = false;

	public Vector projectiles;
	private byte direction = 0;

	private short hitPoints;

	private short turnDelay;
	private short fireDelay;
	private short shotRange;
	private short minRange;
	private short shotSpeed;
	private boolean aimsAtPlayer;

	public GameHelper(int x, int y, int shotSpeedExponent, int rotateSpeed, int fireRate, int shotRange, int minimumRange,
			int hitPoints, boolean aimsAtPlayer, boolean explodeOnDeath) {
		// Gives 2 to the power shotSpeedExponent, e.g. 3 gives 8; 0 gives 1.
		if (shotSpeedExponent == 0)
			this.shotSpeed = 1;
		else
			this.shotSpeed = (short) (2 << (shotSpeedExponent - 1));
		// rotateSpeed 2 gives 600 clock units between turns; 5 gives 0, a turn every update.
		turnDelay = (short) (1000 - 200 * rotateSpeed);
		// fireRate 2 gives 900.
		fireDelay = (short) (1500 - 300 * fireRate);

		this.shotRange = (short) shotRange;
		this.minRange = (short) minimumRange;
		this.hitPoints = (short) hitPoints;
		this.aimsAtPlayer = aimsAtPlayer;

		this.explodeOnDeath = explodeOnDeath;

		projectiles = new Vector();

		tileX = (short) x;
		tileY = (short) y;

		// Tile 3 gives pixelX 80 and pixelY 72.
		pixelX = tileX * 32 - 16;
		pixelY = tileY * 32 - 16 - 8;
	}

	public final void update() {

		for (int i = 0; i < projectiles.size(); i++)
			((Projectile) projectiles.elementAt(i)).move();

		switch (state) {
		case ALIVE:
			if (GameScreen.gameClock - lastTurnTime >= turnDelay) {
				int dir = 0;

				if (aimsAtPlayer) {
					// Rotate towards the player
					int cx = game.player.position[0], cy = game.player.position[1];
					// The rotation sign depends on which quadrant holds the player; on the
					// turret's row or column no branch matches and it does not turn. From
					// direction 1 with the player below-right it steps to 0, then 7, then swings
					// between 6 and 7.
					if (cx > pixelX && cy > pixelY) {
						if (direction < 3 || direction >= 7)
							dir = -1;
						else
							dir = 1;
					} else if (cx > pixelX && cy < pixelY) {
						if (direction >= 5 || direction < 1)
							dir = -1;
						else
							dir = 1;
					} else if (cx < pixelX && cy > pixelY) {
						if (direction <= 5 && direction > 1)
							dir = -1;
						else
							dir = 1;
					} else if (cx < pixelX && cy < pixelY) {
						if (direction > 3 && direction <= 7)
							dir = -1;
						else
							dir = 1;
					}
				} else {
					if (game.random.nextInt() % 10 < 8) {
						if (facingRight)
							dir = 1;
						else
							dir = -1;
					} else {
						facingRight = !facingRight;
					}
				}
				if (dir != 0) {
					frameIndex = 0;
					shooting = false;
					// Adding 8 keeps the result in 0-7 when turning -1 from 0.
					direction = (byte) ((direction + dir + 8) % 8);
				}

				lastTurnTime = GameScreen.gameClock;
			}

			if (GameScreen.gameClock - lastAimTime >= fireDelay) {
				int r = shotRange;
				short startDistance = minRange;
				// Diagonal directions search one tile less far and ignore minRange.
				if (direction == 1 || direction == 7 || direction == 3 || direction == 5) {
					r = shotRange - 1;
					startDistance = 0;
				}

				// Search outward-in for the farthest tile in the firing direction to aim at
				for (; r > startDistance; r--) {
					int xx = tileX, yy = tileY;

					switch (direction) {
					case 0:
						yy = tileY + r + 1;
						break;
					case 1:
						xx = tileX + (-r - 1);
						yy = tileY + r + 1;
						break;
					case 2:
						xx = tileX + (-r - 1);
						break;
					case 3:
						xx = tileX + (-r - 1);
						yy = tileY + (-r - 1);
						break;
					case 4:
						yy = tileY + (-r - 1);
						break;
					case 5:
						xx = tileX + (r + 1);
						yy = tileY + (-r - 1);
						break;
					case 6:
						xx = tileX + (r + 1);
						break;
					case 7:
						xx = tileX + (r + 1);
						yy = tileY + (r + 1);
						break;
					}

					// The first acceptable tile, scanning from far to near, is aimed at. Example:
					// shotRange 5, minRange 1 and direction 0 test rows tileY + 6 down to tileY +
					// 3; if none passes, r ends at 1 and no shot is fired.
					if (game.isWalkable((byte) 1, xx, yy) && game.mapTiles[xx][yy] < 43 && game.mapTiles[xx][yy] != 28)
						break;
				}

				if (r > startDistance) {
					// The projectile starts on the neighbouring tile in the firing direction and
					// flies r tiles.
					new Projectile(this, (tileX + directions[direction][0]) * 32,
							(tileY + directions[direction][1]) * 32, shotSpeed, direction, r, minRange);

					shooting = true;
					lastShotTime = GameScreen.gameClock;
				}
				// The timer resets even without a shot, so the next search waits a full fireDelay.
				lastAimTime = GameScreen.gameClock;
			}

			if (blinking) {
				// While blinking, the turret is hidden for one update every 200 clock units.
				if (visible) {
					if (GameScreen.gameClock - blinkTime >= 200) {
						visible = !visible;
						blinkTime = GameScreen.gameClock;
					}
				} else
					visible = true;

				if (GameScreen.gameClock - stateTime >= 2000) {
					blinking = false;
					visible = true;
					stateTime = GameScreen.gameClock;
				}
			}

			// The muzzle flash steps through explosionImages every 150 units, then stops.
			if (shooting && GameScreen.gameClock - lastShotTime >= 150) {
				frameIndex++;
				if (frameIndex >= game.explosionImages.length) {
					frameIndex = 0;
					shooting = false;
				}
				lastShotTime = GameScreen.gameClock;
			}
			frame = direction;
			break;

		case DYING:
			if (GameScreen.gameClock - stateTime >= 250) {
				// Each dying frame lasts 250 units; once frame passes 10 the turret is removed,
				// after calling game.activateExit if explodeOnDeath is set.
				frame++;
				// After the last dying frame the turret leaves game.turrets.
				if (frame > frames[2]) {
					if (explodeOnDeath) {
						game.activateExit();
					}
					game.turrets.removeElement(this);
				}
				stateTime = GameScreen.gameClock;
			}
		}
	}

	public final void hit() {
		// Hits while blinking are ignored, giving 2000 units of grace after each hit.
		if (state != ALIVE || blinking)
			return;

		hitPoints--;

		if (hitPoints <= 0) {
			game.addScore(100, pixelX, pixelY);

			hitPoints = 0;
			state = DYING;
			shooting = false;
			frame = frames[0];
			stateTime = GameScreen.gameClock;
		} else {
			blinking = true;
			stateTime = GameScreen.gameClock;
		}
	}

	public final void paint(Graphics g) {
		int x, y;

		x = pixelX + game.mapOffsetX;
		y = pixelY + game.mapOffsetY;

		// The turret is skipped when its 64-pixel box lies wholly outside the view; projectiles
		// and the flash are drawn regardless.
		if (visible && x < game.viewWidth && x + 64 > 0)
			if (y < game.viewHeight && y + 64 > 0)
				game.turretImages[frame].draw(g, x, y);

		for (int i = 0; i < projectiles.size(); i++) {
			final Projectile p = (Projectile) projectiles.elementAt(i);

			game.cannonballImage.drawRotated(g, p.x + game.mapOffsetX, p.y + game.mapOffsetY,
					Graphics.TOP | Graphics.LEFT);
		}
		if (shooting)
			game.explosionImages[frameIndex].draw(g, x + drawOffsets[direction][0], y + drawOffsets[direction][1]);
	}
}
