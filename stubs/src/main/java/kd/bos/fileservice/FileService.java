/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

import stubhost.Effects;

/** A file store in memory: files by path. */
public class FileService {
    private final String name;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    FileService(String name) {
        this.name = name;
    }

    /** Stores the item's content under its path and answers the path. */
    public String upload(FileItem item) {
        try (InputStream in = item.getInputStream()) {
            byte[] bytes = in == null ? new byte[0] : IOUtils.toByteArray(in);
            files.put(item.getPath(), bytes);
            Effects.record("file", "action", "upload", "store", name, "path", item.getPath(), "name", item.getFileName(),
                    "size", bytes.length);
            return item.getPath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public InputStream getInputStream(String path) {
        byte[] bytes = files.get(path);
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }

    public void download(String path, OutputStream out, String userAgent) {
        byte[] bytes = files.get(path);
        if (bytes == null) {
            throw new IllegalArgumentException("no file at " + path);
        }
        try {
            out.write(bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean exists(String path) {
        return files.containsKey(path);
    }

    public void delete(String path) {
        files.remove(path);
    }
}
