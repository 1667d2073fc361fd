/*
 * Writes an error record for an entity's data id with the CallTPAPIErr state, the given error text
 * and the stack trace flattened by Arrays.toString; the two-argument form uses the throwable's
 * message.
 */
package kd.ssc.smartcs.util;

import java.util.Arrays;

import kd.ssc.smartcs.dto.ExcpDto;
import kd.ssc.smartcs.enums.ExcpStateEnum;

public class ExceptionHandler {

public static void saveErrLog(String entity, Object id, Throwable e, String errorInfo){
    ExcpDto dto = new ExcpDto();
    dto.setEntityNum(entity);
    dto.setDataId(id +"");
    dto.setErrorState(ExcpStateEnum.CallTPAPIErr.getValue());
    dto.setErrorInfo(errorInfo);
    dto.setErrorStack(Arrays.toString(e.getStackTrace()));
    dto.save2DB();
}

public static void saveErrLog(String entity, Object id, Throwable e){
    saveErrLog(entity, id, e, e.getMessage());
}

}
