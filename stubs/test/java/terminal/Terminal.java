/*
 * Stand-in for the card-payment terminal, which cannot be had here. It decodes the SDK's request
 * frames and answers each with a reply frame of the same code: the reply set for that code (queued
 * replies are used in turn, the last one stays), else {"status":"00"}, and {"status":"0"} for
 * Start. It records every request. The transports that reach it are BleTerminal and SppTerminal.
 */
package terminal;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Terminal {

    /** A request as the terminal saw it. */
    public static class Request {
        public final int code;
        public final String json;

        Request(int code, String json) {
            this.code = code;
            this.json = json;
        }
    }

    /** Queued as a reply, it makes the terminal stay silent. */
    public static final String NO_REPLY = "no reply";

    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<Integer, Deque<String>> replies = new HashMap<>();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    /** Sets the replies for a command code, used in turn. */
    public synchronized Terminal reply(int code, String... json) {
        replies.put(code, new ArrayDeque<>(Arrays.asList(json)));
        return this;
    }

    /** The requests of one code, oldest first. */
    public List<Request> requests(int code) {
        List<Request> found = new ArrayList<>();
        for (Request request : requests) {
            if (request.code == code) {
                found.add(request);
            }
        }
        return found;
    }

    /** Takes bytes as they arrive and returns the reply frames of the requests that are now whole. */
    protected synchronized List<byte[]> receive(byte[] chunk) {
        pending.write(chunk, 0, chunk.length);
        List<byte[]> answers = new ArrayList<>();
        byte[] bytes = pending.toByteArray();
        int start = 0;
        while (bytes.length - start >= 6 && bytes.length - start >= 6 + length(bytes, start)) {
            byte[] frame = Arrays.copyOfRange(bytes, start, start + 6 + length(bytes, start));
            start += frame.length;
            byte[] answer = answer(frame);
            if (answer != null) {
                answers.add(answer);
            }
        }
        pending.reset();
        pending.write(bytes, start, bytes.length - start);
        return answers;
    }

    private static int length(byte[] bytes, int start) {
        return (bytes[start + 1] & 0xFF) << 8 | (bytes[start + 2] & 0xFF);
    }

    /** Records one request frame and returns its reply frame, or null for no reply. */
    protected synchronized byte[] answer(byte[] frame) {
        int code = (frame[4] & 0xFF) << 8 | (frame[5] & 0xFF);
        requests.add(new Request(code, new String(frame, 6, frame.length - 6, StandardCharsets.UTF_8)));
        Deque<String> queue = replies.get(code);
        String reply = queue == null || queue.isEmpty() ? (code == 0x0001 ? "{\"status\":\"0\"}" : "{\"status\":\"00\"}")
                : queue.size() > 1 ? queue.poll() : queue.peek();
        return NO_REPLY.equals(reply) ? null : frame(0x02, code, reply);
    }

    /** 0x02, payload length, direction, command code, payload. */
    public static byte[] frame(int direction, int code, String json) {
        byte[] payload = json.getBytes(StandardCharsets.UTF_8);
        byte[] frame = new byte[6 + payload.length];
        frame[0] = 0x02;
        frame[1] = (byte) (payload.length >> 8);
        frame[2] = (byte) payload.length;
        frame[3] = (byte) direction;
        frame[4] = (byte) (code >> 8);
        frame[5] = (byte) code;
        System.arraycopy(payload, 0, frame, 6, payload.length);
        return frame;
    }
}
