/*
 * Robolectric tests that drive RadioPlayerService the way the app does: a MainActivity subclass
 * opened with a Radio extra starts and binds the service. The test then does what Android would:
 * it delivers the start command, runs queued background work on a thread of its own and idles the
 * main looper. Each MediaPlayer created is kept in players and each queued AsyncTask job in
 * pendingPrepares, so a test chooses which prepare runs and when. The checks read notification 1,
 * the app's broadcasts, toasts, the Wi-Fi lock count and Constants.isServiceBound.
 */
package com.telvanex.radio.trinidadandtobago.services;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.ProgressDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;
import com.telvanex.radio.trinidadandtobago.R;
import com.telvanex.radio.trinidadandtobago.Utils.Constants;
import com.telvanex.radio.trinidadandtobago.activities.ActivityCategoryDetails;
import com.telvanex.radio.trinidadandtobago.activities.ActivitySearch;
import com.telvanex.radio.trinidadandtobago.activities.MainActivity;
import com.telvanex.radio.trinidadandtobago.models.Radio;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RadioPlayerServiceTest {

    private static final String STREAM = "http://radio.test/live";
    private static final String ART = new File("src/main/res/drawable/ic_start.png").toURI().toString();
    /**
     * PlayRadio, PauseRadio and StopRadio are appended to this prefix to form the control actions
     * the service receives.
     */
    private static final String ACTIONS = "com.telvanex.radio.trinidadandtobago.audioplayer.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
    private final List<Runnable> pendingPrepares = new ArrayList<>();
    private final List<MediaPlayer> players = new ArrayList<>();
    private ServiceController<RadioPlayerService> controller;
    private RadioPlayerService service;

    /** The Android system's part: the app's provider, the stream the host knows, the service to bind. */
    @Before
    public void setUp() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        // AsyncTask jobs are queued here instead of run. A test that never calls prepare leaves
        // the stream preparing, and a job that is removed without running never happens.
        ShadowPausedAsyncTask.overrideExecutor(pendingPrepares::add);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Only STREAM has media info (60000 ms long, no preparation delay), so the player cannot
        // prepare any other URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(STREAM)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        controller = Robolectric.buildService(RadioPlayerService.class);
        // create() runs onCreate only; open delivers the start command after the screen has asked
        // for it.
        service = controller.create().get();
        // Makes the app's bindService call for RadioPlayerService connect to this service's
        // binder, so MainActivity's ServiceConnection gets its LocalBinder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, RadioPlayerService.class),
                new ComponentName(app, RadioPlayerService.class), service.onBind(null));
    }

    /** Opens a screen with a Radio, then delivers the start command and the binding it asked for. */
    private ActivityController<? extends MainActivity> open(Class<? extends MainActivity> screen, String url, String image) {
        Radio radio = new Radio();
        // The name holds an HTML entity. The notification checks expect it decoded, and also
        // lower-cased in the custom views, while getRadio_name returns it as it is.
        radio.radio_name = "Rock &amp; Soul FM";
        radio.radio_url = url;
        radio.radio_image = image;
        // setup() takes the screen through create, start and resume, so its onCreate calls
        // initialize, startService and bindService.
        ActivityController<? extends MainActivity> activity = Robolectric.buildActivity(screen,
                new Intent(app, screen).putExtra(MainActivity.EXTRA_RADIO, radio)).setup();
        assertEquals(RadioPlayerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Delivers the start that the screen asked for, with flags 0 and start id 1.
        controller.startCommand(0, 1);
        // Runs the posted onServiceConnected, whose playRadio call queues the prepare job.
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /** Runs the pending prepare off the main thread, then lets the main thread take its result. */
    private void prepare() throws InterruptedException {
        // The job runs on a real thread and is joined, so the blocking prepare happens off the
        // main looper and is done before idle delivers what the stub player posted from that
        // thread. remove(0) takes the oldest job and throws when none is queued.
        Thread thread = new Thread(pendingPrepares.remove(0));
        thread.start();
        thread.join();
        shadowOf(getMainLooper()).idle();
    }

    private MediaPlayer play(Class<? extends MainActivity> screen) throws InterruptedException {
        open(screen, STREAM, ART);
        prepare();
        return players.get(players.size() - 1);
    }

    private View view(boolean big) {
        Notification notification = shadowOf(notificationManager).getNotification(1);
        // Inflates the big or small RemoteViews into a spare parent so their views can be found
        // and clicked.
        return (big ? notification.bigContentView : notification.contentView).apply(app, new FrameLayout(app));
    }

    private void tap(boolean big, int id) {
        // performClick sends the PendingIntent set on that button; idling lets the service act on
        // it.
        view(big).findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(getMainLooper()).idle();
    }

    private void call(int state) {
        // Changing the shadow's call state notifies the listener the service registered with
        // TelephonyManager.
        shadowOf(service.getSystemService(TelephonyManager.class)).setCallState(state);
        shadowOf(getMainLooper()).idle();
    }

    private String lastBroadcast() {
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        return intents.get(intents.size() - 1).getAction();
    }

    private int wifiLocks() {
        return shadowOf((WifiManager) app.getSystemService(WifiManager.class)).getActiveLockCount();
    }

    /** The content text and both custom views show the station, the state and its buttons. */
    private void assertNotification(String state, int playPauseIcon) {
        assertEquals(state, shadowOf(notificationManager).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Row 0 holds the big view's ids and row 1 the small view's, matching view(i == 0).
        int[][] ids = {
                {R.id.tv_station_name, R.id.tv_station_category, R.id.iv_player_station_play_pause, R.id.iv_player_station_stop},
                {R.id.tv_small_notification_station_name, R.id.tv_small_notification_station_category,
                        R.id.iv_small_notification_player_station_play_pause, R.id.iv_small_notification_player_station_stop}};
        for (int i = 0; i < 2; i++) {
            View view = view(i == 0);
            assertEquals("rock & soul fm", ((TextView) view.findViewById(ids[i][0])).getText().toString());
            assertEquals(state, ((TextView) view.findViewById(ids[i][1])).getText().toString());
            // getCreatedFromResId gives the drawable resource the icon was set from: ic_pause
            // while playing, ic_start while paused.
            assertEquals(playPauseIcon, shadowOf(((ImageView) view.findViewById(ids[i][2])).getDrawable()).getCreatedFromResId());
            assertEquals(R.drawable.ic_stop, shadowOf(((ImageView) view.findViewById(ids[i][3])).getDrawable()).getCreatedFromResId());
        }
    }

    /** Lets Picasso load the station image, then checks the middle of both notification images. */
    private void assertArtwork(int color) throws InterruptedException {
        int[] pixels = new int[2];
        // Polls up to 40 times, giving Picasso's background threads 25 ms of real time and the
        // looper 250 ms of clock time each round, and stops early once both pixels match. The
        // asserts after the loop report any mismatch in hex.
        for (int tries = 0; tries < 40 && (pixels[0] != color || pixels[1] != color); tries++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
            pixels[0] = ((BitmapDrawable) ((ImageView) view(true).findViewById(R.id.iv_notification_station_image)).getDrawable()).getBitmap().getPixel(12, 12);
            pixels[1] = ((BitmapDrawable) ((ImageView) view(false).findViewById(R.id.iv_small_notification_station_image)).getDrawable()).getBitmap().getPixel(12, 12);
        }
        assertEquals(Integer.toHexString(color), Integer.toHexString(pixels[0]));
        assertEquals(Integer.toHexString(color), Integer.toHexString(pixels[1]));
    }

    @Test
    public void playsStationOpenedOnAScreen() throws Exception {
        open(MainActivity.class, STREAM, ART);
        // The dialog stays up from playRadio until the prepare job has run.
        assertTrue(RadioPlayerService.dialog.isShowing());
        prepare();

        assertFalse(RadioPlayerService.dialog.isShowing());
        assertTrue(players.get(0).isPlaying());
        Notification notification = shadowOf(notificationManager).getNotification(1);
        assertEquals("Rock & Soul FM", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertNotification("Playing", R.drawable.ic_pause);
        // State changes go out as app broadcasts with plain action names such as PLAYING_RADIO and
        // PAUSED_RADIO.
        assertEquals("PLAYING_RADIO", lastBroadcast());
        assertEquals(1, wifiLocks());
        System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " - " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void showsStationArtworkOrTheLauncherIconWhenItFails() throws Exception {
        play(MainActivity.class);
        assertArtwork(0xff2ea043);

        // The missing file cannot load, so both images must fall back to a different picture, told
        // apart by its centre colour.
        open(MainActivity.class, STREAM, new File("missing.png").toURI().toString());
        prepare();
        assertArtwork(0xff1e5ac8);
    }

    @Test
    public void streamThatCannotBePreparedShowsInternetDisabled() throws Exception {
        // Preparing an unregistered URL fails; the test expects the internet_disabled toast, no
        // playback and no Wi-Fi lock.
        open(MainActivity.class, "http://radio.test/unknown", ART);
        prepare();

        assertEquals(app.getString(R.string.internet_disabled), ShadowToast.getTextOfLatestToast());
        assertFalse(service.isPlaying());
        assertEquals(0, wifiLocks());
    }

    @Test
    public void playerErrorPausesAndTheScreenThatStartedItShowsIt() throws Exception {
        List<Class<? extends MainActivity>> screens = List.of(MainActivity.class, ActivityCategoryDetails.class, ActivitySearch.class);
        // One service plays from screens 1, 2 and 3 in turn. The toast count rises by exactly one
        // per error, so only the screen that started the playback shows the error_in_player_url
        // text, as MainActivity.ErrorInPlayerUrl does, and it shows it once.
        for (int i = 0; i < screens.size(); i++) {
            MediaPlayer player = play(screens.get(i));
            assertTrue(player.isPlaying());
            shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);

            assertFalse(player.isPlaying());
            assertNotification("Paused", R.drawable.ic_start);
            assertEquals(i + 1, ShadowToast.shownToastCount());
            assertEquals(app.getString(R.string.error_in_player_url), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void notificationButtonsPauseAndResume() throws Exception {
        MediaPlayer player = play(MainActivity.class);

        tap(true, R.id.iv_player_station_play_pause);
        assertFalse(player.isPlaying());
        assertNotification("Paused", R.drawable.ic_start);
        assertEquals("PAUSED_RADIO", lastBroadcast());

        tap(false, R.id.iv_small_notification_player_station_play_pause);
        assertTrue(player.isPlaying());
        assertNotification("Playing", R.drawable.ic_pause);
        assertEquals("PLAYING_RADIO", lastBroadcast());
    }

    @Test
    public void broadcastsPauseResumeStopAndCancel() throws Exception {
        MediaPlayer player = play(MainActivity.class);

        // The broadcasts have the same effect as the notification buttons.
        send(new Intent(ACTIONS + "PauseRadio"));
        assertFalse(player.isPlaying());
        send(new Intent(ACTIONS + "PlayRadio"));
        assertTrue(player.isPlaying());
        // Cancel removes notification 1 and leaves the player as it is; StopRadio afterwards still
        // releases it.
        send(new Intent("com.telvanex.radio.trinidadandtobago.notification.cancel"));
        assertNull(shadowOf(notificationManager).getNotification(1));
        send(new Intent(ACTIONS + "StopRadio"));
        // END is the shadow state after release().
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void stopUnbindsReleasesAndLetsTheStationPlayAgain() throws Exception {
        MediaPlayer player = play(MainActivity.class);
        assertTrue(Constants.isServiceBound);

        // Stop unbinds, releases the player, drops the Wi-Fi lock and leaves the foreground.
        tap(false, R.id.iv_small_notification_player_station_stop);
        assertFalse(Constants.isServiceBound);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(0, wifiLocks());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(notificationManager).getNotification(1));

        // Pause then Play after a stop builds a new player for the station the service still holds
        // and queues a fresh prepare; players.get(1) is that player.
        send(new Intent(ACTIONS + "PauseRadio"));
        send(new Intent(ACTIONS + "PlayRadio"));
        prepare();
        assertTrue(players.get(1).isPlaying());

        MediaPlayer again = play(MainActivity.class);
        assertNotSame(player, again);
        assertTrue(again.isPlaying());
        assertTrue(Constants.isServiceBound);

        // Stopping from paused must release everything as well.
        tap(true, R.id.iv_player_station_play_pause);
        tap(true, R.id.iv_player_station_stop);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(again).getState());
        assertEquals(0, wifiLocks());
        assertNull(shadowOf(notificationManager).getNotification(1));
    }

    @Test
    public void callPausesAndIdleResumesOnlyWhatTheCallPaused() throws Exception {
        MediaPlayer player = play(MainActivity.class);

        // Ringing and off-hook both pause playback, and idle resumes it.
        call(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(player.isPlaying());
        call(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(player.isPlaying());
        call(TelephonyManager.CALL_STATE_OFFHOOK);
        assertFalse(player.isPlaying());
        call(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(player.isPlaying());

        // The user paused before the call, so idle must not resume.
        send(new Intent(ACTIONS + "PauseRadio"));
        call(TelephonyManager.CALL_STATE_RINGING);
        call(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(player.isPlaying());

        // A stop during the call means idle must neither queue a prepare nor report playing.
        send(new Intent(ACTIONS + "PlayRadio"));
        call(TelephonyManager.CALL_STATE_RINGING);
        send(new Intent(ACTIONS + "StopRadio"));
        call(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(pendingPrepares.isEmpty());
        assertFalse(service.isPlaying());
    }

    @Test
    public void connectivityChangeIsRelayed() {
        open(MainActivity.class, STREAM, ART);

        // Status 1 becomes CONNECTIVITY_DISPO; status 0 and a missing extra both become
        // CONNECTIVITY_LOST.
        send(new Intent("CONNECTIVITY_CHANGE").putExtra("connectivity_status", 1));
        assertEquals("CONNECTIVITY_DISPO", lastBroadcast());
        send(new Intent("CONNECTIVITY_CHANGE").putExtra("connectivity_status", 0));
        assertEquals("CONNECTIVITY_LOST", lastBroadcast());
        send(new Intent("CONNECTIVITY_CHANGE"));
        assertEquals("CONNECTIVITY_LOST", lastBroadcast());
    }

    @Test
    public void screenStoppedDuringPrepareCancelsIt() throws Exception {
        ActivityController<? extends MainActivity> screen = open(MainActivity.class, STREAM, ART);
        assertTrue(RadioPlayerService.dialog.isShowing());

        // MainActivity.onStop calls the service's onStop before the prepare job runs; once the job
        // runs, the dialog must close without playback starting.
        screen.pause().stop();
        prepare();
        assertFalse(RadioPlayerService.dialog.isShowing());
        assertFalse(service.isPlaying());
        assertFalse(players.get(0).isPlaying());
    }

    @Test
    public void destroyedServiceUnregistersAndCancels() throws Exception {
        MediaPlayer player = play(MainActivity.class);

        controller.destroy();
        for (String action : new String[]{ACTIONS + "PlayRadio", ACTIONS + "PauseRadio", ACTIONS + "StopRadio",
                "com.telvanex.radio.trinidadandtobago.notification.cancel", "CONNECTIVITY_CHANGE"}) {
            // After destroy, none of the five actions may still have a receiver.
            assertFalse(action, shadowOf(app).hasReceiverForIntent(new Intent(action)));
        }
        // The call listener is gone too, so ringing changes nothing; isPlaying keeps reporting the
        // play that was asked for.
        call(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(service.isPlaying());
        assertNull(shadowOf(notificationManager).getNotification(1));
        assertFalse(Constants.isServiceBound);
    }

    @Test
    public void queriesGiveTheInstanceTheStationAndWantedPlay() throws Exception {
        open(ActivitySearch.class, STREAM, ART);
        // getInstance and getPlayingRadioStation are static lookups; no prepare has run here.
        assertSame(service, RadioPlayerService.getInstance());
        assertEquals("Rock &amp; Soul FM", RadioPlayerService.getPlayingRadioStation().getRadio_name());
        assertFalse(service.isPlaying());

        send(new Intent(ACTIONS + "PlayRadio"));
        // isPlaying follows the requested state: PlayRadio makes it true while the MediaPlayer,
        // never prepared, stays stopped.
        assertTrue(service.isPlaying());
        assertFalse(players.get(0).isPlaying());
    }

    @Test
    public void secondPlayReportsEachChangeAndErrorOnce() throws Exception {
        open(MainActivity.class, STREAM, ART);
        ProgressDialog first = RadioPlayerService.dialog;
        // A second open before the first prepare runs closes the first dialog and shows a new one.
        open(ActivityCategoryDetails.class, STREAM, ART);
        assertFalse(first.isShowing());
        assertTrue(RadioPlayerService.dialog.isShowing());

        // The first job is dropped unrun, so only the second prepare plays; players.get(0) is
        // still the player in use.
        pendingPrepares.remove(0);
        prepare();
        MediaPlayer player = players.get(0);
        assertTrue(player.isPlaying());
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> i.getAction().equals("PLAYING_RADIO")).count());
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertEquals(1, ShadowToast.shownToastCount());

        play(ActivitySearch.class);
        // A third play still holds a single Wi-Fi lock.
        assertEquals(1, wifiLocks());
    }
}
