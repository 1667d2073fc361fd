/*
 * Static registry from field type to property service, filled once in the static block and only
 * read after that. Lookups go either by field type or by close-callback key; the second scans the
 * registered services.
 */
package kd.ssc.workbill.field;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 字段类型 → 属性服务。只有可设属性的字段类型（单行文本 Text、多行文本 TextArea）有服务，
 * 其他类型返回 null，设计器据此不打开属性弹窗。
 */
public class FieldPropServiceFactory {

    /**
     * Insertion order fixes the scan order in getServiceByCBKey; registering a second service with
     * the same type would replace the first.
     */
    private static final Map<String, AbstractFieldPropService> SERVICES = new LinkedHashMap<>(4);

    static {
        register(new TextFieldPropService("Text"));
        register(new TextFieldPropService("TextArea"));
    }

    private FieldPropServiceFactory() {
    }

    private static void register(AbstractFieldPropService service) {
        SERVICES.put(service.getFieldType(), service);
    }

    /**
     * @param fieldType 字段类型，如 "Text"；未知或为空时为 null
     */
    public static AbstractFieldPropService getService(String fieldType) {
        // The null check comes first because LinkedHashMap itself accepts null keys.
        return fieldType == null ? null : SERVICES.get(fieldType);
    }

    /**
     * 按弹窗关闭回调的标识找服务；不是属性弹窗的回调时为 null。
     */
    public static AbstractFieldPropService getServiceByCBKey(String callBackKey) {
        if (callBackKey == null) {
            return null;
        }
        for (AbstractFieldPropService service : SERVICES.values()) {
            if (callBackKey.equals(service.getCallBackKey())) {
                return service;
            }
        }
        return null;
    }
}
