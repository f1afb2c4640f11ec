/*
 * Flips a view about its vertical axis in two 150 ms halves: it rotates to 90 degrees, and when
 * that ends it jumps to -90 degrees and rotates back to 0, so the view seems to turn edge-on and
 * come back from the other side; a null view does nothing.
 */
package jp.co.selrolix.moraroid.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewPropertyAnimator;

import jp.co.selrolix.moraroid.util.MLog;

public class MoraFlipAnimation {
  private static final int DURATION = 300;
  public static void flip(final View front) {
	  if(front == null){
		  return;
	  }
    final ViewPropertyAnimator orig = front.animate();
    orig.rotationY(90).setDuration(DURATION / 2);
    orig.setListener(new AnimatorListenerAdapter() {
    	
      @Override
      public void onAnimationStart(Animator animation) {
      }
      
      @Override
      public void onAnimationRepeat(Animator animation) {
      }
      
      @Override
      public void onAnimationEnd(Animator animation) {
        // Clearing the listener on the second half keeps this onAnimationEnd from running again
        // when that half finishes.
        front.setRotationY(-90);
        front.animate().setDuration(DURATION / 2).rotationY(0)
        .setListener(null);
      }
      
      @Override
      public void onAnimationCancel(Animator animation) {
        front.clearAnimation();
      }
    });
    MLog.d("MoraFlipAnimation.flip() - SetListener done.");
  }
}
