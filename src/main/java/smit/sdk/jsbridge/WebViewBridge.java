/*
 * Hosts a JavaScript SDK inside a BridgeWebView and routes its messages to native code.
 * loadBridgePage must run first, because it stores the view and fetches the LED manager singleton
 * that the handlers registered later depend on. Depending on the handler name, a message from JS
 * either switches LED colours directly or is passed to the single DataCallback. That callback also
 * receives the responses to calls made from native code into JS through callHandler. Each handler
 * catches and logs exceptions, so a bad payload is not thrown back into the bridge library.
 */
package smit.sdk.jsbridge;

import android.content.Context;
import android.util.Log;

import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;

import smit.sdk.ledlight.LedLightManager;

public class WebViewBridge {

    private String logTag = "JSBridge";
    private BridgeWebView webView;
    private LedLightManager ledLight;
    /**
     * Single receiver shared by every handler registered here and by every callHandler response,
     * so setting it again replaces it for all of them.
     */
    private DataCallback callback;
    private int mode = 1;
    private int retryCount = 0;

    /**
     * JS数据回调接口
     */
    public interface DataCallback {
        public void onData(String data);
    }

    public void setCallback(DataCallback callback) {
        this.callback = callback;
    }

    /**
     * Builds an empty page whose head only loads two scripts from the app assets, and loads it
     * with the asset folder as base URL. It must be called before registerHandler or callHandler,
     * since both use the webView stored here.
     */
    public void loadBridgePage(BridgeWebView webView, Context context) {
        ledLight = LedLightManager.getInstance();
        this.webView = webView;
        StringBuilder data = new StringBuilder();
        data.append("<html>");
        data.append("<head>");
        data.append("<meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\">");
        data.append("<script src=\"file:///android_asset/js/file/cryptico.js\"></script>");
        data.append("<script src=\"file:///android_asset/js/file/smit-sdk-js-v2.1.2.js\"></script>");
        data.append("</head>");
        data.append("<body>");
        data.append("</body>");
        data.append("</html>");

        this.webView.loadDataWithBaseURL("file:///android_asset", data.toString(), "text/html", "utf-8", null);
    }

    /**
     * The captured name lets one anonymous handler class serve every registered name, choosing its
     * behaviour by comparing name on each call. No reply is ever sent through the
     * CallBackFunction, so JS gets nothing back from these handlers.
     */
    public void registerHandler(final String name) {
        webView.registerHandler(name, new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                Log.d(logTag, "get data from js function：" + data);
                try {
                    // Firmware progress text is forwarded once, in place of the name dispatch,
                    // whatever the handler name.
                    if (data.contains("[updateFirmwareLoading]") && data.contains("count") && null != callback) {
                        callback.onData(data);
                    } else if (name.equals("LOG")) {
                        Log.d(logTag, "Log： " + data);
                    } else if (name.equals("Buzzer")) {
                        Log.e(logTag, "Buzzer");
                        Log.e(logTag, "data  " + data);
                        // A non-numeric payload throws here and the catch below logs it, so
                        // nothing is forwarded. Only 0 gives the short tone. 0x58, 0x92 and every
                        // other value give the long tone and differ only in the log text.
                        int number = Integer.parseInt(data);
                        if (number == 0) {
                            Log.d(logTag, "read card success!");
                            callback.onData("BuzzerShort");
                        } else if (number == 0x58) {
                            Log.d(logTag, "降级交易!");
                            callback.onData("BuzzerLong");
                        } else if (number == 0x92) {
                            Log.d(logTag, "刷卡超时!");
                            callback.onData("BuzzerLong");
                        } else {
                            Log.d(logTag, "刷卡失败!");
                            callback.onData("BuzzerLong");
                        }
                    } else if (name.equals("SM41LED")) {
                        Log.e(logTag, "SM41LED");
                        Log.e(logTag, "SM41LED  " + data);
                        // Values 0, 1 and 2 switch on blue, then blue and yellow, then blue,
                        // yellow and red, so each later state keeps the earlier colours lit. Any
                        // other number changes no LED and forwards nothing.
                        int number = Integer.parseInt(data);
                        if (number == 0) {
                            Log.d(logTag, "NFC上电成功!");
                            ledLight.blue(true);
                        } else if (number == 1) {
                            Log.d(logTag, "NFC读取卡数据成功!");
                            ledLight.blue(true);
                            ledLight.yellow(true);
                        } else if (number == 2) {
                            Log.d(logTag, "NFC读取卡数据失败!");
                            ledLight.blue(true);
                            ledLight.yellow(true);
                            ledLight.red(true);
                        }
                    } else {
                        // Every handler name not matched above forwards the raw payload unchanged,
                        // provided a callback is set.
                        if (null != callback) {
                            callback.onData(data);
                        } else {
                            Log.w(logTag, "callback is null2");
                        }
                    }
                } catch (Exception error) {
                    Log.e(logTag, "handler " + name + " failed", error);
                }
            }
        });
    }

    public void callHandler(String handlerName, String data) {
        // The JS response goes to the same DataCallback used by registerHandler. Exceptions thrown
        // by that callback are logged.
        webView.callHandler(handlerName, data, new CallBackFunction() {
            @Override
            public void onCallBack(String responseData) {
                Log.d(logTag, "get data from js function interface：" + responseData);
                try {
                    if (null != callback) {
                        callback.onData(responseData);
                    } else {
                        Log.w(logTag, "callback is null4");
                    }
                } catch (Exception error) {
                    Log.e(logTag, "handler " + handlerName + " callback failed", error);
                }
            }
        });
    }
}
