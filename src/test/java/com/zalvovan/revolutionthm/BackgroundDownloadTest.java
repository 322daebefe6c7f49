/*
 * Drives the background download end to end against the shared test server. Each test puts files
 * on the server, writes a downloadRequest.txt of request lines, calls BackgroundDownload.Create
 * and StartDownload with the server's download URL and a local path, and waits for
 * onDownloadFinished. Outcomes are read back from the fetched files, downloadStatus.txt, the
 * server's request log, the engine's onProgressUpdate calls and the notification. Every file name
 * starts with a random tag, so tests sharing the server and files directory never see each other's
 * files or requests.
 */
package com.zalvovan.revolutionthm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;

import com.epicgames.ue4.GameActivity;
import com.epicgames.ue4.engine.Engine;
import com.zalvovan.TestSession;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The engine lists the files it lacks in downloadRequest.txt (from the server's list) and
 * starts the background download; the files come to the local path, MD5-checked, each file's
 * outcome in downloadStatus.txt, progress and the end told to the engine, or shown in a
 * notification while the game is in the background.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundDownloadTest {
    /**
     * Eight characters of a random UUID. fetchList, fetchesOf and every file path key on it.
     */
    private final String tag = UUID.randomUUID().toString().substring(0, 8);
    private GameActivity activity;
    private Application app;
    private File localPath;

    /**
     * Maps the DownloadService component to the binder of a freshly created service, so a bind
     * from the code under test reaches that service.
     */
    @Before
    public void hostBindsTheDownloadService() {
        activity = TestSession.activity();
        app = (Application) activity.getApplicationContext();
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.onBind(null));
        // As on a device, unbinding a service doesn't tell the connection it was disconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // A directory per tag under the app's files dir. It is not created here; writeRequest
        // makes it.
        localPath = new File(app.getFilesDir(), "download-" + tag);
        // Earlier calls are dropped because tests read the awaited calls by position, for example
        // calls.get(0).
        Engine.calls.clear();
    }

    @Test
    public void theListedFilesAreFetchedToTheLocalPathAndTheEngineIsTold() throws IOException {
        // Sizes of 20000 and 5000 make a total of 25000, the last progress expected below. One
        // file sits in a subdirectory, so nested paths must be created.
        byte[] a = content(20_000);
        byte[] b = content(5_000);
        TestSession.server.putDownloadFile(tag + "/paks/a.pak", a);
        TestSession.server.putDownloadFile(tag + "/b.pak", b);
        writeRequest(fetchList());

        BackgroundDownload.Create(activity);
        // Both the URL and the path end in '/' here, while other tests pass them without one, so
        // either form must work.
        BackgroundDownload.StartDownload(TestSession.server.downloadUrl() + "/", localPath.getPath() + "/");
        List<String> calls = Bridge.awaitCall("onDownloadFinished()");

        assertArrayEquals(a, Files.readAllBytes(new File(localPath, tag + "/paks/a.pak").toPath()));
        assertArrayEquals(b, Files.readAllBytes(new File(localPath, tag + "/b.pak").toPath()));
        // The last entry is onDownloadFinished itself, so the one before it is the final progress:
        // 20000 + 5000 = 25000 bytes.
        assertEquals("onProgressUpdate(25000)", calls.get(calls.size() - 2));
        // One 'name|Complete' line per file, with b.pak listed before paks/a.pak.
        assertEquals(tag + "/b.pak|Complete\n" + tag + "/paks/a.pak|Complete\n", status());
        // startedServices drains the started-service queue. The companion service must have been
        // started during the download and stopped after it.
        assertTrue(startedServices().contains(NotificationCancelService.class.getName()));
        assertEquals(NotificationCancelService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void inTheBackgroundTheOutcomeIsNotifiedAndResumingRemovesIt() throws IOException {
        TestSession.server.putDownloadFile(tag + "/c.pak", content(3_000));
        // A started game. The pause below puts it in the background before the download begins.
        ActivityController<GameActivity> game = TestSession.started();
        writeRequest(fetchList());
        BackgroundDownload.Create(game.get());
        // Texts for success, failure and progress, the last with a [Value] placeholder. A success
        // shows the first text.
        BackgroundDownload.SetMessages("All done.", "It failed.", "[Value] so far.");
        game.pause();

        BackgroundDownload.StartDownload(TestSession.server.downloadUrl(), localPath.getPath());
        Bridge.awaitCall("onDownloadFinished()");

        assertEquals("All done.", notificationText());
        // Resuming the game must remove the finished-download notification.
        game.resume();
        assertNull(notification());
    }

    @Test
    public void aWrongMd5IsAFailureAndTheFileIsFetchedWholeAgainNextTime() throws IOException {
        byte[] d = content(4_000);
        TestSession.server.putDownloadFile(tag + "/d.pak", d);
        ActivityController<GameActivity> game = TestSession.started();
        String right = fetchList();
        // Every 32-hex MD5 at a line end becomes 32 zeros. The file downloads in full but fails
        // its check.
        writeRequest(right.replaceAll("\\|[0-9a-f]{32}\n", "|00000000000000000000000000000000\n"));
        BackgroundDownload.Create(game.get());
        BackgroundDownload.SetMessages("All done.", "It failed.", "[Value] so far.");
        game.pause();

        BackgroundDownload.StartDownload(TestSession.server.downloadUrl(), localPath.getPath());
        Bridge.awaitCall("onDownloadFinished()");

        assertEquals(tag + "/d.pak|ErrorMD5Mismatch\n", status());
        // A failure shows the second SetMessages text.
        assertEquals("It failed.", notificationText());

        game.resume();
        // Cleared so that the second run's onDownloadFinished is the one awaited, not the first
        // run's.
        Engine.calls.clear();
        writeRequest(right);
        BackgroundDownload.StartDownload(TestSession.server.downloadUrl(), localPath.getPath());
        Bridge.awaitCall("onDownloadFinished()");

        assertEquals(tag + "/d.pak|Complete\n", status());
        assertArrayEquals(d, Files.readAllBytes(new File(localPath, tag + "/d.pak").toPath()));
        List<String> fetches = fetchesOf(tag + "/d.pak");
        // Both fetches are plain GETs with no byte range, so the second run fetches the file from
        // the start instead of resuming it.
        assertEquals(List.of("GET /download/" + tag + "/d.pak", "GET /download/" + tag + "/d.pak"), fetches);
    }

    @Test
    public void aPartlyFetchedFileIsResumedFromWhereItStopped() throws IOException {
        byte[] e = content(10_000);
        TestSession.server.putDownloadFile(tag + "/e.pak", e);
        writeRequest(fetchList());
        // An earlier run stopped after 3000 bytes.
        Files.write(new File(localPath, tag + "/e.pak").toPath(), Arrays.copyOf(e, 3_000));
        Files.write(new File(localPath, "downloadStatus.txt").toPath(), (tag + "/e.pak|Downloading\n").getBytes(StandardCharsets.UTF_8));
        BackgroundDownload.Create(activity);

        BackgroundDownload.StartDownload(TestSession.server.downloadUrl(), localPath.getPath());
        List<String> calls = Bridge.awaitCall("onDownloadFinished()");

        // Progress starts at the 3000 bytes already on disk and ends at the full 10000.
        assertEquals("onProgressUpdate(3000)", calls.get(0));
        assertEquals("onProgressUpdate(10000)", calls.get(calls.size() - 2));
        // Exactly one request is made, ranged from byte 3000, so the prefix already on disk is
        // kept.
        assertEquals(List.of("GET /download/" + tag + "/e.pak bytes=3000-10000"), fetchesOf(tag + "/e.pak"));
        assertArrayEquals(e, Files.readAllBytes(new File(localPath, tag + "/e.pak").toPath()));
        assertEquals(tag + "/e.pak|Complete\n", status());
    }

    @Test
    public void aFileTheServerLacksIsNotFound() throws IOException {
        // A request line holds two names, a size and an MD5. Here the server has no such file.
        writeRequest(tag + "/gone.pak|" + tag + "/gone.pak|100|0123456789abcdef0123456789abcdef\n");
        BackgroundDownload.Create(activity);

        BackgroundDownload.StartDownload(TestSession.server.downloadUrl(), localPath.getPath());
        Bridge.awaitCall("onDownloadFinished()");

        assertEquals(tag + "/gone.pak|ErrorNotFound\n", status());
    }

    @Test
    public void aFileEndingBeforeItsListedSizeIsANetworkError() throws IOException {
        TestSession.server.putDownloadFile(tag + "/short.pak", content(2_000));
        // The list names a larger size than the server sends, and no hash.
        writeRequest(tag + "/short.pak|" + tag + "/short.pak|5000\n");
        BackgroundDownload.Create(activity);

        BackgroundDownload.StartDownload(TestSession.server.downloadUrl(), localPath.getPath());
        Bridge.awaitCall("onDownloadFinished()");

        // With no hash to check, a body of 2000 bytes against the listed 5000 must alone yield
        // ErrorNetworkError.
        assertEquals(tag + "/short.pak|ErrorNetworkError\n", status());
    }

    /**
     * Drives NotificationCancelService directly. While the application runs it keeps the
     * notification; removing the task clears it and stops the service; a later start clears any
     * leftover notification at once and stops.
     */
    @Test
    public void theCompanionServiceClearsTheNotificationsOnlyWhenTheGameIsGone() {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // An empty Notification posted under the download's notification id is enough for the
        // service to act on.
        notifications.notify(BackgroundDownload.notificationId, new Notification());
        // As a started download sets it, before starting the service.
        NotificationCancelService.runByApplication = true;
        ServiceController<NotificationCancelService> started = Robolectric.buildService(NotificationCancelService.class).create().startCommand(0, 1);
        assertEquals(1, shadowOf(notifications).size());
        assertFalse(shadowOf(started.get()).isStoppedBySelf());

        started.get().onTaskRemoved(new Intent());
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(shadowOf(started.get()).isStoppedBySelf());

        notifications.notify(BackgroundDownload.notificationId, new Notification());
        // The flag is left as the earlier steps left it. This new start must clear the
        // notification and stop on its own.
        ServiceController<NotificationCancelService> restarted = Robolectric.buildService(NotificationCancelService.class).create().startCommand(0, 2);
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(shadowOf(restarted.get()).isStoppedBySelf());
    }

    private String fetchList() throws IOException {
        // Downloads the server's whole list and keeps only this test's lines. Each line is
        // re-ended with '\n' to match the request file's line format.
        try (InputStream in = new URL(TestSession.server.downloadListUrl()).openStream()) {
            StringBuilder mine = new StringBuilder();
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (line.startsWith(tag + "/")) {
                    mine.append(line).append('\n');
                }
            }
            return mine.toString();
        }
    }

    private void writeRequest(String lines) throws IOException {
        // Creates localPath and its tag subdirectory, which tests that write files under
        // localPath/tag depend on.
        new File(localPath, tag).mkdirs();
        Files.write(new File(localPath, "downloadRequest.txt").toPath(), lines.getBytes(StandardCharsets.UTF_8));
    }

    private String status() throws IOException {
        return new String(Files.readAllBytes(new File(localPath, "downloadStatus.txt").toPath()), StandardCharsets.UTF_8);
    }

    private List<String> fetchesOf(String name) {
        List<String> fetches = new ArrayList<>();
        // The server's request log is shared with its threads, so it is read under its monitor and
        // copied into a new list.
        synchronized (TestSession.server.requests) {
            for (String request : TestSession.server.requests) {
                // Entries read 'GET /download/<name>', plus a ' bytes=a-b' suffix for ranged
                // requests. startsWith keeps both kinds.
                if (request.startsWith("GET /download/" + name)) {
                    fetches.add(request);
                }
            }
        }
        return fetches;
    }

    private List<String> startedServices() {
        List<String> started = new ArrayList<>();
        // Each getNextStartedService call removes the intent it returns. The loop drains the
        // queue, so a later call sees only new starts.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            started.add(intent.getComponent().getClassName());
        }
        return started;
    }

    private Notification notification() {
        // Null when nothing is posted under the id, which the resume check relies on.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(BackgroundDownload.notificationId);
    }

    private String notificationText() {
        // String.valueOf turns a missing text into "null" instead of throwing.
        return String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static byte[] content(int size) {
        byte[] bytes = new byte[size];
        // Seeded by the size, so equal sizes give equal bytes and runs repeat exactly.
        new Random(size).nextBytes(bytes);
        return bytes;
    }
}
