/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.servicehelper.image;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.image.pojo.ViewImageVo;
import kd.bos.url.UrlService;
import stubhost.Effects;
import stubhost.Orgs;
import stubhost.Services;

/**
 * The image platform keeps its own images: rows of the stand-in entity "stubhost_image" (billid,
 * billnumber, billtype, imagenumber, imagestate) that a scenario fills;
 * viewer addresses are built on this host's base url; rescan requests are recorded and answer what
 * the scenario states for the image service (see stubhost.Services), else null.
 */
public class ImageServiceHelper {
    static DynamicObject imageRow(String billId) {
        for (DynamicObject r : Orgs.safeRows("stubhost_image")) {
            if (billId != null && billId.equals(String.valueOf(Orgs.value(r, "billid")))) {
                return r;
            }
        }
        return null;
    }

    public static ImageInfo getImageInfoInside(ImageInfo query) {
        DynamicObject r = imageRow(query.getBillId());
        if (r == null) {
            return null;
        }
        ImageInfo info = new ImageInfo();
        info.setBillId(query.getBillId());
        info.setBillNo(text(Orgs.value(r, "billnumber")));
        info.setBillType(text(Orgs.value(r, "billtype")));
        info.setImageNo(text(Orgs.value(r, "imagenumber")));
        info.setImageState(text(Orgs.value(r, "imagestate")));
        return info;
    }

    private static String text(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? null : String.valueOf(v);
    }

    public static String viewPhoto(String imageNumber, String userId, String userName) {
        Effects.record("service", "service", "image", "method", "viewPhoto", "imageNumber", imageNumber, "user", userId);
        return viewerUrl(imageNumber, userId);
    }

    public static ViewImageVo viewPhoto(ViewImageVo vo) {
        DynamicObject r = imageRow(vo.getBillId());
        String imageNumber = r == null ? null : text(Orgs.value(r, "imagenumber"));
        if (imageNumber == null || imageNumber.isEmpty()) {
            vo.setUrl("");
            vo.setMessage("No image is recorded for bill " + vo.getBillId() + ".");
        } else {
            vo.setUrl(viewPhoto(imageNumber, vo.getUserId(), vo.getUserName()));
        }
        return vo;
    }

    private static String viewerUrl(String imageNumber, String userId) {
        try {
            return UrlService.getDomainContextUrl() + "/imageviewer?imageNumber=" + URLEncoder.encode(String.valueOf(imageNumber), "UTF-8")
                    + "&userId=" + URLEncoder.encode(String.valueOf(userId), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String cancelRescan(String imageNumber, String operation, String operatorId) {
        Effects.record("service", "service", "image", "method", "cancelRescan", "imageNumber", imageNumber,
                "operation", operation, "operator", operatorId);
        Object reply = Services.reply("imageplatform", "ImageService", "cancelRescan");
        return reply == null ? null : String.valueOf(reply);
    }

    public static void SynEasImageMap(String message, String imageNumber) {
        Effects.record("service", "service", "image", "method", "SynEasImageMap", "imageNumber", imageNumber, "message", message);
    }

    public static String deleteImage(String imageNumber, String operator, String reason) {
        Effects.record("service", "service", "image", "method", "deleteImage", "imageNumber", imageNumber, "operator", operator);
        Object reply = Services.reply("imageplatform", "ImageService", "deleteImage");
        return reply == null ? null : String.valueOf(reply);
    }
}
