/*
 * Delivers an MPosEMVProcessResult on success, or else an error code and description.
 */
package smit.manager.impl;

import smit.manager.common.MPosEMVProcessResult;

public interface EMVProcessListener {

    void onEMVProcessSucc(MPosEMVProcessResult result);

    void onError(int errCode, String errDesc);
}
