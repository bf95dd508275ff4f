package in.renvavex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Foreground service that owns the running-focus lock-screen notification.
 *
 * It builds the notification itself and renders the clock with
 * {@code setUsesChronometer}, so the system counts down from an absolute end
 * time.
 */
public class FocusTimerService extends Service {

    static final String CHANNEL_ID = "renvavex_live_focus";
    static final int NOTIFICATION_ID = 4242;

    static final String ACTION_START = "in.renvavex.app.action.START";
    static final String ACTION_STOP = "in.renvavex.app.action.STOP";
    static final String ACTION_PAUSE = "in.renvavex.app.action.PAUSE";

    static final String EXTRA_SUBJECT = "subject";
    static final String EXTRA_TOTAL_SECONDS = "totalSeconds";
    static final String EXTRA_REMAINING_SECONDS = "remainingSeconds";

    private String subject = "";
    private int totalSeconds;
    private long endAt;
    private boolean paused;

    /**
     * Ticks run on the main looper, the same thread as the lifecycle callbacks, so paused and
     * endAt are never touched concurrently.
     */
    private final Handler ticker = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (paused) return;
            // Time left is recomputed from endAt on every tick, so a late handler run never adds
            // drift.
            long msLeft = endAt - System.currentTimeMillis();
            if (msLeft <= 0) {
                // Time is up: take the notification down and stop.
                dismiss();
                return;
            }
            publish(msLeft);
            // Re-publish once a second.
            ticker.postDelayed(this, 1000L);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        createChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an intent there is no session to run.
        if (intent == null || ACTION_STOP.equals(intent.getAction())) {
            dismiss();
            // A paused entry is detached from the service, so dismiss() alone leaves it up.
            NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
            // START_NOT_STICKY keeps the system from recreating the service after it is killed.
            return START_NOT_STICKY;
        }

        if (ACTION_PAUSE.equals(intent.getAction())) {
            pause();
            return START_NOT_STICKY;
        }

        subject = nonNull(intent.getStringExtra(EXTRA_SUBJECT));
        totalSeconds = intent.getIntExtra(EXTRA_TOTAL_SECONDS, 0);
        int remaining = intent.getIntExtra(EXTRA_REMAINING_SECONDS, 0);

        if (remaining <= 0) {
            dismiss();
            return START_NOT_STICKY;
        }

        // Clearing paused lets a new start tick again after an earlier pause.
        paused = false;
        // Seconds are multiplied by 1000L, so the arithmetic is done in long. For example, 1500 s
        // at time T gives endAt = T + 1,500,000 ms.
        endAt = System.currentTimeMillis() + remaining * 1000L;
        startForegroundCompat(remaining * 1000L);
        // Drop any tick left from an earlier start so only one loop runs.
        ticker.removeCallbacks(tick);
        // The first notification comes from startForegroundCompat, so the loop's first repost is
        // one second later.
        ticker.postDelayed(tick, 1000L);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        ticker.removeCallbacks(tick);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Freeze the countdown at the current moment instead of letting it race away. */
    void pause() {
        if (paused) return;
        // With endAt still 0, no start has run in this instance, so there is nothing to freeze and
        // the service just stops.
        if (endAt == 0) { dismiss(); return; }
        // Once the end has passed, the paused entry shows 00:00, not a negative time.
        long msLeft = Math.max(0L, endAt - System.currentTimeMillis());
        paused = true;
        ticker.removeCallbacks(tick);
        // Detach the notification from the service and replace it with a
        // static paused one that outlives the service.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
        // Reusing NOTIFICATION_ID replaces the running entry in place.
        NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, build(msLeft, true));
        stopSelf();
    }

    /** Take the notification down and stop the service. */
    void dismiss() {
        ticker.removeCallbacks(tick);
        // REMOVE also clears the notification, unlike DETACH in pause().
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void startForegroundCompat(long msLeft) {
        ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                build(msLeft, false),
                // Android 14 and later require a foreground service type.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                        ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                        : 0);
    }

    private void publish(long msLeft) {
        NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, build(msLeft, false));
    }

    private Notification build(long msLeft, boolean isPaused) {
        // Negative input is clamped to zero, so neither the clock nor the progress bar goes below
        // zero.
        long ms = Math.max(0L, msLeft);
        String clock = isPaused ? ("Paused · " + formatClock(ms)) : formatClock(ms);

        String title = subject.isEmpty() ? "Focus session" : subject;

        // The progress maximum is at least 1, so a zero total still gives a valid bar. For
        // example, a total of 3000 with 1,500,000 ms left shows 1500 of 3000. While paused there
        // is no chronometer, only the static clock text.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_focus)
                .setContentTitle(title)
                .setContentText(clock + " · " + formatPlanned(totalSeconds))
                // Today's date beside the entry.
                .setSubText(formatToday())
                // A chronometer counts down to endAt against the system clock.
                .setWhen(endAt)
                .setUsesChronometer(!isPaused)
                .setChronometerCountDown(!isPaused)
                .setShowWhen(true)
                // Remaining seconds out of the planned total.
                .setProgress(Math.max(1, totalSeconds), (int) (ms / 1000L), false)
                .setOngoing(true)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_STOPWATCH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(openAppIntent());

        // Expanding the entry shows title, remaining time of the plan, and date.
        builder.setStyle(new NotificationCompat.BigTextStyle()
                .bigText(title + "\n" + clock + " remaining of " + formatPlanned(totalSeconds)
                        + "\n" + formatToday()));

        return builder.build();
    }

    private PendingIntent openAppIntent() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent == null) return null;
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Android 12 and later require an explicit mutability flag on a PendingIntent.
        return PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void createChannel() {
        // Notification channels exist only from Android 8.0. Earlier versions rely on the
        // builder's priority.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Live focus session",
                // LOW shows on the lock screen without sounding or vibrating.
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Shows the running study timer on your lock screen and status bar.");
        channel.setShowBadge(true);
        channel.enableVibration(false);
        channel.setSound(null, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        }
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.createNotificationChannel(channel);
    }

    // ── Formatting ──────────────────────────────────────────────────────────

    /** "1:04:22" / "04:22" from milliseconds. */
    static String formatClock(long millis) {
        // For example, 3,862,000 ms is 3862 s, shown as "1:04:22". 262,000 ms is 262 s, shown as
        // "04:22".
        long s = Math.max(0L, millis / 1000L);
        long h = s / 3600;
        long m = (s % 3600) / 60;
        long sec = s % 60;
        if (h > 0) return String.format(Locale.US, "%d:%02d:%02d", h, m, sec);
        return String.format(Locale.US, "%02d:%02d", m, sec);
    }

    /** "1h 04m" / "1h" / "36 min" - the planned length shown next to the clock. */
    static String formatPlanned(int totalSeconds) {
        // Seconds are truncated to whole minutes. 3840 gives "1h 04m", 3600 gives "1h", 2190 gives
        // "36 min", and a negative total gives "0 min".
        int minutes = Math.max(0, totalSeconds) / 60;
        int h = minutes / 60;
        int m = minutes % 60;
        if (h > 0) {
            return m == 0
                    ? String.format(Locale.US, "%dh", h)
                    : String.format(Locale.US, "%dh %02dm", h, m);
        }
        return String.format(Locale.US, "%d min", minutes);
    }

    /** "Wed, 8 Jul" using the device locale. */
    private String formatToday() {
        try {
            // A new formatter is built on each call, so no SimpleDateFormat state is shared. Any
            // failure gives an empty subtitle.
            return new SimpleDateFormat("EEE, d MMM", Locale.getDefault()).format(new Date());
        } catch (Exception e) {
            return "";
        }
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    // ── Helpers for FocusTimerPlugin ────────────────────────────────────────

    static void start(Context context, String subject, int totalSeconds, int remainingSeconds) {
        Intent intent = new Intent(context, FocusTimerService.class);
        intent.setAction(ACTION_START);
        intent.putExtra(EXTRA_SUBJECT, subject);
        intent.putExtra(EXTRA_TOTAL_SECONDS, totalSeconds);
        intent.putExtra(EXTRA_REMAINING_SECONDS, remainingSeconds);
        // Before Android 8.0 this is a plain startService. The service must call startForeground
        // soon after this; onStartCommand does so for any positive remaining time.
        ContextCompat.startForegroundService(context, intent);
    }

    static void stop(Context context) {
        Intent intent = new Intent(context, FocusTimerService.class);
        intent.setAction(ACTION_STOP);
        // Stop and pause use plain startService, since neither makes the service foreground.
        context.startService(intent);
    }

    static void pause(Context context) {
        Intent intent = new Intent(context, FocusTimerService.class);
        intent.setAction(ACTION_PAUSE);
        context.startService(intent);
    }
}
