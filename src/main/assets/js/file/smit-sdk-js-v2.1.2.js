/*
 * SDK business script, run by the bridge page. It turns Start and Exec into terminal frames and
 * terminal frames back into JSON replies.
 *
 * Frame: 0x02 | payload length (2 bytes, big-endian) | direction (0x01 to the terminal, 0x02
 * reply) | command code (2 bytes) | payload (UTF-8 JSON text, empty when there is none).
 * The cancel and the commands that wait on the customer go out under the wire codes that the BLE
 * layer sends without its resend timer; a reply's wire code is turned back into the command's own.
 */
(function () {
    var MSG_TYPE_START = 0x0001;
    var DIRECTION_REQUEST = 0x01;
    var WIRE_CODES = {0x2252: 0xDB08, 0x2263: 0xD101, 0x2234: 0xD10E, 0x6008: 0xD107, 0x6106: 0xD10A, 0x6107: 0xD401};
    var OWN_CODES = {};
    for (var own in WIRE_CODES) OWN_CODES[WIRE_CODES[own]] = Number(own);
    var config = {channel: 0, company: 0, authType: 0};

    function toHex(value, bytes) {
        var hex = value.toString(16).toUpperCase();
        while (hex.length < bytes * 2) hex = "0" + hex;
        return hex;
    }

    function utf8Encode(text) {
        return unescape(encodeURIComponent(text));
    }

    function utf8Decode(bytes) {
        return decodeURIComponent(escape(bytes));
    }

    function buildFrame(cmd, payload) {
        var bytes = utf8Encode(payload || "");
        var hex = "02" + toHex(bytes.length, 2) + toHex(DIRECTION_REQUEST, 1) + toHex(WIRE_CODES[cmd] || cmd, 2);
        for (var i = 0; i < bytes.length; i++) hex += toHex(bytes.charCodeAt(i), 1);
        return hex;
    }

    function parseFrame(hex) {
        var length = parseInt(hex.substr(2, 4), 16);
        var bytes = "";
        for (var i = 0; i < length; i++) bytes += String.fromCharCode(parseInt(hex.substr(12 + i * 2, 2), 16));
        var code = parseInt(hex.substr(8, 4), 16);
        return {cmd: OWN_CODES[code] || code, json: utf8Decode(bytes)};
    }

    function send(cmd, payload) {
        var frame = buildFrame(cmd, payload);
        bridge.callHandler("LOG", "send " + toHex(cmd, 2) + ": " + frame);
        bridge.callHandler("MsgToJava", frame);
    }

    // SM41 (company 4): the buzzer after a trade and the LEDs after NFC power-on and reads.
    function signal(cmd, json) {
        if (config.company != 4) return;
        var status;
        try {
            status = JSON.parse(json).status;
        } catch (e) {
            return;
        }
        if (cmd == 0x2263) {
            bridge.callHandler("Buzzer", parseInt(status, 16));
        } else if (cmd == 0x2228 && status == "00") {
            bridge.callHandler("SM41LED", 0);
        } else if (cmd == 0x222A) {
            bridge.callHandler("SM41LED", status == "00" ? 1 : 2);
        }
    }

    var bridge;

    function setUp(jsBridge) {
        bridge = jsBridge;
        bridge.registerHandler("Init", function (data) {
            config = JSON.parse(data);
        });
        bridge.registerHandler("Start", function () {
            send(MSG_TYPE_START, "");
        });
        bridge.registerHandler("Exec", function (data) {
            var request = JSON.parse(data);
            send(request.cmd, request.param);
        });
        bridge.registerHandler("MsgFromJava", function (data, responseCallback) {
            var reply = parseFrame(String(data));
            signal(reply.cmd, reply.json);
            responseCallback(reply.json);
        });
    }

    if (window.WebViewJavascriptBridge) {
        setUp(window.WebViewJavascriptBridge);
    } else {
        document.addEventListener("WebViewJavascriptBridgeReady", function () {
            setUp(window.WebViewJavascriptBridge);
        }, false);
    }
})();
