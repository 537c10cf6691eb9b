/*
 * Fetches files and API text over HTTP. download opens one probe request, and its status, length,
 * Content-MD5 and Accept-Ranges decide the path. fetchSegments splits the body into parallel byte
 * ranges; otherwise fetch streams it through that same connection. Every segment writes at its own
 * offset into one shared FileChannel and reports to one Job, which holds the cancel check, the
 * retry limit, the byte count and an aborted flag that stops the rest once one segment fails. The
 * .part file is checked for size and MD5, then renamed; the finally block deletes it on any
 * failure.
 */
package com.selladex.dlc_manager.client.download;

import com.selladex.dlc_manager.core.DlcPathConfig;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * HTTP downloads, used by the client and the dedicated server alike. A large file from a server that accepts
 * ranges comes in parallel segments; a broken stream resumes where it stopped, up to getMaxRetryCount() tries.
 * Bytes go to {@code name.part}, moved into place once the size (and any Content-MD5) checks out.
 */
public final class DlcDownloadService {
    private static final String USER_AGENT = "DLC-Manager";

    private DlcDownloadService() {
    }

    /** Bytes written so far and the total (0 or less: unknown). */
    @FunctionalInterface
    public interface Progress {
        void update(long done, long total);
    }

    public static class DownloadCanceledException extends IOException {
        public DownloadCanceledException(String message) {
            super(message);
        }
    }

    /** A segment still failed after its retries; callers give up on this source. */
    public static class SegmentDownloadException extends IOException {
        public SegmentDownloadException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** The server's name for the file (Content-Disposition, else the redirected URL's last segment), sanitized. */
    public static String suggestFileName(String url) throws IOException {
        HttpURLConnection connection = open(url, null);
        try {
            int code = connection.getResponseCode();
            if (code >= 300) {
                throw new IOException("HTTP " + code);
            }
            String name = DlcDownloadHeaderUtil.extractFileNameFromHeaders(connection);
            if (name == null) {
                name = DlcDownloadUtil.extractFileNameFromUrl(connection.getURL().toString());
            }
            return DlcDownloadUtil.sanitizeFileName(name);
        } finally {
            connection.disconnect();
        }
    }

    /** GETs API text with extra header name, value pairs; null for an error status. */
    public static String fetchText(String url, String... headers) throws IOException {
        HttpURLConnection connection = open(url, null);
        try {
            connection.setRequestProperty("Accept", "application/json");
            for (int i = 0; i + 1 < headers.length; i += 2) {
                connection.setRequestProperty(headers[i], headers[i + 1]);
            }
            if (connection.getResponseCode() >= 300) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Downloads to {@code dir/fileName} (sanitized) and returns that file; {@code cancel} may be null. */
    public static Path download(String url, Path dir, String fileName, Progress progress, BooleanSupplier cancel) throws IOException {
        // Segment count, minimum segment size and retry count are read from the current config on
        // each call; the package-private overload takes them as arguments instead.
        return download(url, dir, fileName, progress, cancel, DlcPathConfig.getMaxSegmentsPerFile(),
                DlcPathConfig.getMinSegmentBytes(), DlcPathConfig.getMaxRetryCount());
    }

    static Path download(String url, Path dir, String fileName, Progress progress, BooleanSupplier cancel,
                         int maxSegments, long minSegmentBytes, int maxRetry) throws IOException {
        // Sanitizing drops any directory part, so the file always lands directly in dir.
        String name = DlcDownloadUtil.sanitizeFileName(fileName);
        if (name == null) {
            throw new IOException("invalid file name");
        }
        Files.createDirectories(dir);
        Path part = dir.resolve(name + ".part");
        // This first request has no Range header; its response gives the size and, for a
        // single-stream download, is read as the body itself.
        HttpURLConnection first = open(url, null);
        try {
            int code = first.getResponseCode();
            if (code >= 300) {
                throw new IOException("HTTP " + code);
            }
            // getContentLengthLong returns -1 when the server sends no length; then ranges stays
            // false, one stream is used and the size check below is skipped.
            long total = first.getContentLengthLong();
            String md5 = first.getHeaderField("Content-MD5");
            // The URL after redirects, so the range requests go straight to the final server.
            String source = first.getURL().toString();
            boolean ranges = total > 0 && "bytes".equalsIgnoreCase(first.getHeaderField("Accept-Ranges"));
            // Example: 100 MB with a 4 MB minimum and at most 8 segments gives min(8, 25) = 8; 6
            // MB gives min(8, 1) = 1, and a result of 0 or 1 uses one stream.
            long segments = ranges ? Math.min(maxSegments, total / Math.max(1L, minSegmentBytes)) : 1;
            // A retry limit below 1 is raised to 1, so each range gets at least one attempt.
            Job job = new Job(progress, cancel, Math.max(1, maxRetry), total);
            // TRUNCATE_EXISTING clears bytes left in a .part file by an earlier run of the same
            // name.
            try (FileChannel out = FileChannel.open(part, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING)) {
                if (segments > 1) {
                    // The probe response is dropped unread, since each segment opens its own range
                    // request.
                    first.disconnect();
                    fetchSegments(source, out, job, (int) segments);
                } else {
                    // With ranges, a broken stream resumes by range request; without them, the
                    // first failure ends the download. An unknown total gives end -2, so fetch
                    // reads to the end of the stream.
                    fetch(source, first, out, 0, total - 1, ranges, job);
                }
            }
            if (total > 0 && Files.size(part) != total) {
                throw new IOException("size mismatch");
            }
            if (md5 != null && !md5.isBlank()) {
                String expected = DlcDownloadUtil.normalizeHash(md5);
                // The header may carry the MD5 as hex or as Base64, so both encodings are
                // compared.
                if (!expected.equalsIgnoreCase(DlcDownloadUtil.computeHashHex(part, "MD5"))
                        && !expected.equals(DlcDownloadUtil.computeMd5Base64(part))) {
                    throw new IOException("hash mismatch");
                }
            }
            return Files.move(part, dir.resolve(name), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            first.disconnect();
            // Runs on every path: after a successful move there is nothing left to delete, and
            // after any failure the partial file is removed.
            Files.deleteIfExists(part);
        }
    }

    private static void fetchSegments(String url, FileChannel out, Job job, int count) throws IOException {
        AtomicReference<IOException> failure = new AtomicReference<>();
        // One thread per segment; after all tasks are queued the pool is shut down and awaited
        // with no time limit.
        ExecutorService pool = Executors.newFixedThreadPool(count);
        // Integer division gives the remainder to the last segment: 10 bytes in 3 segments gives
        // 0-2, 3-5 and 6-9.
        long size = job.total / count;
        for (int i = 0; i < count; i++) {
            long start = i * size;
            long end = i == count - 1 ? job.total - 1 : start + size - 1;
            pool.execute(() -> {
                try {
                    fetch(url, null, out, start, end, true, job);
                } catch (IOException e) {
                    // Only the first error is kept; setting aborted makes the other segments stop
                    // at their next check without retrying.
                    failure.compareAndSet(null, e);
                    job.aborted = true;
                }
            });
        }
        pool.shutdown();
        try {
            // Returns only once every task has ended, unless this thread is interrupted.
            pool.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            job.aborted = true;
            throw new DownloadCanceledException("interrupted");
        }
        IOException error = failure.get();
        // A cancel is rethrown unwrapped so callers can tell it apart from a failed source.
        if (error instanceof DownloadCanceledException) {
            throw error;
        }
        if (error != null) {
            throw new SegmentDownloadException("segment failed: " + error.getMessage(), error);
        }
    }

    /** Writes bytes start..end (end &lt; 0: to the end of the stream) in place; resumable: reopens from the gap. */
    private static void fetch(String url, HttpURLConnection connection, FileChannel out, long start, long end,
                              boolean resumable, Job job) throws IOException {
        // pos is the next absolute file offset to write, so a retry asks for exactly the bytes
        // still missing.
        long pos = start;
        int failures = 0;
        byte[] buffer = new byte[65536];
        while (true) {
            try {
                // Checked before every attempt, so a cancel or another segment's failure also
                // stops retries.
                job.check();
                // A passed-in connection serves only the first attempt; the finally block sets it
                // to null, so each retry opens a fresh range request.
                if (connection == null) {
                    connection = open(url, "bytes=" + pos + "-" + end);
                    int code = connection.getResponseCode();
                    // Any status but 206 means the server did not send the requested range, and
                    // its bytes would be written at the wrong offset.
                    if (code != HttpURLConnection.HTTP_PARTIAL) {
                        throw new IOException("range not served: HTTP " + code);
                    }
                }
                try (InputStream in = connection.getInputStream()) {
                    int read;
                    // Each read is capped at the bytes left in the range, so a segment never
                    // writes into its neighbour's span even if the server sends more.
                    while ((end < 0 || pos <= end)
                            && (read = in.read(buffer, 0, end < 0 ? buffer.length : (int) Math.min(buffer.length, end - pos + 1))) >= 0) {
                        job.check();
                        ByteBuffer chunk = ByteBuffer.wrap(buffer, 0, read);
                        while (chunk.hasRemaining()) {
                            // Positional writes leave the channel's own position untouched, which
                            // lets the segment threads share one channel.
                            pos += out.write(chunk, pos);
                        }
                        // Only written bytes are counted, and a retry resumes at pos, so no byte
                        // is counted twice.
                        job.advance(read);
                    }
                }
                // A stream that ends before its range is complete becomes an exception, so the
                // retry path below resumes it.
                if (end >= 0 && pos <= end) {
                    throw new EOFException("connection closed at byte " + pos);
                }
                return;
            } catch (DownloadCanceledException e) {
                throw e;
            } catch (IOException e) {
                // Example with retries at 3: the first two failures reopen from pos and the third
                // is rethrown; a non-resumable stream or an aborted job rethrows at once.
                if (!resumable || job.aborted || ++failures >= job.retries) {
                    throw e;
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                connection = null;
            }
        }
    }

    private static HttpURLConnection open(String url, String range) throws IOException {
        HttpURLConnection connection;
        try {
            // A URL whose connection is not an HttpURLConnection, such as a file: URL, is reported
            // as an IOException.
            connection = (HttpURLConnection) new URL(url).openConnection();
        } catch (ClassCastException e) {
            throw new IOException("not an http url: " + url);
        }
        connection.setInstanceFollowRedirects(true);
        // Timeouts are read from config on each open; values below 1 ms are raised to 1, because 0
        // would mean no timeout at all.
        connection.setConnectTimeout(Math.max(1, DlcPathConfig.getConnectTimeoutMs()));
        // The read timeout limits each blocking read, not the whole transfer.
        connection.setReadTimeout(Math.max(1, DlcPathConfig.getTaskTimeoutMs()));
        connection.setRequestProperty("User-Agent", USER_AGENT);
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        return connection;
    }

    /**
     * One per download, shared by all of its segment threads.
     */
    private static final class Job {
        private final Progress progress;
        private final BooleanSupplier cancel;
        private final int retries;
        private final long total;
        /**
         * Changed only inside the synchronized advance.
         */
        private long done;
        /**
         * Volatile so that one segment's failure is seen at the other threads' next check.
         */
        private volatile boolean aborted;

        private Job(Progress progress, BooleanSupplier cancel, int retries, long total) {
            this.progress = progress;
            this.cancel = cancel;
            this.retries = retries;
            this.total = total;
        }

        /**
         * Cancel is tested before aborted, so a user cancel surfaces as DownloadCanceledException
         * even after another segment has failed.
         */
        private void check() throws IOException {
            if (cancel != null && cancel.getAsBoolean()) {
                throw new DownloadCanceledException("canceled");
            }
            if (aborted) {
                throw new IOException("aborted");
            }
        }

        // Synchronized so the segment threads' reports arrive in order and the last one is the newest.
        private synchronized void advance(int bytes) {
            done += bytes;
            if (progress != null) {
                progress.update(done, total);
            }
        }
    }
}
