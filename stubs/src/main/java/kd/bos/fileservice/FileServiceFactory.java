/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.fileservice;

public class FileServiceFactory {
    private static final FileService ATTACHMENTS = new FileService("attachment");
    private static final FileService IMAGES = new FileService("image");

    public static FileService getAttachmentFileService() {
        return ATTACHMENTS;
    }

    public static FileService getImageFileService() {
        return IMAGES;
    }
}
