/*
 * Streams one radio station at a time as an Android service and keeps a foreground notification in
 * step with the player. The static initialize must run first, because the dialog, toasts,
 * broadcasts and error callbacks all read the context, station and inwhich statics it sets.
 * onStartCommand stores the instance and registers the call-state listener and five receivers.
 * playRadio creates the player once and runs ProgressTask, which prepares the station's URL off
 * the main thread and then takes a Wi-Fi lock and starts playback. Notification buttons,
 * broadcasts and phone calls all reach onPlayPlayer, onStopPlayer or stop, while player state
 * changes redraw the notification through displayCustomNotification.
 */
package com.telvanex.radio.trinidadandtobago.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.telvanex.radio.trinidadandtobago.R;
import com.telvanex.radio.trinidadandtobago.Utils.Constants;
import com.telvanex.radio.trinidadandtobago.activities.ActivityCategoryDetails;
import com.telvanex.radio.trinidadandtobago.activities.ActivitySearch;
import com.telvanex.radio.trinidadandtobago.activities.MainActivity;
import com.telvanex.radio.trinidadandtobago.models.Radio;
import com.devbrackets.android.exomedia.core.exoplayer.ExoMediaPlayer;
import com.devbrackets.android.exomedia.core.listener.ExoPlayerListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class RadioPlayerService extends Service {

    /**
     * On Android O and above, both initCustomNotification and startNotify create a low-importance
     * channel with this id before posting.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "radio_channel";
    /**
     * The custom notification, the plain notification and both startForeground calls all use this
     * one id, so each post replaces the last.
     */
    private static final int NOTIFICATION_ID = 1;
    // Constants
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private static final int BUFFER_SEGMENT_COUNT = 256;
    /**
     * Holds an empty Radio until initialize replaces it. The notification text, the prepared URL
     * and getPlayingRadioStation all read this shared value.
     */
    private static Radio station = new Radio();
    /**
     * Chooses which activity onError casts context to: 2 means ActivityCategoryDetails, 3 means
     * ActivitySearch, and any other value means MainActivity.
     */
    private static int inwhich;
    public static boolean isPlaying = false;
    public static boolean isPrepared = false;
    public static boolean isPaused = false;
    /**
     * Holds the activity given to initialize. It must be one of the three activity types that
     * onError and stop cast it to.
     */
    private static Context context;
    public static int list;
    /**
     * Set in onStartCommand. NotificationRadioReceiver reaches the service only through this
     * field, so it stays null until the service has been started.
     */
    static RadioPlayerService mInstance;

    /**
     * Always holds the dialog of the newest ProgressTask, because each constructor overwrites it.
     * onStop checks this field.
     */
    static ProgressDialog dialog;
    /**
     * This and the next two intents are built once in initCustomNotification and then reused for
     * every button state.
     */
    private PendingIntent pendingIntentPlay;
    private PendingIntent pendingIntentStop;
    private PendingIntent pendingIntentPause;
    private RemoteViews remoteBigContentViews;
    private RemoteViews remoteContentViews;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private TelephonyManager telephonyManager;
    private WifiManager.WifiLock wifiLock;
    // Picasso holds a Target only weakly, so the service keeps the one that is loading.
    private Target target;
    /**
     * Set only when a ringing or off-hook call pauses a player that was playing, so the idle state
     * resumes only that playback.
     */
    private boolean onGoingCall = false;
    private final IBinder iBinder = new LocalBinder();

    /**
     * Call this before starting or binding the service. If the station changes later, the
     * notification title stays as it was, because only the layout text is updated afterwards.
     */
    public static void initialize(Context context, Radio station, int inwhich) {

        RadioPlayerService.context = context;
        RadioPlayerService.station = station;
        RadioPlayerService.inwhich = inwhich;
        Log.e("inwhich", inwhich + "");
    }

    public static RadioPlayerService getInstance() {
        return mInstance;
    }

    ExoMediaPlayer exoMediaPlayer;
    /**
     * Receives the notification button intents. Its action strings must match the ones set in
     * initCustomNotification, and it needs mInstance, so the service must already be running.
     */
    public static class NotificationRadioReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final RadioPlayerService radioPlayerService = RadioPlayerService.getInstance();
            switch (intent.getAction()) {
                case "Playing":
                    radioPlayerService.onPlayPlayer();
                    break;
                case "Stop":
                    radioPlayerService.stop();
                    break;
                case "Pause":
                    // The notification's pause action only pauses. The player is kept so that
                    // "Playing" can resume it without preparing again.
                    radioPlayerService.onStopPlayer();
                    break;

            }
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    /**
     * A bound client calls getService to reach the running instance directly.
     */
    public class LocalBinder extends Binder {

        public RadioPlayerService getService() {
            Log.e("LocalBinder", "getService");
            return RadioPlayerService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Saving the instance here is what lets the static receiver and getInstance reach this
        // service.
        mInstance = this;

        telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        register_playRadio();
        register_PauseRadio();
        register_stopRadio();
        register_cancelNotification();
        register_connectivity();

        // If the system kills the service, it is not recreated until something starts it again.
        return START_NOT_STICKY;
    }


    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Ringing and off-hook are handled alike. A call that arrives while the player is
            // already paused returns early and leaves onGoingCall false, so the end of the call
            // does not start the station.
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if (!isPlaying()) return;
                    onGoingCall = true;
                    onStopPlayer();
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    // Resume only if playback was interrupted by a call
                    if (!onGoingCall) return;
                    onGoingCall = false;
                    onPlayPlayer();
                    break;
            }
        }
    };

    /**
     * Static so that each new playRadio can cancel the prepare still pending from the previous one
     * before it starts its own.
     */
    static ProgressTask task;

    /**
     * The first call builds the custom notification, which also calls startForeground. Any earlier
     * prepare is cancelled, the player is created if it is missing, and a new prepare task is
     * started.
     */
    public void playRadio() {

        if (notificationManager == null) {
            initCustomNotification();
        }

        if (task != null) {
            task.cancel(true);
        }

        // The player is created once and then reused until stop releases it. Its listener is added
        // only when it is created, so every state change updates the notification once.
        if (null == exoMediaPlayer) {
            exoMediaPlayer = new ExoMediaPlayer(this);
            exoMediaPlayer.addListener(new ExoPlayerListener() {
                @Override
                public void onStateChanged(boolean playWhenReady, int playbackState) {

                    // These raw playback states are mapped as the code shows and all others are
                    // ignored. "Buffering" matches no case in displayCustomNotification, so it
                    // only refreshes the station name in the layouts and posts nothing.
                    switch (playbackState) {
                        case 3:
                            displayCustomNotification("Playing");
                            break;
                        case 6:
                            displayCustomNotification("Buffering");
                            break;
                        case 2:
                            displayCustomNotification("Pause");
                            break;
                    }

                }

                @Override
                public void onError(ExoMediaPlayer exoMediaPlayer, Exception e) {
                    // Each branch pauses the player if it is playing and then reports the failure
                    // to the activity chosen by inwhich. The cast fails if context is a different
                    // activity.
                    if (inwhich == 2) {

                        if (isPlaying())
                            onStopPlayer();
                        ((ActivityCategoryDetails) context).ErrorInPlayerUrl();
                    } else if (inwhich == 3) {
                        if (isPlaying())
                            onStopPlayer();
                        ((ActivitySearch) context).ErrorInPlayerUrl();
                    } else {
                        if (isPlaying())
                            onStopPlayer();
                        ((MainActivity) context).ErrorInPlayerUrl();
                    }
                }

                @Override
                public void onSeekComplete() {

                }

                @Override
                public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

                }
            });
        }
        // A new task is needed every time, because an AsyncTask instance can be executed only
        // once.
        task = new ProgressTask();
        task.execute();

    }

    @Override
    public void onDestroy() {


        if (telephonyManager != null) {
            // Stops the call-state callbacks so they do not reach a destroyed service.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }

        Log.e("Destroyed", "Called");

        // All five receivers are registered in onStartCommand, so they must be unregistered here.
        unregisterReceiver(playRadio);
        unregisterReceiver(pauseRadio);
        unregisterReceiver(stopRadio);
        unregisterReceiver(cancelNotification);
        unregisterReceiver(mConnectivityReceiver);
        // The player and the Wi-Fi lock go with the service.
        if (exoMediaPlayer != null) {
            exoMediaPlayer.release();
        }
        if (wifiLock != null) {
            wifiLock.release();
        }
        Constants.isServiceBound = false;

    }

    /**
     * Cancels the prepare only while its dialog is showing. The cancel leads to onCancelled, which
     * dismisses that task's own dialog.
     */
    public void onStop() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                task.cancel(true);
            }
        }
    }

    /**
     * Runs setUri and prepare on a background thread, and starts playback on the main thread in
     * onPostExecute. It returns true unless one of the three caught exceptions is thrown; any
     * other exception is not caught.
     */
    private class ProgressTask extends AsyncTask<String, Void, Boolean> {

        // This task's own dialog: a task cancelled by a newer play takes down its dialog, not the
        // newer one that the static field now holds.
        private final ProgressDialog progressDialog;

        /**
         * The constructor runs on the calling thread and builds the dialog from the activity
         * context, so context must be set before this point.
         */
        public ProgressTask() {
            dialog = new ProgressDialog(context);
            progressDialog = dialog;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected void onCancelled() {
            progressDialog.dismiss();
        }

        protected Boolean doInBackground(final String... args) {
            try {
                // Reads station at the time the task runs, so the station set by the latest
                // initialize is the one prepared.
                exoMediaPlayer.setUri(Uri.parse(station.radio_url));
                exoMediaPlayer.prepare();
                return true;
            } catch (IllegalArgumentException ex) {
                return false;
            } catch (SecurityException ex) {
                return false;
            } catch (IllegalStateException ex) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {

            dialog.dismiss();
            // On false the player remains but playWhenReady is not set, so isPlaying stays false
            // and only a toast is shown.
            if (result) {

                // Keep the wifi awake while streaming; released when playback stops or when the
                // next station's lock takes its place
                if (wifiLock != null) {
                    wifiLock.release();
                }
                // The lock is taken from the application context, so it does not depend on the
                // activity's lifetime.
                wifiLock = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "RadiophonyLock");
                wifiLock.acquire();

                // Starting playback here makes the listener report its playing state, and that in
                // turn posts the "Playing" notification.
                exoMediaPlayer.setPlayWhenReady(true);
            } else
                Toast.makeText(context.getApplicationContext(), context.getString(R.string.internet_disabled), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Asks the activity to unbind, choosing the cast by runtime type rather than by inwhich. It
     * then tears down the player if there is one, so calling it with no player only unbinds.
     */
    public void stop() {
        if (context instanceof ActivityCategoryDetails) {
            ((ActivityCategoryDetails) context).unBindConnectionService();
        } else if (context instanceof ActivitySearch) {
            ((ActivitySearch) context).unBindConnectionService();
        } else {
            ((MainActivity) context).unBindConnectionService();
        }

        // A playing or a paused player is torn down, with its foreground notification.
        if (exoMediaPlayer != null) {
            exoMediaPlayer.stop();
            exoMediaPlayer.release();
            // The next playRadio creates a new player in place of the released one.
            exoMediaPlayer = null;
            // A call that paused it must not start the station again when it ends.
            onGoingCall = false;

            if (wifiLock != null) {
                // This lock was acquired in onPostExecute. It is null until the first prepare
                // succeeds, and null again once it is released, so it is never released twice.
                wifiLock.release();
                wifiLock = null;
            }
            // Passing true also removes the foreground notification.
            stopForeground(true);
        }

    }

    /**
     * This pauses but does not release the player. Without a player, before playRadio or after
     * stop, there is nothing to pause.
     */
    public void onStopPlayer() {

        if (exoMediaPlayer == null) return;
        exoMediaPlayer.setPlayWhenReady(false);
        displayCustomNotification("Pause");
    }

    /**
     * This resumes the already prepared player. Once stop has released it, playRadio prepares the
     * station again.
     */
    public void onPlayPlayer() {

        if (exoMediaPlayer == null) {
            playRadio();
            return;
        }
        exoMediaPlayer.setPlayWhenReady(true);
        displayCustomNotification("Playing");

    }


    /**
     * Runs once, when the first notification is needed, and makes the service foreground. The
     * content title is taken from the station at this moment, while later updates change only the
     * layout text.
     */
    private void initCustomNotification() {
        Intent intent = new Intent(this, MainActivity.class);

        // Tapping the notification body opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        remoteBigContentViews = new RemoteViews(getPackageName(), R.layout.layout_custom_big_notification);
        remoteContentViews = new RemoteViews(getPackageName(), R.layout.layout_custom_notification);

        Intent playerIntent = new Intent(this, NotificationRadioReceiver.class);

        // Each getBroadcast call gets its own copy of the Intent, so each PendingIntent keeps the
        // action that is set at the moment it is created.
        playerIntent.setAction("Playing");
        // All three broadcasts share request code 12345. They stay separate PendingIntents because
        // their Intents differ in action, and PendingIntent matching compares the action.
        pendingIntentPlay = PendingIntent.getBroadcast(this, 12345, playerIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        playerIntent = new Intent(playerIntent).setAction("Pause");
        pendingIntentPause = PendingIntent.getBroadcast(this, 12345, playerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        playerIntent = new Intent(playerIntent).setAction("Stop");
        pendingIntentStop = PendingIntent.getBroadcast(this, 12345, playerIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance with vibration turned off keeps the frequent state updates quiet.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.app_name), importance);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
        notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(station.radio_name.replace("&amp;", "&"))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContent(remoteContentViews)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setPriority(Notification.PRIORITY_MAX)
                .setCustomBigContentView(remoteBigContentViews)

                .setContentIntent(pendingIntent);
        startForeground(NOTIFICATION_ID, notificationBuilder.build());
    }

    private void register_connectivity() {
        // Listens for an app-level action named "CONNECTIVITY_CHANGE", not a system connectivity
        // broadcast.
        IntentFilter intentFilter = new IntentFilter("CONNECTIVITY_CHANGE");
        registerReceiver(mConnectivityReceiver, intentFilter);
    }

    /**
     * Turns the status extra into one of two broadcasts. A value of 0, or a missing extra (which
     * defaults to 0), sends CONNECTIVITY_LOST; any other value, such as 1, sends
     * CONNECTIVITY_DISPO.
     */
    private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (intentAction == null) return;

            switch (intentAction) {
                case "CONNECTIVITY_CHANGE":
                    int connection = intent.getIntExtra("connectivity_status", 0);
                    if (connection == 0) {
                        Intent l_intent = new Intent();
                        l_intent.setAction("CONNECTIVITY_LOST");
                        sendBroadcast(l_intent);
                    } else {
                        Intent l_intent = new Intent();
                        l_intent.setAction("CONNECTIVITY_DISPO");
                        sendBroadcast(l_intent);
                    }
                    break;
            }

        }
    };


    private void register_cancelNotification() {
        IntentFilter intentFilter = new IntentFilter("com.telvanex.radio.trinidadandtobago.notification.cancel");
        registerReceiver(cancelNotification, intentFilter);
    }

    /**
     * Only removes the notification; the player keeps its state.
     */
    private BroadcastReceiver cancelNotification = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            cancelNotification();
        }
    };


    private void register_playRadio() {
        IntentFilter intentFilter = new IntentFilter("com.telvanex.radio.trinidadandtobago.audioplayer.PlayRadio");
        registerReceiver(playRadio, intentFilter);
    }

    /**
     * Resumes the prepared player, or prepares the station again if stop has released the player.
     */
    private BroadcastReceiver playRadio = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            onPlayPlayer();
        }
    };

    private void register_stopRadio() {
        IntentFilter intentFilter = new IntentFilter("com.telvanex.radio.trinidadandtobago.audioplayer.StopRadio");
        registerReceiver(stopRadio, intentFilter);
    }

    private BroadcastReceiver stopRadio = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            stop();
        }
    };

    private void register_PauseRadio() {
        IntentFilter intentFilter = new IntentFilter("com.telvanex.radio.trinidadandtobago.audioplayer.PauseRadio");
        registerReceiver(pauseRadio, intentFilter);
    }

    private BroadcastReceiver pauseRadio = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            onStopPlayer();
        }
    };

    /**
     * Does nothing before initCustomNotification has created the manager.
     */
    private void cancelNotification() {

        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * Handles "Pause", "Playing" and "Stop"; any other value only refreshes the station name. Each
     * handled state broadcasts a state action through context, sets the text and buttons on both
     * layouts and then posts. While playing, the play/pause button shows the pause icon wired to
     * pendingIntentPause; while paused or stopped, it shows the start icon wired to
     * pendingIntentPlay.
     */
    private void displayCustomNotification(final String stat) {

        if (notificationManager == null) {
            initCustomNotification();

        }

        // The name is lower-cased and "&amp;" is decoded so the text matches what the layouts
        // expect. For example, "Rock &amp; Soul" becomes "rock & soul".
        remoteBigContentViews.setTextViewText(R.id.tv_station_name, station.getRadio_name().toLowerCase().replace("&amp;", "&"));
        remoteContentViews.setTextViewText(R.id.tv_small_notification_station_name, station.getRadio_name().toLowerCase().replace("&amp;", "&"));
        switch (stat) {
            case "Pause":
                // Broadcast through the activity context so that screens listening for
                // PAUSED_RADIO can update their own controls.
                Intent is = new Intent();
                is.setAction("PAUSED_RADIO");
                context.sendBroadcast(is);

                notificationBuilder.setContentText(context.getString(R.string.message_paused));

                notificationBuilder.setAutoCancel(false);
                notificationBuilder.setOngoing(true);

                remoteBigContentViews.setTextViewText(R.id.tv_station_category, context.getString(R.string.message_paused));
                remoteBigContentViews.setImageViewResource(R.id.iv_player_station_play_pause, R.drawable.ic_start);
                remoteBigContentViews.setOnClickPendingIntent(R.id.iv_player_station_play_pause, pendingIntentPlay);

                remoteContentViews.setTextViewText(R.id.tv_small_notification_station_category, context.getString(R.string.message_paused));
                remoteContentViews.setImageViewResource(R.id.iv_small_notification_player_station_play_pause, R.drawable.ic_start);
                remoteContentViews.setOnClickPendingIntent(R.id.iv_small_notification_player_station_play_pause, pendingIntentPlay);


                remoteBigContentViews.setImageViewResource(R.id.iv_player_station_stop, R.drawable.ic_stop);
                remoteBigContentViews.setOnClickPendingIntent(R.id.iv_player_station_stop, pendingIntentStop);
                remoteContentViews.setImageViewResource(R.id.iv_small_notification_player_station_stop, R.drawable.ic_stop);
                remoteContentViews.setOnClickPendingIntent(R.id.iv_small_notification_player_station_stop, pendingIntentStop);

                notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());

                break;
            case "Playing":
                Intent i = new Intent();
                i.setAction("PLAYING_RADIO");
                context.sendBroadcast(i);

                notificationBuilder.setContentText(context.getString(R.string.message_playing));

                notificationBuilder.setAutoCancel(false);
                notificationBuilder.setOngoing(true);

                remoteBigContentViews.setTextViewText(R.id.tv_station_category, context.getString(R.string.message_playing));

                remoteBigContentViews.setImageViewResource(R.id.iv_player_station_play_pause, R.drawable.ic_pause);
                remoteBigContentViews.setOnClickPendingIntent(R.id.iv_player_station_play_pause, pendingIntentPause);

                remoteBigContentViews.setImageViewResource(R.id.iv_player_station_stop, R.drawable.ic_stop);
                remoteBigContentViews.setOnClickPendingIntent(R.id.iv_player_station_stop, pendingIntentStop);

                remoteContentViews.setTextViewText(R.id.tv_small_notification_station_category, context.getString(R.string.message_playing));

                remoteContentViews.setImageViewResource(R.id.iv_small_notification_player_station_play_pause, R.drawable.ic_pause);
                remoteContentViews.setOnClickPendingIntent(R.id.iv_small_notification_player_station_play_pause, pendingIntentPause);
                remoteContentViews.setImageViewResource(R.id.iv_small_notification_player_station_stop, R.drawable.ic_stop);
                remoteContentViews.setOnClickPendingIntent(R.id.iv_small_notification_player_station_stop, pendingIntentStop);


                // The callbacks only change the RemoteViews and post nothing themselves. An image
                // served from Picasso's memory cache can arrive before the notify below, while one
                // loaded later appears at the next notify that uses these views. If loading fails,
                // both image views show the launcher icon.
                target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        remoteBigContentViews.setImageViewBitmap(R.id.iv_notification_station_image, bitmap);
                        remoteContentViews.setImageViewBitmap(R.id.iv_small_notification_station_image, bitmap);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        remoteBigContentViews.setImageViewResource(R.id.iv_notification_station_image, R.mipmap.ic_launcher);
                        remoteContentViews.setImageViewResource(R.id.iv_small_notification_station_image, R.mipmap.ic_launcher);
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                };

                Picasso.get().load(station.getRadio_image()).into(target);

                notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
                break;
            // Stopped is the only state that lets the user swipe the notification away, because
            // auto-cancel is on and ongoing is off.
            case "Stop":
                Intent ii = new Intent();
                ii.setAction("STOPPED_RADIO");
                context.sendBroadcast(ii);

                notificationBuilder.setContentText(context.getString(R.string.message_stopped));

                notificationBuilder.setAutoCancel(true);
                notificationBuilder.setOngoing(false);

                remoteBigContentViews.setTextViewText(R.id.tv_station_category, context.getString(R.string.message_stopped));
                remoteBigContentViews.setImageViewResource(R.id.iv_player_station_play_pause, R.drawable.ic_start);
                remoteBigContentViews.setOnClickPendingIntent(R.id.iv_player_station_play_pause, pendingIntentPlay);
                remoteBigContentViews.setImageViewResource(R.id.iv_player_station_stop, R.drawable.ic_stop);
                remoteBigContentViews.setOnClickPendingIntent(R.id.iv_player_station_stop, pendingIntentStop);

                remoteContentViews.setTextViewText(R.id.tv_small_notification_station_category, context.getString(R.string.message_stopped));
                remoteContentViews.setImageViewResource(R.id.iv_small_notification_player_station_play_pause, R.drawable.ic_start);
                remoteContentViews.setOnClickPendingIntent(R.id.iv_small_notification_player_station_play_pause, pendingIntentPlay);
                remoteContentViews.setImageViewResource(R.id.iv_small_notification_player_station_stop, R.drawable.ic_stop);
                remoteContentViews.setOnClickPendingIntent(R.id.iv_small_notification_player_station_stop, pendingIntentStop);

                notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());

                break;
        }


    }

    /**
     * Builds an alternative plain notification with the station image. It cancels
     * NOTIFICATION_ID before posting its own notification under that same id.
     */
    private void startNotify() {

        final NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.app_name), importance);
            mChannel.enableVibration(false);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        // The intent carries the static list value to MainActivity under the key "list".
        Bundle bundle = new Bundle();
        bundle.putInt("list", list);

        final NotificationCompat.Builder builder;

        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class).putExtras(bundle);

        PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManagerCompat mNotificationManagerCompat = NotificationManagerCompat.from(context.getApplicationContext());
        // Clears any notification already shown under this id before the plain one takes its
        // place.
        mNotificationManagerCompat.cancel(NOTIFICATION_ID);


        builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);

        builder.setContentTitle(getResources().getString(R.string.app_name)).setContentText(station.radio_name)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.ic_radio_notif)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setVibrate(new long[]{0})
                .setWhen(System.currentTimeMillis())
                .setOngoing(true)
                .setContentIntent(intent)
                .build();
        // The image is scaled to 250 by 250. When it loads, the notification is posted again with
        // the image as its large icon; if it fails, the launcher icon set above stays.
        Picasso.get().load(station.radio_image).resize(250, 250).into(new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // loaded bitmap is here (bitmap)
                builder.setLargeIcon(bitmap);
                mNotificationManager.notify(NOTIFICATION_ID, builder.build());
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        });
        // Made foreground at once with the launcher icon, so the service does not wait for the
        // image to load.
        startForeground(NOTIFICATION_ID, builder.build());

    }

    /**
     * Returns the last station passed to initialize, even after stop has released the player.
     */
    public static Radio getPlayingRadioStation() {
        return station;
    }

    /**
     * Reports whether playback was requested, not whether audio is coming through: it is true
     * while the player is buffering, and false once stop has released the player.
     */
    public boolean isPlaying() {
        return exoMediaPlayer != null && exoMediaPlayer.getPlayWhenReady();
    }

}
