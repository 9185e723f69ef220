/*
 * Holds the two options in one mutable Options object, read from the "settings" preferences when
 * constructed. Callers change its fields in place and then call save to write them back.
 */
package com.qualafen.solitaire;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player's options, kept in the app's preferences across starts.
 */
public class Settings {
    public static class Options {
        // Draw three cards at a time, from the next deal on.
        public boolean drawThree;
        // Flip cards the other way round.
        public boolean reversedFlip;
    }

    private final SharedPreferences preferences;
    private final Options options = new Options();

    public Settings(Context context) {
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Both options default to false when nothing is stored yet.
        options.drawThree = preferences.getBoolean("drawThree", false);
        options.reversedFlip = preferences.getBoolean("reversedFlip", false);
    }

    public Options getOptions() {
        return options;
    }

    public void save() {
        // apply writes in the background, so save returns without waiting for the disk.
        preferences.edit().putBoolean("drawThree", options.drawThree).putBoolean("reversedFlip", options.reversedFlip).apply();
    }
}
