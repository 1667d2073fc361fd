/*
 * Adapts image-system calls to the ImageFacade contract. Rescan and cancel-rescan forward the
 * image number, operation and operator to the platform image helpers. WsscConsts.judgeSuccess then
 * classifies the returned string, and the NOT_EXIST, FAIL and DEFAULT outcomes become a
 * KDBizException. viewPhoto and isImageReady return null and false without calling anything.
 */
package kd.ssc.task.ierp;

import java.math.BigInteger;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.bos.servicehelper.image.ImageServiceNewHelper;
import kd.ssc.enums.WsscConsts;
import kd.ssc.task.face.ImageFacade;

public class ImageFacadeImpl implements ImageFacade {

    @Override
    public void imageRescan(String imageNumber, String billid, String operatorid, String operation) throws Exception {
        String result = ImageServiceNewHelper.imageRescan(imageNumber, operation, operatorid, 0);
        analyzeResult(result);
    }

    @Override
    public void cancelReScan(String imageNumber, String billid, String operatorid, String operation) throws Exception {
        String result = ImageServiceHelper.cancelRescan(imageNumber,operation,operatorid);
        analyzeResult(result);
    }

    @Override
    public String viewPhoto(BigInteger jobID, String handlerID, boolean allowRescan) {
        return null;
    }

    @Override
    public boolean isImageReady(String extendERPId, String barCodeID) {
        return false;
    }

    //解析影像服务返回结果
    private void analyzeResult(String result){
        // Only the three listed outcomes throw, and any other outcome returns normally. DEFAULT
        // embeds the raw result string in the message, so an unrecognized reply stays visible to
        // the user.
        switch (WsscConsts.judgeSuccess(result)) {
            case NOT_EXIST:
                throw new KDBizException(ResManager.loadKDString("调用影像系统webservice提示影像编码不存在",
                        "ImageFacadeImpl_0", "ssc-task-common", new Object[0]));
            case FAIL:
                throw new KDBizException(ResManager.loadKDString("调用影像系统webservice提示失败(当前状态不允许执行此操作)",
                        "ImageFacadeImpl_1", "ssc-task-common", new Object[0]));
            case DEFAULT:
                throw new KDBizException(String.format(ResManager.loadKDString("调用影像系统webservice提示失败(%s)",
                        "ImageFacadeImpl_2", "ssc-task-common", new Object[0]),result));
            default:break;
        }
    }
}
