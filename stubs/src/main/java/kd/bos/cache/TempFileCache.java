/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

import stubhost.Effects;

/** Temporary files held in memory, addressed by the url that saveAsUrl answers. */
public class TempFileCache {
    private static final String PREFIX = "tempfile/";

    private static final class TempFile {
        final String name;
        final byte[] content;

        TempFile(String name, byte[] content) {
            this.name = name;
            this.content = content;
        }
    }

    private final Map<String, TempFile> files = new ConcurrentHashMap<>();

    /**
     * This stub ignores the timeout, so a file stays until it is removed or the caches are
     * cleared, whereas the platform's temp files expire after it.
     */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        try {
            byte[] bytes = in == null ? new byte[0] : IOUtils.toByteArray(in);
            String url = PREFIX + UUID.randomUUID() + "/" + name;
            files.put(url, new TempFile(name, bytes));
            Effects.record("file", "action", "tempfile", "name", name, "url", url, "size", bytes.length);
            return url;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String saveAsUrl(String name, byte[] bytes, int timeoutSeconds) {
        return saveAsUrl(name, new ByteArrayInputStream(bytes), timeoutSeconds);
    }

    public String saveAsFullUrl(String name, InputStream in, int timeoutSeconds) {
        // This stub uses a fixed loopback host rather than the server's own address.
        return "http://127.0.0.1/" + saveAsUrl(name, in, timeoutSeconds);
    }

    public String saveAsFullUrl(String name, byte[] bytes, int timeoutSeconds) {
        return saveAsFullUrl(name, new ByteArrayInputStream(bytes), timeoutSeconds);
    }

    public InputStream getInputStream(String url) {
        TempFile f = find(url);
        return f == null ? null : new ByteArrayInputStream(f.content);
    }

    public boolean exists(String url) {
        return find(url) != null;
    }

    public void remove(String url) {
        TempFile f = find(url);
        if (f != null) {
            files.values().remove(f);
        }
    }

    /** Zips the files at the given urls into one new temp file. */
    public String compress(String name, String[] urls, int timeoutSeconds) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String url : urls) {
                TempFile f = find(url);
                if (f != null) {
                    zip.putNextEntry(new ZipEntry(f.name));
                    zip.write(f.content);
                    zip.closeEntry();
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return saveAsUrl(name, new ByteArrayInputStream(out.toByteArray()), timeoutSeconds);
    }

    void clear() {
        files.clear();
    }

    private TempFile find(String url) {
        if (url == null) {
            return null;
        }
        TempFile f = files.get(url);
        if (f != null) {
            return f;
        }
        int at = url.indexOf(PREFIX);
        return at > 0 ? files.get(url.substring(at)) : null;
    }
}
