/*
 * Shows a portrait beside a white box holding two wrapped lines of text per page. update blinks
 * the corner cursor and toggles talking every 200 units while a page is fresh. It fits a short
 * blink into idle spells and turns the page on key 8. On every page but the last it fakes that key
 * after 8000 units. Key 8 on the last page closes the screen. wrapText splits text into lines no
 * wider than a limit, using findBreak for each next break, and Dialog uses it too.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class PopupScreen extends GameScreen2 {
	public int pageIndex = 0;
	public int pageCount;

	public int portrait;

	public String[] pages;

	public boolean cursorVisible = true;
	public boolean blinking = false;
	public boolean talking = true;

	public long pageStartTime;
	public long blinkStart = 0, lastTalkToggle = 0, lastCursorBlink = 0;

	public PopupScreen(int portrait, String text) {
		this.portrait = portrait;

		// The text width leaves room for the 64-pixel portrait and 8 pixels of margin.
		pages = wrapText(text, engine.viewWidth - 64 - 8, engine.defaultFont);
		// Two lines per page, rounded up: 5 lines give 3 pages.
		pageCount = pages.length / 2;
		if (pages.length % 2 != 0)
			pageCount++;
	}

	public final void activate() {
		pageStartTime = GameScreen.gameClock;
		blinkStart = pageStartTime;
	}

	public final void update() {
		if (GameScreen.gameClock - lastCursorBlink >= 400) {
			cursorVisible = !cursorVisible;
			lastCursorBlink = GameScreen.gameClock;
		}
		if (blinking) {
			// blinking (portrait frame 2) starts when talking is false at least 3000 units after
			// the last blink. It ends once talking is set or 100 units pass.
			if (talking || GameScreen.gameClock - blinkStart >= 100) {
				blinking = false;
				blinkStart = GameScreen.gameClock;
			}
		} else {
			if (!talking && GameScreen.gameClock - blinkStart >= 3000) {
				blinking = true;
				blinkStart = GameScreen.gameClock;
			}
		}
		// After 8 seconds a page advances by itself
		if (GameScreen.gameClock - pageStartTime > 8000) {
			// On the last page no key is faked, so the page stays until a real key 8; talking
			// is held false.
			if (pageIndex < pageCount - 1)
				GameScreen.pendingKey = 8;
			else
				talking = false;
		} else if (GameScreen.gameClock - lastTalkToggle >= 200) {
			// talking flips every 200 units and only selects the portrait frame.
			talking = !talking;
			lastTalkToggle = GameScreen.gameClock;
		}

		// Key 8 turns the page, or closes the screen on the last one; it is consumed so one press
		// moves one page.
		if (GameScreen.pendingKey == 8) {
			if (pageIndex >= pageCount - 1)
				close();
			else {
				pageIndex++;
				pageStartTime = GameScreen.gameClock;
			}
			GameScreen.pendingKey = -1;
		}
	}

	public final void render(Graphics g) {
		final int ty = engine.panelY + engine.panelHeight - 64;
		g.setClip(engine.viewX, ty, 64, 64);
		// Blinking takes priority over talking; the three cases differ only in the frame index 2,
		// 1 or 0 passed with portrait.
		if (blinking)
			g.drawImage(
					SpriteSheet.frameAt(engine.portraitsImage,
							2, portrait), engine.viewX, ty, Graphics.TOP | Graphics.LEFT);
		else if (talking)
			g.drawImage(
					SpriteSheet.frameAt(engine.portraitsImage, 1,
					portrait), engine.viewX, ty, Graphics.TOP | Graphics.LEFT);
		else
			g.drawImage(
					SpriteSheet.frameAt(engine.portraitsImage, 0,
					portrait), engine.viewX, ty, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, engine.screenWidth, engine.screenHeight);
		final int textX = engine.viewX + 64;
		g.setColor(0xffffff);
		g.fillRect(textX, ty, engine.viewWidth - 64, 64);
		g.setColor(0x000000);
		g.setFont(engine.defaultFont);
		final int lh = engine.defaultFont.getHeight() - 2;
		int li;
		for (byte i = 0; i < 2; i++)
			if ((li = pageIndex * 2 + i) < pages.length)
				g.drawString(pages[li], textX + 2, ty + 2 + lh * i, Graphics.TOP | Graphics.LEFT);
		g.drawRect(textX, ty, engine.viewWidth - 64, 64);
		g.drawLine(0, ty, 36, ty);
		if (cursorVisible)
			g.fillRect(engine.screenWidth - 5, engine.screenHeight - 5, 5, 5);
	}

	/**
	 * Greedy wrap: each outer pass builds one line from lastLineBreak, and the inner loop extends
	 * it one break at a time until it is too wide or a newline is reached. Example: "ab cd" with
	 * room only for "ab" tries "ab", then "ab cd", which is too wide, so it backs up to break 3
	 * and emits "ab", then "cd".
	 */
	public static String[] wrapText(String s, int maxLineWidth, Font f) {
		Vector lines = new Vector();
		int lastLineBreak = 0;
		String tempLine, lastLine = null;
		do {
			tempLine = null;
			final int paragraphEnd = s.indexOf('\n', lastLineBreak);
			int wordBreak = lastLineBreak;
			do {
				lastLine = tempLine;
				final int tempBreak = wordBreak;
				wordBreak = findBreak(s, wordBreak);
				if (paragraphEnd > -1 && paragraphEnd < wordBreak)
					wordBreak = paragraphEnd;
				tempLine = s.substring(lastLineBreak, wordBreak).trim();
				if (f.stringWidth(tempLine) > maxLineWidth) {
					// If not even the first character of an over-wide first word fits, the whole
					// word stays on the line.
					if (tempBreak == lastLineBreak) {
						// A single word is too wide: cut it at the widest prefix that fits
						for (int z = tempLine.length() - 1; z > 0; z--) {
							String testString = tempLine.substring(0, z);
							if (f.stringWidth(testString) <= maxLineWidth) {
								wordBreak = tempBreak + z;
								tempLine = testString;
								break;
							}
						}
					} else {
						// Otherwise the line ends at the previous break with the text that last
						// fitted.
						wordBreak = tempBreak;
						tempLine = lastLine;
					}
					break;
				} else if (wordBreak == paragraphEnd) {
					// A newline ends the line and is skipped, so it never appears in a line.
					wordBreak++;
					break;
				}
			} while (wordBreak < s.length());
			lines.addElement(tempLine);
			lastLineBreak = wordBreak;
		} while (lastLineBreak < s.length());
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	private static int findBreak(String text, int start) {
		char first = text.charAt(start);
		if (isWideChar(first)) {
			return start + 1;
		}

		int wp;
		// indexOf returns an absolute index, so this loop only runs when text starts with a space,
		// skipping that one space.
		while ((wp = text.indexOf(' ', start)) == 0) {
			start++;
		}

		// The break falls after the space, which trim later removes; with no space the word runs
		// to the end of text.
		final int end = wp == -1 ? text.length() : wp + 1;

		for (int z = start + 1; z < end; z++) {
			final char c = text.charAt(z);
			// A wide character inside the word ends it just before that character.
			if (isWideChar(c)) {
				return z;
			}
		}

		return end;
	}

	// Characters a line may break before or after without a space (CJK ranges and full-width forms)
	private static boolean isWideChar(final int c) {
		return (c >= 0x2e80 && c < 0xac00) || (c >= 0xf900 && c < 0xfb00) || (c >= 0xff00 && c < 0xffe0);
	}
}
