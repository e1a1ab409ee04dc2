/*
 * Stand-in for the JsBridge library's CallBackFunction, which no registry here serves.
 */
package com.github.lzyzsd.jsbridge;

public interface CallBackFunction {
	void onCallBack(String data);
}
