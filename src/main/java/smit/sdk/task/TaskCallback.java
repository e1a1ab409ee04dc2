/*
 * Defines a one-method Binder interface through which a remote task runner reports a result, made
 * of a package name and a result string, back to the client. TaskCallbackStub is the receiving
 * side: subclasses implement onTaskResult, and onTransact unpacks transaction 1 into that call.
 * asInterface turns a received IBinder into either the local object or a proxy that writes the
 * same two strings into transaction 1. Both ends must therefore agree on the descriptor and on the
 * order of the strings.
 */
package smit.sdk.task;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface TaskCallback extends IInterface {
    abstract class TaskCallbackStub extends Binder implements TaskCallback {
        public TaskCallbackStub() {
            // Registers this object under the descriptor so that queryLocalInterface in the same
            // process returns it, which lets asInterface skip the proxy.
            this.attachInterface(this, "smit.sdk.service.ITaskCallback");
        }

        public static TaskCallback asInterface(IBinder object) {
            if (object == null) {
                return null;
            } else {
                IInterface localInterface = object.queryLocalInterface("smit.sdk.service.ITaskCallback");
                if ((localInterface != null) && (localInterface instanceof TaskCallback)) {
                    return (TaskCallback) localInterface;
                } else {
                    return new TaskCallback.TaskCallbackStub.TaskCallbackProxy(object);
                }
            }
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Transaction 1 reads packageName then result, the order the proxy writes them, and
         * enforceInterface throws SecurityException if the token differs. Unknown codes fall
         * through to Binder's default handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case IBinder.INTERFACE_TRANSACTION: {
                    reply.writeString("smit.sdk.service.ITaskCallback");
                    return true;
                }
                case 1: {
                    data.enforceInterface("smit.sdk.service.ITaskCallback");
                    String packageName = data.readString();
                    String result = data.readString();
                    this.onTaskResult(packageName, result);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class TaskCallbackProxy implements TaskCallback {
            private IBinder remote;

            TaskCallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onTaskResult(String packageName, String result) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("smit.sdk.service.ITaskCallback");
                    _data.writeString(packageName);
                    _data.writeString(result);
                    // Flag 0 makes this a blocking call that waits until the receiver returns;
                    // readException then rethrows any exception the receiver reported.
                    this.remote.transact(1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }
        }
    }

    void onTaskResult(String packageName, String result) throws RemoteException;
}
