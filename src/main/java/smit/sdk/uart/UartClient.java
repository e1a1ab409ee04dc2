/*
 * Sends serial command strings to a bound task service through TaskService and hands the replies
 * back through a single UartCallback. connect only requests the binding; the binder arrives later
 * in onServiceConnected, and until then sendData reports timeout and sendCommand does nothing.
 * Each reply comes in on taskCallback, which switches all LEDs off, registers itself again with
 * the service and forwards the result only when it is tagged with this app's package name. If the
 * service's binder dies, the death recipient drops the proxy and binds again.
 */
package smit.sdk.uart;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import smit.app.lib.SmitConstant;
import smit.sdk.ledlight.LedLightManager;
import smit.sdk.task.TaskCallback;
import smit.sdk.task.TaskService;

public class UartClient {
    //串口结果监听
    private UartCallback callback;

    private LedLightManager ledLight;
    private Intent intent;
    private TaskService taskService;
    private Context context;
    /**
     * True once bindService accepted the request, not once the binder arrived, so taskService can
     * still be null while this is true.
     */
    private boolean bound = false;
    private String tag = "UartAidl";


    //设置监听
    public void setCallback(UartCallback callback) {
        this.callback = callback;
    }

    /**
     * setCallback should be called before sendData, because the timeout and result paths of
     * sendData call the callback directly.
     */
    public void connect(Context context){
        intent = new Intent();
        this.context = context;
        intent.setPackage("smit.sdk.service");
        intent.setAction("smit.sdk.service");
        ledLight = LedLightManager.getInstance();
        bound = this.context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public void disconnect(Context context) {
        // Only acts while bound, so a second call unbinds only once.
        if(bound){
            Log.i(tag, "binderDied: 333binder断开了");
            if (taskService != null) {
                taskService.asBinder().unlinkToDeath(deathRecipient,0);
            }
            this.context.unbindService(connection); //关闭连接
            bound = false;
        }
    }

    //后台服务连接
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(tag, "binderDied: 连接断开了");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            taskService = TaskService.TaskServiceStub.asInterface(service);
            Log.i(tag, "binderDied: 连接成功");
            try{
                //连接断开的监听
                service.linkToDeath(deathRecipient,0);
            }catch (RemoteException e){
                e.printStackTrace();
            }
        }
    };

    private IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            // Clearing the proxy makes sendData report timeout until the new binding delivers a
            // binder through onServiceConnected; bound stays true throughout.
            if (taskService == null) return;
            Log.w(tag, "binderDied: binder断开了");
            taskService.asBinder().unlinkToDeath(deathRecipient, 0);
            taskService = null;
            intent.setPackage("smit.sdk.service");
            intent.setAction("smit.sdk.service");
            ledLight = LedLightManager.getInstance();
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
    };

    //发送数据
    public void sendData(String data) {
        Log.w(tag, "send data to uart： " + data);
        String flag = "";
        if(bound){
            // Characters 8 to 11 hold the command code, so data must be at least 12 characters
            // long or substring throws before anything is sent. If they read db08 in any case, the
            // task is sent with flag isCancle and red is switched on; other data without Buzzer
            // switches on red and green.
            String commandCode = data.substring(8, 12);
            if(commandCode.equalsIgnoreCase("db08")){
                Log.w(tag, "Cancle Cancle Cancle Cancle");
                flag = "isCancle";
                ledLight.red(true);
            } else if(!data.contains("Buzzer")) {
                ledLight.red(true);
                ledLight.green(true);
            }
            try{
                TaskService service = taskService;
                if (service != null) {
                    service.submitTask(SmitConstant.packageName, data, flag, taskCallback);
                } else {
                    callback.onData("timeout");
                }
            }catch (RemoteException e){
                e.printStackTrace();
                callback.onData("timeout");
            }
        }else {
            callback.onData("timeout");
        }
    }

    //串口结果回调
    public TaskCallback taskCallback = new TaskCallback.TaskCallbackStub() {
        @Override
        public void onTaskResult(String packageName, String result) {
            try {
                ledLight.allOff();
                // The same callback is registered again after each result. A RemoteException here
                // is printed, and the result is still forwarded below.
                taskService.registerCallback(taskCallback);
            } catch (RemoteException error) {
                error.printStackTrace();
            }
            // Results tagged with any other package name are dropped.
            if (packageName.equals(SmitConstant.packageName)) {
                callback.onData(result);
            }
        }
    };

    //发送串口指令
    public void sendCommand(String flag, String data){
        try{
            TaskService service = taskService;
            if (service != null) {
                service.submitTask(SmitConstant.packageName, data, flag, taskCallback);
            }
        }catch (RemoteException e){
            e.printStackTrace();
        }
    }

    /**
     * 串口结果回调接口
     */
    public interface UartCallback {
        public void onData(String data);
    }
}
