/*
 * Empty call-state listener that overrides none of PhoneStateListener's callbacks.
 */
package jp.co.selrolix.moraroid.device;

import android.telephony.PhoneStateListener;

public class CallStateListener extends PhoneStateListener {}
