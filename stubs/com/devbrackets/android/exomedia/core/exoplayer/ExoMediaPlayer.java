/*
 * Stand-in for ExoMedia 4's ExoMediaPlayer, which no registry here serves. It keeps only the
 * members that the app calls and hands playback to the platform's android.media.MediaPlayer.
 * State changes are numbered as ExoPlayer numbers them (1 idle, 2 buffering, 3 ready) and reach
 * the listeners on the main thread, as errors do.
 */
package com.devbrackets.android.exomedia.core.exoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.devbrackets.android.exomedia.core.listener.ExoPlayerListener;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExoMediaPlayer {

    private static final int STATE_IDLE = 1;
    private static final int STATE_BUFFERING = 2;
    private static final int STATE_READY = 3;

    private final Context context;
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<ExoPlayerListener> listeners = new CopyOnWriteArrayList<>();
    private volatile int state = STATE_IDLE;
    private volatile boolean playWhenReady;
    private volatile boolean hasSource;

    public ExoMediaPlayer(Context context) {
        this.context = context;
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            reportError(new IOException("MediaPlayer error " + what + ", " + extra));
            return true;
        });
    }

    public void addListener(ExoPlayerListener listener) {
        listeners.add(listener);
    }

    public void setUri(Uri uri) {
        mediaPlayer.reset();
        setState(STATE_IDLE);
        hasSource = false;
        try {
            mediaPlayer.setDataSource(context, uri);
            hasSource = true;
        } catch (IOException e) {
            reportError(e);
        }
    }

    public void prepare() {
        if (!hasSource) {
            return;
        }
        setState(STATE_BUFFERING);
        try {
            // This blocks until the source is prepared, unlike ExoMedia, whose prepare hands the
            // source to ExoPlayer and returns while it buffers.
            mediaPlayer.prepare();
        } catch (IOException e) {
            reportError(e);
            return;
        }
        setState(STATE_READY);
        setPlayWhenReady(playWhenReady);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (state != STATE_READY) {
            return;
        }
        if (playWhenReady) {
            mediaPlayer.start();
        } else if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void stop() {
        if (state == STATE_READY) {
            mediaPlayer.stop();
        }
        setState(STATE_IDLE);
    }

    public void release() {
        mediaPlayer.release();
    }

    private void setState(int newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        onMainThread(() -> {
            for (ExoPlayerListener listener : listeners) {
                listener.onStateChanged(playWhenReady, newState);
            }
        });
    }

    private void reportError(Exception e) {
        onMainThread(() -> {
            for (ExoPlayerListener listener : listeners) {
                listener.onError(this, e);
            }
        });
    }

    private void onMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
