/*
 * Posts one new-messages notification per community, titled new_messages and showing the community
 * name from the local database, or empty if the record is missing. Each notification gets its own
 * id derived from group_id, and the id is stored in displayed_ids so cancel can remove them all at
 * once. No ticker, sound, vibration or LED is set, and tapping opens DialogsActivity for that
 * community.
 */
package su.normedex.sovietkate.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;

import su.normedex.sovietkate.DialogsActivity;
import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.R;
import su.normedex.sovietkate.api.Group;
import su.normedex.sovietkate.theme.ColorTheme;

public class GroupMessagesNotification {
    private static int id = 19;
    /**
     * Every display call appends, so an id can appear more than once; cancel clears the whole list
     * after removing all entries.
     */
    static ArrayList<Integer> displayed_ids=new ArrayList<>();

    private static String getNotificationMessage(long group_id) {
        Group group = KApplication.db.fetchGroup(group_id);
        if (group!=null)
            return group.name;
        return "";
    }

    public static void display(Context context, int full_unread_count, long group_id) {
        CharSequence contentTitle = context.getString(R.string.new_messages);
        CharSequence contentText = getNotificationMessage(group_id);

        Intent intent = new Intent(context, DialogsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP  |  Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("group_id",group_id);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setTicker(null);
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(Utils.getMessagesIconId(context));
        // Using group_id as the request code keeps one pending intent per community, so
        // FLAG_UPDATE_CURRENT does not overwrite another community's group_id extra.
        final PendingIntent contentIntent = PendingIntent.getActivity(context, (int)group_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);
        setColor(builder);
        builder.setNumber(full_unread_count);
        final Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Example: group_id -123456789 gives -456789, abs 456789, so the id is
        // 19000000+456789=19456789. Communities whose ids end in the same six digits share an id
        // and replace each other.
        int displayed_id=id * 1000000 + (int)Math.abs(group_id%1000000);
        nm.notify(displayed_id, notification);
        displayed_ids.add(displayed_id);
    }

    public static void cancel(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Integer displayed_id: displayed_ids)
            nm.cancel(displayed_id);
        displayed_ids.clear();
    }

    static void setColor(NotificationCompat.Builder builder) {
        // Uses the header background color of the current color theme.
        builder.setColor(ColorTheme.getColorTheme().getHeaderBgColor());
    }

}
