/*
 * Shows a one-button alert built from the activity's state: the count of moves on the undo stack
 * and the timer's elapsed time.
 */
package dialog;

import android.app.AlertDialog;

import com.qualafen.solitaire.MainActivity;
import com.qualafen.solitaire.R;

/**
 * Tells the player the game is won, with the moves and the time it took.
 */
public class WinDialog {
    public static void show(MainActivity activity) {
        // Whole seconds, then split into minutes and seconds: 125000 ms gives 2 and 5.
        long seconds = activity.getTimer().getElapsedTime() / 1000;
        new AlertDialog.Builder(activity)
                .setTitle(R.string.won)
                .setMessage(activity.getString(R.string.won_message, activity.getGameState().getMoves().size(), seconds / 60, seconds % 60))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
