/*
 * Turns incoming Firebase Cloud Messaging data messages into high-priority "Complaint"
 * notifications and keeps the device token current. onMessageReceived passes any message with a
 * non-empty data map to sendNotification. sendNotification reads the stf_log_in flag from the
 * "LoginSp" preferences to choose where a tap leads: AddComplaintActivity with the message's id,
 * or StaffLogInActivity after a toast. onNewToken stores the token in the same preferences and
 * forwards it through CommonMethods.updateToken.
 */
package versionx.complaintEntry.FCM;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;

import versionx.complaintEntry.Activity.AddComplaintActivity;
import versionx.complaintEntry.Activity.StaffLogInActivity;
import versionx.complaintEntry.R;
import versionx.complaintEntry.Utils.CommonMethods;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Messages with an empty data map, such as notification-only payloads, produce no
        // notification here.
        if (remoteMessage.getData().size() > 0) {
            Log.d("Message data payload: ", " " + remoteMessage.getData());
            System.out.println("FCMMessage Received" + System.currentTimeMillis());
            sendNotification(remoteMessage);
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d("New Token", "Refreshed token: " + token);
        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token) {
        // The token is saved under firebase_token in the same "LoginSp" file that sendNotification
        // reads the login flag from.
        getSharedPreferences("LoginSp", MODE_PRIVATE).edit().putString("firebase_token", token).apply();
        CommonMethods.updateToken(getApplicationContext(), token);
    }

    private void sendNotification(RemoteMessage remoteMessage) {

        SharedPreferences preferences = getSharedPreferences("LoginSp", MODE_PRIVATE);
        Intent intent = new Intent(this, AddComplaintActivity.class);

        // The flag defaults to false, so when it was never written the message is routed to the
        // login screen.
        if(preferences.getBoolean("stf_log_in", false)) {
            // The id comes straight from the data map and is null when the payload has no "id"
            // key.
            intent.putExtra("id", remoteMessage.getData().get("id"));
            intent.putExtra("notification", true);
        }
        else {
            // Messages arrive on a worker thread, so the toast is shown from the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MyFirebaseMessagingService.this, "Staff not login" , Toast.LENGTH_LONG).show();
                }
            });
            // The new Intent replaces the first one, so the login screen receives no id or
            // notification extras.
            intent = new Intent(this, StaffLogInActivity.class);
        }

        // With CLEAR_TOP, an instance of the target activity already in the task is brought
        // forward and the activities above it are finished.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // A request code per message keeps each notification's tap on its own intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis() /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String channelId = getString(R.string.default_notification_channel_id);

        // Auto-cancel removes the notification once it is tapped; the small icon differs on Oreo
        // and later.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? R.drawable.app_icon : R.drawable.noti)
                        .setContentTitle("Complaint")
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setSound(defaultSoundUri)
                        .setColor(ContextCompat.getColor(getApplicationContext(), R.color.app_yellow))
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Complaint",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // Creating a channel whose id already exists keeps the user's settings for it, so
            // calling this for every message still leaves one channel.
            notificationManager.createNotificationChannel(channel);
            notificationBuilder.setChannelId(channelId);
        }

        // Each notification gets a fresh id from getRandomNum, so a new message normally appears
        // beside earlier ones instead of replacing the last one.
        notificationManager.notify(getRandomNum() /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Returns a value from 1000 to 9998: nextInt(8999) yields 0 to 8998 and adding 1000 shifts
     * that range, so 0 gives 1000 and 8998 gives 9998.
     */
    public int getRandomNum(){
        Random random = new Random();
        return random.nextInt(8999) + 1000;
    }

}
