/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.fileservice;

import java.io.InputStream;

public class FileItem {
    private final String fileName;
    private final String path;
    private final InputStream in;

    public FileItem(String fileName, String path, InputStream in) {
        this.fileName = fileName;
        this.path = path;
        this.in = in;
    }

    public String getFileName() { return fileName; }
    public String getPath() { return path; }
    public InputStream getInputStream() { return in; }
}
