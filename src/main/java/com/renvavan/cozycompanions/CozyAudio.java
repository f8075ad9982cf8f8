/*
 * Plays short optional sounds through one SoundPool shared by the whole process and created
 * lazily. prepare loads the click, pat and reward assets, and play checks the sound settings, the
 * ringer mode and load state before playing. All shared state is guarded by the class lock, and
 * every runtime failure is swallowed.
 */
package com.renvavan.cozycompanions;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;
import java.util.HashSet;

final class CozyAudio {
    private static SoundPool pool;
    private static final HashMap<String, Integer> ids = new HashMap<>();
    /**
     * Holds the sample ids that finished loading; loads run in the background, so a play that
     * comes right after prepare may be skipped.
     */
    private static final HashSet<Integer> ready = new HashSet<>();

    static synchronized void prepare(Context context) {
        try {
            prepareInternal(context);
        } catch (RuntimeException ignored) {
            // Audio setup failures are ignored; sounds are optional.
        }
    }

    private static void prepareInternal(Context context) {
        // The pool is built once; later calls return at once.
        if (pool != null) return;
        pool = new SoundPool.Builder().setMaxStreams(3)
            .setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
        pool.setOnLoadCompleteListener((loaded, id, status) -> {
            // Status 0 means the load succeeded; the callback takes the class lock because it can
            // run outside play and prepare.
            if (status == 0) synchronized (CozyAudio.class) { ready.add(id); }
        });
        for (String name : new String[] { "click", "pat", "reward" }) {
            try (AssetFileDescriptor file = context.getAssets().openFd("sounds/" + name + ".wav")) {
                // A missing asset leaves no entry in ids, so play skips that name without an
                // error.
                ids.put(name, pool.load(file, 1));
            } catch (Exception ignored) { /* Missing optional sounds are skipped. */ }
        }
    }

    static synchronized void play(Context context, String name) {
        try {
            playInternal(context, name);
        } catch (RuntimeException ignored) {
            // Sound feedback is optional; playback failures are ignored.
        }
    }

    private static void playInternal(Context context, String name) {
        SharedPreferences prefs = CozyExtras.prefs(context);
        // Volume is clamped to 0–100, with 30 as the default, and becomes a gain of 0.3.
        int volume = Math.max(0, Math.min(100, prefs.getInt("volume", 30)));
        if (!prefs.getBoolean("sounds", false) || volume == 0) return;
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Sounds play only in normal ringer mode, never in silent or vibrate mode.
        if (manager == null || manager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) return;
        // Java locks are reentrant, so calling the synchronized prepare here while holding the
        // class lock cannot deadlock.
        prepare(context);
        Integer sound = ids.get(name);
        if (sound != null && ready.contains(sound)) {
            float gain = volume / 100f;
            pool.play(sound, gain, gain, 1, 0, 1f);
        }
    }
}
