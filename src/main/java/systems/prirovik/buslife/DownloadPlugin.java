/*
 * Downloads a zip over HTTPS into a temporary file in the app cache directory and deletes such
 * files on request, for JavaScript callers through Capacitor. download checks and upgrades the
 * address, then on its own thread creates the temp file and passes it to fetch. fetch follows
 * redirects by hand, enforces the size limit and copies the body while sending "progress" events.
 * The call then resolves with the path and size, or rejects after deleting the partial file.
 * remove deletes only files that carry PREFIX and sit directly in the cache directory.
 */
package systems.prirovik.buslife;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * JavaScript reaches this plugin by the name "PrirovikDownload", so renaming it breaks the callers.
 */
@CapacitorPlugin(name = "PrirovikDownload")
public class DownloadPlugin extends Plugin {

    /**
     * Shared ownership marker: createTempFile names files with it and remove refuses any file
     * without it.
     */
    private static final String PREFIX = "timetable-";
    /**
     * With 8, the ninth redirect fails.
     */
    private static final int MAX_REDIRECTS = 8;

    // Предел размера загружаемого файла: 600 МБ.
    private static final long MAX_BYTES = 600L * 1024 * 1024;

    // Качаем zip во временный файл в cacheDir, сообщая о прогрессе через событие "progress".
    @PluginMethod
    public void download(PluginCall call) {
        String urlStr = call.getString("url");
        if (urlStr == null || (!urlStr.startsWith("https://") && !urlStr.startsWith("http://"))) {
            call.reject("Bad address");
            return;
        }
        // http:// всегда заменяем на https://.
        if (urlStr.startsWith("http://")) {
            urlStr = "https://" + urlStr.substring("http://".length());
        }
        // The lambda needs an effectively final copy because urlStr is reassigned above.
        String finalUrl = urlStr;
        // The call is settled later from this thread, so download itself returns at once.
        new Thread(() -> {
            File tmp = null;
            try {
                tmp = File.createTempFile(PREFIX, ".zip", getContext().getCacheDir());
                fetch(finalUrl, tmp);
                JSObject ok = new JSObject();
                ok.put("path", tmp.getAbsolutePath());
                ok.put("size", tmp.length());
                call.resolve(ok);
            } catch (Exception e) {
                // Any failure, including HTTP errors and the size limit, removes the partial file
                // before rejecting.
                if (tmp != null) tmp.delete();
                String msg = e.getMessage();
                call.reject(msg == null || msg.isEmpty() ? "Download failed" : msg);
            }
        }, "bus-life-download").start();
    }

    /**
     * Overwrites out with the body of the final 200 response after following at most MAX_REDIRECTS
     * redirects.
     */
    private void fetch(String startUrl, File out) throws IOException {
        URL u = new URL(startUrl);
        int redirects = 0;
        HttpURLConnection conn = null;
        try {
            while (true) {
                conn = (HttpURLConnection) u.openConnection();
                conn.setInstanceFollowRedirects(false); // редиректы обрабатываем сами
                conn.setUseCaches(false);
                conn.setConnectTimeout(20_000);
                conn.setReadTimeout(60_000);
                conn.setRequestProperty("User-Agent", "BusLife/1.0 (Android)");
                conn.setRequestProperty("Accept", "application/zip, application/octet-stream, */*");

                int code = conn.getResponseCode();
                // Every 3xx except 304 is treated as a redirect.
                if (code >= 300 && code < 400 && code != HttpURLConnection.HTTP_NOT_MODIFIED) {
                    final String next = conn.getHeaderField("Location");
                    conn.disconnect();
                    // A redirect without a Location header gets the same error as exceeding the
                    // limit.
                    if (next == null || ++redirects > MAX_REDIRECTS) {
                        throw new IOException("Too many redirects");
                    }
                    // Resolving against the current URL lets a relative Location such as "/b.zip"
                    // keep the host.
                    u = new URL(u, next); // next может быть абсолютным или относительным
                    // Unlike the start address, a redirect to plain http is refused rather than
                    // upgraded.
                    if (!"https".equals(u.getProtocol())) {
                        throw new IOException("Bad redirect");
                    }
                    continue;
                }
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code);
                }
                // This is -1 when the server sends no length, so the early check passes and only
                // the streaming check applies.
                final long total = conn.getContentLengthLong();
                if (total > MAX_BYTES) {
                    throw new IOException("Too big");
                }

                try (InputStream in = new BufferedInputStream(conn.getInputStream());
                     OutputStream os = new FileOutputStream(out, /* append */ false)) {
                    byte[] buf = new byte[1 << 16];
                    long done = 0;
                    int n;
                    long lastNotify = 0;
                    while ((n = in.read(buf)) > 0) {
                        os.write(buf, 0, n);
                        done += n;
                        // Also guards against an absent or understated Content-Length.
                        if (done > MAX_BYTES) {
                            throw new IOException("Too big");
                        }
                        final long now = System.currentTimeMillis();
                        // lastNotify starts at 0, so the first chunk always notifies, and later
                        // events come at most about every 200 ms.
                        if (now - lastNotify > 200) {
                            JSObject p = new JSObject();
                            p.put("done", done);
                            // Unknown length is reported as 0 so JavaScript can show indeterminate
                            // progress.
                            p.put("total", total > 0 ? total : 0);
                            notifyListeners("progress", p);
                            lastNotify = now;
                        }
                    }
                    // Only checkable when the length is known; a body that ends early without one
                    // is accepted.
                    if (total > 0 && done < total) {
                        throw new IOException("Download cut off");
                    }
                }
                return;
            }
        } finally {
            // Redirect hops were already disconnected, so this closes the last connection, even
            // after an exception.
            if (conn != null) conn.disconnect();
        }
    }

    @PluginMethod
    public void remove(PluginCall call) {
        String path = call.getString("path");
        if (path != null) {
            File f = new File(path);
            // Удаляем только свои, в нашу cacheDir, с нашим префиксом
            File dir = f.getParentFile();
            // File.equals compares paths, so a relative path or one routed through ".." does not
            // match and is left alone.
            if (dir != null && dir.equals(getContext().getCacheDir()) && f.getName().startsWith(PREFIX)) {
                f.delete();
            }
        }
        // Resolves even if nothing was deleted or the delete failed.
        call.resolve();
    }
}
