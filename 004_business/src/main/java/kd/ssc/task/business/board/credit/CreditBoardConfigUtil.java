/*
 * Fills in business-type values on the entries of credit board records and saves the records.
 * Entries are first indexed by organization, bill type and bill id. Matching board configurations
 * then give the field of each bill type that holds the business type. Bills are loaded per
 * organization and type, the referenced record's id and name are read, and the results are written
 * back onto the entries before a single save. Every later pass reads the maps built in the first
 * pass, so the passes must run in this order.
 */
package kd.ssc.task.business.board.credit;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CreditBoardConfigUtil {

    private static final Log log = LogFactory.getLog(CreditBoardConfigUtil.class);

    /**
     * 更新看板记录分录的业务类型并保存
     *
     * @param datas 看板记录单
     */
    public static void updateCreditBoardData(DynamicObject[] datas) {
        // An empty array returns without querying or saving anything.
        if (datas.length > 0) {
            updateCreditBoardDatas(datas);
        }
    }

    private static void updateCreditBoardDatas(DynamicObject[] dyBoardDatas) {

        // Keyed by organization#billType#billId, with one BoardData per distinct key, so duplicate
        // entries for the same bill share one result.
        Map<String, BoardData> bizBills = new HashMap<>(16);
        // Keyed by organization#billType; collects the bill ids to load for each pair and later
        // the configured field path.
        Map<String, Bill> bizBillIds = new HashMap<>(16);
        //业务组织、单据编码
        Set<Object> sscIds = new HashSet<>(16);
        // These two sets form the filter of the configuration query.
        Set<String> billEntityNums = new HashSet<>(16);
        Arrays.stream(dyBoardDatas).forEach(
                // 看板数据
                dyBoardData -> {
                    //业务组织
                    Object sscId = dyBoardData.getLong("sscid");
                    DynamicObjectCollection boardEntryData = dyBoardData.getDynamicObjectCollection("entry");
                    boardEntryData.forEach(
                            data -> {
                                Object billEntityNum = data.get("bizbill");
                                Object billId = data.get("billid");
                                // Entries with a null or empty bill type, a null id or an id equal
                                // to 0L are skipped, so they never receive business-type values.
                                if (
                                        (billEntityNum == null) ||
                                                StringUtils.isEmpty(billEntityNum + "") ||
                                                billId == null ||
                                                billId.equals(0L)) {
                                    return;
                                }
                                // For example, organization 100, type X and bill 5 give the key
                                // 100#X#5.
                                String key = sscId + "#" + billEntityNum + "#" + billId;
                                if (bizBills.get(key) == null) {
                                    bizBills.put(key, new BoardData());
                                }
                                //按业务组织、单据编码缓存单据id，后续用于处理filedNumber
                                if (bizBillIds.get(sscId + "#" + billEntityNum) == null) {
                                    bizBillIds.put(sscId + "#" + billEntityNum, new Bill());
                                }
                                bizBillIds.get(sscId + "#" + billEntityNum).getBillIds().add(billId);
                                sscIds.add(sscId);
                                billEntityNums.add(billEntityNum + "");
                            }
                    );
                }
        );

        log.info("sscid.size = " + sscIds.size());

        // No usable entry leaves nothing to look up, so the method returns before the save.
        if (billEntityNums.isEmpty()) {
            log.warn("billEntityNums is empty");
            return;
        }
        // Configurations are loaded for every organization and every bill type seen, so the result
        // can include pairs that never occurred together; the key lookups below ignore those.
        QFilter qFilter = new QFilter("createorg", "in", sscIds);
        qFilter.and(new QFilter("billtype.number", "in", billEntityNums));
        DynamicObject[] configs = BusinessDataServiceHelper.load(
                "task_creditboardconfig_",
                "id,createorg,billtype,fieldname,fieldnumber,fieldentitynumber",
                new QFilter[]{qFilter}
        );
        //获取诚信看板配置，找到对应的录入单据，业务类型字段，按需加载

        if (configs.length == 0) {
            // Returning here also skips the final save.
            log.info("configs.length == 0, qFilter = " + qFilter);
            return;
        }
        Arrays.stream(configs).forEach(
                config -> {
                    //相同的业务组织&单据确定同一份配置
                    Object createOrg = config.get("createorg.id");
                    Object billNumber = config.get("billtype.number");
                    // Must use the same format as the bizBillIds keys, because the lookups compare
                    // strings.
                    String keyLike = createOrg + "#" + billNumber;
                    //记录该单据的业务类型字段
                    Bill bill = bizBillIds.get(keyLike);
                    // Null when no entry used this pair; if several configurations match one pair,
                    // the last one processed sets the field path.
                    if (bill != null) {
                        bill.setFiledNumber(config.get("fieldnumber") + "");
                    }
                    //为同一业务组织&单据的记录设置基础资料实体和字段
                    bizBills.forEach((key, boardData) -> {
                        // The trailing # stops the prefix 1#X from matching keys of a longer type
                        // such as 1#XY#5. Each configuration scans all of bizBills.
                        if (key.startsWith(keyLike + "#")) {
                            boardData.setFieldEntityNumber(config.get("fieldentitynumber"));
                            boardData.setFieldNumber(config.get("fieldnumber") + "");
                        }
                    });
                }
        );
        bizBillIds.forEach(
                (key, bill) -> {
                    // Both parts come back as strings and are used to rebuild the lookup key and
                    // the entity name.
                    String sscId = key.split("#")[0];
                    String billNumber = key.split("#")[1];
                    String fieldNumber = bill.getFiledNumber();
                    // Pairs with no configured field path are never loaded and keep the values set
                    // so far.
                    if (StringUtils.isEmpty(fieldNumber)) {
                        return;
                    }
                    // One query per pair loads only id and the configured field for the collected
                    // ids.
                    DynamicObject[] bills = BusinessDataServiceHelper.load(billNumber + "", "id," + fieldNumber,
                            new QFilter[]{new QFilter("id", "in", bill.getBillIds())}
                    );
                    Arrays.stream(bills).forEach(
                            value -> {
                                Object billId = value.getPkValue();
                                // Built from strings, so it finds the first-pass BoardData only
                                // when the loaded primary key prints the same as the entry's
                                // billid.
                                String key2 = sscId + "#" + billNumber + "#" + billId;
                                BoardData boardData = bizBills.get(key2);
                                //获取单据的业务类型字段
                                DynamicObject field = null;
                                //如果引用字段在分录，获取第一条分录的值即可
                                if (fieldNumber.contains(".")) {
                                    // A path such as entryName.fieldName is read from the first
                                    // row of that collection only; a missing or empty collection
                                    // leaves field null.
                                    String entryEntity = fieldNumber.split("\\.")[0];
                                    String entryEntityFiled = fieldNumber.split("\\.")[1];
                                    DynamicObjectCollection collection = value.getDynamicObjectCollection(entryEntity);
                                    if (collection != null && collection.size() > 0) {
                                        field = collection.get(0).getDynamicObject(entryEntityFiled);
                                    }
                                } else {
                                    field = value.getDynamicObject(fieldNumber);
                                }
                                // A bill with an empty business-type field gets no id or name, but
                                // keeps the entity and field path set from the configuration.
                                if (field != null) {
                                    boardData.setBizTypeId(field.get("id"));
                                    // The id is already stored, so if reading or casting name
                                    // fails, only the name stays missing and the failure is logged
                                    // at info level.
                                    try {
                                        boardData.setFieldName((OrmLocaleValue) field.get("name"));
                                    } catch (Exception e) {
                                        log.info(billNumber + "(" + value.getPkValue() + ")," +
                                                "该单据的引用的基础资料属性" + boardData.getFieldEntityNumber() + "(" + field.get("id") + ")," +
                                                "未引用name字段");
                                    }
                                }
                            }
                    );

                }
        );

        // 设置值
        Arrays.stream(dyBoardDatas).forEach(dyBoardData -> {
                    //业务组织
                    Object sscId = dyBoardData.getLong("sscid");
                    // The second pass over the same records writes the resolved values onto the
                    // entries.
                    DynamicObjectCollection boardEntryData = dyBoardData.getDynamicObjectCollection("entry");
                    boardEntryData.forEach(data -> {
                                Object billId = data.get("billid");
                                Object billNumber = data.get("bizbill");
                                // Same key format as the first pass; entries skipped there find no
                                // BoardData and are left unchanged.
                                String key = sscId + "#" + billNumber + "#" + billId;
                                BoardData boardData = bizBills.get(key);
                                if (boardData != null) {
                                    Object bizTypeId = boardData.getBizTypeId();
                                    // Each value is set only when non-null, so existing entry
                                    // values are never cleared.
                                    if (bizTypeId != null) {
                                        data.set("biztypeid", bizTypeId);
                                    }
                                    OrmLocaleValue fieldName = boardData.getFieldName();
                                    if (fieldName != null) {
                                        data.set("biztypename", fieldName);
                                    }
                                    Object fieldEntityNumber = boardData.getFieldEntityNumber();
                                    if (fieldEntityNumber != null) {
                                        data.set("biztypeentity", fieldEntityNumber);
                                    }
                                }
                            }
                    );
                }

        );
        // Saves every passed record in one call, including those with no changed entries.
        SaveServiceHelper.save(dyBoardDatas);
    }
}
