/*
 * Delivers an OnlineDataProcessResult on success, or else an error code and description.
 */
package smit.manager.impl;

import smit.manager.common.OnlineDataProcessResult;

public interface PBOCOnlineDataProcessListener {

    void onPBOCOnlineDataProcess(OnlineDataProcessResult result);

    void onError(int errCode, String errDesc);
}
