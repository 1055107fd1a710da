/*
 * Receives push messages and either forwards an alarm to the running app or posts a system
 * notification. onMessageReceived reads the alarm code, machine name and serial from the data
 * payload and sets the stored alarm flag. It then checks whether the app's process is in the
 * foreground. If so, it sends a local broadcast with ACTION_NOTIFICATION and the code and serial
 * extras; otherwise it builds a notification that opens DetailActivity for that serial. On a token
 * refresh, the current token is read and handed to saveToken.
 */
package com.obtalor.olimpia.push;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.obtalor.olimpia.R;
import com.obtalor.olimpia.service.DeviceRepository;
import com.obtalor.olimpia.ui.DetailActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import androidx.core.app.NotificationCompat;

import androidx.core.content.ContextCompat;

public class OlimpiaPushNotificationService extends FirebaseMessagingService {

    private static final String TAG = OlimpiaPushNotificationService.class.getSimpleName();

    /**
     * The local broadcast and the notification intent both use these names, so any reader of them
     * must use the same strings.
     */
    public static String ACTION_NOTIFICATION = "com.obtalor.olimpia.action.NOTIFICATION";
    public static String EXTRA_ERROR_CODE = "alarm-error-code";
    public static String EXTRA_MACHINE_SERIAL = "alarm-machine-serial";

    private boolean isAppInForeground() {

        final ActivityManager activityManager =
                (ActivityManager) getSystemService(
                        Context.ACTIVITY_SERVICE);

        try {

            // The first process whose name contains the package name decides the result. Because
            // contains is used, a process whose name adds a suffix to the package name also
            // matches.
            for (ActivityManager.RunningAppProcessInfo processInfo : activityManager.getRunningAppProcesses()) {
                if (processInfo.processName.contains(getPackageName())) {
                    return isForegroundImportance(processInfo.importance);
                }
            }

        } catch (Exception e) {
            // Any error while querying, including a null process list, is caught here. The method
            // then returns false, so the notification path is taken.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Both foreground and visible count, so an app partly covered by another window still gets the
     * broadcast instead of a notification.
     */
    private boolean isForegroundImportance(final int importance) {
        return importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    private void saveToken(String token) {
    }

    /**
     * The token is read from FirebaseInstanceId, not from the argument. Only a fixed text is
     * logged, never the token.
     */
    @Override
    public void onNewToken(String token) {

        FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
        String refreshedToken = instanceId.getToken();

        Log.d(TAG, "Refreshed token");
        saveToken(refreshedToken);
    }

    private int getNotificationIcon() {
        return R.drawable.ic_logo_notification;
    }

    private void showAlarmNotification(String machineSerial, String machineName, String errorCode) {
        Intent notificationIntent = new Intent(this, DetailActivity.class);
        notificationIntent.putExtra(EXTRA_MACHINE_SERIAL, machineSerial);
        // CLEAR_TOP finishes the activities above an existing DetailActivity in the task, so
        // tapping does not stack further screens on top of it.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 is reused for every alarm, and FLAG_UPDATE_CURRENT replaces the extras of
        // the existing PendingIntent. The tap therefore carries the serial of the latest alarm.
        // Android 12 (S) and later require a mutability flag, hence FLAG_IMMUTABLE there.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                        : PendingIntent.FLAG_UPDATE_CURRENT);

        // Builds a resource name from the code, so code "E5" looks up "ac_alarm_E5". getIdentifier
        // returns 0 when no such string exists, and the message then ends with an empty
        // description.
        int errorDescriptionId = getResources().getIdentifier(
                "ac_alarm_"+errorCode, "string", getPackageName());

        String errorDescription = errorDescriptionId != 0 ?
                getString(errorDescriptionId) : "";

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The channel id is TAG, the class's simple name, and must match the channel created below
        // on Android 8 (O) and later.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), TAG)
                .setSmallIcon(getNotificationIcon())
                .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .setContentTitle(getString(R.string.notification_alarm_title, machineName))
                .setContentText(getString(R.string.notification_alarm_msg, errorCode, errorDescription))
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists keeps the existing channel and its user
        // settings, so this can run on every alarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(new NotificationChannel(TAG, getString(R.string.detail_alarms), NotificationManager.IMPORTANCE_DEFAULT));

        // areNotificationsEnabled exists only from Android 7 (N); on older versions the
        // notification is always posted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || notificationManager.areNotificationsEnabled()) {
            // The id is fixed at 0, so each new alarm replaces the previous notification instead
            // of adding another.
            notificationManager.notify(0, notificationBuilder.build());
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        boolean isForeground = isAppInForeground();
        // A missing "alarm", "name" or "serial" gives null, which is passed on as is.
        String errorCode = remoteMessage.getData().get("alarm");
        String machineName = remoteMessage.getData().get("name");
        String serial = remoteMessage.getData().get("serial");

        // The flag is stored in both cases: the control screen's bell reads it for an alarm of a
        // unit it does not show. In the foreground no notification is shown.
        DeviceRepository.setAlarmEnabled(getApplicationContext(), true);
        if (isForeground) {

            // LocalBroadcastManager delivers only to receivers registered in this process, and
            // only while they are registered.
            Intent intent = new Intent(ACTION_NOTIFICATION);
            intent.putExtra(EXTRA_ERROR_CODE, errorCode);
            intent.putExtra(EXTRA_MACHINE_SERIAL, serial);

            LocalBroadcastManager.getInstance(
                    getApplicationContext())
                    .sendBroadcast(intent);
        } else {
            showAlarmNotification(serial, machineName, errorCode);
        }
    }
}
