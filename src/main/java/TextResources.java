import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Strings are looked up by their position in the resource file, so indices used in code must match
 * the file's order.
 */
public final class TextResources {

    // Static string array to hold all loaded text resources.
    public static String[] strings;

    // Singleton instance of the TextResources class.
    public static TextResources instance = null;

    /**
     * Constructor; registers this object as the singleton instance.
     */
    public TextResources() {
        // Assign the instance to this object.
        instance = this;
    }

    /**
     * Loads all text strings from a resource file.
     * @param resourcePath The path to the resource file.
     * @return The number of strings successfully loaded.
     * @throws Exception if the resource file cannot be found or read.
     */
    public static int loadStrings(String resourcePath) throws Exception {

        // Create a new instance to ensure the singleton is initialized.
        new TextResources();
        // Clear any previously loaded strings.
        strings = null;
        DataInputStream dis = null;

        // Open the resource file as an input stream.
        InputStream is = instance.getClass().getResourceAsStream(resourcePath);
        // The expected format is an int count followed by that many strings in DataOutputStream
        // UTF form. A missing resource makes the first read throw to the caller.
        dis = new DataInputStream(is);

        try {
            // Read the total number of strings from the beginning of the file.
            int stringCount = dis.readInt();
            // The array is published before it is filled, so after a failed read the later entries
            // stay null.
            strings = new String[stringCount];

            // Read each string and store it in the array.
            for (int i = 0; i < strings.length; i++) {
                strings[i] = dis.readUTF();
            }
        } finally {
            // Close the stream, after a failed read too.
            dis.close();
        }

        return strings.length;
    }

    /**
     * Retrieves a string from the loaded resources by its index.
     * @param index The index of the desired string.
     * @return The string at the specified index.
     */
    public static String getString(int index) {
        // Indices past the end return a placeholder naming the index. A negative index still
        // throws, and strings must already be loaded.
        if (index < strings.length) {
            return strings[index];
        }
        else
            return "No text: " + index;
    }

    /**
     * Replaces occurrences of the placeholder "%U" in a string with supplied values.
     * @param index The index of the base string to format.
     * @param args An array of strings to substitute into the format.
     * @return The formatted string.
     */
    public static String formatString(int index, String[] args) {
        String result = getString(index);
        // Each argument replaces the next remaining %U from the left. Example: "Rank %U: %U" with
        // {"2", "150"} gives "Rank 2: 150". Extra arguments are ignored, and unfilled placeholders
        // stay.
        if (args.length == 1) {
            result = replaceFirst(result, "%U", args[0]);
        } else {
            for (int i = 0; i < args.length; i++) {
                result = replaceFirst(result, "%U", args[i]);
            }
        }
        return result;
    }

    /**
     * Replaces the first occurrence of a substring within a string.
     * @param str The string to search within.
     * @param from The substring to be replaced.
     * @param to The replacement substring.
     * @return The modified string.
     */
    private static String replaceFirst(String str, String from, String to) {
        String out = null;
        int pos = 0;
        if ((pos = str.indexOf(from)) >= 0) {
            // Each search restarts at index 0, so an argument that itself contains %U is matched
            // by the next replacement.
            out = str.substring(0, pos) + to + str.substring(pos + from.length());
        } else {
            out = str;
        }
        return out;
    }
}
