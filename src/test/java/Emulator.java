import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts DexterMidlet once in MicroEmulator without a window (240x320 device, records
 * in memory) and plays it as a player does: keys to the GameScreen canvas, list choices and
 * commands through the emulator, and ticks of the game loop, which the tests run themselves.
 */
public final class Emulator {
	public static GameScreen game;
	public static Display display;

	public static synchronized GameScreen start() throws Exception {
		if (game == null) {
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] { "--resizableDevice", "240", "320", "--rms", "memory", "--appclassloader",
					"system", "DexterMidlet" });
			for (int i = 0; i < 500 && (DexterMidlet.instance == null || DexterMidlet.instance.timer == null); i++)
				Thread.sleep(10);
			// The tests tick the loop themselves, so the run does not depend on timing.
			DexterMidlet.instance.timer.cancel();
			game = DexterMidlet.instance.engine;
			display = Display.getDisplay(DexterMidlet.instance);
		}
		return game;
	}

	/** Chooses a language in the list at the start and runs the splash screens to the main menu. */
	public static List menu(String language) throws Exception {
		start();
		choose(language);
		shows(GameScreen.class);
		for (int i = 0; i < 200 && GameScreen.splashIndex != 2; i++)
			ticks(1);
		press(Canvas.KEY_NUM1, 1);
		return (List) shows(List.class);
	}

	/** Goes to the main menu: in English through the splashes at the start, else by the left soft key. */
	public static void toMenu() throws Exception {
		if (start() != null && TextResources.strings == null)
			menu("English");
		else {
			// In the message screens the soft key turns a page instead.
			for (int i = 0; i < 20 && game.gameState == 7; i++)
				press(Canvas.KEY_NUM0, 1);
			press(-6, 1);
		}
		shows(List.class);
	}

	public static GameScreen newGame() throws Exception {
		toMenu();
		choose("New game");
		play();
		return game;
	}

	/** Saves a game at that level as the game does, and continues it from the menu. */
	public static void level(int level) throws Exception {
		start();
		byte[] save = { (byte) level, 2, 0, 1, 1, 1, 63, 0, 0, 0, 0 };
		RecordStore rs = RecordStore.openRecordStore("save", true);
		if (rs.getNumRecords() == 0)
			rs.addRecord(save, 0, save.length);
		else
			rs.setRecord(1, save, 0, save.length);
		rs.closeRecordStore();
		toMenu();
		choose("Continue");
		play();
	}

	/** Ticks until the level is being played, skipping its opening screens with key 0. */
	public static void play() throws Exception {
		shows(GameScreen.class);
		for (int i = 0; i < 400 && game.gameState != 2; i++)
			if (game.gameState == 7)
				press(Canvas.KEY_NUM0, 1);
			else
				ticks(1);
		if (game.gameState != 2)
			throw new AssertionError("not playing, state " + game.gameState);
	}

	/** Puts the player on a tile, as a respawn does, past its blinking. */
	public static void at(int col, int row) {
		game.player.setPosition(col * 32, row * 32);
		game.player.state = 0;
		game.centerCamera(col * 32 + game.offsetX, row * 32 + game.offsetY);
	}

	/** Walks a number of tiles with a key: 8 ticks a tile at the starting speed. */
	public static void walk(int keyCode, int tiles) throws Exception {
		press(keyCode, 8 * tiles);
	}

	/** The score, which only the panel shows. */
	public static int score() throws Exception {
		Field score = GameScreen.class.getDeclaredField("score");
		score.setAccessible(true);
		return score.getInt(game);
	}

	/** Waits for the emulator to show a screen of that kind, and returns it. */
	public static Displayable shows(Class kind) throws Exception {
		for (int i = 0; i < 300 && !kind.isInstance(display.getCurrent()); i++)
			Thread.sleep(10);
		Thread.sleep(20);
		if (!kind.isInstance(display.getCurrent()))
			throw new AssertionError("shows " + display.getCurrent() + ", not a " + kind.getName() + ", in state "
					+ game.gameState);
		return display.getCurrent();
	}

	public static void ticks(int n) throws Exception {
		for (int i = 0; i < n; i++)
			game.gameTick();
	}

	/** Holds a key for that many ticks, then lets it go. */
	public static void press(int keyCode, int ticks) throws Exception {
		game.keyPressed(keyCode);
		ticks(ticks);
		game.keyReleased(keyCode);
	}

	/** Chooses the entry with that label in the list on screen; the next tick handles it. */
	public static void choose(String label) throws Exception {
		List list = (List) shows(List.class);
		for (int i = 0; i < list.size(); i++)
			if (list.getString(i).equals(label))
				list.setSelectedIndex(i, true);
		if (!list.getString(list.getSelectedIndex()).equals(label))
			throw new AssertionError("no " + label + " in the list");
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(List.SELECT_COMMAND, list);
		ticks(1);
	}

	/** Gives the command with that label on the screen shown, as its soft key does. */
	public static void command(String label) throws Exception {
		Displayable d = display.getCurrent();
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object c : (Vector) commands.invoke(d))
			if (((Command) c).getLabel().equals(label)) {
				MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) c, d);
				ticks(1);
				return;
			}
		throw new AssertionError("no command " + label + " on " + d);
	}
}
