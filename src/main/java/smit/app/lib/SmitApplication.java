/*
 * Initializes two platform managers by reflection at app start, on SM40 devices only: for each one
 * it calls the class's static singleton getter, then that instance's init method with the
 * application context. Both steps share one try block, so a failure in the first skips the second.
 * Any failure is only printed, and startup continues.
 */
package smit.app.lib;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

import smit.sdk.util.DeviceModel;

public class SmitApplication extends Application {
    private static final String TAG = "SmitApplication";

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG,"Model: "+ DeviceModel.getModel());

        if(DeviceModel.isSM40()) {
        try {
            //通过反射初始化数据库管理器
            Method method = Class.forName("com.basewin.database.DataBaseManager").getMethod("getInstance");
            Object dbManager = method.invoke(null);
            Method init = dbManager.getClass().getMethod("init", Context.class);
            init.invoke(dbManager, this.getApplicationContext());

            //通过反射初始化服务管理器
            Method method2 =  Class.forName("com.basewin.services.ServiceManager").getMethod("getInstence");
            Object serviceManager = method2.invoke(null);
            Method init2 = serviceManager.getClass().getMethod("init", Context.class);
            init2.invoke(serviceManager, this.getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        }
    }
}
