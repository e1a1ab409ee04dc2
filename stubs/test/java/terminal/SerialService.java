/*
 * Stand-in for the serial-port service app smit.sdk.service, which cannot be had here: a
 * TaskService binder, bound through ShadowApplication, that passes each hex frame to the terminal
 * and answers submitTask through the TaskCallback with the terminal's reply frames as hex. A
 * zhSetTsk or zhGetTsk task is answered with the flag's word in front of its reply. It records
 * every task.
 */
package terminal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import smit.app.lib.TypeConvert;
import smit.sdk.task.TaskCallback;
import smit.sdk.task.TaskService;

public class SerialService extends TaskService.TaskServiceStub {

    /** A task as the service saw it. */
    public static class Task {
        public final String data;
        public final String flag;

        Task(String data, String flag) {
            this.data = data;
            this.flag = flag;
        }
    }

    public final Terminal terminal = new Terminal();
    public final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final Deque<String> plainAnswers = new ArrayDeque<>();
    private final Map<String, String> flagReplies = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Installs the service app, so that binding to smit.sdk.service reaches this binder. */
    public SerialService(Application app) {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("smit.sdk.service", "TaskService"), this);
    }

    /** Answers the next frame with this text, such as "timeout" or "0", instead of the terminal's reply. */
    public void answerPlainly(String text) {
        plainAnswers.add(text);
    }

    /** The reply to a zhSetTsk or zhGetTsk task. */
    public void replyToFlag(String flag, String json) {
        flagReplies.put(flag, json);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void close() {
    }

    @Override
    public void submitTask(final String appId, String data, String flag, final TaskCallback callback) {
        tasks.add(new Task(data, flag));
        final String answer;
        if (flag.equals("zhSetTsk") || flag.equals("zhGetTsk")) {
            answer = flag + (flagReplies.containsKey(flag) ? flagReplies.get(flag) : "{\"status\":\"00\"}");
        } else if (data.contains("Buzzer")) {
            return;
        } else if (!plainAnswers.isEmpty()) {
            answer = plainAnswers.poll();
        } else {
            StringBuilder frames = new StringBuilder();
            for (byte[] reply : terminal.receive(TypeConvert.hexStringToBytes(data))) {
                frames.append(TypeConvert.bytesToHexString(reply));
            }
            answer = frames.toString();
        }
        if (answer.isEmpty()) {
            return;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.onTaskResult(appId, answer);
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Override
    public void registerCallback(TaskCallback callback) {
    }
}
