/*
 * Runs the whole game on one canvas: a language list comes first, then the chosen language's
 * strings, all assets (read from one packed resource file cached in memory) and the menus are
 * loaded before any level can start. The game thread loops gameTick, which branches on gameState
 * (splash, intro, ready, playing, paused, game over, message screens), and paint draws by the same
 * state. Command events are only recorded by commandAction and are carried out at the start of the
 * next tick on the game thread. State shared with other classes lives in statics (display,
 * gameClock, music player, resource cache) and in the engine references handed out in loadGame, so
 * loadGame must finish before a level is started.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas implements Runnable, CommandListener {
	/**
	 * Starts false; vibrationEnabled copies it when the class loads, and both the settings menu
	 * and the saved vibration bit are masked by it, so vibration options only appear when it is
	 * true.
	 */
	public static boolean vibrateSupported = false;
	public boolean wtkEmulator = false;
	// game action codes reported for the soft keys
	public static int keyLeft = 250;
	/**
	 * Both values lie outside the standard Canvas game action codes, so they cannot clash with UP,
	 * FIRE and the rest; loadGame swaps them when the soft keys are reported on the right.
	 */
	public static int keyRight = 251;

	/**
	 * keyPressed compares the digits typed while playing against these strings as prefixes.
	 */
	public static final String[] cheatCodes = { "1234567890", "0987654321" };
	/**
	 * Built by appending each key's value minus the character '0', so keypad digits add single
	 * characters and other keys add longer numbers that break every prefix.
	 */
	public String typedCode = "";
	/**
	 * Indexed by splashIndex: 0 and 1 play in turn at start-up, 2 is the title shown until a key
	 * is pressed, and 3 is the end screen; loadSplash swaps index 1 for a language-specific file.
	 */
	public static final String[] splashImageNames = { "ms_logo.png", "brand_logo.png",	"splash.png", "endscreen.png" };
	/**
	 * Background fill for each splash index, used by drawSplash around the centred image.
	 */
	public static final int[] splashBackgroundColors = { 0, 0xffffff, 0, 0 };
	/**
	 * The same ids that loadGame cuts into breakImages, the frames of a breaking block.
	 */
	public static byte[] breakTileIds = { 25, 26, 27 };
	public static byte[] bombTileIds = { 22, 23, 24 };
	/**
	 * Indexed as [tileId][kind]; filled from tiles.prop in loadGame and read through isWalkable.
	 */
	public boolean[][] walkable;
	/**
	 * Result of isWalkable for any cell outside the map, one entry per kind 0 to 2, so the map
	 * edge blocks every kind.
	 */
	private boolean[] outOfBoundsWalkable = new boolean[] { false, false, false };

	private DexterMidlet midlet;
	public static boolean vibrationEnabled = vibrateSupported;
	public static boolean sfxEnabled = true;
	public static boolean musicEnabled = true; // music settings
	private Command backCommand;
	private Command settingsOkCommand;
	private Command gameBackCommand;
	private List mainMenuList;
	private List languageList;
	/**
	 * Filled from the string table once a language is picked; handleCommand finds the chosen menu
	 * entry by comparing its text with these labels.
	 */
	private String[] menuLabels = new String[] { "", "", "", "", "", "", "" };
	/**
	 * While true, the left soft key and a key on the title splash open the main menu.
	 */
	private boolean menuActive = true;

	public HighScoreCanvas highScores;
	public static int splashIndex; // index of splash images (screen number)
	public Form settingsForm;
	public Form helpForm;
	public Form aboutForm;
	public ChoiceGroup settingsChoices;

	public SpriteSheet splashImage; // splash image (logo)
	public boolean levelLoaded = false;
	public boolean showSkipHint = true;
	/**
	 * X position of the sliding logo in the intro (state 1); it grows each tick until it passes
	 * the screen width.
	 */
	public int transitionX = 0;

	public static long gameClock; // game clock, advanced by 50 per tick
	public short tileWidthTenths = 320; // a tile in tenths of a pixel, the unit of Player2.target and Ghost.fineX
	public short tileHeightTenths = 320;
	public short screenWidth;
	public short screenHeight;
	public short viewWidth; // map viewport
	public short viewHeight;
	public short viewX;
	public short viewY;
	public short halfViewWidth;
	public short halfViewHeight;
	public short panelX; // status panel
	public short panelY;
	public short panelWidth;
	public short panelHeight;
	public short offsetX; // offset from the player position to its centre
	public short offsetY;
	public byte mapWidth; // map size in tiles
	public byte mapHeight;

	// Back arrow image position
	public int backArrowX;
	/**
	 * Set false when the soft keys are on the right; the HUD then reserves the arrow's space on
	 * the right edge instead of the left.
	 */
	public boolean arrowOnLeft = true;

	public Random random;

	// Fonts used
	public Font smallFont;
	public Font defaultFont;

	// Image assets
	public SpriteSheet backArrowImage;
	public SpriteSheet tileSheet;
	public SpriteSheet panelImage;
	public SpriteSheet portraitsImage;
	public SpriteSheet readyImage;
	public SpriteSheet gameOverImage;
	public SpriteSheet pausedImage;
	public SpriteSheet anyKeyImage;
	public SpriteSheet cannonballImage;
	public SpriteSheet skipImage;
	public SpriteSheet nextImage;
	public SpriteSheet exitImage;
	/**
	 * Ten 10×14 glyphs indexed by digit value, drawn by drawNumber.
	 */
	public SpriteSheet[] digitImages;
	public SpriteSheet[] tileImages; // tile images: first row 0-28, second row 29-57
	public SpriteSheet[] breakImages;
	public SpriteSheet[] bombImages;
	public SpriteSheet[] turretImages;
	public SpriteSheet[] explosionImages;
	public SpriteSheet[] deedeeImages;
	public SpriteSheet[][] blastImages;
	public SpriteSheet[][] enemyImages;
	public SpriteSheet[][] dexterImages;

	// Map state
	public byte[][] mapTiles; // tile id array of the current level
	/**
	 * Holds the hidden item id under each cell, or 61 for none; loadLevel fills it and breakBlock
	 * empties it.
	 */
	public byte[][] mapObjects; // internal array: item tiles under map tiles
	public byte gameState; // 0 splash, 1 intro, 2 playing, 3 paused, 4 game over,
									// 5 ready, 7 message screens, 8 game finished
	public byte levelIndex; // current level number
	/**
	 * Each scoring event adds multiplier × 250.
	 */
	private int score = 0; // score counter
	/**
	 * Reaching 250000 adds a life and restarts the count from zero, dropping any excess.
	 */
	private int lifeProgress; // counter for adding extra life
	public byte lives; // number of lives remaining
	/**
	 * Pixel origin of the exit tile (id 20); both entries are -1 when the level has none.
	 */
	public short[] exitPosition = new short[2]; // map location of the exit (x, y)
	public long lastStateTime = 0; // generic timer used for various
																							// states
	public long lastMarkerBlinkTime = 0; // timer for the marker blinking effect
	public long lastBlinkTime; // timer for the exit message blinking effect
	/**
	 * Static so the whole game reads the one held action; keyReleased clears it only if the
	 * released key maps to the same action.
	 */
	public static int pendingKey = -1; // game action of the key currently held
	/**
	 * paint draws the status panel only while this is set and clears it afterwards, so every HUD
	 * change must set it.
	 */
	public boolean needsHudRedraw; // flag to repaint status panel
	public boolean drawMap = true; // allow map drawing

	public boolean hasExit; // flag set once exit created
	public boolean blink = false; // blinking flag for exit and skip/next messages
	// player stats carried between levels
	public byte bombsLevel = 1;
	/**
	 * Bomb range carried into the next level, taken from the player's bombPower in completeLevel.
	 */
	public byte rangeLevel = 1;
	public byte speedLevel = 1;
	public byte healthLevel = 1;
	/**
	 * Copied from lives on level completion and saved with the game; startLevel restarts with it.
	 */
	public byte savedLives = 3; // lives carried between levels
	// hints still to be shown on the first pickup of each item
	public boolean powerHintPending = true;
	/**
	 * Each flag is cleared the first time its item is picked up, so its hint screen shows once;
	 * saveGame packs them into one byte.
	 */
	public boolean extraBombHintPending = true;
	public boolean speedHintPending = true;
	public boolean healthHintPending = true;
	public boolean boostHintPending = true;
	public boolean teleporterHintPending = true;

	// game characters
	public Player2 player; // player object

	public Enemy guardian = null; // boss enemy

	// level objects
	public Vector robots = new Vector(); // AI-controlled bombers
	public Vector ghosts = new Vector(); // ghost monsters
	public Vector bombs = new Vector(); // bomb objects
	public Vector turrets = new Vector();
	public Vector teleporters = new Vector(); // teleporters
	/**
	 * Each entry is a two-byte {col, row}; paint outlines the cell while its tile is still an item
	 * id (43 or more).
	 */
	public Vector markedTiles = new Vector(); // tiles that revealed an item
	public Vector effects = new Vector(); // score effect animation
	public boolean blinkToggle; // toggle animation states (blinking markers)
	public short spawnX; // player respawn position
	public short spawnY; // X and Y in pixels coordinates
	public long gameOverTime; // timer for the game over screen

	// keep reference of current display to show and hide screens
	public static Display display;
	/**
	 * 0 English, 1 Spanish, 2 Portuguese, following the order of the language list; it picks
	 * string tables and image files.
	 */
	public int languageIndex; // selected language
	/**
	 * While true, paint shows only the loading sign and showNotify does nothing.
	 */
	public boolean initializing = true;
	public static int currentMusicIndex = -1;
	public boolean hideFlag = false;
	/**
	 * Last command recorded by commandAction; gameTick handles it and clears it before doing
	 * anything else.
	 */
	public Command pendingCommand;
	public Displayable pendingDisplayable;
	/**
	 * Zeroed every tick, so blocks broken in one tick score with rising multipliers.
	 */
	private int effectCounter = 0; // used when adding points for broken blocks
	/**
	 * Zeroed every tick; the n-th ghost killed in the same tick scores 20 × n × 250.
	 */
	private int killsThisTick = 0; // ghosts killed during the current tick
	/**
	 * Set by menu actions; the next tick shows the loading sign and then calls startLevel.
	 */
	public boolean levelStartPending = false;
	// filenames of the music files, without the ".mid" extension
	public static final String[] musicFiles = { "theme", "communicator", "bomb_explodes", "die", "monster_dies", "powerup", "finish_level", "normal_bg", "boss_bg" };
	public static Player musicPlayer; // music player
	/**
	 * Per-track volume passed to the player's VolumeControl, one entry per musicFiles entry.
	 */
	public static int[] musicVolumes = new int[] { 20, 20, 20, 20, 20, 20, 20, 20, 20 };
	public static boolean[] musicLoaded = new boolean[musicFiles.length];
	public static int sfxType = 0; // category of sound effect tracks
	public static int musicType = 1; // category of music tracks
	public static int[] musicTypes = new int[] { 1, 0, 0, 0, 0, 0, 0, 1, 1 }; // track categories
	public static byte[][] musicData = null; // music data
	/**
	 * Track that showNotify and resumeGame play as the theme; never changed here, so it is track
	 * 0.
	 */
	private static int themeMusicIndex = 0;
	public int mapPixelWidth; // created based on the current level
	public int mapPixelHeight;
	/**
	 * Screen position of map pixel (0, 0): zero or negative when the map is wider than the view, a
	 * positive centring margin when it is narrower.
	 */
	public int mapOffsetX; // dynamic values used for continuous scrolling motion
	public int mapOffsetY;
	public int mapRight;
	public int mapBottom;
	/**
	 * Map pixel that the camera follows; the scroll methods move it together with the offsets.
	 */
	public int focusX; // viewport center position
	public int focusY;

	// bulk-loaded assets
	public static byte[][] resourceData; // cached file contents read from the resource pack
	public static String[] resourceNames; // cached names read from the resource pack

	/**
	 * Full-screen mode is set before getWidth and getHeight are read, so the stored size includes
	 * the soft key area; the canvas is shown right away with initializing set, which paints the
	 * loading sign.
	 */
	public GameScreen(DexterMidlet midlet) throws Exception {
		this.midlet = midlet;
		display = Display.getDisplay(midlet);
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		setFullScreenMode(true);
		screenWidth = (short) getWidth();
		screenHeight = (short) getHeight();
		initializing = true;
		display.setCurrent(this);
	}

	/**
	 * Each row uses the same logo icon; if the image cannot be loaded the list is built without
	 * icons. The row order fixes languageIndex in handleCommand.
	 */
	public final void showLanguageMenu() {
		String[] languageLabels = { "English", "Español", "Português" };
		Image icon;
		try {
			icon = Image.createImage("/dexter_logo.png");
			Image[] languageIcons = { icon, icon, icon };
			languageList = new List("", List.IMPLICIT, languageLabels, languageIcons);
		} catch (Exception error) {
			languageList = new List("", List.IMPLICIT, languageLabels, null);
		}
		languageList.setCommandListener(this);
		Display.getDisplay(this.midlet).setCurrent(languageList);
	}

	/**
	 * Called when the canvas becomes visible again; the panel is only painted when flagged, so it
	 * is flagged here. Outside play and the ready state the theme restarts once.
	 */
	public final void showNotify() {
		if (initializing) {
			return;
		}
		needsHudRedraw = true;
		if (gameState != 2) { // state playing
			if (gameState == 5) { // state ready
				return;
			}
			playMusic(themeMusicIndex, 1);
			lastStateTime = gameClock;
		}
	}

	/**
	 * Leaving the canvas pauses the game and stops music unless hideFlag is set.
	 */
	public final void hideNotify() {
		if (!hideFlag) {
			pauseGame();
			hideFlag = false;
		}
	}

	/**
	 * Each character becomes the digit image at index char minus '0', placed 10 pixels apart:
	 * "125" draws the 1, 2 and 5 glyphs at x, x + 10 and x + 20. The text must hold only digits.
	 */
	private void drawNumber(Graphics g, String text, int x, int y) {
		int length = text.length();
		int i = 0;
		int x2 = x;
		for (; i < length; i++) {
			digitImages[text.charAt(i) - '0'].draw(g, x2, y);
			x2 += 10;
		}
	}

	/**
	 * Adds a floating score effect at the given map pixel and updates both counters. Example:
	 * lifeProgress 245000 plus a pickup (multiplier 40, 10000 points) reaches 255000, so a life is
	 * added and the count restarts at 0.
	 */
	public final void addScore(int multiplier, int x, int y) {
		int points = multiplier * 250;
		effects.addElement(new Effect(points, x, y));
		score += points;
		lifeProgress += points;
		if (lifeProgress >= 250000) {
			lives++;
			lifeProgress = 0;
		}
		needsHudRedraw = true;
	}

	/**
	 * Order matters: the resource pack must be cached before loadMusic and any openResource call
	 * read from it, and the engine references must be handed out before the Player2 is built. Any
	 * failure is shown through showError rather than thrown, and levelLoaded is only set when
	 * every step succeeded.
	 */
	private void loadGame() throws Exception {
		try {
			System.gc();
			GameHelper.game = this;

			loadResources();

			loadMusic();
			// HIGH SCORES

			highScores = new HighScoreCanvas(midlet);

			// NUMBERS IMAGE
			SpriteSheet numbers = new SpriteSheet("numbers.png");
			// Frame i is column i of numbers.png, so a digit's value is its index.
			digitImages = new SpriteSheet[10];
			for (int digit = 0; digit < 10; digit++) {
				digitImages[digit] = new SpriteSheet(numbers, digit, 0, 10, 14);
			}

			// INITIAL SIZES
			offsetX = 16;
			// Player positions are tile origins; the 16-pixel offsets reach the centre of a
			// 32-pixel tile for the camera.
			offsetY = 16;
			panelHeight = 32;
			panelWidth = screenWidth;
			viewWidth = screenWidth;
			// The map view is the screen minus a 32-pixel status panel at the bottom: a 240×320
			// screen gives a 240×288 view and the panel at y 288.
			viewHeight = (short) (screenHeight - panelHeight);
			viewX = 0;
			viewY = 0;
			halfViewWidth = (short) (viewWidth / 2);
			halfViewHeight = (short) (viewHeight / 2);
			panelX = viewX;
			panelY = (short) (viewY + viewHeight);

			// TILE COLLISION
			random = new Random();
			DataInputStream tileProps;
			// tiles.prop holds a short tile count, a short count of kinds, then one byte per tile
			// and kind in tile order; any nonzero byte means walkable.
			short tileCount = (tileProps = new DataInputStream(openResource("tiles.prop"))).readShort();
			short conditionCount = tileProps.readShort();
			walkable = new boolean[tileCount][conditionCount];
			for (byte tile = 0; tile < tileCount; tile++) {
				for (byte cond = 0; cond < conditionCount; cond++) {
					walkable[tile][cond] = tileProps.readByte() != 0;
				}
			}
			tileProps.close();

			// ALL TILES
			System.gc();
			tileSheet = new SpriteSheet("tiles.png");
			System.gc();
			// The tile id is the array index: ids 0 to 28 come from row 0 and 29 to 57 from row 1,
			// so id 46 is column 17 of row 1.
			tileImages = new SpriteSheet[58]; // two rows of 29 tiles
			for (byte i = 0; i < 29; i++) {
				tileImages[i] = new SpriteSheet(tileSheet, i, 0, 32, 32);
			}
			for (byte i = 29; i < 58; i++) {
				tileImages[i] = new SpriteSheet(tileSheet, i - 29, 1, 32, 32);
			}
			tileSheet = null;
			breakImages = new SpriteSheet[3];
			breakImages[0] = tileImages[25];
			breakImages[1] = tileImages[26];
			breakImages[2] = tileImages[27];
			bombImages = new SpriteSheet[3];
			bombImages[0] = tileImages[22];
			bombImages[1] = tileImages[23];
			bombImages[2] = tileImages[24];
			// Two seven-frame blast sets, from ids 29 to 35 and 36 to 42, in the order their slots
			// are filled here rather than id order.
			blastImages = new SpriteSheet[2][7];
			blastImages[0][0] = tileImages[29];
			blastImages[0][1] = tileImages[33];
			blastImages[0][2] = tileImages[30];
			blastImages[0][3] = tileImages[31];
			blastImages[0][4] = tileImages[32];
			blastImages[0][5] = tileImages[34];
			blastImages[0][6] = tileImages[35];
			blastImages[1][0] = tileImages[36];
			blastImages[1][1] = tileImages[40];
			blastImages[1][2] = tileImages[37];
			blastImages[1][3] = tileImages[38];
			blastImages[1][4] = tileImages[39];
			blastImages[1][5] = tileImages[41];
			blastImages[1][6] = tileImages[42];

			// TURRETS
			System.gc();
			tileSheet = new SpriteSheet("turret.png");
			turretImages = new SpriteSheet[11];
			for (byte i = 0; i < 11; i++) {
				turretImages[i] = new SpriteSheet(tileSheet, i, 0, 64, 64);
			}
			tileSheet = null;

			// MONSTERS
			tileSheet = new SpriteSheet("explosion.png"); // EXPLOSION
			explosionImages = new SpriteSheet[3];
			for (byte i = 0; i < 3; i++) {
				explosionImages[i] = new SpriteSheet(tileSheet, i, 0, 24, 24);
			}
			tileSheet = null;

			tileSheet = new SpriteSheet("deedee.png"); // DEDEE
			deedeeImages = new SpriteSheet[12];
			for (byte i = 0; i < 12; i++) {
				deedeeImages[i] = new SpriteSheet(tileSheet, i, 0, 32, 64);
			}
			tileSheet = null;

			tileSheet = new SpriteSheet("flyer.png"); // FLYER
			enemyImages = new SpriteSheet[2][];
			enemyImages[0] = new SpriteSheet[5];
			enemyImages[0][0] = new SpriteSheet(tileSheet, 0, 0, 32, 32);
			enemyImages[0][1] = new SpriteSheet(tileSheet, 1, 0, 32, 32);
			enemyImages[0][2] = new SpriteSheet(tileSheet, 2, 0, 32, 32);
			enemyImages[0][3] = new SpriteSheet(tileSheet, 3, 0, 32, 32);
			enemyImages[0][4] = new SpriteSheet(tileSheet, 4, 0, 32, 32);
			tileSheet = null;

			tileSheet = new SpriteSheet("robot.png"); // ROBOT
			// Robot frames are taken out of sheet order; columns 2 and 3 go to slots 6 and 7.
			enemyImages[1] = new SpriteSheet[11];
			enemyImages[1][0] = new SpriteSheet(tileSheet, 0, 0, 32, 32);
			enemyImages[1][1] = new SpriteSheet(tileSheet, 1, 0, 32, 32);
			enemyImages[1][2] = new SpriteSheet(tileSheet, 4, 0, 32, 32);
			enemyImages[1][3] = new SpriteSheet(tileSheet, 5, 0, 32, 32);
			enemyImages[1][4] = new SpriteSheet(tileSheet, 6, 0, 32, 32);
			enemyImages[1][5] = new SpriteSheet(tileSheet, 7, 0, 32, 32);
			enemyImages[1][6] = new SpriteSheet(tileSheet, 2, 0, 32, 32);
			enemyImages[1][7] = new SpriteSheet(tileSheet, 3, 0, 32, 32);
			enemyImages[1][8] = new SpriteSheet(tileSheet, 8, 0, 32, 32);
			enemyImages[1][9] = new SpriteSheet(tileSheet, 9, 0, 32, 32);
			enemyImages[1][10] = new SpriteSheet(tileSheet, 10, 0, 32, 32);
			tileSheet = null;
			System.gc();

			// CHARACTERS
			tileSheet = new SpriteSheet("dextor.png"); // DEXTOR
			// Slot 0 holds 32×32 frames and slot 1 holds 32×64 frames; slot 2 is left unset here.
			dexterImages = new SpriteSheet[3][];
			dexterImages[0] = new SpriteSheet[13];
			dexterImages[0][0] = new SpriteSheet(tileSheet, 3, 0, 32, 32);
			dexterImages[0][1] = new SpriteSheet(tileSheet, 4, 0, 32, 32);
			dexterImages[0][2] = new SpriteSheet(tileSheet, 5, 0, 32, 32);
			dexterImages[0][3] = new SpriteSheet(tileSheet, 0, 0, 32, 32);
			dexterImages[0][4] = new SpriteSheet(tileSheet, 1, 0, 32, 32);
			dexterImages[0][5] = new SpriteSheet(tileSheet, 2, 0, 32, 32);
			dexterImages[0][6] = new SpriteSheet(tileSheet, 9, 0, 32, 32);
			dexterImages[0][7] = new SpriteSheet(tileSheet, 10, 0, 32, 32);
			dexterImages[0][8] = new SpriteSheet(tileSheet, 11, 0, 32, 32);
			dexterImages[0][9] = new SpriteSheet(tileSheet, 6, 0, 32, 32);
			dexterImages[0][10] = new SpriteSheet(tileSheet, 7, 0, 32, 32);
			dexterImages[0][11] = new SpriteSheet(tileSheet, 8, 0, 32, 32);
			dexterImages[0][12] = new SpriteSheet(tileSheet, 12, 0, 32, 32);
			tileSheet = null;

			tileSheet = new SpriteSheet("mandark.png"); // MANDARK
			dexterImages[1] = new SpriteSheet[16];
			dexterImages[1][0] = new SpriteSheet(tileSheet, 3, 0, 32, 64);
			dexterImages[1][1] = new SpriteSheet(tileSheet, 4, 0, 32, 64);
			dexterImages[1][2] = new SpriteSheet(tileSheet, 5, 0, 32, 64);
			dexterImages[1][3] = new SpriteSheet(tileSheet, 0, 0, 32, 64);
			dexterImages[1][4] = new SpriteSheet(tileSheet, 1, 0, 32, 64);
			dexterImages[1][5] = new SpriteSheet(tileSheet, 2, 0, 32, 64);
			dexterImages[1][6] = new SpriteSheet(tileSheet, 9, 0, 32, 64);
			dexterImages[1][7] = new SpriteSheet(tileSheet, 10, 0, 32, 64);
			dexterImages[1][8] = new SpriteSheet(tileSheet, 11, 0, 32, 64);
			dexterImages[1][9] = new SpriteSheet(tileSheet, 6, 0, 32, 64);
			dexterImages[1][10] = new SpriteSheet(tileSheet, 7, 0, 32, 64);
			dexterImages[1][11] = new SpriteSheet(tileSheet, 8, 0, 32, 64);
			dexterImages[1][12] = new SpriteSheet(tileSheet, 12, 0, 32, 64);
			dexterImages[1][13] = new SpriteSheet(tileSheet, 13, 0, 32, 64);
			dexterImages[1][14] = new SpriteSheet(tileSheet, 14, 0, 32, 64);
			dexterImages[1][15] = new SpriteSheet(tileSheet, 15, 0, 32, 64);
			tileSheet = null;
			System.gc();

			// OTHER IMAGES
			cannonballImage = new SpriteSheet("cannonball.png");
			portraitsImage = new SpriteSheet("portraits.png");
			panelImage = new SpriteSheet("panel.png");
			// The on-screen text images follow the chosen language, so languageIndex must be set
			// before this runs.
			if (languageIndex == 2) {
				anyKeyImage = new SpriteSheet("anykey_ptbr.png");
				exitImage = new SpriteSheet("exit_ptbr.png");
				gameOverImage = new SpriteSheet("gameover_ptbr.png");
				nextImage = new SpriteSheet("next_ptbr.png");
				pausedImage = new SpriteSheet("paused_ptbr.png");
				readyImage = new SpriteSheet("ready_ptbr.png");
				skipImage = new SpriteSheet("skip_ptbr.png");
			} else if (languageIndex == 1) {
				anyKeyImage = new SpriteSheet("anykey_es.png");
				exitImage = new SpriteSheet("exit_es.png");
				gameOverImage = new SpriteSheet("gameover_es.png");
				nextImage = new SpriteSheet("next_es.png");
				pausedImage = new SpriteSheet("paused_es.png");
				readyImage = new SpriteSheet("ready_es.png");
				skipImage = new SpriteSheet("skip_es.png");
			} else {
				anyKeyImage = new SpriteSheet("anykey.png");
				exitImage = new SpriteSheet("exit.png");
				gameOverImage = new SpriteSheet("gameover.png");
				nextImage = new SpriteSheet("next.png");
				pausedImage = new SpriteSheet("paused.png");
				readyImage = new SpriteSheet("ready.png");
				skipImage = new SpriteSheet("skip.png");
			}
			// A missing arrow image only prints a message; the HUD and the right-side layout below
			// use its width.
			try {
				backArrowImage = new SpriteSheet("arrow.png");
			} catch (Exception e) {
				if (backArrowImage == null) {
					System.out.println("Couldn't load arrow.png");
				}
			}

			String wtkProperty = null;
			// The application property "wtk-emulator" makes getGameAction map the emulator's soft
			// key codes.
			wtkProperty = midlet.getAppProperty("microedition.device") != null ? midlet.getAppProperty("microedition.device").trim() : null;
			if (wtkProperty != null && wtkProperty.equals("wtk-emulator")) {
				wtkEmulator = true;
			}
			// With soft keys on the right the arrow moves to the right edge and the two soft-key
			// actions swap, so the left-key menu logic follows the arrow.
			String skPos = midlet.getAppProperty("ms-skPos") != null ? midlet.getAppProperty("ms-skPos").trim() : null;
			if (skPos != null && skPos.equals("1")) {
				arrowOnLeft = false;
				backArrowX = screenWidth - backArrowImage.width;
				int swap = keyLeft;
				keyLeft = keyRight;
				keyRight = swap;
			} else {
				backArrowX = 0;
			}

			System.gc();
			// OTHER STATES
			Player2.setEngine(this);
			Ghost.world = this;
			Bomb.setEngine(this);
			GameScreen2.setEngine(this);

			// CREATE PLAYER
			player = new Player2((byte) 0);
			levelLoaded = true;
			initializing = false;
			repaint();
		} catch (Exception error) {
			error.printStackTrace();
			DexterMidlet.showError("Ex in loadgame: " + error.toString());
		}
	}

	/**
	 * Cells outside the map use outOfBoundsWalkable; inside, the tile id selects the row of
	 * walkable. Example: column -1 with kind 1 gives false, so no kind can leave the map.
	 */
	public final boolean isWalkable(byte kind, int col, int row) {
		return (col < 0) || (row < 0) || (col >= mapWidth) || (row >= mapHeight) ? outOfBoundsWalkable[kind] : walkable[mapTiles[col][row]][kind];
	}

	/**
	 * With full false only the end splash (index 3) is shown, which the splash loop later turns
	 * back into the title. With full true the forms and lists are built and the saved settings are
	 * read. Both paths play track 0 once.
	 */
	private void buildMenus(boolean full) throws Exception {
		removeCommand(gameBackCommand);
		menuActive = false;
		if (!full) {
			loadSplash(3);
		} else {
			initializing = false;
			loadSplash(0);
			repaint();
			SpriteSheet icons = new SpriteSheet("icons.png");
			Image[] mainIcons = new Image[] {
				SpriteSheet.frameAt(icons, 0, 0), // new game
				SpriteSheet.frameAt(icons, 1, 0), // continue
				SpriteSheet.frameAt(icons, 2, 0), // scores
				SpriteSheet.frameAt(icons, 3, 0), // settings
				SpriteSheet.frameAt(icons, 4, 0), // help
				SpriteSheet.frameAt(icons, 5, 0), // about
				SpriteSheet.frameAt(icons, 6, 0) // exit
			};

			Image[] settingIcons = new Image[vibrateSupported ? 3 : 2];
			settingIcons[0] = SpriteSheet.frameAt(icons, 7, 0);
			settingIcons[1] = SpriteSheet.frameAt(icons, 8, 0);
			if (vibrateSupported) {
				settingIcons[2] = SpriteSheet.frameAt(icons, 9, 0);
			}

			// settings-menu
			try {
				RecordStore rs;
				byte[] settings;
				// One-byte settings record with bits 1 music, 2 effects, 4 vibration; the first
				// run stores 7, all on, and vibrationEnabled is still masked by vibrateSupported.
				if ((rs = RecordStore.openRecordStore("settings", true)).getNumRecords() == 0) {
					settings = new byte[1];
					settings[0] = 7;
					if (vibrateSupported) {
						settings[0] |= 4;
					}
					rs.addRecord(settings, 0, 1);
				} else {
					settings = rs.getRecord(1);
				}
				rs.closeRecordStore();
				musicEnabled = (settings[0] & 1) == 1;
				sfxEnabled = (settings[0] & 2) == 2;
				vibrationEnabled = vibrateSupported & (settings[0] & 4) == 4;
			} catch (Exception error) {
			} // end settings-menu

			// help-menu
			helpForm = new Form(TextResources.getString(48));
			helpForm.append(TextResources.getString(53));
			helpForm.addCommand(backCommand);
			helpForm.setCommandListener(this);
			// about-menu
			aboutForm = new Form(TextResources.getString(49));
			aboutForm.append(TextResources.getString(54));
			aboutForm.addCommand(backCommand);
			aboutForm.setCommandListener(this); // end about-screen
			// settings screen
			settingsForm = new Form(TextResources.getString(47));
			// The option order, music then effects then vibration, matches the isSelected indices
			// read on OK.
			String[] choices;
			if (vibrateSupported) {
				choices = new String[] {
					TextResources.getString(55),
					TextResources.getString(56),
					TextResources.getString(57)
				};
			} else {
				choices = new String[] {
					TextResources.getString(55),
					TextResources.getString(56)
				};
			}
			// start selector
			settingsChoices = new ChoiceGroup("", ChoiceGroup.MULTIPLE, choices, settingIcons);
			// Each option toggles independently.
			settingsChoices.setSelectedIndex(0, musicEnabled);
			// Pre-selects each option from the current flags so that OK only counts real changes.
			settingsChoices.setSelectedIndex(1, sfxEnabled);
			if (vibrateSupported) {
				settingsChoices.setSelectedIndex(2, vibrationEnabled);
			}
			settingsForm.append(settingsChoices); // settings screen
			settingsForm.addCommand(settingsOkCommand);
			settingsForm.setCommandListener(this);

			// main menu
			mainMenuList = new List(TextResources.getString(43), List.IMPLICIT, menuLabels, mainIcons);
			mainMenuList.setCommandListener(this);
		}
		playMusic(0, 0);
	}

	/**
	 * Index 1 picks the brand logo for the current language; other indexes use splashImageNames. A
	 * failed load leaves splashImage null. Every call returns the game to state 0.
	 */
	private void loadSplash(int index) {
		if (splashImage != null) {
			splashImage = null;
			System.gc();
		}
		try {
			if (index == 1) {
				if (languageIndex == 2) {
					splashImage = new SpriteSheet("brand_logo_ptbr.png");
				} else if (languageIndex == 1) {
					splashImage = new SpriteSheet("brand_logo_es.png");
				} else {
					// In English by default
					splashImage = new SpriteSheet("brand_logo.png");
				}
			} else {
				splashImage = new SpriteSheet(splashImageNames[index]);
			}
		} catch (Exception error) {
		}
		gameState = 0;
		splashIndex = index;
	}

	/**
	 * Record layout, 11 bytes: level, lives, health, bombs, range, speed, hint flags, then the
	 * score as an int. Continue in handleCommand reads the same order, so both must stay matched.
	 */
	private void saveGame() {
		// The record is saved as record 1, created when the store is empty and overwritten
		// afterwards; any failure is swallowed, leaving the previous save.
		try {
			RecordStore rs = RecordStore.openRecordStore("save", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream stream;
			(stream = new DataOutputStream(baos)).writeByte(levelIndex);
			stream.writeByte(savedLives);
			stream.writeByte(healthLevel);
			stream.writeByte(bombsLevel);
			stream.writeByte(rangeLevel);
			stream.writeByte(speedLevel);
			byte flags = 0; // pending item hints
			if (healthHintPending) {
				flags = 1;
			}
			if (extraBombHintPending) {
				flags = (byte) (flags | 2);
			}
			if (powerHintPending) {
				flags = (byte) (flags | 4);
			}
			if (speedHintPending) {
				flags = (byte) (flags | 8);
			}
			if (boostHintPending) {
				flags = (byte) (flags | 16);
			}
			if (teleporterHintPending) {
				flags = (byte) (flags | 32);
			}
			stream.writeByte(flags);
			stream.writeInt(score);
			byte[] record = baos.toByteArray();
			baos.close();
			stream.close();
			if (rs.getNumRecords() == 0) {
				rs.addRecord(record, 0, record.length);
			} else {
				rs.setRecord(1, record, 0, record.length);
			}
			rs.closeRecordStore();
		} catch (Exception error) {
		} // end save game
	}

	/**
	 * State 0 centres the splash on its background: a 200-pixel image on a 240-pixel screen starts
	 * at x = (240 − 200) >> 1 = 20. State 1 slides the logo across a black screen at transitionX.
	 */
	private void drawSplash(Graphics g) {
		switch (gameState) {
		case 0: { // draw splash screen
			g.setColor(splashBackgroundColors[splashIndex]); // back color
			g.fillRect(0, 0, screenWidth, screenHeight);
			int x = (screenWidth - splashImage.width) >> 1; // current screen
			int y = (screenHeight - splashImage.height) >> 1; // splash logo
			splashImage.draw(g, x, y);
			if (splashIndex == 2 && showSkipHint) {
				anyKeyImage.drawRotated(g, 3, screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT); // press any key
			}
			if (splashIndex == 3) {
				g.setColor(0xff0000); // caption of the end screen
				g.drawString(TextResources.getString(68), screenWidth / 2, 10, Graphics.TOP | Graphics.HCENTER);
			}
			break;
		}

		case 1: { // draw logo
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (transitionX <= screenWidth) {
				splashImage.draw(g, transitionX, 1);
			}
			break;
		}

		} // end switch gamestate
	}

	/**
	 * The player is first reset at (32, 32) and then moved by loadLevel to the start tile it
	 * finds. The camera is centred again inside loadLevel once the new map size is known. The back
	 * command is added to the main menu so the menu can return to a running game.
	 */
	private void startLevel(byte level, byte livesLeft) throws Exception {
		GameScreen2.clearScreens();
		gameState = 5;
		lives = livesLeft;
		levelIndex = level;
		player.reset(32, 32, healthLevel, bombsLevel, rangeLevel, speedLevel);
		centerCamera(player.position[0] + offsetX, player.position[1] + offsetY);
		loadLevel((short) levelIndex);
		mainMenuList.addCommand(gameBackCommand);
		lastStateTime = gameClock;
	}

	/**
	 * Values for a new game; a continue that cannot read its save falls back to these.
	 */
	private void resetGame() {
		healthLevel = 0;
		bombsLevel = 1;
		rangeLevel = 1;
		speedLevel = 1;
		savedLives = 2;
		healthHintPending = true;
		extraBombHintPending = true;
		powerHintPending = true;
		speedHintPending = true;
		boostHintPending = true;
		teleporterHintPending = true;
		score = 0;
		levelIndex = 0;
	}

	/**
	 * Only records the command; gameTick runs handleCommand on the game thread at its next tick,
	 * and a second command before that replaces the first.
	 */
	public final void commandAction(Command c, Displayable dis) {
		pendingCommand = c;
		pendingDisplayable = dis;
	}

	/**
	 * Back returns to the menu, the game back command resumes a paused game, OK stores settings,
	 * and select commands go to the language list or the main menu depending on the current
	 * screen. Exceptions anywhere are dropped.
	 */
	private void handleCommand(Command c) {
		try {
			int changed;
			if (c == backCommand) {
				Display.getDisplay(midlet).setCurrent(mainMenuList);
				return;
			}
			if (c == gameBackCommand) {
				if (gameState == 3) {
					resumeGame();
				}
				Display.getDisplay(midlet).setCurrent(this);
				return;
			}
			if (c == settingsOkCommand) { // save setting
				// changed is 1 when any option differs from its flag; only then are the flags
				// rewritten and stored.
				changed = settingsChoices.isSelected(0) == musicEnabled && settingsChoices.isSelected(1) == sfxEnabled ? 0 : 1;
				if (vibrateSupported) {
					changed |= settingsChoices.isSelected(2) == vibrationEnabled ? 0 : 1;
				}
				if (changed != 0) {
					musicEnabled = settingsChoices.isSelected(0);
					sfxEnabled = settingsChoices.isSelected(1);
					if (vibrateSupported) {
						vibrationEnabled = settingsChoices.isSelected(2);
					}
					try {
						RecordStore rs = RecordStore.openRecordStore("settings", true);
						byte[] settings = new byte[] { 0 };
						if (musicEnabled) {
							settings[0] = (byte) (settings[0] | 1);
						}
						if (sfxEnabled) {
							settings[0] = (byte) (settings[0] | 2);
						}
						if (vibrateSupported && vibrationEnabled) {
							settings[0] = (byte) (settings[0] | 4);
						}
						// Record 1 exists by now because buildMenus adds it when the store is
						// empty.
						rs.setRecord(1, settings, 0, 1);
						rs.closeRecordStore();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Turning music off stops the player; turning it on restarts the title music
					// on the title splash, or the level music while playing or paused, track 8
					// when robots exist and 7 otherwise.
					if (!musicEnabled) {
						stopMusic();
					} else if (gameState == 0 && splashIndex == 2) {
						playMusic(0, 1);
					} else if (gameState == 2 || gameState == 3) {
						if (robots.size() != 0) {
							playMusic(8, 0);
						} else {
							playMusic(7, 0);
						}
					}
				}
				Display.getDisplay(midlet).setCurrent(mainMenuList);
				return;
			}
			if (c != List.SELECT_COMMAND) {
				return;
			}
			// The screen that sent the select command tells the language list apart from the main
			// menu.
			if (!Display.getDisplay(midlet).getCurrent().equals(languageList)) { // not language menu
				String selected = mainMenuList.getString(mainMenuList.getSelectedIndex());
				DataInputStream data = null;
				RecordStore rs = null;

				if (selected.equals(menuLabels[1])) {
					// After a game over, this entry restarts the same level with the lives saved
					// at its start and a zero score; GameScreen2.enabled is off while the level
					// reloads.
					if (gameState == 4) { // retry after game over
						GameScreen2.enabled = false;
						startLevel(levelIndex, savedLives);
						score = 0;
						GameScreen2.enabled = true;
						Display.getDisplay(midlet).setCurrent(this);
						return;
					}
					// Reads fields in the order saveGame writes them; if the store or record is
					// missing, the exception leads to resetGame, so the entry starts a new game.
					try {
						rs = RecordStore.openRecordStore("save", false);
						data = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
						rs.closeRecordStore();
						rs = null;
						levelIndex = data.readByte();
						savedLives = data.readByte();
						healthLevel = data.readByte();
						bombsLevel = data.readByte();
						rangeLevel = data.readByte();
						speedLevel = data.readByte();
						byte flags = data.readByte();
						healthHintPending = (flags & 1) == 1;
						extraBombHintPending = (flags & 2) == 2;
						powerHintPending = (flags & 4) == 4;
						speedHintPending = (flags & 8) == 8;
						boostHintPending = (flags & 16) == 16;
						teleporterHintPending = (flags & 32) == 32;
						score = data.readInt();
					} catch (Exception ex) {
						resetGame();
					}
					if (data != null) {
						data.close();
					}
					if (rs != null) {
						rs.closeRecordStore();
					}
					// From the title splash the logo intro (state 1) plays first and starts the
					// level when done; elsewhere the next tick starts it.
					if (gameState == 0 && splashIndex == 2) {
						gameState = 1;
					} else {
						levelStartPending = true;
					}
					Display.getDisplay(midlet).setCurrent(this);
					return;
				}
				if (selected.equals(menuLabels[0])) {
					resetGame();
					if (gameState == 0 && splashIndex == 2) {
						gameState = 1;
					} else {
						levelStartPending = true;
					}
					Display.getDisplay(midlet).setCurrent(this);
					return;
				}
				if (selected.equals(menuLabels[2])) {
					highScores.showCanvas(mainMenuList);
					return;
				}
				if (selected.equals(menuLabels[3])) {
					Display.getDisplay(midlet).setCurrent(settingsForm);
					return;
				}
				if (selected.equals(menuLabels[4])) {
					Display.getDisplay(midlet).setCurrent(helpForm);
					return;
				}
				if (selected.equals(menuLabels[5])) {
					Display.getDisplay(midlet).setCurrent(aboutForm);
					return;
				}
				if (selected.equals(menuLabels[6])) {
					DexterMidlet.exitApp();
				}
			} else { // select language menu

				// The string table must be loaded before the commands, labels, loadGame and
				// buildMenus, since all of them read strings or languageIndex.
				languageIndex = languageList.getSelectedIndex();
				if (languageIndex == 2) {
					TextResources.loadStrings("/ptbr.bin");
				} else if (languageIndex == 1) {
					TextResources.loadStrings("/es.bin");
				} else {
					TextResources.loadStrings("/local.bin");
				}
				backCommand = new Command(TextResources.getString(52), Command.BACK, 1);
				settingsOkCommand = new Command(TextResources.getString(51), Command.BACK, 1);
				gameBackCommand = new Command(TextResources.getString(52), Command.BACK, 1);
				menuLabels[0] = TextResources.getString(44);
				menuLabels[1] = TextResources.getString(45);
				menuLabels[2] = TextResources.getString(46);
				menuLabels[3] = TextResources.getString(47);
				menuLabels[4] = TextResources.getString(48);
				menuLabels[5] = TextResources.getString(49);
				menuLabels[6] = TextResources.getString(50);
				loadGame();
				buildMenus(true);
				Display.getDisplay(midlet).setCurrent(this);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Reads "<level>.map": two ints for width and height, one tile byte per cell with the column
	 * as the outer loop, an int n followed by n × 4 skipped bytes, then an object count and
	 * objects, each a type byte and UTF number fields. Lists and the boss are cleared first so
	 * nothing from the previous level stays. Errors are reported by showError.
	 */
	private void loadLevel(short level) throws Exception {
		try {
			int y;
			System.gc();
			needsHudRedraw = true;
			ghosts.removeAllElements();
			System.gc();
			robots.removeAllElements();
			System.gc();
			bombs.removeAllElements();
			System.gc();
			turrets.removeAllElements();
			System.gc();
			teleporters.removeAllElements();
			System.gc();
			effects.removeAllElements();
			System.gc();
			markedTiles.removeAllElements();
			System.gc();
			guardian = null;
			System.gc();
			hasExit = false;
			DataInputStream data = new DataInputStream(openResource(level + ".map"));
			// Stored as ints but kept as bytes, so a dimension must fit in a signed byte.
			mapWidth = (byte) data.readInt();
			mapHeight = (byte) data.readInt();
			int i;
			if (mapTiles != null) {
				for (i = 0; i < mapTiles.length; i++) {
					if (mapTiles[i] != null) {
						mapTiles[i] = null;
						System.gc();
					}
				}
				mapTiles = null;
				System.gc();
			}
			if (mapObjects != null) {
				for (i = 0; i < mapObjects.length; i++) {
					if (mapObjects[i] != null) {
						mapObjects[i] = null;
						System.gc();
					}
				}
				mapObjects = null;
				System.gc();
			}
			mapTiles = new byte[mapWidth][mapHeight];
			mapObjects = new byte[mapWidth][mapHeight];
			boolean hasBoostItem = false;
			// -1 marks "no exit"; activateExit does nothing until an exit tile sets these.
			exitPosition[0] = -1;
			exitPosition[1] = -1;
			for (byte col = 0; col < mapWidth; col++) {
				for (y = 0; y < mapHeight; y++) {
					mapTiles[col][y] = data.readByte();
					// 61 marks an empty object slot; breakBlock compares against it.
					mapObjects[col][y] = 61;
					// Tile 20 records the exit position and tile 21 means the level starts with an
					// open exit; both tiles remain in the map.
					switch (mapTiles[col][y]) {
					case 20: {
						exitPosition[0] = (short) (col * 32);
						exitPosition[1] = (short) (y * 32);
						break;
					}
					case 21: {
						hasExit = true;
						break;
					}
					// Items are moved into mapObjects and covered with tile 0, to be revealed
					// later by breakBlock.
					case 43: { // boost item
						// Besides hiding the item, this records that the level has a boost item;
						// turrets built later receive the opposite of this flag.
						mapObjects[col][y] = mapTiles[col][y];
						mapTiles[col][y] = 0;
						hasBoostItem = true;
						break;
					}
					case 44: // bomb power item
					case 45: // extra bomb item
					case 46: // speed item
					case 47: // health item
					case 57: { // extra life item
						mapObjects[col][y] = mapTiles[col][y];
						mapTiles[col][y] = 0;
						break;
					}
					// The start, ghost and player marker tiles only place objects, then become
					// ground through setBackgroundTile.
					case 58: { // player start
						spawnX = (short) (col * 32);
						spawnY = (short) (y * 32);
						player.reset(spawnX, spawnY, healthLevel, bombsLevel, rangeLevel, speedLevel);
						setBackgroundTile(col, y);
						break;
					}
					case 59: { // ghost
						ghosts.addElement(new Ghost(col * 32, y * 32, (byte) 1, (byte) 10));
						setBackgroundTile(col, y);
						break;
					}
					case 60: { // ghost
						ghosts.addElement(new Ghost(col * 32, y * 32, (byte) 0, (byte) 10));
						setBackgroundTile(col, y);
					}
					}
				}
			}
			// skip unused block
			data.skip(data.readInt() * 4);
			// map objects
			int objectCount = data.readInt();
			// Object coordinates are stored in 16-pixel units and doubled into pixels: a stored 24
			// becomes 48.
			for (byte i1 = 0; i1 < objectCount; i1++) {
				switch (data.readByte()) {
				case 0: { // message dialog
					data.readUTF();
					data.readUTF();
					// The first two fields are read and dropped; the third is a string id for the
					// dialog text.
					new Dialog(TextResources.getString(Integer.parseInt(data.readUTF())));
					break;
				}
				case 1: {
					data.readUTF();
					data.readUTF();
					new PopupScreen((byte) Integer.parseInt(data.readUTF()), TextResources.getString(Integer.parseInt(data.readUTF())));
					break;
				}
				case 2: {
					new Shot(Integer.parseInt(data.readUTF()) * 32 / 16, Integer.parseInt(data.readUTF()) * 32 / 16, Integer.parseInt(data.readUTF()));
					break;
				}
				case 3: {
					// The turret position becomes a tile index with one tile added: a stored 48
					// gives (96 + 32) / 32 = 4.
					int dCol = (Integer.parseInt(data.readUTF()) * 32 / 16 + 32) / 32;
					// The remaining fields are read in this fixed order and passed to the turret
					// unchanged.
					int dRow = (Integer.parseInt(data.readUTF()) * 32 / 16 + 32) / 32;
					int shotSpeedExponent = Integer.parseInt(data.readUTF());
					int rotateSpeed = Integer.parseInt(data.readUTF());
					int fireRate = Integer.parseInt(data.readUTF());
					int shotRange = Integer.parseInt(data.readUTF());
					int minimumRange = Integer.parseInt(data.readUTF());
					boolean aimsAtPlayer = Integer.parseInt(data.readUTF()) != 0;
					int hitPoints = Integer.parseInt(data.readUTF());
					turrets.addElement(new GameHelper(dCol, dRow, shotSpeedExponent, rotateSpeed, fireRate, shotRange, minimumRange, hitPoints, aimsAtPlayer, !hasBoostItem));
					break;
				}
				case 4: { // robot
					int ex = Integer.parseInt(data.readUTF()) * 32 / 16; // enemy X position
					int ey = Integer.parseInt(data.readUTF()) * 32 / 16; // enemy Y position
					byte hp = (byte) Integer.parseInt(data.readUTF());
					byte bomb = (byte) Integer.parseInt(data.readUTF());
					byte flame = (byte) Integer.parseInt(data.readUTF());
					// Stored speed is multiplied by 10 before reaching reset.
					byte speed = (byte) (Integer.parseInt(data.readUTF()) * 10);

					Player2 enemy;
					(enemy = new Player2((byte) 1)).reset(ex, ey, hp, bomb, flame, speed);
					// Robots are Player2 objects of type 1 with their own stats.
					robots.addElement(enemy);
					break;
				}
				case 5: { // teleporter
					int px1 = Integer.parseInt(data.readUTF()) * 32 / 16;
					int py1 = Integer.parseInt(data.readUTF()) * 32 / 16;
					int px2 = Integer.parseInt(data.readUTF()) * 32 / 16;
					int py2 = Integer.parseInt(data.readUTF()) * 32 / 16;
					// The source cell becomes teleporter tile 28; the Box keeps the destination in
					// its width and height fields, which onPlayerTile reads as the target
					// position.
					mapTiles[px1 / 32][py1 / 32] = 28;
					teleporters.addElement(new Box(px1, py1, px2, py2));
					break;
				}
				case 6: { // ignored
					Integer.parseInt(data.readUTF());
					Integer.parseInt(data.readUTF());
					Integer.parseInt(data.readUTF());
					break;
				}
				default: {
					// An unknown type stops loading here; the catch below reports it, and the rest
					// of the level is skipped.
					throw new Exception("unknown object");
				}
				}
			}
			data.close();
			System.gc();
			// boss for levels 2 and 5
			if (level == 2) {
				// Only levels 2 and 5 get a guardian, each with its own kind and starting
				// position.
				guardian = new Enemy(this, (byte) 0, 112, 144);
			} else if (level == 5) {
				guardian = new Enemy(this, (byte) 1, 144, 96);
			}
			// The pixel size must be updated before centring, since centerCamera clamps against
			// it.
			updateMapSize();
			centerCamera(player.position[0] + offsetX, player.position[1] + offsetY);
			GameScreen2.suspendAll();
		} catch (Exception ex) {
			DexterMidlet.showError("Ex in loadLevel: " + ex.toString());
		}
	}

	/**
	 * Column 1 and the second-to-last row get their own ground variants: column 1 takes 16, or 18
	 * on that row; other columns take 19, or 17 on that row.
	 */
	private void setBackgroundTile(int col, int row) {
		if (col == 1) {
			if (row == mapHeight - 2) {
				setTile(col, row, 18);
				return;
			} else {
				setTile(col, row, 16);
				return;
			}
		} else {
			if (row == mapHeight - 2) {
				setTile(col, row, 17);
				return;
			} else {
				setTile(col, row, 19);
				return;
			}
		}
	}

	/**
	 * The game thread loop; any exception from a tick is shown by showError and ends the thread.
	 */
	public final void run() {
		pendingKey = -1;
		while (true) {
			try {
				gameTick();
			} catch (Exception error) {
				error.printStackTrace();
				DexterMidlet.showError(error.toString());
				return;
			}
		}
	}

	/**
	 * Each tick does only one of these: a pending command, nothing while the canvas is hidden, the
	 * left soft key, a pending level start, or the work for the current state. The clock advances
	 * 50 per tick while not paused.
	 */
	public final void gameTick() throws Exception {
		if (pendingCommand != null) {
			handleCommand(pendingCommand);
			pendingCommand = null;
			pendingDisplayable = null;
			return;
		}
		if (!isShown()) {
			return;
		}
		// The left soft key opens the menu except during message screens and the intro; after game
		// over or the finished game the score is offered to the high score table first, which
		// shows its own screen when it returns true. Otherwise the key acts as key 5.
		if (pendingKey == keyLeft) {
			pendingKey = -1;
			if (menuActive && gameState != 7 && gameState != 1) {
				if (gameState == 4 || gameState == 8) {
					mainMenuList.removeCommand(gameBackCommand);
					if (highScores.insertScore(score, mainMenuList)) {
						return;
					}
				}
				Display.getDisplay(midlet).setCurrent(mainMenuList);
				return;
			}
			keyPressed(KEY_NUM5);
		}
		effectCounter = 0;
		killsThisTick = 0;
		// The repaint happens while levelStartPending is still set, so the loading sign is on
		// screen during the slow level load.
		if (levelStartPending) {
			repaint();
			serviceRepaints();
			startLevel(levelIndex, savedLives);
			levelStartPending = false;
			return;
		}
		if (gameState <= 1) {
			gameClock += 50L;
			if (gameState == 0) { // state main splash
				if (splashIndex == 2 && pendingKey != -1) {
					// skip to main menu
					menuActive = true;
					// Any key on the title splash opens the menu; earlier splashes cannot be
					// skipped.
					Display.getDisplay(midlet).setCurrent(mainMenuList);
					pendingKey = -1;
					return;
				}
				// With the first increment the clock moves 100 per splash tick, so the 4000 wait
				// lasts 40 ticks.
				gameClock += 50L;
				if (gameClock - lastStateTime >= 4000) {
					// The splash order is 0, 1, then 2, which stays until a key is pressed; the
					// end screen 3 records the score and then returns to 2.
					if (splashIndex == 3) {
						highScores.insertScore(score, this);
						splashIndex = 2;
						loadSplash(splashIndex);
					} else if (splashIndex != 2) {
						++splashIndex;
						loadSplash(splashIndex);
					}
					lastStateTime = gameClock;
					pendingKey = -1;
					repaint();
					serviceRepaints();
				}
				return;

			} else if (gameState == 1) { // logo intro
				// The logo moves screenWidth / 30 per tick: at width 240 it moves 8, passing 240
				// after 31 ticks, then the menu theme stops and the level starts, loading the game
				// first if needed.
				if (transitionX > screenWidth) {
					stopMusicTrack(0); // menu music
					splashImage = null;
					System.gc();
					try {
						if (!levelLoaded) {
							loadGame();
						}
					} catch (Exception exception) {
					}
					startLevel(levelIndex, savedLives);
					return;
				} else {
					transitionX += screenWidth / 30;
					repaint();
					serviceRepaints();
					return;
				}
			}
		} else {
			if (gameState != 3) {
				gameClock += 50L;
			}
			// A message screen may restore state 8 (game finished) when it closes; the end splash
			// then takes over through buildMenus(false).
			if (gameState == 7) {
				updateCutscene();
				if (gameClock - lastBlinkTime >= 400L) {
					blink = !blink;
					lastBlinkTime = gameClock;
				}
				if (gameState == 8) {
					mainMenuList.removeCommand(gameBackCommand);
					try {
						buildMenus(false);
					} catch (Exception ex) {
					}
					lastStateTime = gameClock;
					repaint();
					serviceRepaints();
					return;
				}
			} else if (gameState == 5) { // ready
				// 1500 clock units are 30 ticks of the ready sign before play and music start.
				if (gameClock - lastStateTime >= 1500L) {
					player.resume();
					gameState = 2; // state playing
					lastStateTime = gameClock;
					if (robots.size() != 0) {
						playMusic(8, 0);
					} else {
						playMusic(7, 0);
					}
				}
			} else if (gameState != 3) { // playing
				if (gameState != 4) { // gameover
					if (player.state == 3) { // is dead
						loseLife();
					} else if (hasExit) { // blinking flag
						if (gameClock - lastBlinkTime >= 400L) {
							blink = !blink;
							lastBlinkTime = gameClock;
						}
						// The level ends only when the player's stored position equals the exit
						// tile's origin exactly.
						if (player.position[0] == exitPosition[0] && player.position[1] == exitPosition[1]) {
							completeLevel();
							blink = false;
							return;
						}
					} else if (player.boosted && player.position[0] == exitPosition[0] - 32 && player.position[1] == exitPosition[1]) {
						activateExit();
					}
				} else if (gameClock - gameOverTime >= 1500L) { // gameover
					mainMenuList.removeCommand(gameBackCommand);
					if (!highScores.insertScore(score, mainMenuList)) {
						Display.getDisplay(midlet).setCurrent(mainMenuList);
					}
					gameOverTime = gameClock;
					return;
				}

				// GAME OBJECTS

				int i = 0; // effects animation
				// The index only moves on when the effect is kept, because removing an element
				// shifts the next one into the same index.
				int effectCount = effects.size();
				while (i < effectCount) {
					Effect effect;
					(effect = (Effect) effects.elementAt(i)).tick();
					if (!effect.active) {
						effects.removeElement(effect);
						effectCount--;
					} else {
						i++;
					}
				} // end effects animation

				// The held action is applied every tick, so holding a key keeps moving.
				player.move(pendingKey); // keyHandling

				if (guardian != null) { // boss
					guardian.update();
				}

				int robotCount = robots.size();
				// Robots take their turns after the player and the boss.
				for (i = 0; i < robotCount; i++) { // robots
					((Player2) robots.elementAt(i)).chooseMove();
				}

				for (i = 0; i < ghosts.size(); i++) { // ghosts
					Ghost ghost;
					(ghost = (Ghost) ghosts.elementAt(i)).update(player.position[0],
							player.position[1]);
					// Ghost contact and blast hits are checked for each ghost after it moves: the
					// first kill in a tick scores 20 × 250 = 5000, the second 10000.
					if (ghost.touchesPlayer()) {
						player.takeHit();
					}
					if (ghost.hitByBlast()) {
						killsThisTick++;
						addScore(20 * killsThisTick, ghost.posX, ghost.posY);
						ghost.kill();
					}
				}

				for (i = 0; i < turrets.size(); i++) { // turrets
					((GameHelper) turrets.elementAt(i)).update();
				}

				// Bombs are walked from the end of the list; if an update removes its own bomb,
				// the indexes still to be visited do not shift.
				for (i = (byte) (bombs.size() - 1); i >= 0; i--) {
					Bomb bomb;
					if ((bomb = (Bomb) bombs.elementAt(i)).state == 1) { // exploding bombs

						// Only bombs in state 1 hurt the player, robots and turrets, and each is
						// tested against all of them in this tick.
						if (bomb.hitsBomber(player)) {
							player.takeHit();
						}
						for (byte j = 0; j < robots.size(); j++) { // robots hit by the blast
							Player2 robot = (Player2) robots.elementAt(j);
							if (bomb.hitsBomber(robot)) {
								robot.takeHit();
							}
						}
						for (byte j = 0; j < turrets.size(); j++) { // turrets hit by the blast
							GameHelper turret = (GameHelper) turrets.elementAt(j);
							// The blast test uses a 98-pixel square, the 3×3 tiles around the
							// turret's tile plus one pixel on each side; for tileX 4 it starts at x
							// = 3 × 32 − 1 = 95.
							if (bomb.intersects(
									(turret.tileX - 1) * 32 - 1,
									(turret.tileY - 1) * 32 - 1, 98, 98)) {
								// Each turret is hit once per exploding bomb whose blast reaches
								// its square.
								turret.hit();
							}
						}
					}
					bomb.update();
				}

				// Markers toggle every 300 units, that is every 6 ticks.
				if (gameClock - lastMarkerBlinkTime >= 300L) {
					blinkToggle = !blinkToggle;
					lastMarkerBlinkTime = gameClock;
				} // end objects update

			} // end playing state
			repaint();
			serviceRepaints();
		}
	}

	/**
	 * Opens the exit by turning its tile into 21 and uses up the boost; a level with no exit tile
	 * is left unchanged.
	 */
	public final void activateExit() {
		if (exitPosition[0] != -1) {
			player.boosted = false;
			hasExit = true;
			setTile(exitPosition[0] / 32, exitPosition[1] / 32, 21); // exit
		}
	}

	/**
	 * Layers are drawn in order, each covering the previous: tiles, markers, bombs, player, boss,
	 * ghosts, turrets, robots, score numbers, panel, exit message.
	 */
	public final void paint(Graphics g) {
		// Shows a plain loading sign while the game is loading or a level is about to load.
		if (levelStartPending || initializing) { // initializing
			g.setFont(Font.getDefaultFont());
			g.setColor(0xffffff); // background
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0); // loading sign
			g.drawString("...", getWidth() >> 1, getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
			return;
		}
		if (gameState <= 1) { // splash screens
			drawSplash(g);
			return;
		}
		// Clipping to the view keeps map drawing off the status panel.
		g.setClip(viewX, viewY, viewWidth, viewHeight);
		g.setColor(0);
		g.fillRect(viewX, viewY, viewWidth, viewHeight);
		if (drawMap) { // tiles
			try {
				int startCol, startRow, drawX, drawY, col, row, x, y;
				// The first visible column is the number of whole tiles scrolled off, and drawing
				// starts at the leftover partial offset. Example: mapOffsetX −70 gives startCol 2
				// and drawX −6, so column 2 starts at x −6, which is 64 − 70. A positive centring
				// offset gives column 0 at that offset.
				startCol = Math.abs(mapOffsetX / 32);
				if ((startRow = Math.abs(mapOffsetY / 32)) < 0) {
					startRow = 0;
				}
				if (startCol < 0) {
					startCol = 0;
				}
				drawX = mapOffsetX % 32;
				drawY = mapOffsetY % 32;
				x = drawX;
				for (col = startCol; col < mapTiles.length; col++) { // tile layer
					for (row = startRow, y = drawY; row < mapTiles[0].length; row++) {
						if (mapTiles[col][row] < tileImages.length) {
							tileImages[mapTiles[col][row]].drawRotated(g, x, y,
									Graphics.TOP | Graphics.LEFT);
							// Breaking-block frames are set back to tile 0 after they are drawn,
							// so each lasts one paint.
							if (mapTiles[col][row] >= 25 && mapTiles[col][row] <= 27) {
								mapTiles[col][row] = 0;
							}
						}
						y += 32;
						if (y > viewY + viewHeight) {
							break;
						}
					}
					x += 32;
					if (x > viewX + viewWidth)
						break;
				} // end tile layer
			} catch (Exception error) {
			}

			int tileCount = markedTiles.size(); // tile marker squares
			for (int i = 0; i < tileCount; i++) {
				byte[] tile = (byte[]) markedTiles.elementAt(i);
				// A marker disappears once its item is taken and the tile is no longer 43 or
				// above.
				if (mapTiles[tile[0]][tile[1]] >= 43) {
					if (blinkToggle) {
						g.setColor(0xffffff);
						g.drawRect(tile[0] * 32 + mapOffsetX,
								tile[1] * 32 + mapOffsetY, 31, 31);
					}
				}
			} // end tile markers

			int bombCount = bombs.size(); // bomb blasts
			for (int i = 0; i < bombCount; i++) {
				((Bomb) bombs.elementAt(i)).paint(g);
			} // end bomb blasts

			player.paint(g); // player
			if (guardian != null) {
				guardian.draw(g);
			}

			int ghostCount = ghosts.size(); // ghosts
			for (int i = 0; i < ghostCount; i++) {
				((Ghost) ghosts.elementAt(i)).draw(g);
			} // end ghosts

			int turretCount = turrets.size(); // turrets
			for (int i = 0; i < turretCount; i++) {
				((GameHelper) turrets.elementAt(i)).paint(g);
			} // end turrets

			int robotCount = robots.size(); // robots
			for (int i = 0; i < robotCount; i++) {
				((Player2) robots.elementAt(i)).paint(g);
			} // end robots

			int effectCount = effects.size(); // plus scores and rewards
			for (int i = 0; i < effectCount; i++) {
				Effect effect = (Effect) effects.elementAt(i);
				drawNumber(g, effect.value + "", mapOffsetX + effect.x, mapOffsetY + effect.y);
			} // end plus scores and rewards
			// The clip widens to include the panel for the HUD and the exit message.
			g.setClip(viewX, viewY, viewWidth, viewHeight + panelHeight);
			// the status panel is only redrawn when flagged
			if (needsHudRedraw) {
				panelImage.draw(g, panelX, panelY);
				// The lives icon sits at the panel's right edge, left of the arrow when the arrow
				// is on the right; the stat icons run from the left edge, 33 pixels apart, each
				// count 20 pixels right of its icon.
				int hudX = panelX + panelWidth - 32 - 1;
				// lives
				if (!arrowOnLeft) {
					hudX = hudX - 1 - backArrowImage.width;
				}
				tileImages[57].draw(g, hudX, panelY);
				drawNumber(g, lives + "", hudX + 20, panelY + 18);
				hudX = panelX + 1;
				if (arrowOnLeft) {
					hudX = hudX + 1 + backArrowImage.width;
				}
				tileImages[46].draw(g, hudX, panelY);
				// Speed is shown as step / 20: a step of 20 shows 1 and the capped 40 shows 2.
				drawNumber(g, player.step / 20 + "", hudX + 20, panelY + 18);
				hudX += 33;
				tileImages[44].draw(g, hudX, panelY);
				drawNumber(g, player.bombPower + "", hudX + 20, panelY + 18);
				hudX += 33;
				tileImages[45].draw(g, hudX, panelY);
				drawNumber(g, player.countBombs() + "", hudX + 20, panelY + 18);
				hudX += 33;
				tileImages[47].draw(g, hudX, panelY);
				drawNumber(g, player.health + "", hudX + 20, panelY + 18);
				hudX += 33;
				hudX += 1;
				drawNumber(g, score + "", hudX, panelY + 6);
				if (backArrowImage != null) {
					backArrowImage.drawRotated(g, backArrowX, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
				}
				needsHudRedraw = false;
			} // end draw panel
			// The exit message blinks over the view while the exit is open.
			if (hasExit && blink) {
				exitImage.draw(g, viewX, viewY);
			}
		}

		if (gameState == 7) { // message screens
			((GameScreen2) GameScreen2.screenStack.elementAt(0)).render(g);
			// The top message screen is drawn over the map, with blinking skip and next labels at
			// the top corners.
			if (blink) { // blinking skip/next messages
				g.setClip(viewX, viewY, viewWidth, viewHeight);
				skipImage.draw(g, viewX, viewY);
				nextImage.draw(g, viewWidth - nextImage.width, viewY);
			}
		}

		// Only paused, game over and ready draw a centred sign over the map.
		if (gameState == 2) // playing
			return;
		switch (gameState) {
		case 3: { // pause
			pausedImage.drawRotated(g, screenWidth / 2, viewY + halfViewHeight,
					Graphics.HCENTER | Graphics.VCENTER); // paused

			anyKeyImage.drawRotated(g, screenWidth / 2, viewY + halfViewHeight + 20,
					Graphics.HCENTER | Graphics.TOP); // press any key
			break;
		}

		case 4: { // gameover
			gameOverImage.drawRotated(g, screenWidth / 2, viewY + halfViewHeight,
					Graphics.HCENTER | Graphics.VCENTER); // game over
			break;
		}

		case 5: // ready
			readyImage.drawRotated(g, screenWidth / 2, viewY + halfViewHeight,
					Graphics.HCENTER | Graphics.VCENTER); // ready sign
		}
	}

	public final void keyPressed(int keyCode) {
		// while playing, collect typed digits and compare them with the cheat codes
		if (gameState == 2) {
			// Digits typed while playing build typedCode; it is kept while it is a prefix of a
			// cheat code and emptied when it matches none or matches one fully. Example: 1 then 2
			// gives "12", a prefix of the first code.
			boolean found = false;
			typedCode = typedCode + (keyCode - '0');
			String currentCode = typedCode.toString();
			for (int i = 0; i < cheatCodes.length; i++) {
				if (cheatCodes[i].startsWith(currentCode)) {
					found = true;
					if (cheatCodes[i].equals(currentCode)) {
						typedCode = "";
					}
					break;
				}
			}
			if (!found) {
				typedCode = "";
			}
		}

		// if we are displaying the paused message, any key resumes the game
		if (gameState == 3) {
			// While paused, any key resumes and is not passed on as an action.
			resumeGame();
			return;
		}

		switch (keyCode) {
		case KEY_STAR: // pause key
			if (gameState == 3) {
				resumeGame();
				return;
			}
			pauseGame();
			return;
		default:
			pendingKey = getGameAction(keyCode);
			return;
		}
	}

	private void resumeGame(){

		if (robots.size() != 0) {
			playMusic(8, 0);
		} else {
			playMusic(themeMusicIndex, 1);
		}
		gameState = 2; // set state playing
		lastStateTime = gameClock;
	}

	public final int getGameAction(int keyCode) {
		if (wtkEmulator && keyCode == -6) {
			return keyLeft;
		}
		if (wtkEmulator && keyCode == -7) {
			return keyRight;
		}
		// map letter keys to the numeric keypad
		switch (keyCode) {
		// After the letter keys are turned into keypad codes, the second switch maps them like
		// real keypad keys.
		case 117: {
			keyCode = KEY_STAR;
			break;
		}

		case 106: {
			keyCode = KEY_POUND;
			break;
		}

		case 114: {
			keyCode = KEY_NUM1;
			break;
		}

		case 116: {
			keyCode = KEY_NUM2;
			break;
		}

		case 121: {
			keyCode = KEY_NUM3;
			break;
		}

		case 102: {
			keyCode = KEY_NUM4;
			break;
		}

		case 103: {
			keyCode = KEY_NUM5;
			break;
		}

		case 104: {
			keyCode = KEY_NUM6;
			break;
		}

		case 98: {
			keyCode = KEY_NUM8;
			break;
		}

		case 118: {
			keyCode = KEY_NUM7;
			break;
		}

		case 109: {
			keyCode = KEY_NUM0;
			break;
		}

		case 110: {
			keyCode = KEY_NUM9;
			break;
		}
		}
		// The soft key codes give the same keyLeft and keyRight actions as in the emulator branch.
		switch (keyCode) { // check keyCode again, it may have been converted
		case -6:
			return keyLeft;

		case -7:
			return keyRight;

		case KEY_NUM2: // 50
			return UP;

		case KEY_NUM4: // 52
			return LEFT;

		case KEY_NUM5: // 53
			return FIRE;

		case KEY_NUM6: // 54
			return RIGHT;

		case KEY_NUM8: // 56
			return DOWN;

		// Key 0 is returned as its own key code, so updateCutscene can compare pendingKey with
		// KEY_NUM0 to skip message screens.
		case KEY_NUM0: // 48
			return Canvas.KEY_NUM0;

		default:
			return super.getGameAction(keyCode);
		}
	}

	/**
	 * A release clears the action only if it is the one held, so releasing an older key does not
	 * cancel a newer one.
	 */
	public final void keyReleased(int keyCode) {
		if (getGameAction(keyCode) == pendingKey) {
			pendingKey = -1;
		}
	}

	/**
	 * Only playing and ready become paused, but every call stops the music and resets the state
	 * timer, which also happens when the canvas is hidden from a menu screen.
	 */
	public final void pauseGame() {
		if (gameState == 2 || gameState == 5) {
			pendingKey = -1;
			gameState = 3;
		}
		lastStateTime = gameClock;
		stopMusic();
	}

	/**
	 * With 0 lives left a death makes lives −1, which sets game over, plays the death track and
	 * shows 0; otherwise the player respawns at the start tile with a respawn effect and suspended
	 * message screens.
	 */
	private void loseLife() {
		lives--;
		if (lives < 0) {
			stopMusic();
			playMusic(3, 1);
			lives = 0;
			gameState = 4; // state gameover
		} else {
			new Shot(spawnX, spawnY, 10);
			GameScreen2.suspendAll();
			player.setPosition(spawnX, spawnY);
			player.state = 1; // is new
		}
		needsHudRedraw = true;
		// Both timers start now: the ready and respawn timing use lastStateTime, and the game-over
		// wait counts from gameOverTime.
		lastStateTime = gameClock;
		// gameOverTime starts the 1500-unit wait before leaving the game-over screen.
		gameOverTime = gameClock;
	}

	/**
	 * Stats are carried from the player before the level number advances, so the save made here
	 * resumes at the next level. Speed is step / 40 for player type 0 and step / 20 otherwise.
	 */
	private void completeLevel() throws Exception {
		stopMusic();
		playMusic(6, 1);
		healthLevel = player.health;
		bombsLevel = player.countBombs();
		rangeLevel = player.bombPower;
		speedLevel = (byte) (player.step / (player.playerType == 0 ? 40 : 20));
		savedLives = lives;
		levelIndex++; // nextLevel
		saveGame();
		startLevel(levelIndex, savedLives); // playing
	}

	public final void breakBlock(int col, int row) {
		// effectCounter is zeroed every tick, so blocks broken in the same tick score 250, 500,
		// 750 and so on.
		effectCounter++;
		// The block scores whether or not it hides anything; a hidden item is revealed and marked,
		// otherwise the cell becomes ground.
		addScore(1 * effectCounter, col * 32, row * 32);
		if (mapObjects[col][row] != 61) {
			byte[] tile = new byte[] { (byte) col, (byte) row };
			markedTiles.addElement(tile);
			setTile(col, row, mapObjects[col][row]);
		} else {
			setGroundTile(col, row);
		}
		// Emptying the slot means a second break of the same cell cannot reveal the item again.
		mapObjects[col][row] = 61;
	}

	/**
	 * A cell qualifies only if it is above the last row, walkable for kind 1, and holds no visible
	 * item (id below 43).
	 */
	public final boolean canStandOn(int col, int row) {
		if (row < mapHeight - 1 && isWalkable((byte) 1, col, row) && mapTiles[col][row] < 43) {
			return true;
		}
		return false;
	}

	/**
	 * The mover may be the player or a robot, and any of them collects items; only the player uses
	 * teleporters and gets hint screens. Items score 40 × 250 = 10000, the extra life scores
	 * nothing, and each pickup flags the HUD.
	 */
	public final void onPlayerTile(Player2 mover, int col, int row) {
		switch (mapTiles[col][row]) {
		case 28: { // teleporter
			if (mover == player) {
				playMusic(5, 1);
				int i = 0;
				for (; i < teleporters.size(); i++) {
					Box box;
					// The teleporter whose source is this cell sends the player to the destination
					// kept in its width and height fields.
					if ((box = (Box) teleporters.elementAt(i)).isAt(col * 32, row * 32)) {
						new Shot(box.width, box.height, 20);
						GameScreen2.suspendAll();
						player.setPosition(box.width, box.height);
						break;
					}
				}
				if (teleporterHintPending) {
					teleporterHintPending = false;
					GameScreen2.showMessage(6);
				}
			}
			break;
		}
		case 43: { // boost item
			addScore(40, col * 32, row * 32); // add score
			playMusic(5, 1); // powerups
			setGroundTile(col, row);
			mover.boosted = true;
			if (boostHintPending) {
				boostHintPending = false;
				GameScreen2.showMessage(4);
			}
			needsHudRedraw = true; // refresh object counter
			break;
		}
		case 44: { // bomb power up
			addScore(40, col * 32, row * 32); // add score
			playMusic(5, 1); // play sound
			setGroundTile(col, row);
			mover.bombPower++;
			if (powerHintPending) {
				powerHintPending = false;
				GameScreen2.showMessage(1);
			}
			needsHudRedraw = true; // refresh object counter
			break;
		}
		case 45: { // add bomb to inventory
			addScore(40, col * 32, row * 32); // add score
			playMusic(5, 1); // play sound
			setGroundTile(col, row);
			mover.bombCapacity++;
			if (extraBombHintPending) {
				extraBombHintPending = false;
				GameScreen2.showMessage(2);
			}
			needsHudRedraw = true; // refresh object counter
			break;
		}
		case 46: { // speed up
			addScore(40, col * 32, row * 32); // add score
			playMusic(5, 1); // play sound
			setGroundTile(col, row);
			// One speed pickup from 20 reaches the cap of 40; later pickups keep it at 40.
			mover.step += 20;
			if (mover.step > 40) {
				mover.step = 40;
			}
			if (speedHintPending) {
				speedHintPending = false;
				GameScreen2.showMessage(3);
			}
			needsHudRedraw = true;
			break;
		}
		case 47: { // health
			addScore(40, col * 32, row * 32); // add score
			playMusic(5, 1); // play sound
			setGroundTile(col, row);
			mover.health++;
			if (healthHintPending) {
				healthHintPending = false;
				GameScreen2.showMessage(5);
			}
			needsHudRedraw = true;
			break;
		}
		case 57: { // extra life
			playMusic(5, 1); // play sound
			setGroundTile(col, row);
			lives++;
			needsHudRedraw = true;
			break;
		}
		} // end player object handling
	}

	/**
	 * Takes tile coordinates and returns the first bomb on that cell, or null when there is none.
	 */
	public final Bomb findBombAt(int x, int y) {
		for (int i = 0; i < bombs.size(); i++) {
			Bomb bomb;
			if ((bomb = (Bomb) bombs.elementAt(i)).tileX == x
					&& bomb.tileY == y) {
				return bomb;
			}
		}
		return null;
	}

	/**
	 * Vibrates only when the device supports it and the setting is on; errors are ignored.
	 */
	public static void vibrate(int duration) {
		if (vibrateSupported) {
			try {
				if (vibrationEnabled) {
					display.vibrate(duration);
				}
			} catch (Exception error) {
			}
		}
	}

	/**
	 * Reads each "<name>.mid" from the resource cache, so loadResources must run first; tracks not
	 * found stay flagged as not loaded and playMusic ignores them.
	 */
	private static void loadMusic() {
		musicData = new byte[musicFiles.length][];
		int length = musicFiles.length;
		for (int i = 0; i < length; i++) {
			try {
				musicLoaded[i] = false;
				musicData[i] = findResource(new StringBuffer().append(musicFiles[i]).append(".mid").toString());
				if (musicData[i] != null) {
					musicLoaded[i] = true;
				}
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Releases the current player and clears currentMusicIndex; errors are ignored.
	 */
	private static void stopMusic() {
		try {
			if (musicPlayer != null) {
				musicPlayer.stop();
				musicPlayer.deallocate();
				musicPlayer.close();
				musicPlayer = null;
				currentMusicIndex = -1;
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Only one track plays at a time: a loaded track first stops the current one, even if its own
	 * category is off, then plays if its category is enabled. Example: track 5 (type 0) needs
	 * sfxEnabled and track 7 (type 1) needs musicEnabled. A loop count of 0 plays once.
	 */
	public static void playMusic(int track, int loopCount) {
		int isAcceptableMusicId = track < musicFiles.length ? musicLoaded[track] ? 1 : 0 : 0;
		if (isAcceptableMusicId != 0) {
			try {
				if (!musicLoaded[track]) {
					return;
				}
				stopMusic();
				if (musicTypes[track] == musicType && musicEnabled || musicTypes[track] == sfxType && sfxEnabled) {
					musicPlayer = Manager.createPlayer(new ByteArrayInputStream(musicData[track]), "audio/midi");
					try {
						VolumeControl control;
						if ((control = (VolumeControl) musicPlayer.getControl("VolumeControl")) != null) {
							control.setLevel(musicVolumes[track]);
						}
					} catch (Exception ignored) {
					}
					if (loopCount == 0) {
						musicPlayer.setLoopCount(1);
					} else {
						musicPlayer.setLoopCount(loopCount);
					}
					musicPlayer.start();
					currentMusicIndex = track;
				}
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Stops playback only if the given track is the one playing now.
	 */
	public static void stopMusicTrack(int trackIndex) {
		try {
			if (trackIndex < musicFiles.length && musicLoaded[trackIndex]) {
				if (trackIndex == currentMusicIndex) {
					stopMusic();
					musicPlayer = null;
				}
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Pixel size is taken from the array sizes, 32 pixels per tile.
	 */
	private void updateMapSize() {
		mapPixelWidth = 32 * mapTiles.length;
		mapPixelHeight = 32 * mapTiles[0].length;
	}

	/**
	 * Each axis is either centred when the map fits or clamped to the map edges. Example with
	 * viewWidth 240 and a 640-pixel map: focus 100 gives offset 0, focus 600 (past 520) gives 240
	 * − 640 = −400, and focus 300 gives 120 − 300 = −180.
	 */
	public final void centerCamera(int focusX, int focusY) {
		this.focusX = focusX;
		this.focusY = focusY;
		if (mapPixelWidth <= viewWidth) {
			mapOffsetX = (viewWidth - mapPixelWidth) / 2;
		} else if (this.focusX <= halfViewWidth) {
			mapOffsetX = 0;
		} else if (this.focusX >= mapPixelWidth - halfViewWidth) {
			mapOffsetX = viewWidth - mapPixelWidth;
		} else {
			mapOffsetX = halfViewWidth - this.focusX;
		}
		if (mapPixelHeight <= viewHeight) {
			mapOffsetY = (viewHeight - mapPixelHeight) / 2;
		} else if (this.focusY <= halfViewHeight) {
			mapOffsetY = 0;
		} else if (this.focusY >= mapPixelHeight - halfViewHeight) {
			mapOffsetY = viewHeight - mapPixelHeight;
		} else {
			mapOffsetY = halfViewHeight - this.focusY;
		}
		mapRight = mapOffsetX + mapPixelWidth;
		mapBottom = mapOffsetY + mapPixelHeight;
	}

	/**
	 * The focus always moves; the map only scrolls while it extends past the view edge, and the
	 * offset is clamped so it never goes past zero.
	 */
	public final void scrollLeft(int stepSize) {
		focusX -= stepSize;
		if (mapOffsetX < 0 && mapPixelWidth - focusX > halfViewWidth) {
			mapOffsetX += stepSize;
			if (mapOffsetX > 0) {
				mapOffsetX = 0;
			}
			mapRight = mapOffsetX + mapPixelWidth;
		}
	}

	/**
	 * Scrolls only while map pixels remain right of the view, and is clamped so the map's right
	 * edge never passes the view's right edge.
	 */
	public final void scrollRight(int stepSize) {
		focusX += stepSize;
		if (mapRight > viewWidth && focusX > halfViewWidth) {
			mapOffsetX -= stepSize;
			if (mapOffsetX < viewWidth - mapPixelWidth) {
				mapOffsetX = viewWidth - mapPixelWidth;
			}
			mapRight = mapOffsetX + mapPixelWidth;
		}
	}

	public final void scrollUp(int stepSize) {
		focusY -= stepSize;
		if (mapOffsetY < 0 && mapPixelHeight - focusY > halfViewHeight) {
			mapOffsetY += stepSize;
			if (mapOffsetY > 0) {
				mapOffsetY = 0;
			}
			mapBottom = mapOffsetY + mapPixelHeight;
		}
	}

	public final void scrollDown(int stepSize) {
		focusY += stepSize;
		if (mapBottom > viewHeight && focusY > halfViewHeight) {
			mapOffsetY -= stepSize;
			if (mapOffsetY < viewHeight - mapPixelHeight) {
				mapOffsetY = viewHeight - mapPixelHeight;
			}
			mapBottom = mapOffsetY + mapPixelHeight;
		}
	}

	/**
	 * Updates the top message screen; key 0 clears every screen. Once the stack is empty the state
	 * saved before the messages is restored.
	 */
	private void updateCutscene() {
		if (GameScreen2.state == 1) {
			((GameScreen2) GameScreen2.screenStack.elementAt(0)).update();
			if (pendingKey == Canvas.KEY_NUM0) {
				GameScreen2.clearScreens();
				blink = false;
			}
			if (GameScreen2.screenStack.size() <= 0) {
				gameState = GameScreen2.savedEngineState;
				GameScreen2.state = 0;
				lastStateTime = gameClock;
			}
		}
	}

	/**
	 * The tile id is stored as a byte, so ids must stay below 128.
	 */
	public final void setTile(int col, int row, int tileId) {
		mapTiles[col][row] = (byte) tileId;
	}

	/**
	 * Picks the same ground variants as setBackgroundTile: column 1 and the second-to-last row
	 * have their own tiles.
	 */
	public final void setGroundTile(int col, int row) {
		if (col == 1) {
			if (row == mapHeight - 2) {
				setTile(col, row, 18);
				return;
			} else {
				setTile(col, row, 16);
				return;
			}

		} else {
			if (row == mapHeight - 2) {
				setTile(col, row, 17);
				return;
			} else {
				setTile(col, row, 19);
				return;
			}
		}
	}

	/**
	 * Loads the resource pack that stores all the game's assets (res.pak).
	 * The resource pack is only loaded once. Loading is skipped if the
	 * resource pack has already been loaded.
	 */
	private static void loadResources() throws Exception {
		// The pack starts with a short data offset and a short count, then one entry per resource
		// (UTF name, int offset, short size). The data is then read back to back in entry order,
		// so the pack must store the blobs contiguously in that order right after the table.
		if (resourceNames == null) {
			InputStream inputStream = DexterMidlet.instance.getClass().getResourceAsStream("/res.pak");
			DataInputStream dataInputStream = new DataInputStream(inputStream);
			int dataPosition = dataInputStream.readShort();
			int resourceCount = dataInputStream.readShort();
			resourceNames = new String[resourceCount];
			int[] resourceOffsets = new int[resourceCount];
			int[] resourceSizes = new int[resourceCount];
			for (int i = 0; i < resourceCount; i++) {
				resourceNames[i] = dataInputStream.readUTF();
				resourceOffsets[i] = dataInputStream.readInt() + dataPosition;
				resourceSizes[i] = dataInputStream.readShort();
			}
			resourceData = new byte[resourceSizes.length][];
			for (int i = 0; i < resourceSizes.length; i++) {
				resourceData[i] = new byte[resourceSizes[i]];
				dataInputStream.readFully(resourceData[i]);
			}
			dataInputStream.close();
		}
	}

	/**
	 * Retrieves a resource by name from the in-memory cache.
	 * @param name Name of the resource to retrieve.
	 * @return Byte data associated with the resource <code>name</code>, or <code>null</code> if the resource could not be found.
	 */
	private static byte[] findResource(String name) {
		// A linear search by exact name over the cache, which loadResources must fill before the
		// first call.
		for (int i = 0; i < resourceNames.length; i++) {
			if (name.equals(resourceNames[i])) {
				return resourceData[i];
			}
		}
		return null;
	}

	/**
	 * Opens a resource, and returns an input stream to read its data.
	 * @param name Name of the resource to be opened.
	 * @return An input stream used to read the resource's data.
	 * @throws Exception If the resource does not exist.
	 */
	private static InputStream openResource(String name) throws Exception {
		// Wraps the cached bytes without copying, so each call gets an independent read position
		// over the same array.
		return new ByteArrayInputStream(findResource(name));
	}
}
