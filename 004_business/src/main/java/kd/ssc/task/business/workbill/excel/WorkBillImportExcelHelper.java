/*
 * Turns an uploaded work-bill field spreadsheet into checked row objects grouped by panel.
 * parsingExcel reads the cached upload through WorkBillImportExcelUtil. checkFieldInfoValid runs
 * four stages in order (required values, format, length, duplicates) and stops at the first stage
 * that reports errors. covertData then rewrites each row's codes and types into their stored form
 * and groups the rows by panel number. The duplicate stage adds every new field number and panel
 * entry to the caller's existFieldNumList and existPanelNumMap, so repeats inside the sheet are
 * caught as well as clashes with entries already present.
 */
package kd.ssc.task.business.workbill.excel;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.support.util.ReflectionUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.ssc.task.business.workbill.WorkBillCommonHelper;

/**
 * Excel帮助类，负责校验和解析数据
 *
 */
public class WorkBillImportExcelHelper extends WorkBillCommonHelper {

    private static final Log log = LogFactory.getLog(WorkBillImportExcelHelper.class);

    /**
     * Loads the uploaded workbook from the shared temporary file cache by its URL and parses the
     * first sheet into row objects.
     */
    public static List<WorkBillExcelInfo> parsingExcel(String attachmentUrl) {
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // Try-with-resources closes the cached stream whether parsing succeeds or throws.
        try (InputStream inputStream = tempFileCache.getInputStream(attachmentUrl)) {
            return WorkBillImportExcelUtil.readExcelOfList(inputStream);
        } catch (KDBizException excel) {
            throw excel;
        } catch (Exception e) {
            // Any other failure, such as an unreadable workbook or an IOException, is logged with
            // its stack trace and replaced by one generic parse-failure message.
            log.error("parsingExcel error:", e);
            throw new KDBizException(ResManager.loadKDString("导入失败，表格数据解析异常。",
                    "WorkBillImportFieldHelper_1", "ssc-task-business"));
        }
    }

    /**
     * 校验excel中字段信息是否符合规范
     *
     * @param workBillExcelInfos 表格行信息
     * @param existFieldNumList  已存在的字段标识
     * @param existPanelNumMap   已存在的面板标识
     * @return 错误信息
     */
    public static List<String> checkFieldInfoValid(List<WorkBillExcelInfo> workBillExcelInfos,
                                                   List<String> existFieldNumList, Map<String, String> existPanelNumMap) {
        List<String> errorMsgList = new ArrayList<>(16);

        // A null or empty row list returns a single "no data" message without running any stage.
        if (CollectionUtils.isEmpty(workBillExcelInfos)) {
            errorMsgList.add(ResManager.loadKDString("导入数据不能为空。",
                    "WorkBillImportFieldHelper_2", "ssc-task-business"));
            return errorMsgList;
        }

        // Stage order matters: format checks assume values are present, and the length stage looks
        // up each row's panel type, which throws if the type text is invalid, so each stage runs
        // only after the previous one found nothing.
        errorMsgList.addAll(checkExcelFieldMustInput(workBillExcelInfos));
        if (CollectionUtils.isNotEmpty(errorMsgList)) {
            return errorMsgList;
        }

        errorMsgList.addAll(checkExcelFieldFormat(workBillExcelInfos));
        if (CollectionUtils.isNotEmpty(errorMsgList)) {
            return errorMsgList;
        }

        errorMsgList.addAll(checkExcelFieldLength(workBillExcelInfos));
        if (CollectionUtils.isNotEmpty(errorMsgList)) {
            return errorMsgList;
        }

        // The duplicate stage runs last because it records the field numbers and panel entries it
        // sees into the caller's collections.
        errorMsgList.addAll(checkExcelFieldRepeat(workBillExcelInfos, existFieldNumList, existPanelNumMap));
        if (CollectionUtils.isNotEmpty(errorMsgList)) {
            return errorMsgList;
        }

        // An empty list means every row passed all four stages.
        return errorMsgList;
    }

    /**
     * 转换为 面板标识 -> 字段信息列表 的数据结构
     *
     * @param workBillExcelInfos 表格行信息
     * @param existPanelNumMap   已存在的面板标识
     * @return 返回 面板标识 -> 字段信息列表对应关系
     */
    public static Map<String, List<WorkBillExcelInfo>> covertData(List<WorkBillExcelInfo> workBillExcelInfos,
            Map<String, String> existPanelNumMap) {
        // TreeMap 默认会对key进行排序(顺序)
        Map<String, List<WorkBillExcelInfo>> infoMap = new TreeMap<>();
        // The ISV prefix is read once and reused for every row.
        String isvPrefix = getIsvPrefix();
        for (WorkBillExcelInfo excelInfo : workBillExcelInfos) {
            // Each row object is changed in place; callers holding the list see the amended field
            // number afterwards.
            String fieldNum = amendNumber(excelInfo.getFieldNumber(), isvPrefix);
            // 判断fieldNumber是否包含自定义前缀，不包含则补上
            excelInfo.setFieldNumber(fieldNum);

            // 对内容进行表格标识转单据标识操作
            String fieldType = WorkBillExcelFieldTypeEnum.getFieldTypeItem(excelInfo.getFieldType()).getNumber();
            // Field type text from the sheet is replaced by the matching type's number, so a row
            // can only be converted once.
            excelInfo.setFieldType(fieldType);
            // A panel number found in existPanelNumMap as typed is kept; any other is passed
            // through amendNumber with the prefix, matching the key checkFieldRepeat used.
            String panelNum = existPanelNumMap.containsKey(excelInfo.getPanelNumber()) ? excelInfo.getPanelNumber() :
                    amendNumber(excelInfo.getPanelNumber(), isvPrefix);
            excelInfo.setPanelNumber(panelNum);
            // The panel type display name becomes its stored value, "1" for the entry panel and
            // "0" for the general panel; getPanelTypeItem throws KDBizException for any other
            // name, which the format stage rejects earlier.
            String panelType = WorkBillPanelTypeEnum.getPanelTypeItem(excelInfo.getPanelType()).getValue();
            excelInfo.setPanelType(panelType);

            // Rows are grouped under their final panel number; the TreeMap returns groups in
            // ascending key order, while rows inside a group keep sheet order.
            List<WorkBillExcelInfo> fieldInfoList = infoMap.computeIfAbsent(panelNum, key -> new ArrayList<>(8));
            fieldInfoList.add(excelInfo);
        }
        return infoMap;
    }

    /**
     * 校验导入excel的数据内容是否规范，若内容在界面中有下拉框等，则需要校验该内容是否在界面设置的范围内
     *
     * @param workBillExcelInfos 表格内容
     */
    private static List<String> checkExcelFieldFormat(List<WorkBillExcelInfo> workBillExcelInfos) {
        List<String> errorList = new ArrayList<>(16);

        // Every row is checked, so one call reports format errors from all rows rather than only
        // the first bad one.
        for (WorkBillExcelInfo excelInfo : workBillExcelInfos) {
            List<String> unValidFieldMsgList = checkFieldFormat(excelInfo);
            if (CollectionUtils.isEmpty(unValidFieldMsgList)) {
                continue;
            }
            errorList.addAll(unValidFieldMsgList);
        }

        return errorList;
    }

    private static List<String> checkExcelFieldLength(List<WorkBillExcelInfo> workBillExcelInfos) {
        List<String> errorList = new ArrayList<>(16);

        String isvPrefix = getIsvPrefix();
        // The prefix is needed because code fields are measured after amendNumber adds it.
        for (WorkBillExcelInfo excelInfo : workBillExcelInfos) {
            List<String> unValidFieldMsgList = checkMaxLength(excelInfo, isvPrefix);
            if (CollectionUtils.isEmpty(unValidFieldMsgList)) {
                continue;
            }
            errorList.addAll(unValidFieldMsgList);
        }

        return errorList;
    }

    /**
     * Runs checkFieldRepeat on each row in sheet order; since that method records each value it
     * sees, the second and later occurrences of a value get the errors.
     */
    private static List<String> checkExcelFieldRepeat(List<WorkBillExcelInfo> workBillExcelInfos,
            List<String> existFieldNumList, Map<String, String> existPanelNumMap) {
        List<String> errorList = new ArrayList<>(16);
        String isvPrefix = getIsvPrefix();
        for (WorkBillExcelInfo excelInfo : workBillExcelInfos) {
            List<String> unValidFieldMsgList = checkFieldRepeat(excelInfo, existFieldNumList, existPanelNumMap, isvPrefix);
            if (CollectionUtils.isEmpty(unValidFieldMsgList)) {
                continue;
            }
            errorList.addAll(unValidFieldMsgList);
        }

        return errorList;
    }

    private static List<String> checkFieldRepeat(WorkBillExcelInfo excelInfo, List<String> existFieldNumList,
                                                 Map<String, String> existPanelNumMap, String isvPrefix) {
        List<String> errorMsgList = new ArrayList<>(16);
        // The number is compared in its prefixed form, so a typed number and its prefixed form
        // count as the same code.
        String fieldNum = amendNumber(excelInfo.getFieldNumber(), isvPrefix);
        // Example: if rows 7 and 9 both give field number "amount", row 7 adds it to the list and
        // row 9 gets the duplicate message.
        if (existFieldNumList.contains(fieldNum)) {
            errorMsgList.add(
                    String.format(
                            ResManager.loadKDString("第%s行：字段编码不允许重复。",
                                    "WorkBillImportFieldHelper_4", "ssc-task-business"),
                            excelInfo.getRowNum()
                    )
            );
        } else {
            existFieldNumList.add(fieldNum);
        }

        // Uses the same rule as covertData: keep an already known panel number, otherwise pass it
        // through amendNumber.
        String panelNum = existPanelNumMap.containsKey(excelInfo.getPanelNumber()) ? excelInfo.getPanelNumber() :
                amendNumber(excelInfo.getPanelNumber(), isvPrefix);
        // The panel signature joins the type value and the panel name, for example "0" plus
        // "Basic" gives "0Basic" for a general panel.
        String panelTypeAndName = WorkBillPanelTypeEnum.getPanelTypeItem(excelInfo.getPanelType())
                .getValue() + excelInfo.getPanelName();
        String existPanelTypeAndName = existPanelNumMap.get(panelNum);
        // An unseen panel number is registered with this row's signature, so later rows reusing
        // the number must agree with it.
        if (StringUtils.isEmpty(existPanelTypeAndName)) {
            existPanelNumMap.put(panelNum, panelTypeAndName);
            return errorMsgList;
        }
        // A reused panel number is accepted only with an identical type and name; "1Basic" against
        // a stored "0Basic" is reported.
        if (!StringUtils.equals(existPanelTypeAndName, panelTypeAndName)) {
            errorMsgList.add(
                    String.format(
                            ResManager.loadKDString("第%s行：面板编码重复，类型或名称不一致。",
                                    "WorkBillImportFieldHelper_6", "ssc-task-business"),
                            excelInfo.getRowNum()
                    )
            );
        }
        return errorMsgList;
    }

    /**
     * 校验每个字段的内容格式
     *
     * @param excelInfo excelInfo
     * @return error msg
     */
    private static List<String> checkFieldFormat(WorkBillExcelInfo excelInfo) {
        List<String> errorMsgList = new ArrayList<>(16);
        // Checks run per declared field of the row class, each field name mapped to its
        // WorkBillExcelFieldEnum item; fields with no case here pass.
        for (Field field : excelInfo.getClass().getDeclaredFields()) {
            ReflectionUtils.makeAccessible(field);
            WorkBillExcelFieldEnum fieldInfoItem = WorkBillExcelFieldEnum.getFieldInfoItem(field.getName());
            // Each lookup below signals a bad value by throwing KDBizException, so the returned
            // items are discarded and only the exception matters.
            try {
                switch (fieldInfoItem) {
                    case FIELD_TYPE:
                        WorkBillExcelFieldTypeEnum.getFieldTypeItem(excelInfo.getFieldType());
                        break;
                    case IS_VISIBLE:
                        WorkBillVisibleOrMustEnum.getVisibleOrMustItem(
                                excelInfo.getIsVisible(),
                                WorkBillExcelFieldEnum.IS_VISIBLE
                        );
                        break;
                    case IS_MUST:
                        WorkBillVisibleOrMustEnum.getVisibleOrMustItem(
                                excelInfo.getIsMust(),
                                WorkBillExcelFieldEnum.IS_MUST
                        );
                        break;
                    case PANEL_TYPE:
                        WorkBillPanelTypeEnum.getPanelTypeItem(excelInfo.getPanelType());
                        break;
                    case FIELD_NUMBER:
                        isEngLetter(excelInfo.getFieldNumber(), WorkBillExcelFieldEnum.FIELD_NUMBER);
                        break;
                    case PANEL_NUMBER:
                        isEngLetter(excelInfo.getPanelNumber(), WorkBillExcelFieldEnum.PANEL_NUMBER);
                        break;
                    case FIELD_PROPERTY:
                        // 若字段类型为下拉框，需要对字段属性进行校验
                        boolean isComboProp = StringUtils.equals(
                                WorkBillExcelFieldTypeEnum.COMBO.getName(),
                                excelInfo.getFieldType()
                        ) && StringUtils.isNotEmpty(excelInfo.getFieldProperty());
                        // Field properties are checked only when the raw field type text equals
                        // the combo type's display name and the property is filled; other field
                        // types may leave it empty or free.
                        if (!isComboProp) {
                            break;
                        }
                        isValidComboStr(excelInfo.getFieldProperty());
                        break;
                    default:
                        break;
                }
            } catch (KDBizException e) {
                // Catching per field lets one row report several format problems, each prefixed
                // with its row number.
                errorMsgList.add(
                        String.format(
                                ResManager.loadKDString("第%1$s行：%2$s",
                                        "WorkBillImportFieldHelper_10", "ssc-task-business"),
                                excelInfo.getRowNum(),
                                e.getMessage()
                        )
                );
            }
        }
        return errorMsgList;
    }

    /**
     * 校验excel表中必填字段是否为空
     *
     * @param workBillExcelInfos 表格行信息
     * @return 错误信息
     */
    private static List<String> checkExcelFieldMustInput(List<WorkBillExcelInfo> workBillExcelInfos) {
        List<String> errorList = new ArrayList<>(16);
        for (WorkBillExcelInfo excelInfo : workBillExcelInfos) {
            // Returns the Java field names that are empty in this row.
            List<String> isNullFields = checkFieldIsNull(excelInfo);
            if (CollectionUtils.isEmpty(isNullFields)) {
                continue;
            }
            for (String fieldName : isNullFields) {
                // The Java field name is turned into its display name so the message names the
                // column the user sees.
                WorkBillExcelFieldEnum fieldInfoItem = WorkBillExcelFieldEnum.getFieldInfoItem(fieldName);
                errorList.add(
                        String.format(
                                ResManager.loadKDString("第%1$s行：%2$s不能为空。",
                                        "WorkBillImportFieldHelper_5", "ssc-task-business"),
                                excelInfo.getRowNum(),
                                fieldInfoItem.getName()
                        )
                );
            }
        }
        return errorList;
    }

    /**
     * 校验某一行数据中的必填字段是否为空
     *
     * @param excelInfo excelInfo
     * @return 为空的字段名
     */
    private static List<String> checkFieldIsNull(WorkBillExcelInfo excelInfo) {

        List<String> isNullFields = new ArrayList<>(16);
        // Every declared field of the row class counts as required except the field property, read
        // by reflection so new fields are covered without code changes here.
        for (Field field : excelInfo.getClass().getDeclaredFields()) {
            ReflectionUtils.makeAccessible(field);
            String fieldName = field.getName();
            WorkBillExcelFieldEnum fieldInfoItem = WorkBillExcelFieldEnum.getFieldInfoItem(fieldName);
            try {
                // 字段属性不做必填校验，其是否在规范内交由后续逻辑判断
                if (WorkBillExcelFieldEnum.FIELD_PROPERTY == fieldInfoItem) {
                    continue;
                }
                // ObjectUtils.isEmpty decides emptiness for each field value; the reader fills
                // missing cells with "" rather than null.
                if (ObjectUtils.isEmpty(field.get(excelInfo))) {
                    isNullFields.add(fieldName);
                }
            } catch (IllegalAccessException e) {
                // A reflection read failure stops the whole import instead of being collected,
                // naming the row and field that failed.
                throw new KDBizException(
                        String.format(
                                ResManager.loadKDString("第%1$s行：%2$s解析时发生异常。",
                                        "WorkBillImportFieldHelper_11", "ssc-task-business"),
                                excelInfo.getRowNum(),
                                fieldInfoItem.getName()
                        )
                );
            }
        }

        return isNullFields;
    }

    /**
     * 是否由英文字母、数字、下划线组成
     *
     * @param content 字段内容
     * @param fieldItem fieldItem
     */
    private static void isEngLetter(String content, WorkBillExcelFieldEnum fieldItem) {
        // The star quantifier means the pattern also matches an empty string; "ab_1" passes and
        // "ab-1" or "编码" fails.
        String regex = "^[a-zA-Z0-9_]*$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(content);
        if (matcher.matches()) {
            return;
        }
        // The thrown message names the column; checkFieldFormat catches it and adds the row
        // number.
        throw new KDBizException(
                String.format(
                        ResManager.loadKDString("%s不符合规范，请采用英文字母、数字和下划线命名。",
                                "WorkBillImportFieldHelper_7", "ssc-task-business"),
                        fieldItem.getName()));

    }

    /**
     * 检测字段内容长度是否超出限制，编码类字段按加上开发商前缀后的长度计算
     *
     * @param excelInfo excelInfo
     * @param prefix    开发商前缀
     * @return error msg
     */
    private static List<String> checkMaxLength(WorkBillExcelInfo excelInfo, String prefix) {
        int maxLength = 0;
        String fieldContent = "";
        String fieldName = "";
        List<String> errorMsgList = new ArrayList<>(16);
        // fieldContent, maxLength and fieldName are reset for each field, so their starting values
        // are never reported.
        for (Field field : excelInfo.getClass().getDeclaredFields()) {
            ReflectionUtils.makeAccessible(field);
            WorkBillExcelFieldEnum fieldInfoItem = WorkBillExcelFieldEnum.getFieldInfoItem(field.getName());
            fieldName = fieldInfoItem.getName();
            switch (fieldInfoItem) {
                case FIELD_NUMBER:
                    // Measured after amendNumber, so a field number of 20 characters fails the
                    // 22-character limit if the result gains a prefix longer than two characters.
                    fieldContent = amendNumber(excelInfo.getFieldNumber(), prefix);
                    maxLength = 22;
                    if (fieldContent.length() > maxLength) {
                        errorMsgList.add(
                                String.format(
                                        ResManager.loadKDString("第%1$s行：“%2$s”内容加上开发商前缀%3$s超过%4$s个字符长度限制。",
                                                "WorkBillImportFieldHelper_3", "ssc-task-business"),
                                        excelInfo.getRowNum(),
                                        fieldName,
                                        prefix,
                                        maxLength
                                )
                        );
                    }
                    break;
                case PANEL_NUMBER:
                    fieldContent = amendNumber(excelInfo.getPanelNumber(), prefix);
                    String panelType = excelInfo.getPanelType();
                    // The limit depends on the row's panel type: 20 for an entry panel and 25 for
                    // a general panel, both counting the prefix.
                    WorkBillPanelTypeEnum panelTypeItem = WorkBillPanelTypeEnum.getPanelTypeItem(panelType);
                    // 最大长度按面板类型取值
                    maxLength = panelTypeItem.getMaxLength();
                    if (fieldContent.length() > maxLength) {
                        errorMsgList.add(
                                String.format(
                                        ResManager.loadKDString("第%1$s行：“%2$s”内容加上开发商前缀%3$s超过%4$s个字符长度限制。",
                                                "WorkBillImportFieldHelper_3", "ssc-task-business"),
                                        excelInfo.getRowNum(),
                                        fieldName,
                                        prefix,
                                        maxLength
                                )
                        );
                    }
                    break;
                case FIELD_NAME:
                    fieldContent = excelInfo.getFieldName();
                    // Names are measured as typed with no prefix, so a 51-character field name is
                    // reported.
                    maxLength = 50;
                    if (fieldContent.length() > maxLength) {
                        errorMsgList.add(
                                String.format(
                                        ResManager.loadKDString("第%1$s行：“%2$s”内容超过%3$s个字符长度限制。",
                                                "WorkBillImportFieldHelper_9", "ssc-task-business"),
                                        excelInfo.getRowNum(),
                                        fieldName,
                                        maxLength
                                )
                        );
                    }
                    break;
                case PANEL_NAME:
                    fieldContent = excelInfo.getPanelName();
                    maxLength = 50;
                    if (fieldContent.length() > maxLength) {
                        errorMsgList.add(
                                String.format(
                                        ResManager.loadKDString("第%1$s行：“%2$s”内容超过%3$s个字符长度限制。",
                                                "WorkBillImportFieldHelper_9", "ssc-task-business"),
                                        excelInfo.getRowNum(),
                                        fieldName,
                                        maxLength
                                )
                        );
                    }
                    break;
                default:
                    break;
            }
        }
        return errorMsgList;
    }

    /**
     * 将Excel表格填写的key1:value1,key2:value2字符串转换为Json
     *
     * @param content 字段属性内容
     * @return json
     */
    public static String splitComboToJson(String content) {
        // Example: "a:1,b:2" becomes
        // {"items":[{"Caption":"a","Value":"1","Seq":0},{"Caption":"b","Value":"2","Seq":1}]}.
        String[] arr = content.split(",");
        List<Map<String, Object>> results = new ArrayList<>(8);
        int i = 0;
        for (String s : arr) {
            // Each segment must split into exactly two parts; one without a colon would make
            // pair[1] throw ArrayIndexOutOfBoundsException, and isValidComboStr rejects such
            // segments in the format stage.
            String[] pair = s.split(":");
            Map<String, Object> map = new HashMap<>(8);
            map.put("Caption", pair[0]);
            map.put("Value", pair[1]);
            // Seq numbers options from 0 in the order they were written.
            map.put("Seq", i++);
            results.add(map);
        }

        Map<String, Object> para = new HashMap<>(8);
        para.put("items", results);

        // The options are wrapped under an "items" key before being serialized with fastjson.
        return JSONObject.toJSONString(para);
    }

    /**
     * 取key1:value1,key2:value2字符串中的各个key，以逗号拼接
     *
     * @param content 字段属性内容
     * @return content
     */
    public static String splitComboCaption(String content) {
        // Example: "a:1,b:2" yields "a,b"; segment order is kept and values are dropped.
        String[] arr = content.split(",");
        List<String> captionList = new ArrayList<>(8);
        for (String s : arr) {
            String[] pair = s.split(":");
            captionList.add(pair[0]);
        }

        return captionList.stream()
                .collect(Collectors.joining(","));
    }

    /**
     * 校验下拉框的字段属性是否符合规范
     *
     * @param content 字段属性内容
     */
    private static void isValidComboStr(String content) {
        // A trailing comma passes because String.split drops trailing empty strings, so "a:1," is
        // treated as "a:1".
        String[] arr = content.split(",");
        for (String s : arr) {
            String[] pair = s.split(":");
            // Split drops trailing empties here too: "a:" gives one part and "a:1:x" three, both
            // rejected, while ":1" gives two parts and passes.
            if (pair.length != 2) {
                throw new KDBizException(
                        ResManager.loadKDString("字段属性不符合格式要求，请按照：key1:value1,key2:value2的格式编辑内容；",
                                "WorkBillFieldInfoEnum_11",
                                "ssc-task-business")
                );
            }
        }
    }

}
