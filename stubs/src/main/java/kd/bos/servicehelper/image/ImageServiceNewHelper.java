/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.servicehelper.image;

import stubhost.Effects;
import stubhost.Services;

public class ImageServiceNewHelper {
    public static String imageRescan(String imageNumber, String operation, String operatorId, int source) {
        Effects.record("service", "service", "image", "method", "imageRescan", "imageNumber", imageNumber,
                "operation", operation, "operator", operatorId);
        Object reply = Services.reply("imageplatform", "ImageService", "imageRescan");
        return reply == null ? null : String.valueOf(reply);
    }
}
