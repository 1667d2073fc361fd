/*
 * Approval-page form plugin that blocks save, submit and submit-and-next when the embedded bill
 * has lost every row of an entry that started with rows. beforeClick reaches the bill through a
 * sub-view whose id is kept in the page cache under "pageID". It checks only four expense bill
 * types and bills that inherit from them. Each entry's current row count is compared with a
 * starting count cached under "ssc_er_bill_" plus the entry name, and a blank cache value skips
 * that entry. On failure, the stored and in-memory copies of the bill are logged in chunks, and a
 * KDBizException carries the message out of the click handler.
 */
package kd.ssc.task.common.savevalidator;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.IDataEntityBinder;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 审批页面保存/提交报账单据前校验分录行数的插件
 */
public class TaskApproveSaveValidatorPlugin extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(TaskApproveSaveValidatorPlugin.class);
    /**
     * Matches the page-cache key prefix under which starting entry row counts are kept.
     */
    private static final String PREFIX = "ssc_er_bill_";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These three keys must stay the same as the list beforeClick checks, or a click is either
        // never heard or never checked.
        this.addClickListeners(new String[]{"save","submit","submitandnext"});
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control ctrl = (Control)evt.getSource();
        String ctrlKey = ctrl.getKey();
        List<String> btnList = Arrays.asList("save","submit","submitandnext");
        if (btnList.contains(ctrlKey)) {
            DynamicObject billdata = getSubViewBilldata();
            // Null when the page cache holds no "pageID", so the click goes ahead without any
            // check.
            if (billdata != null) {
                saveValidator(getPageCache(), billdata);
            }
        }

    }

    private DynamicObject getSubViewBilldata() {
        IPageCache pageCache = this.getPageCache();
        String pageID = pageCache.get("pageID");
        DynamicObject billData = null;
        if (StringUtils.isNotEmpty(pageID)) {
            IFormView subView = this.getView().getViewNoPlugin(pageID);
            billData = subView.getModel().getDataEntity(true);
        } else {
            log.info("subPageID is empty");
        }

        return billData;
    }

    private void saveValidator(IPageCache pageCache, DynamicObject dataEntity) {
        String billEntityName = dataEntity.getDataEntityType().getName();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(billEntityName);
        Set<String> erBillEntitySet = new HashSet<>(Arrays.asList("er_tripreimbursebill", "er_dailyreimbursebill", "er_publicreimbursebill","er_dailyloanbill"));
        // The check runs when the bill's own entity name is in the set or when any entity on its
        // inheritance path is. Any other bill is only logged.
        if (!erBillEntitySet.contains(billEntityName) && !this.isInheritErBill(erBillEntitySet, entityType)) {
            log.info("saveValidator() end. billEntityName = " + billEntityName);
        } else {
            String resultStr = this.validateEntryRowCount(pageCache, dataEntity);
            if (StringUtils.isNotBlank(resultStr)) {
                // Reloads the bill from the database by primary key, so the log shows the stored
                // rows next to the edited ones.
                DynamicObject sourceDataEntity = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), billEntityName);
                log.warn("开始打印单据实体原始数据（来源DB）");
                this.printLog(sourceDataEntity);
                log.warn("单据实体原始数据打印结束");
                log.warn("开始打印当前单据实体数据");
                this.printLog(dataEntity);
                log.warn("当前单据实体数据打印结束");
                // Raised from beforeClick, the exception ends handling of the click, with the
                // per-entry failure text as its message.
                throw new KDBizException(resultStr);
            }
        }
    }

    private boolean isInheritErBill(Set<String> erBillEntityList, MainEntityType entityType) {
        // The inheritance path is split on commas into entity ids. Each id is turned into an
        // entity number, and the first number found in the set returns true.
        String[] inheritEntities = entityType.getInheritPath().split(",");
        int len = inheritEntities.length;

        for(int i = 0; i < len; ++i) {
            String inheritEntityNum = MetadataDao.getEntityNumberById(inheritEntities[i]);
            if (erBillEntityList.contains(inheritEntityNum)) {
                return true;
            }
        }

        return false;
    }

    private String validateEntryRowCount(IPageCache pageCache, DynamicObject dataEntity) {
        StringBuilder sb = new StringBuilder();
        List<ICollectionProperty> collectionProperties = dataEntity.getDynamicObjectType().getProperties().getCollectionProperties(true);

        for (ICollectionProperty collProperty : collectionProperties) {
            // Only EntryProp collections are counted; other collection properties are skipped.
            if (collProperty instanceof EntryProp) {
                String entryName = collProperty.getName();
                DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection(entryName);
                int nowRowCount = entry.size();
                String cacheRowCount = pageCache.get("ssc_er_bill_" + entryName);
                // Flags an entry only when it had a positive starting count and now has zero rows.
                // For example, cache "3" with 0 rows adds "name[entry]初始行数： 3， 当前行数： 0；", while 5
                // shrinking to 2 passes. A cached value that is not a number makes parseInt throw
                // NumberFormatException.
                if (StringUtils.isNotBlank(cacheRowCount) && Integer.parseInt(cacheRowCount) > 0 && nowRowCount == 0) {
                    sb.append(collProperty.getDisplayName()).append('[').append(entryName).append("]初始行数： ")
                        .append(cacheRowCount).append("， 当前行数： ").append(nowRowCount).append('；');
                }
            }
        }

        // All failing entries are joined behind one localized heading. Null means no entry failed,
        // and saveValidator treats that as blank.
        if (sb.length() > 0) {
            return (new StringBuilder(ResManager.loadKDString("单据分录数据行校验失败：", "TaskApproveSaveValidatorPlugin_0",
                    "ssc-task-formplugin", new Object[0]))).append(sb).toString();
        } else {
            return null;
        }
    }

    private void printLog(DynamicObject billData) {
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        // Leaves complex properties out but keeps collections and entity state. The binder below
        // also forces locale and multi-basedata properties into the output.
        option.setIncludeComplexProperty(false);
        option.setIncludeCollectionProperty(true);
        option.setIncludeDataEntityState(true);
        option.setDataEntityBinder(new IDataEntityBinder() {
            @Override
            public boolean isSerializProperty(IDataEntityProperty prop, DataEntitySerializerOption option) {
                if (prop instanceof DynamicLocaleProperty) {
                    return true;
                } else {
                    return prop instanceof MulBasedataProp ? true : IDataEntityBinder.super.isSerializProperty(prop, option);
                }
            }
        });
        String strBillData = DataEntitySerializer.serializerToString(billData, option);
        int len = strBillData.length();
        // 按每段10000个字符分段输出日志
        int times = len / 10000;

        for(int i = 0; i <= times; ++i) {
            // The end index is capped at len so the last chunk does not run past the string.
            int end = (i + 1) * 10000;
            log.warn(String.format(ResManager.loadKDString("第%1$s段日志： %2$s", "TaskApproveSaveValidatorPlugin_1",
                    "ssc-task-formplugin", new Object[0]), i + 1,
                    strBillData.substring(i * 10000, end > len ? len : end)));
        }

    }
}
