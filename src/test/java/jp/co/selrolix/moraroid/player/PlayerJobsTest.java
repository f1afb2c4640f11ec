package jp.co.selrolix.moraroid.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import jp.co.selrolix.moraroid.AppHost;
import jp.co.selrolix.moraroid.StandIn;
import jp.co.selrolix.moraroid.activity.music.MusicPackage;
import jp.co.selrolix.moraroid.activity.music.StoreScreens;
import jp.co.selrolix.moraroid.player.service.MoraPlayerService;
import jp.co.selrolix.moraroid.widget.VideoPlayer;
import jp.co.selrolix.moratouch.R;

/**
 * Audio preview through the player service the package page binds and the full-screen video preview. The
 * media player is Robolectric's shadow: it plays any source for half a minute and records what the app hands it, which
 * must be the listen URL the stand-in gives behind Basic auth.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {

    private static final String ALBUM = StandIn.packageUrl(10100); // four tracks, previews on
    private static final int CLIP_MS = 30_000; // long against the host's pace; the tests move the clock to its end
    private final List<DataSource> handed = new ArrayList<>();

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            handed.add(source);
            return new MediaInfo(CLIP_MS, 100);
        });
    }

    /** A track's preview button plays its listen URL; the row shows it playing, then idle at the end. */
    @Test
    public void previewPlaysTheListenUrlAndShowsOnTheRow() throws Exception {
        AppHost host = StoreScreens.launch();
        MusicPackage pkg = StoreScreens.open(host, MusicPackage.class, new Intent().putExtra(MusicPackage.INTENT_PACKAGE_URL, ALBUM));
        listen(pkg, 3).performClick(); // track 2
        host.runUntil(() -> playing(pkg, 3), AppHost.TIMEOUT_MS);
        assertTrue(playing(pkg, 3));
        assertEquals(List.of(DataSource.toDataSource(StandIn.BASE + "/contents/listen/10102.wav")), handed);
        assertEquals(List.of(), AppHost.dialogs(pkg));
        assertTrue(idle(pkg, 2) && idle(pkg, 4));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CLIP_MS)); // the clip plays to its end
        host.runUntil(() -> pkg.getMoraPlayerListBean().getStatus() == MoraPlayerService.PLAYER_STATUS_STOP, AppHost.TIMEOUT_MS);
        assertTrue(idle(pkg, 3));
        assertEquals(1, handed.size());
    }

    /** The list handed to the service runs from the tapped track on: skip plays the next; tapping the playing row stops. */
    @Test
    public void skipPlaysTheNextTrackAndTheRowStopsIt() throws Exception {
        AppHost host = StoreScreens.launch();
        MusicPackage pkg = StoreScreens.open(host, MusicPackage.class, new Intent().putExtra(MusicPackage.INTENT_PACKAGE_URL, ALBUM));
        listen(pkg, 3).performClick();
        host.runUntil(() -> playing(pkg, 3), AppHost.TIMEOUT_MS);
        assertTrue(playing(pkg, 3));

        assertTrue(pkg.getMoraPlayerService().skip());
        host.runUntil(() -> playing(pkg, 4), AppHost.TIMEOUT_MS);
        assertTrue(playing(pkg, 4));
        assertEquals(DataSource.toDataSource(StandIn.BASE + "/contents/listen/10103.wav"), handed.get(1));
        assertTrue(idle(pkg, 3));

        listen(pkg, 4).performClick(); // the playing row stops the preview
        host.runUntil(() -> pkg.getMoraPlayerListBean().getStatus() == MoraPlayerService.PLAYER_STATUS_FINISH, AppHost.TIMEOUT_MS);
        assertTrue(idle(pkg, 4));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CLIP_MS)); // past the clip's end: nothing plays on
        host.runUntil(null, 500);
        assertEquals(2, handed.size());
        assertEquals(MoraPlayerService.PLAYER_STATUS_FINISH, pkg.getMoraPlayerListBean().getStatus());
    }

    /** A listen URL the player can't open ends in the error state and the app's error dialog; no row shows playing. */
    @Test
    public void listenUrlThatFailsShowsTheError() throws Exception {
        AppHost host = StoreScreens.launch();
        ShadowMediaPlayer.addException(DataSource.toDataSource(StandIn.BASE + "/contents/listen/10104.wav"), new IOException("404"));
        MusicPackage pkg = StoreScreens.open(host, MusicPackage.class, new Intent().putExtra(MusicPackage.INTENT_PACKAGE_URL, ALBUM));
        listen(pkg, 5).performClick(); // track 4
        host.runUntil(() -> pkg.getMoraPlayerListBean().getStatus() == MoraPlayerService.PLAYER_STATUS_ERROR
                && !AppHost.dialogs(pkg).isEmpty() && !AppHost.dialogs(pkg).get(0).get(0).startsWith("試聴"), AppHost.TIMEOUT_MS);
        assertEquals(List.of(List.of("予期しないエラーが発生しました。", "はい")), AppHost.dialogs(pkg));
        assertTrue(idle(pkg, 5));
    }

    /** A video track's preview plays its listen URL full screen; the end of the video or Back closes it. */
    @Test
    public void videoPreviewPlaysFullScreenAndClosesAtTheEndOrOnBack() throws Exception {
        AppHost host = StoreScreens.launch();
        MusicPackage pkg = StoreScreens.open(host, MusicPackage.class,
                new Intent().putExtra(MusicPackage.INTENT_PACKAGE_URL, StandIn.packageUrl(10400)));
        listen(pkg, 2).performClick();
        VideoPlayer player = host.waitFor(VideoPlayer.class);
        VideoView video = player.findViewById(R.id.newVideo);
        host.runUntil(() -> shadowOf(video).getVideoPath() != null, AppHost.TIMEOUT_MS);
        assertEquals(StandIn.BASE + "/contents/listen/10401.mp4", shadowOf(video).getVideoPath());
        assertTrue(video.isPlaying());
        assertNotEquals(0, player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

        shadowOf(video).getOnCompletionListener().onCompletion(null);
        host.runUntil(() -> host.current() == pkg, AppHost.TIMEOUT_MS);
        assertTrue(player.isFinishing());

        listen(pkg, 2).performClick();
        host.waitFor(VideoPlayer.class);
        host.pressBack();
        host.runUntil(() -> host.current() == pkg, AppHost.TIMEOUT_MS);
        assertEquals(pkg, host.current());
    }

    // -------------------------------------------------------------------------------------------

    private static RecyclerView main(MusicPackage pkg) {
        return pkg.findViewById(R.id.main_recycler_view);
    }

    private static View listen(MusicPackage pkg, int row) {
        return StoreScreens.row(main(pkg), row).findViewById(R.id.ListenLayout);
    }

    /** The row, scrolled to, shows the preview button, not the progress circle. */
    private static boolean idle(MusicPackage pkg, int row) {
        View v = StoreScreens.row(main(pkg), row);
        return v.findViewById(R.id.Progress_Layout).getVisibility() == View.GONE
                && v.findViewById(R.id.no_listen_progress_layout).getVisibility() == View.VISIBLE;
    }

    /** The row shows the playing progress circle instead of the preview button (false until the row is laid out on screen). */
    private static boolean playing(MusicPackage pkg, int row) {
        RecyclerView.ViewHolder h = main(pkg).findViewHolderForAdapterPosition(row);
        if (h == null) {
            main(pkg).scrollToPosition(row); // laid out in a frame to come
        }
        return h != null && h.itemView.findViewById(R.id.Progress_Layout).getVisibility() == View.VISIBLE
                && h.itemView.findViewById(R.id.no_listen_progress_layout).getVisibility() == View.GONE;
    }
}
