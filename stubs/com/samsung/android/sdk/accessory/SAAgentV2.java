// Stand-in for the Samsung Accessory SDK's agent base class and the framework around it: the framework creates
// the agent through its (Context) constructor; an accepted request creates the agent's socket class for the watch.
package com.samsung.android.sdk.accessory;

import android.content.Context;

import java.lang.reflect.Constructor;

public abstract class SAAgentV2 {
    public static final int CONNECTION_SUCCESS = 0;

    private final Context context;
    private final Class<? extends SASocket> socketClass;

    protected SAAgentV2(String tag, Context context, Class<? extends SASocket> socketClass) {
        this.context = context;
        this.socketClass = socketClass;
    }

    public Context getApplicationContext() {
        return context.getApplicationContext();
    }

    protected void acceptServiceConnectionRequest(SAPeerAgent peerAgent) {
        SASocket socket;
        try {
            // the agent's socket class may be an inner class of the agent
            Constructor<?> constructor = socketClass.getDeclaredConstructors()[0];
            constructor.setAccessible(true);
            socket = (SASocket) (constructor.getParameterCount() == 0 ? constructor.newInstance() : constructor.newInstance(this));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + socketClass, e);
        }
        socket.connect(peerAgent);
        onServiceConnectionResponse(peerAgent, socket, CONNECTION_SUCCESS);
    }

    protected abstract void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result);

    protected abstract void onServiceConnectionRequested(SAPeerAgent peerAgent);

    protected void onError(SAPeerAgent peerAgent, String errorMessage, int errorCode) {
    }

    protected abstract void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result);

    protected abstract void onAuthenticationResponse(SAPeerAgent peerAgent, SAAuthenticationToken authToken, int errorCode);
}
