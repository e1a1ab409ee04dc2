/*
 * Delivers an MPosDeviceInfo through OnGetDeviceInfoSucc, with a capital O, or else an error.
 */
package smit.manager.impl;

import smit.manager.common.MPosDeviceInfo;

public interface GetDeviceInfoListener {

    void OnGetDeviceInfoSucc(MPosDeviceInfo deviceInfo);

    void onError(int errCode, String errDesc);
}
