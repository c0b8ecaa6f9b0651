import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The main MIDlet class for the DEXTER game.
 * This class serves as the application's entry point, managing the overall
 * lifecycle according to the MIDP specification. It initializes
 * the main GameScreen engine and the game timer.
 */
public class DexterMidlet extends MIDlet {
    // A static reference to this MIDlet instance, used for global access to the app's context (like Display).
    public static DexterMidlet instance = null;

    // The main engine that handles all game logic and rendering.
    public GameScreen engine;

    // The timer utility and task used to drive the game loop.
    public GameTimerTask updateTask;
    /**
     * Stays null until startApp schedules the loop, which is why destroyApp checks it before
     * cancelling.
     */
    public Timer timer = null;

    /**
     * Called by the application management software when the MIDlet is started.
     * Initializes the game engine and timer.
     */
    public void startApp() {
        // Ensure this initialization logic runs only once.
        if (instance == null) {
            // Store the instance for global access.
            instance = this;
            // The instance guard means a restart after pauseApp skips this block, so the engine
            // and timer are built only once per MIDlet.
            try {
                // Instantiate the main game engine, passing a reference to this MIDlet.
                engine = new GameScreen(this);

                // Runs before the timer exists, so no tick can reach the engine ahead of this
                // call.
                engine.showLanguageMenu();

                // Create the timer task that calls the engine's update method.
                updateTask = new GameTimerTask(engine);
                // Create a timer to manage the task.
                timer = new Timer();

                // Schedule the game loop to run every 50 milliseconds (20 frames per second).
                timer.schedule(updateTask, 0, 50);
            } catch (Exception e) {
                // If an error occurs during startup, print it and show an alert to the user.
                e.printStackTrace();
                // instance is already assigned above, so showError can get this MIDlet's Display.
                showError(e.toString());
            }
        }
    }

    /**
     * Called by the application management software to allow the MIDlet to perform
     * cleanup operations before being terminated.
     * @param unconditional If true, the MIDlet must clean up and release all resources.
     */
    public void destroyApp(boolean unconditional) {
        // Cancel the timer to stop the game loop and release its resources.
        if (instance.timer != null) {
            // Cancelling stops later ticks; a tick already running is allowed to finish.
            instance.timer.cancel();
        }

        // Clear the static instance reference.
        instance = null;
    }

    /**
     * Called by the application management software when the MIDlet is paused
     * (e.g., an incoming phone call).
     */
    public void pauseApp() {
        // If startup failed before engine was assigned, engine is null here and that exception is
        // swallowed with the rest.
        try {
            // Instruct the engine to pause the game.
            engine.pauseGame();
            engine.hideFlag = false;
        } catch (Exception e) {
            // Exceptions during pause are ignored.
        }
    }

    /**
     * A static utility method to cleanly shut down the application.
     */
    public static void exitApp() {
        // Valid only while the MIDlet is live, because destroyApp sets instance to null.
        // Call the final notifyDestroyed() method to inform the AMS that the MIDlet is being destroyed.
        instance.notifyDestroyed();
    }

    /**
     * A utility method to display a standard error message to the user.
     * @param errorMessage The text of the error to display.
     */
    public static void showError(String errorMessage) {
        // Create a standard Alert panel to show the error.
        Alert alert = new Alert("An exception has occured");
        alert.setString(errorMessage);
        alert.setType(AlertType.ERROR);
        // Keep the alert until the user dismisses it.
        alert.setTimeout(Alert.FOREVER);

        // Get the display for this application and set the alert as the current screen.
        Display display = Display.getDisplay(instance);
        display.setCurrent(alert);
    }
}
