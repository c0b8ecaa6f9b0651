import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * An abstract class that serves as the base for all in-game pop-up screens (dialogs).
 * This pattern allows for a stack of modal screens
 * and handles suspending and resuming the main game.
 */
public abstract class GameScreen2 {

    // 1 while the game is suspended for pop-up screens.
    public static int state = 0;
    // A stack to manage nested pop-up screens.
    public static Vector screenStack = new Vector();
    // Reference to the main game engine.
    public static GameScreen engine;
    // Stores the engine's state before suspending for a pop-up.
    public static byte savedEngineState;
    // A static flag to globally enable/disable pop-ups.
    public static boolean enabled = true;

    /**
     * Constructor for the base screen.
     * Adds the new screen to the static stack.
     */
    public GameScreen2() {
        // Constructing a screen appends it to the end of the queue. The screen at index 0 is the
        // active one, so screens show in creation order, not last-in-first-out. A new screen is
        // not activated until a suspension occurs or an earlier screen closes.
        screenStack.addElement(this);
    }

    /**
     * Sets the static reference to the main game engine.
     * @param engine The GameScreen instance.
     */
    public static void setEngine(GameScreen engine) {
        GameScreen2.engine = engine;
    }

    /**
     * Displays a message as a pop-up screen, suspending the game.
     * Creates the dialogs belonging to the provided message code.
     * @param code The integer code corresponding to the message to display.
     */
    public static void showMessage(int code) {
        // When disabled, no screen is created and the game is not suspended.
        if (!enabled) {
            return;
        }

        // Select the dialog to show based on the message code.
        switch (code) {
            case 1:
                new PopupScreen(0, TextResources.getString(41));
                break;
            case 2:
                new PopupScreen(0, TextResources.getString(39));
                break;
            case 3:
                new PopupScreen(0, TextResources.getString(42));
                break;
            case 4:
                new PopupScreen(0, TextResources.getString(37));
                break;
            case 5:
                new PopupScreen(0, TextResources.getString(40));
                break;
            case 6:
                new PopupScreen(0, TextResources.getString(38));
                break;
            case 7:
                new PopupScreen(1, TextResources.getString(14));
                break;
            case 8:
                new PopupScreen(1, TextResources.getString(24));
                break;
            case 9:
                new PopupScreen(0, TextResources.getString(25));
                break;
            case 10:
                new PopupScreen(1, TextResources.getString(34));
                break;
            case 11:
                new PopupScreen(0, TextResources.getString(35));
                // Code 11 queues two screens, shown one after the other.
                new Dialog(TextResources.getString(36));
                break;
        }

        // If not already in a suspended state, perform the suspension.
        if (state != 1) {
            // Only the first message while not suspended activates a screen and saves the state;
            // later ones wait in the queue, so savedEngineState is never overwritten with 7 here.
            // Codes outside 1 to 11 add no screen, so this relies on one already being queued.
            GameScreen2 topScreen = (GameScreen2) screenStack.elementAt(0);
            topScreen.activate();
            savedEngineState = engine.gameState;
            engine.gameState = 7;
            // Drops any key pending at the moment of suspension.
            GameScreen.pendingKey = -1;
            state = 1;
        }
    }

    /**
     * Suspends the game and shows the first pending screen.
     */
    public static void suspendAll() {
        // With an empty queue nothing changes, state included.
        if (screenStack.size() > 0) {
            GameScreen2 topScreen = (GameScreen2) screenStack.elementAt(0);
            topScreen.activate();
            savedEngineState = engine.gameState;
            engine.gameState = 7;
            GameScreen.pendingKey = -1;
            state = 1;
        }
    }

    /**
     * Clears all pop-up screens from the stack.
     */
    public static void clearScreens() {
        if (state == 1 && screenStack.size() > 0) {
            // Only the active screen gets close(); the rest are dropped without it. close() may
            // activate the next screen before the queue is emptied below.
            GameScreen2 screen = (GameScreen2) screenStack.elementAt(0);
            screen.close();
        }
        screenStack.removeAllElements();
        state = 0;
        // Re-center the camera on the player, including the camera offset.
        engine.centerCamera(engine.player.position[0] + engine.offsetX,
                engine.player.position[1] + engine.offsetY);
    }

    /**
     * Handles the logic for closing the currently active screen.
     */
    public void close() {
        // Removal is by identity, so closing a screen not in the queue still flags the HUD for
        // redraw.
        engine.needsHudRedraw = true;
        GameScreen2.screenStack.removeElement(this);
        System.gc();
        if (GameScreen2.screenStack.size() > 0) {
            // Activate the next screen on the stack.
            GameScreen2 dialogView = (GameScreen2) GameScreen2.screenStack.elementAt(0);
            dialogView.activate();
        }
    }

    /**
     * Called when the screen becomes the active one.
     */
    public abstract void activate();

    /**
     * Called once a tick while the screen is the active one.
     */
    public abstract void update();

    public abstract void render(Graphics g);
}
