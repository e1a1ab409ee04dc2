/*
 * Runs Smit in serial mode, where it talks to a SerialService that answers service requests and
 * records each task it receives. Build's model is SM41 unless a test switches it to SM40A or SM40
 * before starting. The tests cover the start handshake, exec replies, plain-text answers, failure
 * when the service cannot be bound, task-key calls, customer 4 buzzer and LED follow-ups, the
 * cancel flag, the Sm40Pos path, and SmitApplication's platform setup. Each test resets the static
 * instances it touches.
 */
package smit.app.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;

import com.basewin.database.DataBaseManager;
import com.basewin.services.ServiceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import smit.sdk.ledlight.LedLightManager;
import terminal.SerialService;

@RunWith(RobolectricTestRunner.class)
public class SerialSmitTest {

    /**
     * Trade parameters for the 0x2263 command, whose replies arrive under 8803.
     */
    private static final String TRADE = "{\"trade_id\":\"1\",\"trade_time\":\"20261216120000\",\"amount\":12.34,\"timeout\":30,\"trade_type\":1}";
    private final Host.Recorder recorder = new Host.Recorder();
    private SerialService service;

    @Before
    public void setUp() {
        // These static instances survive between tests, so they are cleared before each one.
        ReflectionHelpers.setStaticField(LedLightManager.class, "instance", null);
        ReflectionHelpers.setStaticField(DataBaseManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ServiceManager.class, "instance", null);
        SmitPosController.currentCommand = 0;
        // SM41 is the default; tests that need another model set it before calling started.
        ShadowBuild.setModel("SM41");
        // The service exists before any Smit starts, so the start handshake has something to
        // reach.
        service = new SerialService(Host.app());
    }

    /**
     * The listener goes on before start because in this mode start alone leads to the connected
     * event; no connect call is made.
     */
    private Smit started(String initParam) {
        Smit smit = new Smit(Host.app(), initParam);
        smit.setOnSmitListener(recorder);
        smit.start();
        recorder.await("connected:");
        return smit;
    }

    /**
     * Matches only whole log messages under the JSBridge tag.
     */
    private boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JSBridge")) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void sm41StartsOverTheServiceAndExecs() {
        Smit smit = started("{}");
        // Starting sent exactly one 0x0001 request through the service.
        assertEquals(1, service.terminal.requests(0x0001).size());
        service.terminal.reply(0x2000, "{\"status\":\"00\",\"random\":\"0A0B\"}");
        smit.exec(0x2000, "{\"num\":2}");
        assertEquals("response:8192:{\"status\":\"00\",\"random\":\"0A0B\"}", recorder.await("response:8192"));

        // Clearing makes the wait below count only the second batch's two responses.
        recorder.events.clear();
        service.terminal.reply(0x2002, "{\"status\":\"00\",\"sn\":\"SN1\"}");
        smit.exec(0x2000, "{\"num\":2}");
        smit.exec(0x2002, null);
        Host.waitUntil(new Host.Condition() {
            @Override
            public boolean holds() {
                return recorder.events.size() >= 2;
            }
        });
        // Two 0x2000 requests in total, because the first exec above also sent one.
        assertEquals(2, service.terminal.requests(0x2000).size());
        assertEquals(1, service.terminal.requests(0x2002).size());
        // As over BLE, both replies are expected under 8194, the code of the command issued last.
        assertEquals("[response:8194:{\"status\":\"00\",\"random\":\"0A0B\"}, response:8194:{\"status\":\"00\",\"sn\":\"SN1\"}]",
                recorder.events.toString());
    }

    @Test
    public void plainTimeoutAndZeroAnswersBecomeStatusReplies() {
        Smit smit = started("{}");
        // Plain answers are used in the order they are queued: "timeout" becomes status 03 "time
        // out" for 0x2000, and "0" becomes status 00 for 0x2253 (8787).
        service.answerPlainly("timeout");
        service.answerPlainly("0");
        smit.exec(0x2000, "{\"num\":2}");
        assertEquals("response:8192:{\"status\":\"03\",\"msg\":\"time out\"}", recorder.await("response:8192"));
        smit.exec(0x2253, null);
        assertEquals("response:8787:{\"status\":\"00\"}", recorder.await("response:8787"));
    }

    @Test
    public void withoutTheServiceAppEverySendTimesOut() {
        // With the service action unbindable, the 0x0001 start request is answered as a time-out
        // under code 1, and the service never records a task.
        shadowOf(Host.app()).declareActionUnbindable("smit.sdk.service");
        Smit smit = new Smit(Host.app(), "{}");
        smit.setOnSmitListener(recorder);
        smit.start();
        assertEquals("response:1:{\"status\":\"03\",\"msg\":\"time out\"}", recorder.await("response:1:"));
        assertTrue(service.tasks.isEmpty());
    }

    @Test
    public void taskKeysComeBackWithoutTheFlagWord() {
        Smit smit = started("{}");
        // Replies here are keyed by flag word, not by command code.
        service.replyToFlag("zhSetTsk", "{\"status\":\"00\"}");
        service.replyToFlag("zhGetTsk", "{\"status\":\"00\",\"tsk\":\"AB\"}");
        smit.zhSetTsk(3, "00112233445566778899AABBCCDDEEFF");
        assertEquals("response:3:{\"status\":\"00\"}", recorder.await("response:3:"));
        // The task's data must be the key exactly as passed.
        assertEquals("00112233445566778899AABBCCDDEEFF", service.tasks.get(service.tasks.size() - 1).data);
        smit.zhGetTsk(5);
        assertEquals("response:5:{\"status\":\"00\",\"tsk\":\"AB\"}", recorder.await("response:5:"));

        smit.zhSetTsk(6, "0011");
        // A short key is rejected before anything is sent; find sees the param error without a
        // wait.
        assertEquals("response:6:{\"status\":\"07\",\"msg\":\"param error\"}", recorder.find("response:6:"));
    }

    @Test
    public void customerFourBuzzesAfterATradeAndLightsAfterNfcReplies() {
        final Smit smit = started("{\"customer_id\":4}");
        // Two replies are queued for 0xD101, status 00 and then 58, one for each trade below.
        service.terminal.reply(0xD101, "{\"status\":\"00\"}", "{\"status\":\"58\"}");
        smit.exec(0x2263, TRADE);
        recorder.await("response:8803");
        Host.waitUntil(new Host.Condition() {
            @Override
            public boolean holds() {
                // After the first trade with customer_id 4, the last task sent to the service must
                // be three short buzzes.
                return service.tasks.get(service.tasks.size() - 1).data.equals("BuzzerShortBuzzerShortBuzzerShort");
            }
        });
        recorder.events.clear();
        smit.exec(0x2263, TRADE);
        recorder.await("response:8803");
        Host.waitUntil(new Host.Condition() {
            @Override
            public boolean holds() {
                // After the second trade, which gets the status 58 reply, the last task must be
                // three long buzzes.
                return service.tasks.get(service.tasks.size() - 1).data.equals("BuzzerLongBuzzerLongBuzzerLong");
            }
        });

        smit.exec(0x2228, "{\"card_type\":1}");
        recorder.await("response:8744");
        // After the 0x2228 (8744) call, the log must hold this exact message.
        assertTrue(logged("SM41LED  0"));
        service.terminal.reply(0x222A, "{\"status\":\"01\"}");
        smit.exec(0x222A, "{\"card_type\":1,\"data\":\"00A4\"}");
        recorder.await("response:8746");
        // A status 01 reply to 0x222A (8746) must log this different message.
        assertTrue(logged("SM41LED  2"));
    }

    @Test
    public void cancelReachesTheServiceFlaggedAsCancel() {
        ShadowBuild.setModel("SM40A");
        Smit smit = started("{}");
        smit.exec(0x2252, null);
        recorder.await("response:8786");
        SerialService.Task cancel = service.tasks.get(service.tasks.size() - 1);
        // The flag string is compared exactly as the SDK spells it.
        assertEquals("isCancle", cancel.flag);
        // Characters 8 to 11 of the cancel task's data must read DB08.
        assertEquals("DB08", cancel.data.substring(8, 12));
    }

    @Test
    public void sm40TalksThroughSm40Pos() {
        ShadowBuild.setModel("SM40");
        Smit smit = started("{\"communication_mode\":2}");
        // With model SM40 and communication_mode 2, the private pos field must hold an Sm40Pos.
        assertTrue(ReflectionHelpers.getField(smit, "pos") instanceof Sm40Pos);
        smit.exec(0x2253, null);
        recorder.await("response:8787");
        assertEquals(1, service.terminal.requests(0x2253).size());
    }

    /**
     * Application.attach is hidden from apps, so it is called through reflection to give the new
     * SmitApplication a base context before onCreate.
     */
    private static Application createdApplication() {
        SmitApplication app = new SmitApplication();
        ReflectionHelpers.callInstanceMethod(Application.class, app, "attach",
                ReflectionHelpers.ClassParameter.from(Context.class, Host.app().getBaseContext()));
        app.onCreate();
        return app;
    }

    @Test
    public void smitApplicationInitialisesThePlatformOnlyOnSm40() {
        createdApplication();
        // Under the default SM41 model, onCreate leaves both platform managers without a context.
        assertNull(DataBaseManager.getInstance().getContext());
        assertNull(ServiceManager.getInstence().getContext());

        // Under SM40, both managers get the new application's context.
        ShadowBuild.setModel("SM40");
        Application app = createdApplication();
        assertNotNull(DataBaseManager.getInstance().getContext());
        assertEquals(app.getApplicationContext(), DataBaseManager.getInstance().getContext());
        assertEquals(app.getApplicationContext(), ServiceManager.getInstence().getContext());
    }
}
