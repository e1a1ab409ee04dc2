/*
 * Plain bean that EMVProcessListener.onEMVProcessSucc receives, holding pan, track2 and panSerial
 * as strings, each null until set, with no format checks.
 */
package smit.manager.common;

public class MPosEMVProcessResult {
    private String pan;
    private String track2;
    private String panSerial;

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public String getTrack2() {
        return track2;
    }

    public void setTrack2(String track2) {
        this.track2 = track2;
    }

    public String getPanSerial() {
        return panSerial;
    }

    public void setPanSerial(String panSerial) {
        this.panSerial = panSerial;
    }
}
