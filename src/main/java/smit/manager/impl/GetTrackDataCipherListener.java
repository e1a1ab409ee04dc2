/*
 * Delivers three track strings plus extra, or else an error code and description.
 */
package smit.manager.impl;

public interface GetTrackDataCipherListener {

    void onGetTrackDataCipherSucc(String track1, String track2, String track3, String extra);

    void onError(int errCode, String errDesc);
}
