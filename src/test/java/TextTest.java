/*
 * Checks the text helpers that the screens use. wrapText breaks text into lines that fit a pixel
 * width, and formatString fills %U placeholders from an array in order. The first test needs the
 * emulator started to get a Font, and the second needs the English texts loaded.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** The text rules the screens rest on: wrapping to a width, and the %U placeholders. */
public class TextTest {
	@Test
	public void wrapTextBreaksAtSpacesAndNewlinesAndCutsALongWord() throws Exception {
		Emulator.start();
		Font font = Font.getFont(0, 0, 8);
		// The width is exactly that of the first three words, so the fourth goes to a second line.
		int width = font.stringWidth("one two three");
		assertArrayEquals(new String[] { "one two three", "four" }, PopupScreen.wrapText("one two three four", width, font));
		// Two newlines in a row give an empty line between the words.
		assertArrayEquals(new String[] { "one", "", "two" }, PopupScreen.wrapText("one\n\ntwo", width, font));
		// A word wider than the line is cut into pieces. The first piece holds exactly the ten
		// letters that fit, and the three pieces join back into the full word.
		String[] cut = PopupScreen.wrapText("abcdefghijklmnopqrstuvwxyz", font.stringWidth("abcdefghij"), font);
		assertEquals("abcdefghij", cut[0]);
		assertEquals("abcdefghijklmnopqrstuvwxyz", cut[0] + cut[1] + cut[2]);
		String text = "a bomb goes off after three seconds in a cross and breaks the blocks it reaches";
		String joined = "";
		for (String line : PopupScreen.wrapText(text, 60, font)) {
			assertTrue(line, font.stringWidth(line) <= 60);
			joined += " " + line;
		}
		// Each line fits in 60 pixels, and joining the lines with spaces gives back the text. So a
		// break only ever replaces one space.
		assertEquals(" " + text, joined);
	}

	@Test
	public void formatStringFillsThePlaceholdersInOrder() throws Exception {
		Emulator.menu("English");
		// Text 60 has two %U placeholders, filled in order.
		assertEquals("Rank 2 with 150 points. Your name:", TextResources.formatString(60, new String[] { "2", "150" }));
		// With only one argument, the second %U is left as it is.
		assertEquals("Rank 3 with %U points. Your name:", TextResources.formatString(60, new String[] { "3" }));
		// The extra third argument is ignored.
		assertEquals("Rank 1 with 9 points. Your name:", TextResources.formatString(60, new String[] { "1", "9", "x" }));
		// An unknown id gives "No text: " followed by the id.
		assertEquals("No text: 999", TextResources.getString(999));
	}
}
