/*
 * A single static listener slot: setListener replaces any earlier listener, and post calls it at
 * once on the caller's thread when one is set.
 */
package com.qualafen.solitaire.logic;

/**
 * Tells the listener, MainActivity, that a move was made or the game won.
 */
public class GameEvent {
    public enum Event { MOVED, WON }

    public interface Listener {
        void onGameEvent(Event event);
    }

    private static Listener listener;

    public static void setListener(Listener listener) {
        GameEvent.listener = listener;
    }

    public static void post(Event event) {
        if (listener != null) {
            listener.onGameEvent(event);
        }
    }
}
