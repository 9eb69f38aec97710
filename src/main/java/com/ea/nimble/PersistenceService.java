package com.ea.nimble;

import java.io.File;
import java.util.HashMap;

public class PersistenceService {
    private static final HashMap<String, Persistence> s_persistences = new HashMap<>();

    // One store per component and storage, kept in a file in the app's cache folder.
    public static synchronized Persistence getPersistenceForNimbleComponent(String componentId, Persistence.Storage storage) {
        String name = componentId + "." + storage;
        Persistence persistence = s_persistences.get(name);
        if (persistence == null) {
            File dir = ApplicationEnvironment.getComponent().getApplicationContext().getCacheDir();
            persistence = new Persistence(new File(dir, name));
            s_persistences.put(name, persistence);
        }
        return persistence;
    }
}
