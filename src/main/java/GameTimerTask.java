import java.util.TimerTask;

/**
 * A TimerTask that drives the main game loop.
 * It periodically calls the gameTick() method of the GameScreen engine.
 */
public final class GameTimerTask extends TimerTask {

    // A reference to the main game engine instance.
    public GameScreen engine;

    /**
     * Constructor for the GameTimerTask.
     * @param engine The GameScreen engine instance to be updated.
     */
    public GameTimerTask(GameScreen engine) {
        // Holds the engine that the Timer thread ticks.
        this.engine = engine;
    }

    /**
     * The main run method for the timer task.
     * This is called by the Timer at a fixed interval.
     * It tells the game engine to advance one "tick" of game logic.
     */
    public final void run() {
        try {
            // Runs on the Timer thread, not the UI event thread. schedule() uses a fixed delay, so
            // a slow tick pushes later ticks back rather than bunching them.
            engine.gameTick();
        } catch (Exception e) {
            // Catch and print any exceptions that occur during the game tick.
            // An unhandled exception in a TimerTask would stop the game loop.
            e.printStackTrace();
        }
    }
}
