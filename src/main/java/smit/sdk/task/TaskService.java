/*
 * Defines the Binder contract with the task service: a readiness check, close, task submission
 * with a per-task callback, and registering a standing callback. TaskServiceProxy writes each call
 * as a numbered transaction, and TaskServiceStub.onTransact on the service side reads the same
 * fields in the same order before invoking the abstract method. Codes 1 to 4 map to isReady,
 * close, submitTask and registerCallback, and both sides must keep that mapping and the argument
 * order in step. Callbacks travel as binders and are rebuilt on the receiving side with
 * TaskCallbackStub.asInterface.
 */
package smit.sdk.task;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface TaskService extends IInterface {
    abstract class TaskServiceStub extends Binder implements TaskService {
        public static TaskService asInterface(IBinder object) {
            if (object == null) {
                return null;
            }
            // A local object is returned only when queryLocalInterface finds one registered under
            // this descriptor; otherwise every call is wrapped in the proxy.
            IInterface localInterface = object.queryLocalInterface("smit.sdk.service.ITaskBinder");
            if ((localInterface != null) && (localInterface instanceof TaskService)) {
                return (TaskService) localInterface;
            }
            return new TaskService.TaskServiceStub.TaskServiceProxy(object);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers a descriptor query without checking an interface token.
                case IBinder.INTERFACE_TRANSACTION: {
                    reply.writeString("smit.sdk.service.ITaskBinder");
                    return true;
                }
                case 1: {
                    data.enforceInterface("smit.sdk.service.ITaskBinder");
                    boolean _result = isReady();
                    reply.writeNoException();
                    // The boolean crosses as an int, 1 for true and 0 for false, and the proxy
                    // reads any non-zero value as true.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 2: {
                    data.enforceInterface("smit.sdk.service.ITaskBinder");
                    close();
                    reply.writeNoException();
                    return true;
                }
                case 3: {
                    data.enforceInterface("smit.sdk.service.ITaskBinder");
                    String appId = data.readString();
                    String content = data.readString();
                    // Fields are read as appId, content, flag and then the callback binder,
                    // matching the proxy's write order. A null binder yields a null callback,
                    // because asInterface returns null for it.
                    String flag = data.readString();
                    TaskCallback callback = TaskCallback.TaskCallbackStub.asInterface(data.readStrongBinder());
                    submitTask(appId, content, flag, callback);
                    reply.writeNoException();
                    return true;
                }
                case 4: {
                    data.enforceInterface("smit.sdk.service.ITaskBinder");
                    // Same conversion as for submitTask; registerCallback receives null when the
                    // caller passed none.
                    TaskCallback callback = TaskCallback.TaskCallbackStub.asInterface(data.readStrongBinder());
                    registerCallback(callback);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class TaskServiceProxy implements TaskService {
            private IBinder remote;

            TaskServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean isReady() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("smit.sdk.service.ITaskBinder");
                    remote.transact(1, _data, _reply, 0);
                    _reply.readException();
                    // Reading the int only after readException means a reported remote exception
                    // is thrown instead of being taken as a false result.
                    return 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void close() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("smit.sdk.service.ITaskBinder");
                    remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void submitTask(String appId, String data, String flag, TaskCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("smit.sdk.service.ITaskBinder");
                    _data.writeString(appId);
                    _data.writeString(data);
                    _data.writeString(flag);
                    _data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
                    // The call blocks until the service's submitTask returns, and the reply
                    // carries only the exception status. The task result itself arrives through
                    // the callback, not through this reply.
                    remote.transact(3, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerCallback(TaskCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("smit.sdk.service.ITaskBinder");
                    _data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
                    // Code 4 carries only the callback binder after the token, with no task data.
                    remote.transact(4, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    boolean isReady() throws RemoteException;

    void close() throws RemoteException;

    void submitTask(String appId, String data, String flag, TaskCallback callback) throws RemoteException;

    void registerCallback(TaskCallback callback) throws RemoteException;

}
