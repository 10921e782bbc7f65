import java.io.InputStream;

/**
 * Opens a data file of the jar. A path without a leading slash is taken from the jar root, the
 * package of this class. stream stays null when the file is missing.
 */
public final class ResourceLoader {

    public InputStream stream;

    public final void openStream(String path) {
        stream = getClass().getResourceAsStream(path);
    }
}
