/*
 * Lets a list write its discography extras into an intent for a row position.
 */
package jp.co.selrolix.moraroid.activity.search;

import android.content.Intent;

public interface ForwardingDiscography {

    void setForwardingHint(Intent intent, int position);
}
