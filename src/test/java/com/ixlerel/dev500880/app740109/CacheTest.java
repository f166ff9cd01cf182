/*
 * Drives AudioCacheService and AudioCacheUpdater by start and bind intents, then checks files on
 * disk, cache-map state and the local broadcasts they send. A local HTTP server serves stubs/media
 * and is started once by Host.mediaServer. One test runs its own slow server instead, so that it
 * can cancel a download midway. Every start goes through Host, which posts onStartCommand and runs
 * IntentService workers, so Host.idle or idleUntil must follow each start before anything is
 * checked. Teardown unbinds, stops the service and drops the static map for audio_cache.dat, so
 * one test's in-memory map never reaches the next.
 */
package com.ixlerel.dev500880.app740109;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String P = "com.ixlerel.dev500880.app740109.";
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast from the registered actions, in order; count() tallies it by action.
     */
    private final List<Intent> heard = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            heard.add(intent);
        }
    };

    /**
     * Assigned when a bind completes inside Host.idle; bind() returns it.
     */
    private AudioCacheService bound;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            bound = (AudioCacheService) ((ServiceBinder<?>) binder).service.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Before
    public void listen() {
        // The first call starts the shared server; later calls hit a BindException and reuse it.
        Host.mediaServer();
        IntentFilter filter = new IntentFilter();
        // The filter needs every action the service, the downloader and the updater send; an
        // action left out would always count zero.
        for (String action : new String[] {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
                "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR", "FileDownloader.broadcast.CANCELLED",
                "FileDownloader.broadcast.ERROR", "AudioCacheUpdater.broadcast.SAVED", "AudioCacheUpdater.broadcast.CANCELLED"}) {
            filter.addAction(P + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /** Binds the cache service as the screens do. */
    private AudioCacheService bind() {
        context.bindService(new Intent(context, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);
        Host.idle();
        return bound;
    }

    @After
    public void stop() {
        context.unbindService(connection);
        context.stopService(new Intent(context, AudioCacheService.class));
        Host.idle();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        // Putting null drops the static in-memory map, so a later instance loads the file from
        // disk.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    private static String url(String path) {
        return "http://localhost:" + MediaServer.port() + path;
    }

    private Intent request(String action, String url) {
        return new Intent(P + "AudioCache.action." + action, null, context, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url);
    }

    /** Starts a request and lets every service settle. */
    private AudioCacheService run(Intent request) {
        context.startService(request);
        Host.idle();
        // If the service stopped itself and had no binding, Host has already destroyed it, and
        // this call builds a fresh instance instead.
        return Host.service(AudioCacheService.class);
    }

    private long count(String action) {
        return heard.stream().filter(intent -> (P + action).equals(intent.getAction())).count();
    }

    @Test
    public void downloadCachesTheFileAndDeleteRemovesIt() {
        String url = url("/files/song.wav");
        AudioCacheService service = run(request("DOWNLOAD", url));
        // getItemPath gives where the file was written, directly inside the cache directory.
        File file = new File(service.getItemPath(url));
        assertTrue(service.isCached(url));
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        // The same length as the source file means the whole body was saved.
        assertEquals(new File("stubs/media/song.wav").length(), file.length());
        assertEquals(1, count("AudioCache.broadcast.DOWNLOADED"));
        assertTrue("foreground ends with the download", shadowOf(service).isForegroundStopped());

        // A second download of a cached url is answered with ALREADY_IN_CACHE instead of a fetch.
        run(request("DOWNLOAD", url));
        assertEquals(1, count("AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertTrue("a cached track raises no download", shadowOf(service).isForegroundStopped());

        context.startService(request("DELETE", url));
        // The delete finishes on a thread Host does not idle, so idleUntil polls for the DELETED
        // broadcast.
        Host.idleUntil(() -> count("AudioCache.broadcast.DELETED") == 1);
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void downloadAndPlaySendsThePendingIntentOnceCached() {
        Intent play = new Intent(P + "audio.action.PLAY", null, context, AudioService.class);
        // The play intent is wrapped so that the cache service can send it once the file is
        // cached; Robolectric records it as a started service.
        PendingIntent pendingIntent = PendingIntent.getService(context, 1, play, 0);
        String url = url("/files/episode-1.wav");
        AudioCacheService service = run(request("DOWNLOAD", url).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", pendingIntent));
        assertTrue(service.isCached(url));
        assertTrue(shadowOf(context).getAllStartedServices().stream()
                .anyMatch(intent -> (P + "audio.action.PLAY").equals(intent.getAction())));
    }

    @Test
    public void anHtmlAnswerIsRefused() {
        // This path is served as HTML. The download ends in ERROR, leaves the cache directory
        // empty and names text/html in the error extra.
        String url = url("/7.html");
        AudioCacheService service = run(request("DOWNLOAD", url));
        assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
        assertFalse(service.isCached(url));
        assertEquals(0, new File(service.getCacheDirectory()).list().length);
        assertTrue(heard.stream().anyMatch(intent -> (P + "AudioCache.broadcast.ERROR").equals(intent.getAction())
                && intent.getStringExtra(P + "extra.FILE").contains("text/html")));
    }

    @Test
    public void cancelDuringADownloadLeavesNoFileAndReportsOnce() throws Exception {
        // The latch holds back the second half of the body until the cancel has been made.
        CountDownLatch release = new CountDownLatch(1);
        String[] accept = new String[1];
        // Port 0 lets the system pick a free loopback port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/slow.wav", exchange -> {
            accept[0] = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // The server announces 4096 bytes but sends only 2048 before waiting, so the download
            // is mid-stream when the cancel arrives.
            exchange.sendResponseHeaders(200, 4096);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[2048]);
                out.flush();
                release.await();
                out.write(new byte[2048]);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/slow.wav";
            context.startService(request("DOWNLOAD", url));
            AudioCacheService service = Host.service(AudioCacheService.class);
            long end = System.currentTimeMillis() + 20000;
            // Polls for up to 20 s, idling the main looper between checks, until the item reports
            // DOWNLOADING.
            while (service.getItem(url).status != CacheItem.Status.DOWNLOADING && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            service.cancelDownload(url);
            shadowOf(Looper.getMainLooper()).idle();
            // Releasing the latch lets the server's handler send the rest and return.
            release.countDown();
            Host.idleUntil(() -> count("FileDownloader.broadcast.CANCELLED") > 0);

            assertEquals("audio/*", accept[0]);
            // Exactly one CANCELLED and no ERROR: a cancelled download is not reported again as a
            // failure.
            assertEquals(1, count("FileDownloader.broadcast.CANCELLED"));
            assertEquals(0, count("FileDownloader.broadcast.ERROR"));
            assertEquals(CacheItem.Status.CANCELLED, service.getItem(url).status);
            assertEquals(0, new File(service.getCacheDirectory()).list().length);
            assertTrue(shadowOf(service).isForegroundStopped());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aDeleteEndingAfterTheServiceIsGoneStillUncachesTheEntry() {
        List<Runnable> deletes = new ArrayList<>();
        // Queues each AsyncTask's work instead of running it, so the delete can be run after the
        // service is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(deletes::add);
        String url = url("/files/song.wav");
        // Binding first and naming audio_cache.dat ties the service to the static map the final
        // check reads.
        bind().setCurrentFile("audio_cache.dat");
        AudioCacheService service = run(request("DOWNLOAD", url));
        File file = new File(service.getItemPath(url));
        run(request("DELETE", url));
        // Unbinding and stopping let Host destroy the service while the delete is still queued.
        context.unbindService(connection);
        context.stopService(new Intent(context, AudioCacheService.class));
        Host.idle();

        deletes.forEach(Runnable::run);
        Host.idleUntil(() -> count("AudioCache.broadcast.DELETED") == 1);
        assertFalse(file.exists());
        // The entry is gone from the static map even though the service that began the delete no
        // longer exists.
        assertFalse(AudioCacheService.getCacheMap("audio_cache.dat").isCached(url));
    }

    /** Sends a request to the updater, which records a download for a cache file not in use. */
    private void setDownloaded(String filename) {
        context.startService(new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, context, AudioCacheUpdater.class)
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", filename)
                .putExtra(P + "extra.KEY", "http://host/a.wav").putExtra(P + "extra.PATH", "/cache/a.wav"));
    }

    @Test
    public void theUpdaterRecordsADownloadAndACancelDuringItsLoadSavesNothing() throws Exception {
        // A map holding b.wav is saved first, so SET_DOWNLOADED has to load it and add a.wav; the
        // reload below finds both entries.
        AudioCacheMap map = new AudioCacheMap();
        map.setCached("http://host/b.wav", true);
        map.save(context, "other_cache.dat", new CancelSignal());
        setDownloaded("other_cache.dat");
        Host.idleUntil(() -> count("AudioCacheUpdater.broadcast.SAVED") == 1);
        map.load(context, "other_cache.dat", new CancelSignal());
        assertTrue(map.isCached("http://host/a.wav"));
        assertTrue(map.isCached("http://host/b.wav"));

        // the load waits on a pipe until the cancel has stopped the service
        byte[] saved = Files.readAllBytes(context.getFileStreamPath("other_cache.dat").toPath());
        File pipe = context.getFileStreamPath("slow_cache.dat");
        // mkfifo makes a named pipe. The updater's load blocks on reading it until the test
        // writes, which holds the updater mid-load.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        setDownloaded("slow_cache.dat");
        // The private cancelable field is read by reflection; once it is non-null the updater has
        // begun its work, and that is when to cancel.
        java.lang.reflect.Field running = AudioCacheUpdater.class.getDeclaredField("cancelable");
        running.setAccessible(true);
        AudioCacheUpdater updater = Host.service(AudioCacheUpdater.class);
        while (running.get(updater) == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        context.startService(new Intent(P + "AudioCacheUpdater.action.CANCEL", null, context, AudioCacheUpdater.class));
        context.stopService(new Intent(context, AudioCacheUpdater.class));
        shadowOf(Looper.getMainLooper()).idle();
        // Writing the saved bytes unblocks the load. The updater then reports CANCELLED, and SAVED
        // stays at the single one from the first request.
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            out.write(saved);
        }
        Host.idleUntil(() -> count("AudioCacheUpdater.broadcast.CANCELLED") == 1);
        assertEquals(1, count("AudioCacheUpdater.broadcast.SAVED"));
    }

    @Test
    public void theSavedMapIsLoadedNextTimeAndAScreenFileIsMergedIn() throws Exception {
        String url = url("/files/episode-2.wav");
        AudioCacheService service = bind();
        service.setCurrentFile("audio_cache.dat");
        run(request("DOWNLOAD", url));
        String path = service.getItemPath(url);
        assertTrue("saved once the download ended", context.getFileStreamPath("audio_cache.dat").exists());

        // A screen's own cache file, built by hand, which the next instance merges in and then
        // deletes.
        String screenFile = "Audioplayer_1589492177_fec5b2882a_cache.dat";
        AudioCacheMap screenMap = new AudioCacheMap();
        screenMap.setPath("http://old/track.wav", "/old/track.wav");
        screenMap.setCached("http://old/track.wav", true);
        screenMap.save(context, screenFile, new CancelSignal());

        // the next run: a new service instance and no map in memory
        context.unbindService(connection);
        context.stopService(new Intent(context, AudioCacheService.class));
        Host.idle();
        // With the static map dropped, the new instance must load audio_cache.dat from disk to
        // know the earlier download.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService next = bind();
        assertNotSame(service, next);
        next.setCurrentFile("audio_cache.dat");
        // The merge runs in the background, so the screen file's removal marks when it is done.
        next.mergeAndDelete(screenFile);
        Host.idleUntil(() -> !context.getFileStreamPath(screenFile).exists());

        assertTrue(next.isCached(url));
        assertEquals(path, next.getItemPath(url));
        // The download's path and DOWNLOADED status survived the save and reload, and the merged
        // entry sits beside it.
        assertEquals(CacheItem.Status.DOWNLOADED, next.getItem(url).status);
        assertTrue(next.isCached("http://old/track.wav"));
        assertEquals("/old/track.wav", next.getItemPath("http://old/track.wav"));
    }
}
