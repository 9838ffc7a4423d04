/*
 * Base for controllers: the outbox handlers registered by screens receive each notification as a
 * Message on their own looper thread. The handlers are kept in a list that is safe to iterate
 * while other threads change it.
 */
package com.drasario.controllers;

import android.os.Handler;
import android.os.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of every controller: screens register outbox handlers, and the controller's worker
 * threads answer them through notifyOutboxHandlers.
 */
public abstract class Controller implements ControllerState {

    /**
     * A CopyOnWriteArrayList lets worker threads iterate while screens add handlers or dispose
     * clears the list, with no locking. Each loop sees a snapshot of the list.
     */
    private final List<Handler> mOutboxHandlers = new CopyOnWriteArrayList<Handler>();

    public void addOutboxHandler(Handler handler) {
        mOutboxHandlers.add(handler);
    }

    public void dispose() {
        mOutboxHandlers.clear();
    }

    public abstract boolean handleMessage(int what, Object data);

    public boolean handleMessage(int what) {
        return handleMessage(what, null);
    }

    protected void notifyOutboxHandlers(int what, int arg1, int arg2, Object obj) {
        for (Handler handler : mOutboxHandlers) {
            // Each handler gets its own Message, because a Message can be sent only once.
            Message.obtain(handler, what, arg1, arg2, obj).sendToTarget();
        }
    }
}
