/*
 * Stand-in for the JsBridge library's BridgeHandler, which no registry here serves.
 */
package com.github.lzyzsd.jsbridge;

public interface BridgeHandler {
	void handler(String data, CallBackFunction function);
}
