/*
 * Uploads a stream to the attachment file service under the given store path, keeping only the
 * last segment of the file name, and returns the upload call's result, turning any failure into a
 * KDException.
 */
package kd.ssc.task.http;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FileUploadService {
    private static final Log logger = LogFactory.getLog(FileUploadService.class);

    public String upload(String storePath, String fileName, InputStream in) {
        logger.info("fileName:" + fileName);
        // A null fileName throws NullPointerException here, outside the try, so it is not wrapped;
        // backslashes become slashes so "a\b\c.txt" reads as "a/b/c.txt".
        fileName = fileName.replaceAll("\\\\", "/");
        int index = -1;
        // 47 is the '/' character, so "a/b/c.txt" is cut to "c.txt".
        if ((index = fileName.lastIndexOf(47)) != -1) {
            fileName = fileName.substring(index + 1);
        }
        try {
            Map<String, String> arg = new HashMap<>();
            arg.put("url", storePath);
            arg.put("fileName", fileName);
            logger.info("arg:" + arg);
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            FileItem fileItem = new FileItem(fileName, storePath, in);
            return fileService.upload(fileItem);
        } catch (Exception e) {
            logger.error("FileUploadService.upload error: " + e.getMessage(), e);
            // The interrupt flag is restored only when the failure is an interruption.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            // A KDException passes through unchanged, and any other exception is wrapped with its
            // message as the error argument.
            if (e instanceof KDException) {
                throw (KDException) e;
            }
            throw new KDException(e, new ErrorCode("FileUploadService", "File upload service."), new Object[] {e.getMessage()});
        }
    }
}
