/*
 * Stores the Alipay service interface on the owning channel and wakes a thread waiting on the
 * channel's lock once the binding is delivered; a disconnect clears that reference.
 */
package com.draratro.playnow.android.billing;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.alipay.android.app.IAlixPay;

/**
 * Hands the bound Alipay service to the channel and wakes its waiting payment.
 */
final class AlipayServiceConnection implements ServiceConnection {
    private AlipayChannel owner;

    AlipayServiceConnection(AlipayChannel owner) {
        this.owner = owner;
    }

    public final void onServiceConnected(ComponentName name, IBinder service) {
        synchronized (owner.lock) {
            owner.payService = IAlixPay.Stub.asInterface(service);
            // notify must run while holding owner.lock, hence the synchronized block; it wakes
            // only one waiting thread.
            owner.lock.notify();
        }
    }

    public final void onServiceDisconnected(ComponentName name) {
        // Cleared without taking owner.lock.
        owner.payService = null;
    }
}
