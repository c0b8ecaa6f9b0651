/*
 * Chooses Spanish in the language list and ticks through the splash screens to the Spanish main
 * menu. Along the way it checks the string table and each image the steps load.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** Job 1: the language list loads that string table and its images, runs the splashes, and opens the menu. */
public class LanguageTest {
	@Test
	public void spanishRunsTheSplashesToASpanishMenu() throws Exception {
		GameScreen game = Emulator.start();
		List languages = (List) Emulator.shows(List.class);
		assertEquals("English", languages.getString(0));
		assertEquals("Español", languages.getString(1));
		assertEquals("Português", languages.getString(2));

		Emulator.choose("Español");
		Emulator.shows(GameScreen.class);
		assertEquals("Nuevo juego", TextResources.getString(44));
		assertEquals("ms_logo", game.splashImage.name);
		// The first two splashes last 40 ticks each. The title then stays until any key is
		// pressed, here 3.
		Emulator.ticks(40);
		assertEquals("brand_logo_es", game.splashImage.name);
		Emulator.ticks(40);
		assertEquals("splash", game.splashImage.name);
		assertEquals("anykey_es", game.anyKeyImage.name);
		Emulator.ticks(100);
		assertEquals("the title waits for a key", 2, GameScreen.splashIndex);

		Emulator.press(Canvas.KEY_NUM3, 1);
		List menu = (List) Emulator.shows(List.class);
		assertEquals("Menú principal", menu.getTitle());
		String[] labels = { "Nuevo juego", "Continuar", "Récords", "Ajustes", "Ayuda", "Acerca de", "Salir" };
		for (int i = 0; i < labels.length; i++)
			assertEquals(labels[i], menu.getString(i));
	}
}
