/*
 * Stand-in for ExoMedia 4's ExoPlayerListener, which no registry here serves: the callbacks
 * that the stand-in ExoMediaPlayer beside it reports to.
 */
package com.devbrackets.android.exomedia.core.listener;

import com.devbrackets.android.exomedia.core.exoplayer.ExoMediaPlayer;

public interface ExoPlayerListener {

    void onStateChanged(boolean playWhenReady, int playbackState);

    void onError(ExoMediaPlayer exoMediaPlayer, Exception e);

    void onSeekComplete();

    void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
}
