/*
 * Sounds the reminder tone as a started service. Static settings filled by loadSettings are read
 * by play, which replaces any current player, loops the tone and schedules the stopper runnable on
 * the main looper to end the service. A start command and the local broadcast both call play, so
 * the tone and the stop timer restart each time. onDestroy undoes the receiver registration, the
 * pending stop and the player.
 */
package gmin.app.reservations.dds2.free.rmd;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.absence.DbSetup;
import gmin.app.reservations.dds2.free.R;

/**
 * Plays the reminder tone (config appCfg_rmdToneUriStr, or the default alarm tone when empty) at
 * volume appCfg_rmdVolume (0..10) for appCfg_alertPeriodMs, then stops itself. A start or a local
 * broadcast "<package>.adu" (new reminders while it rings) plays the tone again from the start.
 */
public class AlarmAudioService extends Service {

    /**
     * These statics are shared by every start, so loadSettings must run first for the stored
     * config to take effect; otherwise these defaults are used.
     */
    static String toneUriStr = "";
    static int volume = 5;
    static long alertPeriodMs = 10000;

    private MediaPlayer player;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs once alertPeriodMs have passed after the latest successful play and ends the service,
     * which stops the sound through onDestroy.
     */
    private final Runnable stopper = new Runnable() {
        @Override
        public void run() {
            stopSelf();
        }
    };
    private final BroadcastReceiver reminderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            play();
        }
    };

    /** Reads the tone settings from the config; called off the main thread before a start. */
    public static void loadSettings(Context context) {
        DbSetup config = new DbSetup(context);
        String uri = config.getConfigValue(context.getString(R.string.appCfg_rmdToneUriStr));
        // A null value becomes empty, which makes play use the default alarm tone.
        toneUriStr = uri == null ? "" : uri.trim();
        try {
            // An empty, missing or non-numeric value throws and keeps the previous volume.
            volume = Integer.parseInt(config.getConfigValue(context.getString(R.string.appCfg_rmdVolume)).trim());
        } catch (Exception ignored) {
        }
        try {
            // On a bad value the previous period stays, 10000 ms by default.
            alertPeriodMs = Long.parseLong(config.getConfigValue(context.getString(R.string.appCfg_alertPeriodMs)).trim());
        } catch (Exception ignored) {
        }
    }

    public static void stopAlarm(Context context) {
        context.stopService(new Intent(context, AlarmAudioService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered for the lifetime of the service so new reminders can restart the tone while
        // it plays.
        LocalBroadcastManager.getInstance(this).registerReceiver(reminderReceiver, new IntentFilter(getPackageName() + ".adu"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        play();
        // The service is not recreated if the system kills it; the next reminder starts it again.
        return START_NOT_STICKY;
    }

    private void play() {
        // Releases any player already sounding so only one plays at a time.
        releasePlayer();
        // Clears the earlier stop timer so the full alert period counts from this play.
        handler.removeCallbacks(stopper);
        Uri uri = toneUriStr.isEmpty() ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM) : Uri.parse(toneUriStr);
        if (uri == null) {
            // A fallback for devices where no default alarm tone is set.
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            player.setDataSource(this, uri);
            // Looping keeps the tone going until the stopper runs, however short the sound file
            // is.
            player.setLooping(true);
            // The 0..10 setting is clamped and scaled to 0..1: 7 gives 0.7, 15 gives 1.0 and -2
            // gives 0.
            float level = Math.max(0, Math.min(10, volume)) / 10f;
            player.setVolume(level, level);
            player.prepare();
            player.start();
            handler.postDelayed(stopper, alertPeriodMs);
        } catch (Exception ex) {
            // Any failure in loading or starting the tone ends the service instead of leaving it
            // running silently.
            stopSelf();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(reminderReceiver);
        handler.removeCallbacks(stopper);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
