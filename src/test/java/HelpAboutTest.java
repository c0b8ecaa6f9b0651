/*
 * Opens the help and about forms from a Portuguese menu and checks their titles and the start of
 * their texts. Each time it goes back with the Voltar command. The last title check shows the menu
 * is still in Portuguese.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** Job 12: the help and about forms, here in Portuguese; Back returns to the menu. */
public class HelpAboutTest {
	@Test
	public void helpAndAboutShowTheirTextsAndGoBack() throws Exception {
		Emulator.start();
		Emulator.menu("Português");
		Emulator.choose("Ajuda");
		Form help = (Form) Emulator.shows(Form.class);
		assertEquals("Ajuda", help.getTitle());
		assertTrue(((StringItem) help.get(0)).getText().startsWith("Teclas: 2, 4, 6, 8"));
		Emulator.command("Voltar");
		Emulator.shows(List.class);

		Emulator.choose("Sobre");
		Form about = (Form) Emulator.shows(Form.class);
		assertEquals("Sobre", about.getTitle());
		assertTrue(((StringItem) about.get(0)).getText().startsWith("Um jogo de bombas"));
		Emulator.command("Voltar");
		assertEquals("Menu principal", ((List) Emulator.shows(List.class)).getTitle());
	}
}
