/*
 * Opens the discography screen from a flicked list row, letting a ForwardingDiscography fill the
 * intent extras for the flicked position.
 */
package jp.co.selrolix.moraroid.activity.search;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import jp.co.selrolix.moraroid.view.OnListViewItemFlickListener;

public class FlickSearchListener extends OnListViewItemFlickListener {

    ForwardingDiscography forwardingDiscography;
    Activity sourceActivity;
    public boolean isAllowOnFlick = true;

    public FlickSearchListener(Activity activity, ForwardingDiscography _forwardingDiscography) {
        this.forwardingDiscography = _forwardingDiscography;
        this.sourceActivity = activity;
    }

    @Override
    public void onFlick(View v, int position, long id) throws Exception {
        Intent intent = new Intent(sourceActivity, Discography.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        forwardingDiscography.setForwardingHint(intent, position);
        // The screen is not opened if the hint stored Integer.MIN_VALUE as the material number.
        // With no material extra at all, the default -1 lets it open.
        if(Integer.MIN_VALUE != intent.getIntExtra(Discography.EXTRA_MATERIAL_NO, -1)){
            sourceActivity.startActivity(intent);
        }
    }

}
