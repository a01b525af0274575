// Stand-in for the Samsung Accessory SDK's peer agent, and the watch behind it: it asks the phone's agent
// for a connection, sends requests on a channel, receives what the phone sends and can drop the connection.
package com.samsung.android.sdk.accessory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SAPeerAgent {
    private final SAPeerAccessory accessory;
    private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
    private SASocket socket;

    public SAPeerAgent(String productId) {
        accessory = new SAPeerAccessory(productId);
    }

    public SAPeerAccessory getAccessory() {
        return accessory;
    }

    public void requestServiceConnection(SAAgentV2 agent) {
        agent.onServiceConnectionRequested(this);
    }

    void connected(SASocket socket) {
        this.socket = socket;
    }

    void receive(byte[] data) {
        received.add(data);
    }

    public void send(int channelId, String data) {
        socket.onReceive(channelId, data.getBytes());
    }

    /** What the phone sent next, or null when nothing came within the time. */
    public String nextReceived(long timeoutMillis) throws InterruptedException {
        byte[] data = received.poll(timeoutMillis, TimeUnit.MILLISECONDS);
        return data == null ? null : new String(data);
    }

    public void dropConnection(int reason) {
        socket.onServiceConnectionLost(reason);
    }
}
