/*
 * Callback that receives an exception, as ExceptionHandler delivers it on the main thread.
 */
package jp.co.selrolix.moraroid.core;

/**
 * - ExceptionListener
 *
 *
 */
public interface ExceptionListener {

    void doException(Exception e);

}
