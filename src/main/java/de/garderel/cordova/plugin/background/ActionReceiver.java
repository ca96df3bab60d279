/*
 * Turns a broadcast whose "action" extra names one of three buttons into a backgroundMode
 * JavaScript event in the Cordova web view. The second button also relaunches the app's activity,
 * and the second and third buttons then close system dialogs.
 */
package de.garderel.cordova.plugin.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ActionReceiver extends BroadcastReceiver {

    /**
     * Namespace for this plugin javascript.
     */
    private static final String JS_NAMESPACE =
        "cordova.plugins.backgroundMode";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getStringExtra("action");
        // Only the second and third buttons set this; an action matching none of the three fires
        // no event and broadcasts nothing.
        boolean kapat = false;

        if (action.equals("actionButton1")) {
            kapat = false;

            fireEvent("actionButton1", null);
        }
        else if(action.equals("actionButton2")) {
            kapat = true;

            fireEvent("actionButton2", null);

            Context ctx = BackgroundMode.cordovaJS
                .getActivity().getApplicationContext();

            // Starts the Cordova activity's own class the way a launcher does; NEW_TASK is
            // required because the start comes from an application context, not an activity.
            Intent i = new Intent(ctx, BackgroundMode.cordovaJS.getActivity().getClass());
            i.setAction(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            ctx.startActivity(i);
        }
        else if(action.equals("actionButton3")) {
            kapat = true;

            fireEvent("actionButton3", null);
        }

        if (kapat == true) {
            Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            context.sendBroadcast(it);
        }
    }

    /**
     * Fire event with optional arguments.
     *
     * @param event The name of the event
     * @param args Optional arguments
     */
    private void fireEvent (String event, String args) {
        // With args null, String.format prints the word null, so the script reads e.g.
        // cordova.plugins.backgroundMode.fireEvent('actionButton1',null);
        String fmt = "%s.fireEvent('%s',%s);";

        final String js = String.format(fmt, JS_NAMESPACE, event, args);

        // The load is posted to the activity's UI thread, where WebView calls must run.
        BackgroundMode.cordovaJS
            .getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BackgroundMode.webViewJS.loadUrl("javascript:" + js);
                }
            });
    }
}
