/*
 * Pans the camera from its current map offset to the offset centred on a target over a set number
 * of updates, then centres on the target exactly and closes; key 8 skips straight to that end.
 * Offsets are kept in tenths of a pixel, and render draws nothing.
 */
import javax.microedition.lcdui.Graphics;

public final class Shot extends GameScreen2 {
	private int curX, curY, endX, endY;
	private int steps, targetX, targetY;
	private int stepX, stepY;
	private boolean done = false;

	public Shot(int x, int y, int dt) {
		steps = dt;
		targetX = x;
		targetY = y;
	}

	public final void activate() {
		final int mapx = engine.mapOffsetX;
		final int mapy = engine.mapOffsetY;

		curX = mapx * 10;
		curY = mapy * 10;

		// Centre on the target only to read the final offsets, then restore the current ones
		engine.centerCamera(targetX, targetY);
		endX = engine.mapOffsetX * 10;
		endY = engine.mapOffsetY * 10;

		// Steps are in tenths: a 25-pixel pan over 10 steps moves 25 tenths, 2.5 pixels, per
		// update; steps must not be zero.
		stepX = (endX - curX) / steps;
		stepY = (endY - curY) / steps;

		engine.mapOffsetX = mapx;
		engine.mapOffsetY = mapy;
	}

	public final void update() {
		if (done) {
			close();
			return;
		}

		if (GameScreen.pendingKey == 8) {
			done = true;

			close();
			GameScreen.pendingKey = -1;

			return;
		}

		curX += stepX;
		curY += stepY;

		engine.mapOffsetX = curX / 10;
		engine.mapOffsetY = curY / 10;

		// The pan ends once either axis reaches or passes its end in its direction of travel, or
		// when both steps are zero.
		if (stepX > 0 && curX >= endX)
			done = true;
		else if (stepX < 0 && curX <= endX)
			done = true;

		else if (stepY > 0 && curY >= endY)
			done = true;
		else if (stepY < 0 && curY <= endY)
			done = true;

		else if (stepX == 0 && stepY == 0)
			done = true;

		if (done)
			close();
	}

	public final void close() {

		// Centring again lands exactly on the target, removing what the truncated steps left over.
		engine.centerCamera(targetX, targetY);

		super.close();
	}

	public final void render(Graphics g) {
	}
}
