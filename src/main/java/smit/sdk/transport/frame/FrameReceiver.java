/*
 * Endpoint registered through FrameDispatcher.addReceiver; receive forwards to the listener set
 * most recently and drops frames while none is set.
 */
package smit.sdk.transport.frame;

/**
 * Passes the frames that its FrameDispatcher hands on to its listener.
 */
public class FrameReceiver {

    public interface Listener {
        void onFrame(byte[] frame, Object tag);
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    void receive(byte[] frame, Object tag) {
        if (listener != null) {
            listener.onFrame(frame, tag);
        }
    }
}
