/*
 * Keeps a single saved GameState string under "state" in the "game" preferences. Each save stamps
 * the string with the shared GameTimer's time, and load rebuilds it with GameState.restore.
 */
package com.qualafen.solitaire;

import android.content.Context;
import android.content.SharedPreferences;

import game.GameState;

/**
 * Saves the game in progress, with its moves for undo and its time, for the next start to resume.
 * The undo stack is the state's own list of moves, so pushing onto it is a save too.
 */
public class Snapshots {
    private final SharedPreferences preferences;
    private final GameTimer timer;

    public Snapshots(Context context, GameTimer timer) {
        preferences = context.getSharedPreferences("game", Context.MODE_PRIVATE);
        this.timer = timer;
    }

    public void push(GameState state) {
        save(state);
    }

    public void save(GameState state) {
        // The time is copied into the state first, so the saved string carries it and a resumed
        // game goes on from it.
        state.setElapsedTime(timer.getElapsedTime());
        preferences.edit().putString("state", state.save()).apply();
    }

    // The saved game, or null where there is none.
    public GameState load() {
        String saved = preferences.getString("state", null);
        return saved == null ? null : GameState.restore(saved);
    }
}
