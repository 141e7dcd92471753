/*
 * Posts a single status-bar notification whose tap brings the owning activity back. Each call to
 * notify recreates the channel and rebuilds the pending intent, then posts under one fixed id. A
 * new message therefore replaces the previous one instead of adding a second entry.
 */
package net.ixvatro.sqmk.android.lib.manager;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

// ステータスバーへの通知 (タップでアクティビティに戻る)
public class NotifyManager {

    private static final String CHANNEL_ID = "net.ixvatro.lib";
    private static final int NOTIFY_ID = 1;

    private Activity mActivity;
    private String mLabel;
    private int mIcon;

    public NotifyManager(Activity iActivity, String iLabel, int iIcon) {
        mActivity = iActivity;
        mLabel = iLabel;
        mIcon = iIcon;
    }

    public void notify(String iMessage) {
        NotificationManager nm = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Recreating an existing channel with the same id is accepted by Android. The channel has
        // to exist before posting, because Notification.Builder is given its id.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, mLabel, NotificationManager.IMPORTANCE_DEFAULT));
        // SINGLE_TOP reuses the activity when it is already on top instead of stacking a second
        // copy of it.
        Intent intent = new Intent(mActivity, mActivity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT keeps one pending intent and refreshes it on
        // each call. FLAG_IMMUTABLE stops other apps from altering the intent.
        PendingIntent pi = PendingIntent.getActivity(mActivity, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(mActivity, CHANNEL_ID)
                .setSmallIcon(mIcon)
                .setContentTitle(mLabel)
                .setContentText(iMessage)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build();
        // The id never changes, so this overwrites any earlier notification from this class;
        // setAutoCancel removes it once tapped.
        nm.notify(NOTIFY_ID, notification);
    }
}
