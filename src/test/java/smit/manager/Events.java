/*
 * A test listener that implements every SmitManager listener interface on top of Host.Recorder.
 * Each callback adds one string to the inherited events list, made of a prefix and the few values
 * a test checks, with byte arrays written as hex through TypeConvert. Several callbacks share one
 * string ("loaded" for PIN and main keys, "added" for AIDs and public keys). Tests therefore give
 * each call its own instance when they must tell apart which listener was called. A failure shows
 * up in the tests as an "error:<code>:" entry on the same instance.
 */
package smit.manager;

import android.bluetooth.BluetoothDevice;

import smit.app.lib.Host;
import smit.app.lib.TypeConvert;
import smit.manager.common.MPosDeviceInfo;
import smit.manager.common.MPosEMVProcessResult;
import smit.manager.common.OnlineDataProcessResult;
import smit.manager.common.StartPBOCResult;
import smit.manager.impl.AddAidListener;
import smit.manager.impl.AddPubKeyListener;
import smit.manager.impl.CalcMacListener;
import smit.manager.impl.DeviceSearchListener;
import smit.manager.impl.EMVProcessListener;
import smit.manager.impl.GetDeviceInfoListener;
import smit.manager.impl.GetPANListener;
import smit.manager.impl.GetTrackDataCipherListener;
import smit.manager.impl.InputPinListener;
import smit.manager.impl.LoadMacKeyListener;
import smit.manager.impl.LoadMainKeyListener;
import smit.manager.impl.LoadPinKeyListener;
import smit.manager.impl.LoadTrackKeyListener;
import smit.manager.impl.OpenDeviceListener;
import smit.manager.impl.PBOCOnlineDataProcessListener;
import smit.manager.impl.PBOCStartListener;
import smit.manager.impl.PBOCStopListener;
import smit.manager.impl.WaitingCardListener;

/**
 * The app's side of SmitManager: one instance a listener, recording what it is told.
 */
public class Events extends Host.Recorder implements AddAidListener, AddPubKeyListener, CalcMacListener,
        DeviceSearchListener, EMVProcessListener, GetDeviceInfoListener, GetPANListener, GetTrackDataCipherListener,
        InputPinListener, LoadMacKeyListener, LoadMainKeyListener, LoadPinKeyListener, LoadTrackKeyListener,
        OpenDeviceListener, PBOCOnlineDataProcessListener, PBOCStartListener, PBOCStopListener, WaitingCardListener {

    @Override
    public void discoverOneDevice(BluetoothDevice device) {
        // Only the address is kept, so one device found twice gives two equal entries.
        events.add("device:" + device.getAddress());
    }

    @Override
    public void discoverComplete() {
        events.add("complete");
    }

    @Override
    public void openSucc() {
        events.add("open");
    }

    @Override
    public void onLoseConnect(int type, BluetoothDevice device) {
        // Only the type is kept and the device is ignored; the tests see 1 after closeDevice and 2
        // after a dropped link.
        events.add("lose:" + type);
    }

    @Override
    public void OnGetDeviceInfoSucc(MPosDeviceInfo info) {
        // Values are joined with commas as returned, so a null field shows as the word null.
        events.add("info:" + info.getSn() + "," + info.getDevice_sn() + "," + info.getKeyPad());
    }

    @Override
    public void onLoadPinKeySucc() {
        // Same string as onLoadMainKeySucc, so only a separate instance shows which load
        // succeeded.
        events.add("loaded");
    }

    @Override
    public void onLoadMainKeySucc() {
        events.add("loaded");
    }

    @Override
    public void onAddAidSucc() {
        // Same string as onAddPubKeySucc.
        events.add("added");
    }

    @Override
    public void onAddPubKeySucc() {
        events.add("added");
    }

    @Override
    public void onWaitingCardSucc(int cardType) {
        events.add("card:" + cardType);
    }

    @Override
    public void onGetPANSucc(String pan) {
        events.add("pan:" + pan);
    }

    @Override
    public void onGetTrackDataCipherSucc(String track1, String track2, String track3, String extra) {
        // track1 and extra are not recorded; a missing track3 shows as "null", as in
        // "tracks:F2,null".
        events.add("tracks:" + track2 + "," + track3);
    }

    @Override
    public void onInputPinSucc(byte[] pinBlock) {
        // The PIN block is written as hex, e.g. "pin:1122334455667788".
        events.add("pin:" + TypeConvert.bytesToHexString(pinBlock));
    }

    @Override
    public void onCalcMacSucc(byte[] mac) {
        events.add("mac:" + TypeConvert.bytesToHexString(mac));
    }

    @Override
    public void onEMVProcessSucc(MPosEMVProcessResult result) {
        // PAN, track 2 and PAN serial number, in that order, e.g. "emv:6222000011112222,E2E2,001".
        events.add("emv:" + result.getPan() + "," + result.getTrack2() + "," + result.getPanSerial());
    }

    @Override
    public void onPBOCStartSucess(StartPBOCResult result) {
        // The PIN data comes before the IC card data, both as hex.
        events.add("pboc:" + TypeConvert.bytesToHexString(result.getPwData()) + "," + TypeConvert.bytesToHexString(result.getIcCardData()));
    }

    @Override
    public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {
        // The option is concatenated through its string form, e.g. "online:APPROVE,8A023030".
        events.add("online:" + result.getOnlineDataProcessOption() + "," + TypeConvert.bytesToHexString(result.getResult_auth()));
    }

    @Override
    public void onPBOCStopSuccess() {
        events.add("stopped");
    }
}
