/*
 * Checks DlcDownloadService.download against a WebStandIn host and against small HttpServer
 * origins built by origin. It covers segmented downloads that must reassemble byte for byte,
 * progress that must end at the full size, and cancellation, exhausted retries, short bodies and a
 * Content-MD5 the body does not match, all of which must leave the target directory empty. It also
 * checks the DlcDownloadUtil name and hash helpers. Test data comes from Random seeded with its
 * own length, so every run sees the same bytes. Each server is stopped in a finally block, so a
 * failed assertion does not leave it listening.
 */
package com.selladex.dlc_manager.client.download;

import com.sun.net.httpserver.HttpServer;
import host.WebStandIn;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

class DlcDownloadServiceTest {
    /**
     * One mebibyte (1024 * 1024 = 1048576). MB / 2 is the range size that the ranged tests count
     * in.
     */
    private static final int MB = 1024 * 1024;

    @TempDir
    Path tmp;

    @Test
    void segmentedDownloadFromStandInReassemblesAndCancelStops() throws Exception {
        // 3 MB + 123 is not a multiple of MB / 2, so the last piece of the file is shorter than
        // the others.
        byte[] data = bytes(3 * MB + 123);
        Files.createDirectories(tmp.resolve("web/packs"));
        Files.write(tmp.resolve("web/packs/big pack.zip"), data);
        WebStandIn web = WebStandIn.start(tmp.resolve("web"), 0);
        try {
            // The last path segment is percent-encoded, and suggestFileName must hand it back
            // decoded, with a space.
            String url = "http://localhost:" + web.port() + "/redirect/packs/big%20pack.zip";
            assertEquals("big pack.zip", DlcDownloadService.suggestFileName(url));
            AtomicLong seen = new AtomicLong();
            Path out = DlcDownloadService.download(url, tmp.resolve("out"), "big pack.zip",
                    (done, total) -> seen.accumulateAndGet(done, Math::max), null, 4, MB / 2, 2);
            assertArrayEquals(data, Files.readAllBytes(out));
            assertEquals(data.length, seen.get());
            // Only the finished file may remain in the output directory, with no leftover partial
            // or temporary files.
            assertEquals(List.of("big pack.zip"), names(tmp.resolve("out")));

            // An earlier figure held up in one segment thread still reaches the listener before the total.
            Files.write(tmp.resolve("web/packs/small.zip"), bytes(4 * 16384));
            AtomicLong last = new AtomicLong();
            // Four 16384-byte pieces of a 65536-byte file. The listener sleeps 100 ms on every
            // figure below the total, so a lower figure could be stored after the total if reports
            // were not ordered, and the assertion that follows would fail.
            DlcDownloadService.download("http://localhost:" + web.port() + "/files/packs/small.zip", tmp.resolve("out"), "small.zip",
                    (done, total) -> {
                        if (done < total) {
                            LockSupport.parkNanos(100_000_000);
                        }
                        last.set(done);
                    }, null, 4, 16384, 2);
            assertEquals(4 * 16384, last.get());

            AtomicLong progressed = new AtomicLong();
            assertThrows(DlcDownloadService.DownloadCanceledException.class, () -> DlcDownloadService.download(url,
                    tmp.resolve("cancel"), "x.zip", (done, total) -> progressed.set(done), () -> progressed.get() > 0, 4, MB / 2, 2));
            assertEquals(List.of(), names(tmp.resolve("cancel")));
        } finally {
            web.stop();
        }
    }

    @Test
    void brokenSegmentsResumeWhereTheyStoppedUntilRetriesRunOut() throws Exception {
        byte[] data = bytes(2 * MB);
        List<String> ranges = new CopyOnWriteArrayList<>();
        // The origin advertises ranges and cuts its first two ranged answers in half.
        HttpServer server = origin(data, true, 2, null, ranges);
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/f.bin";
            Path out = DlcDownloadService.download(url, tmp.resolve("ok"), "f.bin", null, null, 4, MB / 2, 3);
            assertArrayEquals(data, Files.readAllBytes(out));
            // 2 MB in MB / 2 ranges gives four ranged requests. The two that are cut are each
            // asked for again, once, giving six in all.
            assertEquals(6, ranges.size(), ranges.toString());
            // two cut segments, each resumed once from its middle
            assertEquals(2, ranges.stream().filter(r -> Long.parseLong(r.substring(6, r.indexOf('-'))) % (MB / 2) != 0).count());
        } finally {
            server.stop(0);
        }
        // A single cut with the retry argument set to 1 must end in SegmentDownloadException, and
        // no file may be left behind.
        server = origin(data, true, 1, null, ranges);
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/f.bin";
            assertThrows(DlcDownloadService.SegmentDownloadException.class,
                    () -> DlcDownloadService.download(url, tmp.resolve("fail"), "f.bin", null, null, 4, MB / 2, 1));
            assertEquals(List.of(), names(tmp.resolve("fail")));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void shortBodyOrWrongMd5IsRefusedAndLeavesNoFile() throws Exception {
        byte[] data = bytes(100_000);
        // The first origin gives no ranges and cuts its only answer. The second sends the whole
        // body with a Content-MD5 header that the test expects to be rejected.
        for (HttpServer server : List.of(origin(data, false, 1, null, new CopyOnWriteArrayList<>()),
                origin(data, false, 0, "AAAAAAAAAAAAAAAAAAAAAA==", new CopyOnWriteArrayList<>()))) {
            try {
                String url = "http://localhost:" + server.getAddress().getPort() + "/f.bin";
                // A directory named after the port keeps the two loop passes apart.
                Path dir = tmp.resolve("d" + server.getAddress().getPort());
                IOException e = assertThrows(IOException.class,
                        () -> DlcDownloadService.download(url, dir, "f.bin", null, null, 4, MB / 2, 3));
                // Both failures must surface as plain IOException and not as the segment failure
                // type.
                assertFalse(e instanceof DlcDownloadService.SegmentDownloadException);
                assertEquals(List.of(), names(dir));
            } finally {
                server.stop(0);
            }
        }
    }

    @Test
    void namesAndHashesAreNormalised() {
        // The query and fragment are dropped and %20 is decoded. A URL with no path gives null.
        assertEquals("a b.zip", DlcDownloadUtil.extractFileNameFromUrl("http://h/x/a%20b.zip?t=1#f"));
        assertNull(DlcDownloadUtil.extractFileNameFromUrl("http://h"));
        // The backslash path parts are stripped down to the bare name. A name that is only dots
        // and blanks gives null.
        assertEquals("evil.jar", DlcDownloadUtil.sanitizeFileName("..\\..\\evil.jar"));
        assertNull(DlcDownloadUtil.sanitizeFileName(" .. "));
        // Surrounding blanks and the "sha-1:" prefix are removed, and the letter case is kept.
        assertEquals("ABC", DlcDownloadUtil.normalizeHash(" sha-1:ABC "));
    }

    /** A file host that can advertise ranges, cut its first {@code cuts} (ranged, if ranges) answers in half and lie about MD5. */
    private static HttpServer origin(byte[] data, boolean ranges, int cuts, String md5, List<String> seen) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        AtomicInteger left = new AtomicInteger(cuts);
        // A cached thread pool lets parallel segment requests be served at the same time.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            int start = 0;
            int end = data.length - 1;
            if (ranges) {
                ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            }
            if (md5 != null) {
                ex.getResponseHeaders().set("Content-MD5", md5);
            }
            if (range != null) {
                seen.add(range);
                // Expects the form bytes=START-END with both ends given.
                String[] parts = range.substring(6).split("-");
                start = Integer.parseInt(parts[0]);
                end = Integer.parseInt(parts[1]);
            }
            int length = end - start + 1;
            // With ranges on, only ranged requests are cut, and without ranges any request is.
            // getAndDecrement counts down the remaining cuts.
            boolean cut = (range != null || !ranges) && left.getAndDecrement() > 0;
            // The full length is declared even when the body is cut, so the client sees a body
            // shorter than promised.
            ex.sendResponseHeaders(range != null ? 206 : 200, length);
            OutputStream out = ex.getResponseBody();
            out.write(data, start, cut ? length / 2 : length);
            out.flush();
            if (cut) {
                throw new IOException("cut"); // the server then drops the connection
            }
            out.close();
        });
        server.start();
        return server;
    }

    private static byte[] bytes(int n) {
        byte[] data = new byte[n];
        // Seeding with n makes the content the same on every run.
        new Random(n).nextBytes(data);
        return data;
    }

    private static List<String> names(Path dir) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            return files.map(p -> p.getFileName().toString()).toList();
        }
    }
}
