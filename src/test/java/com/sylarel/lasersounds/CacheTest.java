/*
 * Drives AudioCacheService the way a caller would: each test starts intents with startService, and
 * system.run() delivers them and drains the main looper, queued background tasks and the services'
 * worker loopers until nothing is pending, so an assertion after send() sees the finished result.
 * Downloads come from a JDK HttpServer on a free loopback port, whose handler lets a test choose
 * the content type and hold the body back. Results are read from the service's status and file
 * queries and from the broadcasts Robolectric records; those pile up over a test, so sent() tells
 * whether a result was ever broadcast, not whether it was the last.
 */
package com.sylarel.lasersounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sylarel.lasersounds.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * AudioCacheService downloads into its cache, deletes, saves and loads it, driven by
 * intents as a caller sends them; the screen opens its own cache file.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix of every extra key; cacheIntent appends the name, giving e.g.
     * "com.sylarel.lasersounds.extra.FROM_URI".
     */
    private static final String EXTRA = "com.sylarel.lasersounds.extra.";
    /**
     * The body the test server sends; the cached file must match it byte for byte.
     */
    private static final byte[] SOUND = "RIFF....WAVEfmt a short laser".getBytes();

    private AndroidSystem system;
    private AudioCacheService service;
    /**
     * Set only by tests that call serve(), so stopServer has to allow null.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        system = new AndroidSystem();
        // Taken from system so it is the same instance that deliver() hands started intents to.
        service = system.service(AudioCacheService.class);
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        if (server != null) server.stop(0);
    }

    @Test
    public void downloadIsCachedThenAnsweredFromTheCacheThenDeleted() throws Exception {
        // audio/wav is a type the service accepts, as the assertions below show.
        String url = serve("/laser.wav", "audio/wav", exchange -> exchange.getResponseBody().write(SOUND));

        send("DOWNLOAD", "FROM_URI", url);
        // getFilePath answers whether or not the file exists, so the same File is checked again
        // after deletion.
        File file = new File(service.getFilePath(url));
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(url));
        assertTrue(service.hasFile(url));
        // The file sits directly in the cache directory, not in a subfolder.
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));
        assertTrue(sent("DOWNLOADED"));

        // Checked first because broadcasts pile up; the earlier DOWNLOADED says nothing about this
        // second request.
        assertFalse(sent("ALREADY_IN_CACHE"));
        send("DOWNLOAD", "FROM_URI", url);
        assertTrue(sent("ALREADY_IN_CACHE"));

        send("DELETE", "FROM_URI", url);
        assertTrue(sent("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.hasFile(url));

        // A deletion that ends after the service is gone still goes through.
        send("DOWNLOAD", "FROM_URI", url);
        // The DOWNLOAD above put the file back. deliver() only hands the DELETE to onStartCommand,
        // and onDestroy comes before run() lets the queued work go on, so the removal has to
        // finish after the service is destroyed.
        system.app.startService(cacheIntent("DELETE", "FROM_URI", url));
        system.deliver();
        service.onDestroy();
        system.run();
        assertFalse(file.exists());
    }

    @Test
    public void cacheSurvivesSaveAndLoadAndTheScreenOpensItsCacheFile() {
        // Nothing serves this address; the entry is filled in by hand below, so nothing is
        // fetched.
        String url = "http://127.0.0.1/kept.wav";
        // generatePath derives the file name from the URL; with setDownloaded and READY the entry
        // looks like a finished download.
        service.setPath(url, service.generatePath(url));
        service.setDownloaded(url, true);
        service.setStatus(url, CacheStatus.READY);
        send("SAVE_CACHE", "FILENAME", "kept.dat");
        assertTrue(sent("SAVED"));

        // Built apart from system, so it is a second instance with no shared state and must
        // restore everything from kept.dat; its intent is passed to onStartCommand by hand because
        // deliver() would route it to the shared instance.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.onStartCommand(cacheIntent("LOAD_CACHE", "FILENAME", "kept.dat"), 0, 1);
        system.run();
        assertEquals("kept.dat", fresh.loadedFileName);
        assertTrue(fresh.hasFile(url));
        assertEquals(CacheStatus.READY, fresh.getStatus(url));
        // Equal paths show the path is restored from the file.
        assertEquals(service.getFilePath(url), fresh.getFilePath(url));

        // Opening the screen makes the shared service load the screen's own file,
        // Audio238467_cache.dat.
        Robolectric.buildActivity(Audio238467.class).setup();
        system.run();
        assertEquals("Audio238467_cache.dat", service.loadedFileName);
    }

    @Test
    public void screenKeepsTheCacheStatusesInStepWithThePlayer() {
        ActivityController<Audio238467> screen = Robolectric.buildActivity(Audio238467.class).setup();
        system.run();
        // urls[i] is the file of row i in the screen's list.
        String[] urls = screen.get().getResources().getStringArray(R.array.Audio238467_track_files);

        click(screen, R.id.play);
        assertEquals(CacheStatus.PLAYING, service.getStatus(urls[0]));
        // Moving on marks the left track STOPPED, not just the new one PLAYING.
        click(screen, R.id.next);
        assertEquals(CacheStatus.STOPPED, service.getStatus(urls[0]));
        assertEquals(CacheStatus.PLAYING, service.getStatus(urls[1]));
        click(screen, R.id.pause);
        assertEquals(CacheStatus.PAUSED, service.getStatus(urls[1]));
    }

    /** Clicks the screen's button, then leaves and comes back, so the cache is synced on connecting again. */
    private void click(ActivityController<Audio238467> screen, int button) {
        screen.get().findViewById(button).performClick();
        system.run();
        // Android's order for a screen that is left and brought back; the run() after it lets the
        // reconnection's sync finish before the caller asserts.
        screen.pause().stop().restart().resume();
        system.run();
    }

    @Test
    public void refusedMimeTypeEndsInErrorWithoutFile() throws Exception {
        // The path ends in .wav but the type is text/html, so the refusal rests on the served
        // type, not the name.
        String url = serve("/page.wav", "text/html", exchange -> exchange.getResponseBody().write(SOUND));

        send("DOWNLOAD", "FROM_URI", url);
        assertEquals(CacheStatus.ERROR, service.getStatus(url));
        assertFalse(service.hasFile(url));
        // No partial file is left behind after the error.
        assertFalse(new File(service.getFilePath(url)).exists());
        assertTrue(sent("ERROR"));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // Holds the server between the two halves of the body, so the download stays running while
        // the test cancels it.
        CountDownLatch release = new CountDownLatch(1);
        String url = serve("/slow.wav", "audio/wav", exchange -> {
            OutputStream out = exchange.getResponseBody();
            out.write(SOUND);
            // The flush gets the first half to the client before the handler blocks.
            out.flush();
            try {
                // The timeout keeps the server thread from hanging the test when the latch is
                // never released.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
            out.write(SOUND);
        });

        // Delivered without run(), so the download goes on by itself while the loop below polls.
        system.app.startService(cacheIntent("DOWNLOAD", "FROM_URI", url));
        system.deliver();
        // Polls up to 500 times 10 ms, about 5 seconds, idling the main looper each time so
        // anything the download posts there is handled and the status can change.
        for (int i = 0; i < 500 && service.getStatus(url) != CacheStatus.DOWNLOADING; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(CacheStatus.DOWNLOADING, service.getStatus(url));
        // The cancel goes to FileDownloader, with the same FROM_URI extra key as the cache service
        // uses.
        system.app.startService(new Intent("com.sylarel.lasersounds.FileDownloader.action.CANCEL", null,
                system.app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", url));
        system.deliver();
        // Released only after the cancel is delivered, so the download is still mid-body when it
        // is cancelled.
        release.countDown();
        system.run();

        assertEquals(CacheStatus.CANCELLED, service.getStatus(url));
        assertFalse(service.hasFile(url));
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    /** Serves path with that type: a body of unknown length, written by body. */
    private String serve(String path, String type, HttpHandler body) throws IOException {
        // Port 0 lets the system pick a free port; a backlog of 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // A length of 0 makes HttpServer send a chunked body of unknown length.
            exchange.sendResponseHeaders(200, 0);
            body.handle(exchange);
            // Closing the exchange ends the chunked body.
            exchange.close();
        });
        server.start();
        // Built from the port actually bound.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent cacheIntent(String action, String extra, String value) {
        // An explicit intent to AudioCacheService, with the action named as the service expects
        // it.
        return new Intent("com.sylarel.lasersounds.AudioCache.action." + action, null, system.app,
                AudioCacheService.class).putExtra(EXTRA + extra, value);
    }

    private void send(String action, String extra, String value) {
        system.app.startService(cacheIntent(action, extra, value));
        // Runs until idle, so the request is fully handled when send() returns.
        system.run();
    }

    /** Whether the cache service broadcast that result. */
    private boolean sent(String result) {
        // Searches every broadcast recorded since the test began.
        return shadowOf(system.app).getBroadcastIntents().stream()
                .anyMatch(i -> ("com.sylarel.lasersounds.AudioCache.broadcast." + result).equals(i.getAction()));
    }
}
