/*
 * When its intent carries a Radio, this screen passes that station and its screen number to
 * RadioPlayerService, starts the service and binds to it. Playback begins in the binding callback,
 * not in onCreate. The bound reference and the shared Constants.isServiceBound flag are set
 * together on connect and cleared together on disconnect or unbind. Subclasses change only the
 * number that inwhich returns.
 */
package com.telvanex.radio.trinidadandtobago.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import com.telvanex.radio.trinidadandtobago.R;
import com.telvanex.radio.trinidadandtobago.Utils.Constants;
import com.telvanex.radio.trinidadandtobago.models.Radio;
import com.telvanex.radio.trinidadandtobago.services.RadioPlayerService;

public class MainActivity extends Activity {

    public static final String EXTRA_RADIO = "radio";
    private RadioPlayerService radioPlayerService;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs on the main thread once binding completes. onServiceDisconnected comes only when
        // the connection is lost, for example when the service process dies, and not after
        // unbindService.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            radioPlayerService = ((RadioPlayerService.LocalBinder) service).getService();
            Constants.isServiceBound = true;
            radioPlayerService.playRadio();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            radioPlayerService = null;
            Constants.isServiceBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened from the launcher or the notification there is no Radio: the screen just shows.
        Radio radio = (Radio) getIntent().getSerializableExtra(EXTRA_RADIO);
        if (radio != null) {
            RadioPlayerService.initialize(this, radio, inwhich());
            // Starting the service before binding keeps it alive after this screen unbinds in
            // onDestroy; a service that is only bound ends with its last binding.
            Intent intent = new Intent(this, RadioPlayerService.class);
            startService(intent);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Tells RadioPlayerService which screen this is: 1 main, 2 category details, 3 search.
     */
    protected int inwhich() {
        return 1;
    }

    public void ErrorInPlayerUrl() {
        Toast.makeText(this, R.string.error_in_player_url, Toast.LENGTH_SHORT).show();
    }

    /**
     * The null check makes a second call do nothing; unbindService on a connection that is not
     * bound throws IllegalArgumentException.
     */
    public void unBindConnectionService() {
        if (radioPlayerService != null) {
            unbindService(serviceConnection);
            radioPlayerService = null;
            Constants.isServiceBound = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // This is null until the binding arrives, so a screen stopped before then tells the
        // service nothing.
        if (radioPlayerService != null) {
            radioPlayerService.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        unBindConnectionService();
        super.onDestroy();
    }
}
