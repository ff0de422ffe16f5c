package com.alipay.android.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Stand-in for the callback interface of the Alipay payment app's pay service. The billing
 * library only registers and unregisters it, so it has no methods of its own.
 */
public interface IRemoteServiceCallback extends IInterface {

    abstract class Stub extends Binder implements IRemoteServiceCallback {
        public IBinder asBinder() {
            return this;
        }
    }
}
