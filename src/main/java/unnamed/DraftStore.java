package unnamed;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The folder of PhraseActivity's draft files, one file per draft id.
 */
public final class DraftStore {
    public final File directory;

    public DraftStore(File directory) {
        this.directory = directory;
    }

    /**
     * The draft ids are random UUIDs; any other id (one from a damaged saved state) has no file.
     */
    public File getDraftFile(String id) {
        try {
            if (!UUID.fromString(id).toString().equals(id)) {
                return null;
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
        return new File(directory, id);
    }

    /**
     * Reads an int byte count and that many UTF-8 bytes. A count that does not fit in the file
     * means the file is damaged.
     */
    public static String readString(DataInputStream stream, File file) throws IOException {
        int length = stream.readInt();
        if (length < 0 || length > file.length()) {
            throw new IOException("Damaged phrase draft");
        }
        byte[] bytes = new byte[length];
        stream.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
