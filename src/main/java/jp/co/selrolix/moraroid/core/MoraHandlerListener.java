/*
 * Callback that receives an exception through its single doException method.
 */
package jp.co.selrolix.moraroid.core;

/**
 * - MoraHandlerListener
 *
 *
 */
public interface MoraHandlerListener {

	void doException(Exception e);

}
