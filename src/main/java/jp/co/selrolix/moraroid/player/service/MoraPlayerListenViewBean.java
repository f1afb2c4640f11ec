/*
 * Pairs a FrameLayout with an int position in a plain holder whose public fields are set by the
 * constructor.
 */
package jp.co.selrolix.moraroid.player.service;

import android.widget.FrameLayout;

public class MoraPlayerListenViewBean
{
    public FrameLayout mListenView;
    public int mPosition;
    
    public MoraPlayerListenViewBean(final FrameLayout mListenView, final int mPosition) {
        this.mListenView = mListenView;
        this.mPosition = mPosition;
    }
}
