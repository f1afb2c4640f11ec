/*
 * Passes an Exception carried in a message's obj to the listener on the main looper.
 */
package jp.co.selrolix.moraroid.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * - ExceptionHandler
 *
 *
 */
public class ExceptionHandler extends Handler {

    private ExceptionListener exceptionListener;

    public ExceptionHandler(ExceptionListener listener) {
        super(Looper.getMainLooper());
        exceptionListener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        // msg.obj must be an Exception or null; anything else fails the cast.
        exceptionListener.doException((Exception) msg.obj);
    }
}
