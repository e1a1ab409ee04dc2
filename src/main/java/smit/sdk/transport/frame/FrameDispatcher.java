/*
 * Lazy singleton, created under the class lock, that keeps receivers in the order they were added.
 * dispatch, package-private for FrameParser, hands each frame and its tag to every receiver in
 * that order. Both methods lock the instance, and nothing removes a receiver, so one added twice
 * gets every frame twice.
 */
package smit.sdk.transport.frame;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands each whole frame that a FrameParser puts together to every receiver added.
 */
public class FrameDispatcher {

    private static FrameDispatcher instance;
    private final List<FrameReceiver> receivers = new ArrayList<>();

    private FrameDispatcher() {
    }

    public static synchronized FrameDispatcher getInstance() {
        if (instance == null) {
            instance = new FrameDispatcher();
        }
        return instance;
    }

    public synchronized void addReceiver(FrameReceiver receiver) {
        receivers.add(receiver);
    }

    synchronized void dispatch(byte[] frame, Object tag) {
        for (FrameReceiver receiver : receivers) {
            receiver.receive(frame, tag);
        }
    }
}
