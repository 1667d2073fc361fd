/*
 * Names the statuses returned by the data insight rule check, each carried as a lowercase string.
 * fromValue parses a returned string into a constant, and schemaSuccess tells whether the call
 * itself produced a usable check.
 */
package kd.ssc.smartApproval.enums;

import java.util.Arrays;
import java.util.Optional;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 智能数据洞察图尺返回状态定义
 *
 */
public enum IDISchemaStatusEnum {

    /** 正常返回 */
    SUCCESS("success"),

    /** 表单禁用智能数据洞察 */
    DISABLE("disable"),

    /** 没有配置场景 */
    EMPTY("empty"),

    /** 未获取到license */
    NO_LICENSE("nolicense"),

    /** 未启用（主数据-智能数据洞察参数未启用） */
    NO_START("nostart"),

    /** 服务调用异常 */
    CALL_ERROR("callerror"),

    /** 调用成功但未检查出规则 */
    NO_RESULT("noresult"),

    /** 未定义的状态 */
    UNDEFINED("undefined"),

    /** 云之家组织的租户需改为新集成智能洞察的包 */
    OLD_VERSION("oldversion");



    private static final Log LOG = LogFactory.getLog(IDISchemaStatusEnum.class);
    private final String value;

    IDISchemaStatusEnum(String  value){
        this.value = value;
    }


    /**
     * A null input returns null rather than UNDEFINED. Matching is exact and case-sensitive, and
     * any other string is logged as an error and mapped to UNDEFINED.
     */
    public static IDISchemaStatusEnum fromValue(String value) {
        if (value == null) {
            return null;
        }
        Optional<IDISchemaStatusEnum> status = Arrays.stream(IDISchemaStatusEnum.values())
                .filter(v -> value.equals(v.value))
                .findFirst();
        if (status.isPresent()) {
            return status.get();
        }
        LOG.error(String.format("未定义的洞察状态：%s需及时跟进。", value));
        return UNDEFINED;
    }


    public String getValue(){
        return this.value;
    }

    /**
     * 规则检查调用是否成功
     * @return 调用是否成功
     */
    public boolean schemaSuccess() {
        // Only CALL_ERROR and NO_RESULT count as failure, so DISABLE, EMPTY, UNDEFINED and every
        // other status return true.
        return this != CALL_ERROR && this != NO_RESULT;
    }

}
