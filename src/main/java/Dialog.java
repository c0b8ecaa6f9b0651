/*
 * Shows a text with a typewriter effect. The constructor wraps the text into lines as wide as the
 * view, and activate hides the map and starts music track 1. Each update reveals one character,
 * scrolls the text up once the caret nears the view bottom and toggles the caret. render paints
 * the backdrop sheet or a striped background with ten quads, then the finished lines and the
 * revealed part of the current one inside a clipped view. Key 8 closes the screen at any point.
 */
import javax.microedition.lcdui.Graphics;

public final class Dialog extends GameScreen2 {
	public String[] lines;

	/**
	 * Pixel offset of the text within the top visible line, from 0 to lineHeight - 1; reaching
	 * lineHeight resets it and moves firstLine on by one.
	 */
	public int scrollY = 0;

	/**
	 * Caret position in pixels, relative to the view's top-left corner.
	 */
	public int cursorX, cursorY;
	public int charIndex = 0;
	public int lineHeight;
	public int firstLine = 0;
	public int lineIndex = 0;

	public boolean caretVisible;
	public boolean started = false;
	public boolean finished = false;

	public long blinkTime;

	public int viewWidth = 153;
	public int viewHeight = 114;
	public int viewX = 52, viewY = 52;
	public SpriteSheet backdrop = null;

	public Dialog(String text) {
		cursorX = 0;
		cursorY = 0;

		lineHeight = (engine.smallFont.getHeight() + 2);
		lines = PopupScreen.wrapText(text, viewWidth, engine.smallFont);
	}

	public final void activate() {
		engine.drawMap = false;
		blinkTime = GameScreen.gameClock;
		
		GameScreen.playMusic(1, 0);
	}

	public final void update() {

		// Once the caret is within two line heights of the view bottom, the text scrolls up one
		// pixel per update and cursorY follows it. With lineHeight 14 the threshold is 114 - 28 =
		// 86, and 14 updates of scrolling advance firstLine by one.
		if (cursorY >= viewHeight - (lineHeight << 1)) {
			scrollY++;
			if (scrollY >= lineHeight) {
				scrollY = 0;
				firstLine++;
			}
			cursorY--;
		}

		if (GameScreen.gameClock - blinkTime >= 100) {
			caretVisible = !caretVisible;
			blinkTime = GameScreen.gameClock;
		}

		// Typewriter effect: reveal one character per tick
		if (!finished)
			if (charIndex >= lines[lineIndex].length())
				if (lineIndex >= lines.length - 1) {
					// After the last character of the last line the typewriter stops and track 1
					// is stopped; the text stays until key 8.
					finished = true;
					GameScreen.stopMusicTrack(1);
				} else {
					cursorX = 0;
					charIndex = 0;

					lineIndex++;
					cursorY += lineHeight;
				}

			else {
				// cursorX sums the widths of the revealed characters, so the caret sits just after
				// them.
				cursorX += engine.smallFont.charWidth(lines[lineIndex].charAt(charIndex));
				charIndex++;
			}

		if (GameScreen.pendingKey == 8) {
			close();
		}
	}

	public final void close() {
		super.close();
		
		GameScreen.stopMusicTrack(1);

		engine.drawMap = true;
		GameScreen.pendingKey = -1;

		System.gc();
	}

	/**
	 * Each shape holds the outer quad in rows 0-3, the inner quad in rows 4-7 and the inner fill
	 * colour in row 8; shapes are painted in order, so later ones cover earlier ones.
	 */
	public static final int[][] shapeLayer1 = { { 25, 56 }, { 213, 64 }, { 225, 282 }, { 70, 290 },
			{ 28, 61 }, { 206, 69 }, { 220, 280 }, { 72, 287 },
			{ 0x7bcfe7 }
	};

	public static final int[][] shapeLayer2 = { { 48, 77 }, { 196, 83 }, { 205, 190 }, { 68, 194 },
			{ 52, 85 }, { 194, 90 }, { 201, 188 }, { 71, 190 },
			{ 0xb5db18 }
	};

	public static final int[][] shapeLayer3 = { { 71, 203 }, { 134, 200 }, { 145, 278 }, { 81, 281 },
			{ 75, 208 }, { 131, 205 }, { 142, 275 }, { 85, 278 },
			{ 0xff8600 }
	};

	public static final int[][] shapeLayer4 = { { 143, 202 }, { 207, 199 }, { 213, 276 }, { 150, 278 },
			{ 147, 205 }, { 204, 203 }, { 209, 273 }, { 153, 275 },
			{ 0xff8600 }
	};

	public static final int[][] shapeLayer5 = { { 25, 56 }, { 72, 288 }, { 40, 320 }, { -10, 119 },
			{ 25, 63 }, { 69, 288 }, { 42, 312 }, { -15, 119 },
			{ 0x39a6ce }
	};

	public static final int[][] shapeLayer6 = { { 71, 288 }, { 225, 280 }, { 207, 320 }, { 30, 330 },
			{ 73, 290 }, { 219, 284 }, { 207, 315 }, { 42, 325 },
			{ 0x527dbd }
	};

	public static final int[][] shapeLayer7 = { { 74, 224 }, { 136, 223 }, { 137, 232 }, { 75, 235 },
			{ 76, 228 }, { 133, 225 }, { 135, 231 }, { 77, 232 },
			{ 0xef1421 }
	};

	public static final int[][] shapeLayer8 = { { 78, 253 }, { 140, 251 }, { 141, 260 }, { 79, 262 },
			{ 80, 256 }, { 137, 253 }, { 138, 258 }, { 82, 260 },
			{ 0xef1421 }
	};

	public static final int[][] shapeLayer9 = { { 145, 221 }, { 207, 220 }, { 208, 232 }, { 146, 234 },
			{ 147, 224 }, { 205, 222 }, { 206, 230 }, { 148, 232 },
			{ 0xef1421 }
	};

	public static final int[][] shapeLayer10 = { { 148, 251 }, { 209, 249 }, { 210, 259 }, { 149, 260 },
			{ 151, 253 }, { 207, 252 }, { 207, 257 }, { 151, 257 },
			{ 0xef1421 }
	};

	// Draws a black outer quad (points 0-3) and a coloured inner quad (points 4-7), scaled by scale/1000
	private static void drawShape(Graphics g, final int[][] shape, int scale, int ox, int oy) {
		// Coordinates are scaled with integer division and then offset: with scale 1300 and offset
		// (-40, -70), the point (25, 56) gives (32 - 40, 72 - 70) = (-8, 2).
		int p0x = (shape[0][0] * scale / 1000) + ox, p0y = (shape[0][1] * scale / 1000) + oy;
		int p1x = (shape[1][0] * scale / 1000) + ox, p1y = (shape[1][1] * scale / 1000) + oy;
		int p2x = (shape[2][0] * scale / 1000) + ox, p2y = (shape[2][1] * scale / 1000) + oy;
		int p3x = (shape[3][0] * scale / 1000) + ox, p3y = (shape[3][1] * scale / 1000) + oy;
		int p4x = (shape[4][0] * scale / 1000) + ox, p4y = (shape[4][1] * scale / 1000) + oy;
		int p5x = (shape[5][0] * scale / 1000) + ox, p5y = (shape[5][1] * scale / 1000) + oy;
		int p6x = (shape[6][0] * scale / 1000) + ox, p6y = (shape[6][1] * scale / 1000) + oy;
		int p7x = (shape[7][0] * scale / 1000) + ox, p7y = (shape[7][1] * scale / 1000) + oy;

		g.setColor(0x000000);
		// Each quad is filled as two triangles sharing the diagonal from point 0 to point 2; the
		// inner quad is drawn second, so the black shows only as its border.
		g.fillTriangle(p0x, p0y, p1x, p1y, p2x, p2y);
		g.fillTriangle(p0x, p0y, p2x, p2y, p3x, p3y);

		g.setColor(shape[8][0]);
		g.fillTriangle(p4x, p4y, p5x, p5y, p6x, p6y);
		g.fillTriangle(p4x, p4y, p6x, p6y, p7x, p7y);
	}
	
	public static void drawBackground(Graphics g) {
		g.setColor(0x941484);
		g.fillRect(0, 0, engine.screenWidth, engine.screenHeight);
		
		int y = 0;
		int rgbStartColor = 0;
		int rgbColor = rgbStartColor;
		// 128 stripes of 4 px cover 512 rows. Green rises by screenHeight/64 per stripe over a
		// fixed blue of 0xA0, and stops at 255; a 320 px screen gives steps of 5.
		int rgbIncrement = engine.screenHeight >> 6;
		for (int i = 0; i < 128; i++) {
			g.setColor(0x0000A0 + (Math.min(rgbColor, 255) << 8));
			rgbColor += rgbIncrement;
			
			g.fillRect(0, y, engine.screenWidth, 4);
			y += 4;
		}
		g.fillRect(0, y, engine.screenWidth, 4);
		final int scale = 1300;
		final int ox = -40, oy = -70;
		Dialog.drawShape(g, shapeLayer1, scale, ox, oy);
		Dialog.drawShape(g, shapeLayer2, scale, ox, oy);
		Dialog.drawShape(g, shapeLayer3, scale, ox, oy);
		Dialog.drawShape(g, shapeLayer4, scale, ox, oy);
		Dialog.drawShape(g, shapeLayer5, scale, ox, oy);
		Dialog.drawShape(g, shapeLayer6, scale, ox, oy);
		Dialog.drawShape(g, shapeLayer7, scale, ox, oy);
		Dialog.drawShape(g, shapeLayer8, scale, ox, oy);
		Dialog.drawShape(g, shapeLayer9, scale, ox, oy);
		Dialog.drawShape(g, shapeLayer10, scale, ox, oy);
	}

	public final void render(Graphics g) {
		if (!started) {
			started = true;
		}

		// The clip is widened to the full screen because the text step below narrows it to the
		// view.
		g.setClip(0, 0, engine.screenWidth, engine.screenHeight);

		if (backdrop != null) {
			backdrop.drawRotated(g, 0, 0, Graphics.TOP | Graphics.LEFT);
		} else {
			Dialog.drawBackground(g);
		}
		
		g.setClip(viewX, viewY, viewWidth, viewHeight);
		g.setFont(engine.smallFont);
		// Graphics.setColor ignores the top byte, so this is black.
		g.setColor(0xFF000000);
		// Text starts scrollY pixels above the view top; the clip cuts off the part of the top
		// line that has scrolled out.
		int cy = -scrollY + viewY;
		for (int i = firstLine; i < lineIndex; i++) {
			g.drawString(lines[i], viewX, cy, Graphics.TOP | Graphics.LEFT);
			cy += lineHeight;
		}
		// Lines before lineIndex are fully revealed; the current one shows only its first
		// charIndex characters, and the caret block follows it at cursorX.
		g.drawString(lines[lineIndex].substring(0, charIndex), viewX, cy, Graphics.TOP | Graphics.LEFT);

		if (caretVisible)
			g.fillRect(cursorX + viewX, cursorY + viewY, 5, lineHeight - 3);
	}
}
