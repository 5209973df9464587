package com.melvarel.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;

/**
 * Internal storage management (preferences or object storage)
 */
class StorageManager {
    /** Initialize a file-based object input stream */
    static ObjectInput openObjectInput(FileInputStream is) throws Exception {
        return new ObjectInputStream(is);
    }

    /** Reads the object with the given name. Forces synchronous read. */
    static Object readStoredObject(Context context, String name) throws Exception {
        Object o = null;

        File file = context.getFileStreamPath(name);
        // A missing file is not an error: the method returns null so callers can treat "never
        // stored" the same as "stored null".
        if (file != null && file.exists()) {
            FileInputStream is = context.openFileInput(name);

            // An exception from deserialization propagates to the caller once the file is closed.
            try {
                ObjectInput oi = openObjectInput(is);
                o = oi.readObject();
                oi.close();
            } finally {
                is.close();
            }
        }
        return o;
    }

    /** Create a file writer object. */
    FileWriter newFileWriter() {
        return new FileWriter();
    }

    /** Create a file reader object. */
    FileReader newFileReader() {
        return new FileReader();
    }

    /** Writes a named object to storage through a file writer. */
    @SuppressWarnings("WeakerAccess")
    void writeObject(Context context, String name, Object o) {
        FileWriter writer = newFileWriter();
        writer.execute(context, name, o);
    }

    /** Reads the object with the given name through a file reader, and returns it through the callback. */
    @SuppressWarnings("WeakerAccess")
    void readObjectAsync(Context context, String name, GlobalCallback callback) {
        FileReader reader = newFileReader();
        reader.execute(context, name, callback);
    }

    /** Reads the object with the given name synchronously. */
    @SuppressWarnings("SameParameterValue")
    Object loadObject(Context context, String name) throws Exception {
        return readStoredObject(context, name);
    }

    /** Get SharedPreferences */
    @SuppressWarnings("WeakerAccess")
    SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("MelvarelSDK", Context.MODE_PRIVATE);
    }

    /** Persistently save key-value preferences */
    @SuppressWarnings("WeakerAccess")
    void savePreference(Context context, String key, String value) {
        SharedPreferences preferences = getPreferences(context);
        // The value is logged in full, so anything passed here ends up in debug output.
        SMLog.d("SM_SDK", "Saving " + key + ": " + value);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        // apply() writes to disk in the background; a read right after sees the new value in
        // memory, but a crash before the flush can lose it.
        editor.apply();
    }

    /** Get a preference previously set with {@link #savePreference} */
    @SuppressWarnings("WeakerAccess")
    String getPreference(Context context, String key) {
        SharedPreferences preferences = getPreferences(context);
        // Absent keys come back as "" rather than null, so callers can call equals on the result
        // without a null check.
        return preferences.getString(key, "");
    }
}
