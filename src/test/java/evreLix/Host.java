/*
 * Test host that stands in for a Cordova app's runtime, so plugins can be driven without a device
 * or a page. One Host is built per test; exec then calls a plugin's execute directly and collects
 * its answers as text in a list the test can inspect, including answers that arrive after exec
 * returns.
 */
package evreLix;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host's part, as a Cordova app does it: an activity, Cordova's interface and web view, and
 * the plugins of the project's res/xml/config.xml.
 */
public class Host {

    /**
     * Built but not driven through its lifecycle; it only serves as the Context and activity
     * Cordova needs.
     */
    public final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
    public final CordovaWebViewImpl webView;

    public Host() {
        ConfigXmlParser parser = new ConfigXmlParser();
        // Reads res/xml/config.xml through the activity's resources, giving the preferences and
        // plugin entries used below.
        parser.parse(activity);
        CordovaPreferences preferences = parser.getPreferences();
        // Service worker requests need a device's WebView.
        preferences.set("ResolveServiceWorkerRequests", false);
        webView = new CordovaWebViewImpl(new SystemWebViewEngine(activity, preferences));
        // init sets up the plugin manager, so getPlugin in exec works once the constructor
        // returns.
        webView.init(new CordovaInterfaceImpl(activity), parser.getPluginEntries(), preferences);
    }

    /**
     * Calls a plugin's action as Cordova's bridge does, with JSON arguments. The returned list
     * gets each answer as "status message", also those that come later.
     */
    public List<String> exec(String service, String action, Object... args) throws JSONException {
        final List<String> answers = new ArrayList<String>();
        CallbackContext callback = new CallbackContext(service + action, webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                // StatusMessages turns the status number into text such as OK or Error, and
                // getMessage gives the JSON-encoded payload, so a plain success() reads OK "OK".
                answers.add(PluginResult.StatusMessages[result.getStatus()] + " " + result.getMessage());
            }
        };
        // Arguments go through JSON text, as from the bridge, so plugins read them with JSON
        // types; the list is returned before any deferred UI-thread work has answered.
        webView.getPluginManager().getPlugin(service).execute(action, new JSONArray(Arrays.asList(args)).toString(), callback);
        return answers;
    }
}
