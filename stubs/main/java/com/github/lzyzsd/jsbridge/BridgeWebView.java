/*
 * Stand-in for the JsBridge library's BridgeWebView, which no registry here serves, for a WebView
 * that runs no JavaScript here. It runs the page's scripts from the assets in Rhino, gives them a
 * WebViewJavascriptBridge (registerHandler, callHandler) and carries messages both ways as
 * Message JSON. Like a WebView, it runs every script call later on the main looper.
 */
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.ScriptableObject;

public class BridgeWebView extends WebView {

	private static final String ASSET_PREFIX = "file:///android_asset/";
	private static final String BRIDGE_JS =
			"var window = this;\n"
			+ "(function () {\n"
			+ "  var handlers = {}, callbacks = {}, uid = 0;\n"
			+ "  function send(message) { javaBridge.send(JSON.stringify([message])); }\n"
			+ "  window.WebViewJavascriptBridge = {\n"
			+ "    registerHandler: function (name, handler) { handlers[name] = handler; },\n"
			+ "    callHandler: function (name, data, callback) {\n"
			+ "      var message = {handlerName: name, data: data};\n"
			+ "      if (callback) { message.callbackId = 'cb_' + (++uid); callbacks[message.callbackId] = callback; }\n"
			+ "      send(message);\n"
			+ "    },\n"
			+ "    _handleMessageFromNative: function (json) {\n"
			+ "      var message = JSON.parse(json);\n"
			+ "      if (message.responseId) {\n"
			+ "        var callback = callbacks[message.responseId];\n"
			+ "        delete callbacks[message.responseId];\n"
			+ "        if (callback) callback(message.responseData);\n"
			+ "        return;\n"
			+ "      }\n"
			+ "      var handler = handlers[message.handlerName];\n"
			+ "      if (!handler) return;\n"
			+ "      handler(message.data, function (responseData) {\n"
			+ "        if (message.callbackId) send({responseId: message.callbackId, responseData: responseData});\n"
			+ "      });\n"
			+ "    }\n"
			+ "  };\n"
			+ "})();\n";

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Map<String, BridgeHandler> handlers = new HashMap<>();
	private final Map<String, CallBackFunction> callbacks = new HashMap<>();
	private long uniqueId = 0;
	private ScriptableObject scope;

	public BridgeWebView(Context context) {
		super(context);
	}

	/**
	 * Called by the scripts' bridge with a JSON list of messages.
	 */
	public class JavaBridge {
		public void send(String json) {
			List<Message> messages = Message.parseList(json);
			for (final Message message : messages) {
				if (message.getResponseId() != null) {
					CallBackFunction callback = callbacks.remove(message.getResponseId());
					if (callback != null) {
						callback.onCallBack(message.getResponseData());
					}
					continue;
				}
				BridgeHandler handler = handlers.get(message.getHandlerName());
				if (handler != null) {
					handler.handler(message.getData(), new CallBackFunction() {
						@Override
						public void onCallBack(String data) {
							Message response = new Message();
							response.setResponseId(message.getCallbackId());
							response.setResponseData(data);
							dispatch(response);
						}
					});
				}
			}
		}
	}

	@Override
	public void loadDataWithBaseURL(String baseUrl, final String data, String mimeType, String encoding, String historyUrl) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				org.mozilla.javascript.Context cx = enter();
				try {
					scope = cx.initStandardObjects();
					ScriptableObject.putProperty(scope, "javaBridge", org.mozilla.javascript.Context.javaToJS(new JavaBridge(), scope));
					cx.evaluateString(scope, BRIDGE_JS, "bridge.js", 1, null);
					// Only script tags whose src lies under the app's assets are run, in page
					// order; inline scripts and scripts at other URLs are skipped, while a real
					// WebView runs them.
					Matcher matcher = Pattern.compile("<script src=\"" + ASSET_PREFIX + "([^\"]+)\"").matcher(data);
					while (matcher.find()) {
						String script = readAsset(matcher.group(1));
						if (script != null) {
							cx.evaluateString(scope, script, matcher.group(1), 1, null);
						}
					}
				} finally {
					org.mozilla.javascript.Context.exit();
				}
			}
		});
	}

	public void registerHandler(String handlerName, BridgeHandler handler) {
		handlers.put(handlerName, handler);
	}

	public void callHandler(String handlerName, String data, CallBackFunction callBack) {
		Message message = new Message();
		message.setHandlerName(handlerName);
		message.setData(data);
		if (callBack != null) {
			String callbackId = "JAVA_CB_" + (++uniqueId);
			callbacks.put(callbackId, callBack);
			message.setCallbackId(callbackId);
		}
		dispatch(message);
	}

	private void dispatch(final Message message) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				org.mozilla.javascript.Context cx = enter();
				try {
					Object bridge = ScriptableObject.getProperty(scope, "WebViewJavascriptBridge");
					ScriptableObject.callMethod(cx, (ScriptableObject) bridge, "_handleMessageFromNative", new Object[]{message.toJsonString()});
				} finally {
					org.mozilla.javascript.Context.exit();
				}
			}
		});
	}

	private org.mozilla.javascript.Context enter() {
		org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
		cx.setOptimizationLevel(-1);
		return cx;
	}

	/**
	 * A script that the assets lack is left out, as a WebView leaves out a missing file.
	 */
	private String readAsset(String path) {
		try (InputStream in = getContext().getAssets().open(path)) {
			Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
			return scanner.hasNext() ? scanner.next() : "";
		} catch (IOException e) {
			return null;
		}
	}
}
