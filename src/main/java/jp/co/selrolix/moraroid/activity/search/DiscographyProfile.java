/*
 * Full-screen artist profile built from a StoreSearchArtistInfoBean passed as a serializable
 * intent extra, showing the photo and the whole comment. Tapping the profile area, pressing the
 * close button or pressing back all call close, which finishes the screen with a fade animation.
 */
package jp.co.selrolix.moraroid.activity.search;

import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import jp.co.selrolix.moraroid.bean.meta.StoreSearchArtistInfoBean;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moratouch.R;

public class DiscographyProfile extends MoraActivity {

    public static final String BK_ARTIST_INFO_BEAN = "BK_ARTIST_INFO_BEAN";
    private StoreSearchArtistInfoBean mArtistInfoBean;

    @Override
    public void customOnCreate() throws Exception {

        // The extra must be present: setProfileLayout reads this bean's fields immediately.
        mArtistInfoBean = (StoreSearchArtistInfoBean) getIntent().getSerializableExtra(BK_ARTIST_INFO_BEAN);

        setContentView(R.layout.discography_profile);
        setProfileLayout();

        LinearLayout profileLayout = (LinearLayout) findViewById(R.id.profile_layout);
        profileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        Button profileClose = (Button) findViewById(R.id.profile_close);
        profileClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                close();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * overridePendingTransition is called right after finish so the exit uses the fade-in and
     * fade-out animations.
     */
    private void close() {
        finish();
        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
    }

    private void setProfileLayout() {

        ImageView image = (ImageView) findViewById(R.id.ArtistImage);
        TextView text = (TextView) findViewById(R.id.ArtistText);
        if(mArtistInfoBean.artistPagePhoto != null && mArtistInfoBean.artistPagePhoto.length() > 0){
            Picasso.with(this).load(mArtistInfoBean.artistPagePhoto)
                    .priority(Picasso.Priority.HIGH)
                    .placeholder(R.drawable.jacket_artist_nowprinting)
                    .into(image);

        } else {
            image.setImageResource(R.drawable.jacket_artist_back);
            text.setText(mArtistInfoBean.artistName);
        }

        TextView artistComment = (TextView) findViewById(R.id.ArtistComment);
        if (mArtistInfoBean.artistComment != null && mArtistInfoBean.artistComment.length() >= 1) {
            // Newlines become <br> tags because HTML rendering collapses plain newlines. For
            // example, "A\nB" renders as two lines.
            artistComment.setText(Html.fromHtml(mArtistInfoBean.artistComment.replaceAll("\n", "<br>" )));
        }
        else {
            artistComment.setVisibility(View.GONE);
        }
    }

    @Override
    public void customOnResume() throws Exception {
    }
}
