/*
 * Loads every raw sound resource once into one shared SoundPool and plays them by file name; play
 * does nothing until init has run.
 */
package sound;

import android.content.Context;
import android.media.SoundPool;

import com.qualafen.solitaire.R;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the sounds kept in res/raw by their file names, such as "click.mp3".
 */
public class SoundPlayer {
    private static SoundPool pool;
    private static final Map<String, Integer> sounds = new HashMap<>();

    // Loads every sound, ahead of its first play.
    public static void init(Context context) {
        pool = new SoundPool.Builder().setMaxStreams(4).build();
        try {
            // Each R.raw field is one resource, keyed by its field name, which carries no file
            // extension.
            for (Field field : R.raw.class.getFields()) {
                sounds.put(field.getName(), pool.load(context, field.getInt(null), 1));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    // pan runs from -1 (left) to 1 (right).
    public static void play(String name, boolean loop, float volume, float pan, float rate) {
        // Strips the extension, so "click.mp3" finds "click"; a name without a dot throws, as
        // lastIndexOf gives -1.
        Integer sound = sounds.get(name.substring(0, name.lastIndexOf('.')));
        if (pool != null && sound != null) {
            // Pan lowers only the far side: pan 0.5 gives the left channel half the volume and the
            // right the full volume; a loop count of -1 repeats until stopped.
            pool.play(sound, volume * Math.min(1f, 1f - pan), volume * Math.min(1f, 1f + pan), 1, loop ? -1 : 0, rate);
        }
    }
}
