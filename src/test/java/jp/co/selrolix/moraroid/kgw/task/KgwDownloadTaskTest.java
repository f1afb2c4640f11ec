/*
 * Serves a fixed random 10,000-byte body from a local HttpServer and points DownloadTaskData at
 * it. Each test runs KgwDownloadTaskRunnable until its status is FINISHED and collects the
 * callback's terminal events. The server's handler thread appends each Range header it sees to
 * ranges, which the test reads afterwards. body is the reference the saved file is compared
 * against.
 */
package jp.co.selrolix.moraroid.kgw.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.kgw.data.DownloadTaskData;
import jp.co.selrolix.moraroid.kgw.exception.KgwException;

/**
 * The trial download (the executor variant the dialog runs from Android 11 on) fetches the file,
 * resumes a broken one from where it stopped, puts it in its place unchanged, and reports to the
 * callback.
 */
@RunWith(RobolectricTestRunner.class)
public class KgwDownloadTaskTest {
	/**
	 * A minimal MoraActivity, so Robolectric can build a real activity to hand to the task data
	 * and the runnable.
	 */
	public static class Host extends MoraActivity {
		@Override
		public void customOnCreate() {
		}
	}

	private final byte[] body = new byte[10_000];
	/**
	 * Synchronized because the server's handler thread adds to it while the test thread reads it.
	 */
	private final List<String> ranges = Collections.synchronizedList(new ArrayList<>());
	private HttpServer server;
	private MoraActivity activity;

	@Before
	public void setUp() throws Exception {
		// Seed 7 gives the same bytes every run, and random content makes a misplaced or missing
		// byte fail the array comparison.
		new Random(7).nextBytes(body);
		// a plain file server that answers a Range request with the rest of the file
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/trial/", exchange -> {
			if (!exchange.getRequestURI().getPath().endsWith(".flac")) {
				// -1 means no response body; a path not ending in .flac gets a 404.
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			String range = exchange.getRequestHeaders().getFirst("Range");
			int from = 0;
			if (range != null) {
				ranges.add(range);
				// Only the open-ended form is parsed: bytes=3968- becomes 3968, which is answered
				// with Content-Range bytes 3968-9999/10000.
				from = Integer.parseInt(range.replaceAll("bytes=(\\d+)-", "$1"));
				exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
			}
			// For that range the status is 206 and the length 6,032; without a Range header the
			// status is 200 and the length is the full 10,000.
			exchange.sendResponseHeaders(range != null ? 206 : 200, body.length - from);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body, from, body.length - from);
			}
		});
		server.start();
		activity = Robolectric.buildActivity(Host.class).create().get();
		// the device's shared storage, where the app saves to Download/mora
		shadowOf(activity.getSystemService(StorageManager.class)).addStorageVolume(
				new StorageVolumeBuilder("primary", Environment.getExternalStorageDirectory(), "shared",
						Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private DownloadTaskData data(String title, String file) {
		DownloadTaskData data = new DownloadTaskData(activity, "c1", null, null, title, "Artist", 3, "Album",
				"Artist", false, null);
		// The server was bound to port 0, so the free port it was given is read back here.
		data.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/trial/" + file);
		return data;
	}

	private List<String> run(DownloadTaskData data) throws Exception {
		List<String> events = Collections.synchronizedList(new ArrayList<>());
		BaseDownloadTaskRunnable.DownloadTaskCallback callback = new BaseDownloadTaskRunnable.DownloadTaskCallback() {
			public void onThreadStart() {}
			public void onThreadStop() {}
			public void onProgressUpdated(int progress) {}
			public void onStatusUpdated(int status) {}
			public void onSucceed() { events.add("succeed"); }
			public void onFailed(KgwException err) { events.add("failed " + err.getErrorCode() + (err.isFatal() ? " fatal" : "")); }
			public void onTerminated() { events.add("terminated"); }
		};
		KgwDownloadTaskRunnable task = new KgwDownloadTaskRunnable(activity, data, callback);
		task.execute();
		// Polls at most 500 times at 20 ms, about ten seconds, idling the main looper so that
		// callbacks posted to it run.
		for (int i = 0; i < 500 && task.getStatus() != BaseDownloadTaskRunnable.Status.FINISHED; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return events;
	}

	@Test
	public void downloadsTheFileToItsPlaceAndResumesABrokenDownload() throws Exception {
		DownloadTaskData fresh = data("Song", "song.flac");
		assertEquals(List.of("succeed"), run(fresh));
		assertTrue(fresh.getDownloadFilePath(), fresh.getDownloadFilePath().endsWith("/Download/mora/Artist/Album/03-Song.flac"));
		assertArrayEquals(body, Files.readAllBytes(new File(fresh.getDownloadFilePath()).toPath()));
		assertEquals(DownloadTaskData.STS_COMPLETED, fresh.getStatus());
		// A fresh download sends no Range header.
		assertEquals(List.of(), ranges);

		// an earlier attempt broke off after 4000 bytes (status 4)
		DownloadTaskData broken = data("Other", "song.flac");
		// The partial file goes to this data's temp path; the different title keeps it apart from
		// the first download's file.
		Files.write(new File(broken.getTempFilePath()).toPath(), Arrays.copyOf(body, 4000));
		broken.setStatus(DownloadTaskData.STS_CONTENT_DOWNLOADING);
		assertEquals(List.of("succeed"), run(broken));
		// The resume starts 32 bytes before the end of the 4,000 written, and the byte-for-byte
		// match shows the overlap is rewritten rather than appended twice.
		assertEquals(List.of("bytes=3968-"), ranges);
		assertArrayEquals(body, Files.readAllBytes(new File(broken.getDownloadFilePath()).toPath()));
	}

	@Test
	public void aMissingFileFailsWithItsCode() throws Exception {
		DownloadTaskData data = data("Song", "missing.mp4");
		assertEquals(List.of("failed E_0001207 fatal"), run(data));
		// The 404 is reported once, as fatal, and the status stays at its pre-download value.
		assertEquals(DownloadTaskData.STS_CONTENT_BEFORE_DOWNLOAD, data.getStatus());
	}
}
