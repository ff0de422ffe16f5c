package com.draratro.playnow.android.billing;

import com.alipay.android.app.IRemoteServiceCallback;

/**
 * The callback the channel unregisters from the Alipay service after paying.
 */
final class AlipayRemoteCallback extends IRemoteServiceCallback.Stub {
    AlipayRemoteCallback(AlipayChannel owner) {
    }
}
