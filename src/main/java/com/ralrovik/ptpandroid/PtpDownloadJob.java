/*
 * Runs a job service that shows its own notifications. onCreate registers the silent "Service"
 * channel, which both notifications post to. onStartJob builds an ongoing notification and, from
 * API 34, attaches it to the running job under the shared static notificationId, which
 * setNotificationId may change beforehand. When the system stops the job for background
 * restriction on API 31 and later, onStopJob posts an alert that opens the app's settings page.
 */
package com.ralrovik.ptpandroid;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.ralrovik.cameraconnectcast.aic.R;

import app.logging.Logger;

public class PtpDownloadJob extends JobService {
    /**
     * Static, so one value is shared by every instance of the service and keeps its value across
     * jobs in the same process.
     */
    private static int notificationId = 1;

    public static void setNotificationId(int id) {
        notificationId = id;
    }

    /**
     * The fixed id 777 means a repeated alert replaces the earlier one rather than stacking.
     */
    public void showSettingsNotification(Context context) {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        int flags = PendingIntent.FLAG_UPDATE_CURRENT |
                PendingIntent.FLAG_IMMUTABLE;

        PendingIntent launchIntent = PendingIntent.getActivity(context, 0, intent, flags);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, "Service")
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle("Alert")
                .setContentText(context.getString(R.string.alertText))
                .setStyle(
                new NotificationCompat.BigTextStyle()
                .bigText(context.getString(R.string.alertText))
                        )
                .setPriority(1)
                .setContentIntent(launchIntent)
                .setAutoCancel(true);


        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);


        // The builder is built first but posting is skipped without the notification permission,
        // so in that case the alert is silently dropped.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            return;


        notificationManager.notify(777, notificationBuilder.build());
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // When the system stops the job due to background restrictions, point the user to the app settings
        if(Build.VERSION.SDK_INT >= 31 && params.getStopReason() == JobParameters.STOP_REASON_BACKGROUND_RESTRICTION) {
            showSettingsNotification(this);
        }
        // Returning false tells the scheduler not to reschedule the stopped job.
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel =
                new NotificationChannel("Service", getString(R.string.channelName), NotificationManager.IMPORTANCE_DEFAULT);
        // Passing null sound and attributes makes the channel post silently; creating an existing
        // channel id again only updates it.
        notificationChannel.setSound(null, null);
        notificationManager.createNotificationChannel(notificationChannel);


    }

    @Override
    public void onNetworkChanged (JobParameters params) {
        Logger.log("onNetworkchanged");
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        final int sdk = android.os.Build.VERSION.SDK_INT;


        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "Service");
        notificationBuilder
                .setAutoCancel(false)
                .setPriority(3)
                .setCategory("service")
                .setSound(null)
                .setLargeIcon((android.graphics.Bitmap) null)
                .setSmallIcon(R.drawable.notification_icon);

        // Policy 1 asks the system to remove this notification when the job ends.
        if (sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            setNotification(params, notificationId, notificationBuilder.build(), 1);
        }
        // Returning true keeps the job running after this method returns, until the job is
        // finished or the system stops it.
        return true;
    }
}
