package jp.co.selrolix.moraroid.purchase;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.co.selrolix.moraroid.AppHost;

/** The purchase test classes' start: the app launched from its launcher as a new process, signed out. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingWebView.class)
public abstract class ShopperTest {

    protected AppHost host;
    protected Shopper user;

    @Before
    public void launch() {
        user = Shopper.launch();
        host = user.host;
    }
}
