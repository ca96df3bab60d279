/*
 * Posts and removes one ongoing notification whose three action buttons each send a broadcast to
 * ActionReceiver, tagged actionButton1 to actionButton3. pluginInitialize stores Cordova's
 * interface and web view in static fields so the receiver can reach the page, so it has to run
 * before any button is tapped. execute builds the notification from the JavaScript arguments on
 * enable, and cancels it by its fixed id on disable.
 */
package de.garderel.cordova.plugin.background;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin that shows a notification with three action buttons while background mode is
 * on. Each button is a broadcast to ActionReceiver, which fires its event in the app's WebView.
 */
public class BackgroundMode extends CordovaPlugin {

    /**
     * Set when Cordova initializes the plugin; ActionReceiver reaches the app through them.
     */
    static CordovaInterface cordovaJS;
    static CordovaWebView webViewJS;

    /**
     * A fixed id means a second enable replaces the notification already shown, and disable always
     * finds it.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "background";

    @Override
    protected void pluginInitialize() {
        cordovaJS = cordova;
        webViewJS = webView;
    }

    /**
     * enable [title, text, label1, label2, label3] shows the notification; disable removes it.
     */
    @Override
    public boolean execute (String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Context context = cordova.getActivity().getApplicationContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (action.equals("enable")) {
            Notification.Builder builder;

            // Android 8.0 and later need a channel before a notification can show, so it is
            // registered on every enable, named with the app's label; older versions build without
            // one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getApplicationInfo().loadLabel(context.getPackageManager()),
                    NotificationManager.IMPORTANCE_LOW));
                builder = new Notification.Builder(context, CHANNEL_ID);
            } else {
                builder = new Notification.Builder(context);
            }
            builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(args.getString(0))
                .setContentText(args.getString(1));

            // Buttons n = 1 to 3 take their labels from args[2] to args[4]; for example, n = 2
            // carries the extra actionButton2 and the label args.getString(3). A missing label
            // throws JSONException before notify, so nothing is posted.
            for (int n = 1; n <= 3; n++) {
                Intent intent = new Intent(context, ActionReceiver.class).putExtra("action", "actionButton" + n);
                // Its own request code keeps each button's PendingIntent apart from the others.
                PendingIntent pi = PendingIntent.getBroadcast(context, n, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.addAction(new Notification.Action.Builder(null, args.getString(n + 1), pi).build());
            }
            manager.notify(NOTIFICATION_ID, builder.build());
        }
        else if (action.equals("disable")) {
            manager.cancel(NOTIFICATION_ID);
        }
        else {
            // Returning false makes Cordova answer the call as an invalid action, and no success
            // is sent.
            return false;
        }
        callbackContext.success();
        return true;
    }
}
