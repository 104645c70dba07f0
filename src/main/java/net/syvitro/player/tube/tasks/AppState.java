package net.syvitro.player.tube.tasks;

import android.util.SparseArray;

/**
 * One process-wide store of numbered slots, used from the main thread:
 * 0 the device library (List of Song, no ads), 1 the kind of list playing (Integer: 0 songs tab,
 * 1 album, 2 artist, 3 Favorites, 4 user playlist, -1 none), 2 the QueryParams of the current
 * song, 3 the songs tab's queue (List of Song). A slot never written reads as null.
 */
public class AppState {

    private static AppState instance;
    private final SparseArray<Object> slots = new SparseArray<>();

    private AppState() {
    }

    public static AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    public Object get(int key) {
        return slots.get(key);
    }

    public void put(int key, Object value) {
        slots.put(key, value);
    }
}
