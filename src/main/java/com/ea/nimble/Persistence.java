/*
 * Each store guards its map with the instance lock. Reads and writes touch only memory, and
 * synchronize writes the whole map to the file with Java object serialization. If reading the file
 * fails, the store starts empty and only logs the error.
 */
package com.ea.nimble;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * Key-value store of one component. Values live in memory; synchronize writes them to the store's
 * file, which is read back when the store is first made in a new process.
 */
public class Persistence {
    public enum Storage {
        CACHE
    }

    private final File m_file;
    private HashMap<String, Serializable> m_values = new HashMap<>();

    Persistence(File file) {
        m_file = file;
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                // The cast is unchecked: the file is expected to hold the map that synchronize
                // wrote.
                m_values = (HashMap<String, Serializable>)in.readObject();
            } catch (Exception e) {
                Log.Helper.LOGE(this, "Unable to read %s: %s", file, e);
            }
        }
    }

    public synchronized boolean hasKey(String key) {
        return m_values.containsKey(key);
    }

    public synchronized Serializable getValue(String key) {
        return m_values.get(key);
    }

    public synchronized boolean getBoolValue(String key) {
        // Absent keys and non-Boolean values read as false.
        return Boolean.TRUE.equals(m_values.get(key));
    }

    public synchronized void setValue(String key, Serializable value) {
        m_values.put(key, value);
    }

    public synchronized void synchronize() {
        // FileOutputStream truncates the file, so each call rewrites it with the current map.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(m_file))) {
            out.writeObject(m_values);
        } catch (Exception e) {
            Log.Helper.LOGE(this, "Unable to write %s: %s", m_file, e);
        }
    }
}
