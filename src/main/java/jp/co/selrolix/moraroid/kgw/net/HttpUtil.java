/*
 * Declares no members, so it holds no state and does nothing.
 */
package jp.co.selrolix.moraroid.kgw.net;

public class HttpUtil {
}
