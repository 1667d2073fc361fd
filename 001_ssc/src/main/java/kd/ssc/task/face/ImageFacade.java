/*
 * Image operations taking string or BigInteger ids: view by image id with optional access logging,
 * a readiness check by file name and session path, and rescan or cancel rescan.
 */
package kd.ssc.task.face;

import java.math.BigInteger;

public interface ImageFacade {
    // 影像图查看-根据影像ID
    String viewPhoto(BigInteger imageId, String ip, boolean accessLog);
    // 影像取消重扫
    void cancelReScan(String sscId, String billTypeId, String imageId, String avgEffectiveAIDay) throws Exception;

    // 判断影像是否就绪
    boolean isImageReady(String fileName, String sessionPath);
    // 影像重扫接口
    void imageRescan(String sscId, String billTypeId, String imageId, String imageConf) throws Exception;
}
