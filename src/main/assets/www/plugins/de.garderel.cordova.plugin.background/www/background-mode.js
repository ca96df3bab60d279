cordova.define('de.garderel.cordova.plugin.background.BackgroundMode', function (require, exports, module) {
    var exec = require('cordova/exec');
    var listeners = {};

    // Shows the notification; labels holds the titles of its three buttons.
    exports.enable = function (title, text, labels, success, error) {
        exec(success, error, 'BackgroundMode', 'enable', [title, text].concat(labels));
    };

    exports.disable = function (success, error) {
        exec(success, error, 'BackgroundMode', 'disable', []);
    };

    // event is actionButton1, actionButton2 or actionButton3.
    exports.on = function (event, callback) {
        (listeners[event] = listeners[event] || []).push(callback);
    };

    // Called by the native side: calls each listener of event with args.
    exports.fireEvent = function (event, args) {
        (listeners[event] || []).forEach(function (callback) {
            callback(args);
        });
    };
});
