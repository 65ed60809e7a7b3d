/*
 * Builds the service's foreground notification on the "com.smi.usbDisplay.notification" channel.
 * The caller sets the icon and flags on `notification` and the two texts, then calls build().
 */
package unnamed;

import android.app.Notification;
import android.content.Context;

public final class NotificationBuilder {
    public static final String CHANNEL_ID = "com.smi.usbDisplay.notification";
    /**
     * Longest text kept by wrap; longer texts are cut.
     */
    public static final int MAX_TEXT_LENGTH = 5 * 1024;

    public final Context context;
    /**
     * Carries the icon and flags that build() copies into the result.
     */
    public final Notification notification = new Notification();
    public CharSequence contentTitle;
    public CharSequence contentText;

    public NotificationBuilder(Context context) {
        this.context = context;
        notification.when = System.currentTimeMillis();
    }

    public static CharSequence wrap(CharSequence text) {
        if (text != null && text.length() > MAX_TEXT_LENGTH) {
            return text.subSequence(0, MAX_TEXT_LENGTH);
        }
        return text;
    }

    public Notification build() {
        Notification result = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(notification.icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setWhen(notification.when)
                .build();
        result.flags |= notification.flags;
        return result;
    }
}
