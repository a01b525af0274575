// Stand-in for the Samsung Accessory SDK's socket: a connection between the phone's agent and a watch.
package com.samsung.android.sdk.accessory;

import java.io.IOException;

public abstract class SASocket {
    private SAPeerAgent peer;

    protected SASocket(String tag) {
    }

    void connect(SAPeerAgent peer) {
        this.peer = peer;
        peer.connected(this);
    }

    public void send(int channelId, byte[] data) throws IOException {
        peer.receive(data);
    }

    public abstract void onError(int channelId, String errorString, int error);

    public abstract void onReceive(int channelId, byte[] data);

    protected abstract void onServiceConnectionLost(int reason);
}
