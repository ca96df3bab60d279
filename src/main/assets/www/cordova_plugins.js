cordova.define('cordova/plugin_list', function (require, exports, module) {
    module.exports = [
        {
            "id": "de.garderel.cordova.plugin.background.BackgroundMode",
            "file": "plugins/de.garderel.cordova.plugin.background/www/background-mode.js",
            "pluginId": "de.garderel.cordova.plugin.background",
            "clobbers": ["cordova.plugins.backgroundMode"]
        }
    ];
});
