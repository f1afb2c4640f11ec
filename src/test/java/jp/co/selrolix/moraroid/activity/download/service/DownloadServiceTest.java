/*
 * Seeds the download database with two tracks, puts the first into STATUS_DOWNLOADING, then
 * creates DownloadService under Robolectric and reads the rows back to check each status text and
 * the notifications posted. The DAO used for seeding is closed before the service is created, and
 * a second DAO is opened afterwards to read what the service left. The assertions compare rows and
 * notification titles in order, so the status list depends on getList() returning the rows in
 * insertion order.
 */
package jp.co.selrolix.moraroid.activity.download.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.selrolix.moraroid.activity.download.bean.DownloadTrackBean;
import jp.co.selrolix.moraroid.activity.download.bean.DownloadTrackListBean;
import jp.co.selrolix.moraroid.activity.download.db.DownloadTrackDao;

/**
 * The download service, started in a new process, finds the downloads the old process left: a track cut off while
 * downloading becomes a "terminated" error the list offers to retry, and the user is notified; waiting tracks wait on.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    @Test
    public void aDownloadCutOffByTheProcessEndBecomesARetryableErrorAndIsNotified() {
        Application app = RuntimeEnvironment.getApplication();
        DownloadTrackListBean left = new DownloadTrackListBean();
        // Builds two tracks that differ only in URL suffix, title and track number (1 and 2);
        // every other constructor argument is shared.
        for (int trackNo = 1; trackNo <= 2; trackNo++) {
            left.add(new DownloadTrackBean("5002_", 0, "はじまりの街", "青木ハルカ", "https://127.0.0.1/meta/dl/t/0" + trackNo + ".m4a?fileUrl=t",
                    "track " + trackNo, "青木ハルカ", "https://127.0.0.1/jacket.png", 1, 10, 6, "16", 44100, "2", 5, 0, 1, 5002,
                    "M000000101", trackNo));
        }
        DownloadTrackDao dao = new DownloadTrackDao(app, true);
        try {
            dao.addList(left);
            // Only the row at list index 0 is moved to STATUS_DOWNLOADING; the second keeps the
            // status its bean was built with, which the assertion expects to read as waiting.
            dao.updateStatus(dao.getList().getByIndex(0).getId(), DownloadTrackBean.STATUS_DOWNLOADING, 0);
        } finally {
            dao.close();
        }

        // Only create() is called, with no start command, so the handling checked below happens
        // when the service is created.
        Robolectric.buildService(DownloadService.class).create();

        dao = new DownloadTrackDao(app, false);
        List<String> states = new ArrayList<>();
        try {
            for (DownloadTrackBean bean : dao.getList().getList()) {
                states.add(bean.getStatusString(app));
            }
        } finally {
            dao.close();
        }
        // The cut-off first track comes first and the untouched second track second, matching the
        // order in which they were added.
        assertEquals(List.of("状態：エラー（中断されました）", "状態：待機中"), states);
        List<String> titles = new ArrayList<>();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            titles.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        }
        // Exactly one notification is expected, the error one; the track still waiting posts
        // nothing.
        assertEquals(List.of("ダウンロードエラー"), titles);
    }
}
