/*
 * Saves and loads single objects with Java serialization, one file per key, so a value outlasts
 * the process; get and put print every error and never throw.
 */
package persistence;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps Java-serialized values, one file per key in the app's files folder.
 */
public class KeyValueStore {

    public enum StorageLocation {
        Persistent
    }

    private final Context context;

    public KeyValueStore(Context context) {
        this.context = context;
    }

    /**
     * Null when nothing is stored under the key, or when the stored value no longer reads.
     */
    public Object get(String key, StorageLocation location) {
        // The key is used as the file name, so it must be a valid name in that folder.
        File file = new File(context.getFilesDir(), key);
        if (!file.exists())
            return null;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // A stored null also reads back as null, so a caller cannot tell it from a missing
            // key.
            return in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void put(String key, Object value, StorageLocation location) {
        // Replaces any earlier file for the key; the value must be Serializable throughout, or the
        // write fails and is only printed.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), key)))) {
            out.writeObject(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
