import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Manages the display and persistence of high scores.
 * This canvas shows a list of the top scores and handles the logic for
 * saving a new high score.
 */
public final class HighScoreCanvas extends Canvas implements CommandListener {

    // A reference to the main MIDlet for display management.
    public DexterMidlet midlet;

    // Commands for interacting with the high score screen.
    private Command okCommand = new Command(TextResources.getString(51), Command.BACK, 1);
    /**
     * Both commands share type BACK and priority, so commandAction tells them apart by identity.
     * okCommand is only added to the name form, and backCommand only to this canvas.
     */
    private Command backCommand = new Command(TextResources.getString(52), Command.BACK, 1);

    // A reference to the screen that was active before this one, to return to it.
    public Displayable previous = null;

    // Arrays to hold the names and scores of the high score entries.
    public String[] names;
    /**
     * Parallel to names, highest first; insertScore keeps the order descending.
     */
    public int[] scores;

    // A text field for the user to enter their name when they achieve a high score.
    public TextField nameField;
    // The index in the high score list where a new score has been inserted.
    public int insertIndex;
    // The default name for a player.
    public String playerName = TextResources.getString(58);

    // The background image for the high score screen.
    public SpriteSheet background;

    /**
     * Constructor for the HighScoreCanvas.
     * @param midlet The main application instance.
     * @throws Exception if the record store cannot be accessed.
     */
    public HighScoreCanvas(DexterMidlet midlet) throws Exception {
        this.midlet = midlet;
        addCommand(backCommand);
        setCommandListener(this);

        // Initialize arrays to hold the top 4 scores.
        names = new String[4];
        scores = new int[4];

        // Initialize scores with 0 and default names.
        for (int i=0; i < 4; i++) {
            scores[i] = 0;
            // These defaults remain if the record store cannot be read.
            names[i] = TextResources.getString(58);
        }

        // Load the high scores from the device's persistent storage (Record Store).
        try {
            // The store holds exactly one record, id 1. It contains four pairs of int score and
            // UTF name, highest first, then the last entered player name as UTF. The reader and
            // both writers must keep this order.
            RecordStore store = RecordStore.openRecordStore("Dexter HighScore", true);
            // If the record store is new or corrupt, reset it.
            if (store.getNumRecords() != 1) {
                // Any count other than one, including zero for a fresh store, recreates the store
                // so its single record gets id 1, which getRecord(1) and setRecord(1, ...) rely
                // on.
                store.closeRecordStore();
                RecordStore.deleteRecordStore("Dexter HighScore");
                store = RecordStore.openRecordStore("Dexter HighScore", true);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream serializer = new DataOutputStream(baos);

                // Write default high scores and player name to the new record.
                for (int i=0; i < 4; i++) {
                    serializer.writeInt(0);
                    serializer.writeUTF(TextResources.getString(58));
                }
                serializer.writeUTF(playerName);
                byte[] buffer = baos.toByteArray();
                store.addRecord(buffer, 0, buffer.length);
                store.closeRecordStore();
                serializer.close();
                // The arrays already hold the defaults that were just written, so there is nothing
                // to read back.
                return;
            }
            // Read the saved high scores from the record store.
            ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(1));
            DataInputStream deserializer = new DataInputStream(bais);
            for (int i=0; i < 4; i++) {
                scores[i] = deserializer.readInt();
                names[i] = deserializer.readUTF();
            }
            playerName = deserializer.readUTF();

            store.closeRecordStore();
            deserializer.close();

        } catch (Exception e) {
            // Catch and print any exceptions during record store access.
            System.out.println(e.toString());
            // Entries read before a failure are kept; the rest keep their defaults.
            e.printStackTrace();
        }
    }

    /**
     * Handles commands from the user.
     */
    public final void commandAction(Command c, Displayable d) {
        // If the 'OK' command is pressed on the name entry screen.
        if (c == okCommand) {
            try {
                // Save the new high score and player name to the record store.
                playerName = nameField.getString();
                // insertIndex comes from the latest insertScore call. The entered name also
                // becomes the default offered at the next prompt.
                names[insertIndex] = playerName;

                RecordStore store = RecordStore.openRecordStore("Dexter HighScore", true);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream serializer = new DataOutputStream(baos);
                for (byte i=0; i < 4; i++) {
                    serializer.writeInt(scores[i]);
                    serializer.writeUTF(names[i]);
                }
                serializer.writeUTF(playerName);
                byte[] buffer = baos.toByteArray();
                // Overwrites record 1, which the constructor creates whenever the store opened
                // successfully.
                store.setRecord(1, buffer, 0, buffer.length);
                store.closeRecordStore();
                serializer.close();

            } catch (Exception e) {
                System.out.println(e.toString());
                e.printStackTrace();
            }
            // After saving, return to the high score canvas to show the updated list.
            Display.getDisplay(midlet).setCurrent(this);
        // If the 'Back' command is pressed on the high score screen.
        } else if (c == backCommand) {
            // Return to the previous screen.
            Display.getDisplay(midlet).setCurrent(previous);
        }
    }

    /**
     * Paints the high score list onto the screen.
     */
    public final void paint(Graphics g) {
        // The title sits at y 55, then four rows start at y 80 and are spaced 16 px apart: 80, 96,
        // 112, 128.
        int baseY = 55;

        // Draw the background.
        if (background != null) {
            background.drawRotated(g, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            Dialog.drawBackground(g);
        }

        // Draw the title.
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.setColor(0);
        g.drawString(TextResources.getString(46), getWidth() / 2, baseY, Graphics.TOP | Graphics.HCENTER);

        baseY += 25;
        // setColor ignores the top byte, so this is black, like the title.
        g.setColor(0xFF000000);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        // Draw each of the high score entries.
        for (byte i=0; i < 4; i++) {
            g.drawString(String.valueOf(i + 1) + ". " + names[i], 55, baseY, Graphics.TOP | Graphics.LEFT);
            g.drawString(scores[i] + "", getWidth() - 55, baseY, Graphics.TOP | Graphics.RIGHT);
            baseY += 16;
        }
    }

    /**
     * Inserts a new score into the high score list if it's high enough.
     * @param newScore The new score to check.
     * @param prevScreen The screen to return to after the name entry.
     * @return true if the score was a high score and prompted for a name, false otherwise.
     */
    public final boolean insertScore(int newScore, Displayable prevScreen) {
        previous = prevScreen;
        // The comparison is strict, so a score equal to an existing entry ranks below it. A score
        // not above the fourth entry is rejected.
        for (byte i=0; i < 4; i++) {
            // If the new score is greater than a score in the list...
            if (newScore > scores[i]) {
                // ...shift all lower scores down one spot.
                for (byte j=3; j > i; j--) {
                    scores[j] = scores[j-1];
                    names[j] = names[j-1];
                }
                // Insert the new score and remember its position.
                insertIndex = i;
                // names[i] still holds the shifted-down name until the OK command overwrites it.
                scores[i] = newScore;

                // Create a form to ask the user for their name.
                Form nameInputForm = new Form(TextResources.getString(59));
                // Fills the two %U placeholders of string 60 in order: the 1-based rank, then the
                // score.
                String[] args = { String.valueOf(i + 1), String.valueOf(newScore) };
                String hsString = TextResources.formatString(60, args);
                // Allows at most 6 characters, prefilled with the last entered name.
                nameField = new TextField(hsString, playerName, 6, TextField.ANY);
                nameInputForm.append(nameField);
                nameInputForm.addCommand(okCommand);
                nameInputForm.setCommandListener(this);
                // Display the form.
                Display.getDisplay(midlet).setCurrent(nameInputForm);
                // Return true to indicate a high score was achieved.
                return true;
            }
        }
        // Return false if the score was not high enough to be in the top 4.
        return false;
    }

    /**
     * Shows the high score canvas.
     * @param previousScreen The screen to return to.
     */
    public final void showCanvas(Displayable previousScreen) {
        previous = previousScreen;
        Display.getDisplay(midlet).setCurrent(this);
    }
}
