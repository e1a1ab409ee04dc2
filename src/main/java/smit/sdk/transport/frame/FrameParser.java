/*
 * Keeps unconsumed bytes in buffer between calls. A frame split over several chunks is dispatched
 * once its last byte arrives, and several frames in one chunk go out in order. parse is
 * synchronized because every caller shares buffer; each frame carries the tag of the chunk that
 * completed it.
 */
package smit.sdk.transport.frame;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Puts chunks back together into frames: 0x02, payload length (2 bytes, big-endian), direction,
 * command code (2 bytes), payload. Bytes before a 0x02 are dropped.
 */
public class FrameParser {

    private static final int HEADER_LENGTH = 6;
    private final FrameDispatcher dispatcher;
    private byte[] buffer = new byte[0];

    public FrameParser(FrameDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public synchronized void parse(byte[] chunk, Object tag) {
        if (chunk == null) {
            return;
        }
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        joined.write(buffer, 0, buffer.length);
        joined.write(chunk, 0, chunk.length);
        buffer = joined.toByteArray();
        while (true) {
            int start = 0;
            while (start < buffer.length && buffer[start] != 0x02) {
                start++;
            }
            buffer = Arrays.copyOfRange(buffer, start, buffer.length);
            // Three bytes are enough to read the payload length.
            if (buffer.length < 3) {
                return;
            }
            // For 02 00 0F 02 22 53 followed by 15 payload bytes, total is 6 + 15 = 21.
            int total = HEADER_LENGTH + ((buffer[1] & 0xFF) << 8 | (buffer[2] & 0xFF));
            if (buffer.length < total) {
                return;
            }
            byte[] frame = Arrays.copyOf(buffer, total);
            buffer = Arrays.copyOfRange(buffer, total, buffer.length);
            dispatcher.dispatch(frame, tag);
        }
    }
}
