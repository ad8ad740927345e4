/*
 * Plays short OK or error sounds as user feedback through one lazily created MediaPlayer on the
 * ring stream, kept in a process-wide singleton. Playback is gated by a bit mask built from the
 * audio feedback preference values. The mask starts at 0, so no play call sounds until
 * setEnabledTypes has enabled a type. Each play method checks its bit; playResource then creates
 * the player on first use, and prepareResource loads new data only when a different raw resource
 * is requested.
 */
package com.milerio.inventory.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.milerio.android.TApplication;
import com.milerio.inventory.R;

import java.io.IOException;
import java.util.Set;

/**
 * Utility class to play sounds as feedback to the user.
 */
public class BeepPlayer {

    private Context context;
    /**
     * The first caller's context is the one kept. The Activity overload stores the application
     * context rather than the activity itself.
     */
    private static BeepPlayer instance = null;

    private MediaPlayer player;
    /**
     * 0 means nothing is prepared. prepareResource compares against this value to skip reloading
     * the same sound.
     */
    private int loadedResource;
    private int enabledFlags;

    public static BeepPlayer getInstance(Activity activity) {
        if (instance == null) {
            instance = new BeepPlayer(activity.getApplicationContext());
        }
        return instance;
    }

    public static BeepPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new BeepPlayer(context);
        }
        return instance;
    }

    private BeepPlayer(Context context) {
        this.context = context;
        this.player = null;
        this.loadedResource = 0;
        this.enabledFlags = 0;
    }

    public void setEnabledTypes(Set<String> keys) {
        // Cleared first, so a null set turns every feedback type off.
        this.enabledFlags = 0;
        if (keys == null) {
            return;
        }
        Resources res = context.getResources();
        String[] entryValues = res
                .getStringArray(R.array.preferences_audio_feedback_entryValues);

        // Entry i maps to bit 2^(i+1): entry 0 gives 2, entry 1 gives 4, entry 2 gives 8.
        // playPrimary tests 2, playTertiary 4 and playSecondary 8. Example: if keys holds entries
        // 0 and 2, the mask is 10, so primary and secondary sounds play and tertiary does not.
        for (int i = 0, incr = 1; i < entryValues.length; i++) {
            incr = (i == 0 ? 2 : incr * 2);
            if (keys.contains(entryValues[i])) {
                enabledFlags += incr;
            }
        }
    }

    public boolean playPrimary(boolean success) {
        return playIfEnabled(2, success ? R.raw.beep_ok : R.raw.beep_ko);
    }

    public boolean playSecondary(boolean success) {
        return playIfEnabled(8, success ? R.raw.beep_ok : R.raw.beep_ko);
    }

    public boolean playTertiary(boolean success) {
        return playIfEnabled(4, success ? R.raw.beep_ok : R.raw.beep_ko);
    }

    private boolean playIfEnabled(int type, int resourceId) {
        // Every bit of type must be set. The callers pass single-bit types.
        if ((enabledFlags & type) != type) {
            return false;
        }
        return playResource(resourceId);
    }

    public boolean playResource(int id) {
        if (player == null) {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_RING);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Rewinds after completion so the next start replays the already prepared
                    // sound without preparing it again.
                    mp.seekTo(0);
                }

            });
        }

        if (!prepareResource(id)) {
            return false;
        }
        player.start();
        return true;
    }

    private boolean prepareResource(int res) {
        // Check if this resource was already loaded.
        if (loadedResource == res) {
            return true;
        }

        // Different sound source, must proceed differently.
        if (loadedResource != 0) {
            // A player that already has a source is reset before it gets a new one. loadedResource
            // is zeroed first so that a failure below leaves nothing marked as loaded, and the
            // next call retries.
            this.player.reset();
        }
        loadedResource = 0;

        // Get the resource properties.
        AssetFileDescriptor afd = this.context.getResources()
                .openRawResourceFd(res);

        try {
            // Specify the descriptor as the MediaPlayer data source.
            player.setDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength());

            player.prepare();
        } catch (Throwable e) {
            TApplication.logException("Error while reading resource " + res, e);
            return false;
        } finally {
            // The descriptor is closed on both the success and the failure path. A close error is
            // only logged and does not change the result.
            try {
                afd.close();
            } catch (IOException e) {
                TApplication.logException("Error while closing resource " + res,
                        e);
            }
        }

        loadedResource = res;
        return true;
    }
}
