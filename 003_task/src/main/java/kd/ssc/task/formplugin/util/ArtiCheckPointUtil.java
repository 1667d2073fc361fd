/*
 * Stores and checks the manual check point results attached to tasks. saveArtiCheckPointInfo
 * writes task_articheckpointrecord rows in one of three ways. It either moves a task's existing
 * rows to its history id, or builds new rows from the form entries or from the configuration that
 * getArtiCheckPointByBillTypeId finds for a bill type and task type. isArtiCheckPointSelected
 * checks the open form's entry rows, while isArtiCheckPointSelectedOfList checks stored records
 * first and falls back to the configured defaults for tasks that have none. Each check shows one
 * error notification naming the first failing check point or task and returns false.
 */
package kd.ssc.task.formplugin.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 人工检查项帮助类
 */
public class ArtiCheckPointUtil {
    /**
     * Logs how many configured check point rows the list check examined.
     */
    private static final Log logger = LogFactory.getLog(ArtiCheckPointUtil.class);

    /**
     * isFromTaskList chooses between the task-list path, which needs no model, and the form path,
     * which reads the model's entries; historyId is the task id that new or moved records are
     * stored under.
     */
    public static void saveArtiCheckPointInfo(String key, String taskid, IDataModel model, Long historyId, boolean isFromTaskList, Long billTypeId, String tasktypeid) {
        Date nowDate = new Date();
        if (isFromTaskList) {
            // Task-list path: records already saved for the task are re-pointed to historyId with
            // a fresh createtime instead of being recreated, so their earlier results are kept.
            QFilter filter = new QFilter("taskid", "=", taskid);
            DynamicObject[] articheckpointrecords = BusinessDataServiceHelper.load("task_articheckpointrecord", "id,taskid,createtime", new QFilter[]{filter});
            if (articheckpointrecords != null && articheckpointrecords.length > 0) {
                for (DynamicObject articheckpointrecord : articheckpointrecords) {
                    articheckpointrecord.set("taskid", historyId);
                    articheckpointrecord.set("createtime", nowDate);
                }
                SaveServiceHelper.save(articheckpointrecords);
            } else {
                // With no saved records, one record is built per configured check point, and
                // historyId must be non-null because toString is called on it; if no configuration
                // is found nothing is saved.
                DynamicObjectCollection artiCheckPoints = getArtiCheckPointByBillTypeId(billTypeId, tasktypeid);
                if (artiCheckPoints == null) {
                    return;
                }
                List<DynamicObject> articheckpointlist = new ArrayList<>();
                DynamicObjectType dt = EntityMetadataCache.getDataEntityType("task_articheckpointrecord");
                for (DynamicObject artiCheckPoint : artiCheckPoints) {
                    DynamicObject articheckpointitem = new DynamicObject(dt);
                    articheckpointitem.set("taskid", historyId.toString());
                    articheckpointitem.set("articheckpoint", artiCheckPoint.getString("articheckpointid"));
                    articheckpointitem.set("createtime", nowDate);
                    // For "bar_pass" every check point is stored as passed; any other key stores
                    // the configured default selection.
                    if ("bar_pass".equals(key)) {
                        articheckpointitem.set("iscontented", Boolean.TRUE);
                    } else {
                        articheckpointitem.set("iscontented", artiCheckPoint.getBoolean("articheckpointselected"));
                    }
                    articheckpointlist.add(articheckpointitem);
                }
                SaveServiceHelper.save(articheckpointlist.toArray(new DynamicObject[0]));
            }

        } else {
            // Form path: without a model there are no entries to read, so nothing is changed.
            if (model == null) {
                return;
            }
            QFilter filter = new QFilter("taskid", "=", taskid);
            DynamicObjectCollection articheckpointrecords = QueryServiceHelper.query("task_articheckpointrecord", "id as articheckpointid,articheckpoint as articheckpointname,iscontented as articheckpointselected", new QFilter[]{filter});
            // Old records for the task are removed before the entries are written, so saving
            // replaces rather than appends; because this runs before the entry check, an empty
            // entry list leaves the task with no records.
            if (articheckpointrecords != null && articheckpointrecords.size() > 0) {
                DeleteServiceHelper.delete("task_articheckpointrecord", new QFilter[]{filter});
            }
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType("task_articheckpointrecord");
            List<DynamicObject> articheckpointlist = new ArrayList<>();
            DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
            if (entryentity == null || entryentity.size() == 0) {
                return;
            }
            for (DynamicObject entry : entryentity) {
                DynamicObject articheckpointitem = new DynamicObject(dt);
                // Records go under historyId when one is given, otherwise under the task's own id.
                articheckpointitem.set("taskid", historyId == null ? taskid : historyId.toString());
                articheckpointitem.set("articheckpoint", entry.getString("articheckpointid"));
                articheckpointitem.set("createtime", nowDate);
                // The entry's checkbox state is stored as the pass flag, which
                // isArtiCheckPointSelectedOfList later reads as iscontented.
                articheckpointitem.set("iscontented", entry.get("checkboxfield"));
                articheckpointlist.add(articheckpointitem);
            }
            SaveServiceHelper.save(articheckpointlist.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 通过校验人工检查项是否选中
     *
     * @param view  视图
     * @param model 模型
     * @return boolean 是否成功
     */
    public static boolean isArtiCheckPointSelected(IFormView view, IDataModel model) {
        // An empty or missing entry list counts as passing, since there is nothing to check.
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        if (entryentity == null || entryentity.size() == 0) {
            return true;
        }
        for (DynamicObject entry : entryentity) {
            // Stops at the first unticked row, so only that row's check point name appears in the
            // notification.
            if (!entry.getBoolean("checkboxfield")) {
                view.showErrorNotification(String.format(
                        ResManager.loadKDString("“%s”人工检查项没有检查通过，请先检查通过后并勾选。", "ArtiCheckPointUtil_1", "ssc-task-formplugin"),
                        entry.get("articheckpointname")));
                return false;
            }
        }
        return true;
    }

    /**
     * 根据任务单据类型和任务类型获取人工检查项配置
     *
     * @param billTypeId 单据类型id
     * @param tasktypeid 任务类型id
     * @return DynamicObjectCollection
     */
    public static DynamicObjectCollection getArtiCheckPointByBillTypeId(Long billTypeId, String tasktypeid) {
        // Two steps: first find the task_taskbill entry row for this bill type whose tasktype
        // matches, to get the childpkid of its task_taskbill_child record; then read that child's
        // configured check points. tasktypeid must be numeric or Long.valueOf throws.
        String entityName = "task_taskbill";
        String selectFields = "id,entryentity.childpkid as childpkid";
        QFilter billTypeFilter = new QFilter("id", "=", billTypeId);
        QFilter taskTypeFilter = new QFilter("entryentity.tasktype", "=", Long.valueOf(tasktypeid));
        DynamicObject dynObjCol = QueryServiceHelper.queryOne(entityName, selectFields, new QFilter[]{billTypeFilter, taskTypeFilter});
        // No bill entry for the pair means no configuration, reported as null.
        if (dynObjCol == null) {
            return null;
        }
        Long childpkid = dynObjCol.getLong("childpkid");
        QFilter filter = new QFilter("id", "=", childpkid);
        QFilter filter1 = QFilter.isNotNull("articheckpointconfig.FBasedataId");
        // The aliases articheckpointid, articheckpointname and articheckpointselected match the
        // names saveArtiCheckPointInfo reads from each row.
        DynamicObjectCollection articheckpointCollection = QueryServiceHelper.query("task_taskbill_child", "articheckpointconfig.FBasedataId as articheckpointid,articheckpointconfig.FBasedataId.name as articheckpointname,articheckpointconfig.FBasedataId.isselected as articheckpointselected", new QFilter[]{filter, filter1});
        // An empty result is also returned as null, so callers need only test for null.
        if (articheckpointCollection != null && articheckpointCollection.size() != 0) {
            return articheckpointCollection;
        } else {
            return null;
        }
    }


    /**
     * 通过列表校验人工检查项是否选中
     *
     * @param view   视图
     * @param taskIdList 任务的id
     * @return boolean 是否成功
     */
    public static boolean isArtiCheckPointSelectedOfList(IFormView view, List<Long> taskIdList) {
        // Records are filtered by taskid as strings, so the ids are converted first.
        List<String> taskIds = taskIdList.stream().map(id->id+"").collect(Collectors.toList());
        QFilter taskFilter = new QFilter("taskid", "in", taskIds);
        // Built here but applied only to the task_taskbill_child query further down, keeping child
        // rows that have a check point configured.
        QFilter taskbillchildFilter = new QFilter("articheckpointconfig.FBasedataId", "!=", 0);
        DynamicObjectCollection articheckpointrecords = QueryServiceHelper.query("task_articheckpointrecord", "iscontented,taskid", new QFilter[]{taskFilter});
        if (articheckpointrecords != null && articheckpointrecords.size() > 0) {
            for (DynamicObject articheckpointrecord : articheckpointrecords) {
                // Boxing to Long selects the remove(Object) overload, taking the task out by value
                // rather than by index; each task with stored records is thus dropped from the
                // caller's list, which this method changes in place.
                taskIdList.remove(Long.valueOf(articheckpointrecord.getLong("taskid")));
                // The first stored record not marked passed fails the whole check, naming that
                // record's task by its subject.
                if (!articheckpointrecord.getBoolean("iscontented")) {
                    String subject = getSubjectFromTask(articheckpointrecord.getString("taskid"));
                    view.showErrorNotification(String.format(
                            ResManager.loadKDString("“%s”人工检查项没有检查通过，请先检查通过后并勾选。", "ArtiCheckPointUtil_1", "ssc-task-formplugin"), subject));
                    return false;
                }
            }
            // When every task had stored records and all passed, no configuration lookup is
            // needed.
            if (taskIdList == null || taskIdList.size() == 0) {
                return true;
            }
        }
        // 其余任务按单据类型和任务类型关联人工检查项配置校验
        long count = 0L;
        ORM orm = ORM.create();
        String taskEntity = "task_task";
        // Only tasks still left in the list are loaded, with their bill type, task type and
        // subject.
        DataSet taskRows = orm.queryDataSet(taskEntity, taskEntity, "id as taskid,billtype,tasktypeid,subject", new QFilter[]{new QFilter("id", "in", taskIdList)});
        Throwable taskRowsError = null;
        try {
            String billTypeEntity = "task_taskbill";
            // All bill type entries are loaded without a filter; the join below keeps only those
            // matching a loaded task.
            DataSet billtypeRows = orm.queryDataSet(billTypeEntity, billTypeEntity, "id as taskbillid,entryentity.tasktype as tasktype,entryentity.childpkid as childid", null);
            Throwable billtypeRowsError = null;

            try {
                String taskbillchildName = "task_taskbill_child";
                DataSet childBilltypeRows = orm.queryDataSet(taskbillchildName, taskbillchildName, "id as taskbillchildid,articheckpointconfig.FBasedataId.isselected as articheckpointselected", new QFilter[]{taskbillchildFilter});
                Throwable childRowsError = null;

                try {
                    // The first inner join matches each task to the bill entry with the same bill
                    // type and task type to get its child id; the second matches that to child
                    // rows with a configured check point. A task with no matching entry or
                    // configuration drops out and so passes. For example, a task whose child has
                    // two configured check points yields two rows, and either one with an
                    // unselected default fails the check.
                    DataSet resultRows = taskRows.join(billtypeRows, JoinType.INNER).on("billtype", "taskbillid").on("tasktypeid", "tasktype").select(new String[]{"taskid", "subject", "childid"}).finish().join(childBilltypeRows, JoinType.INNER).on("childid", "taskbillchildid").select(new String[]{"taskid", "subject", "articheckpointselected"}).finish();
                    Throwable resultRowsError = null;

                    try {
                        Iterator<Row> iterator = resultRows.iterator();

                        while (iterator.hasNext()) {
                            Row row = iterator.next();
                            ++count;
                            // Tasks without stored records are judged by the configured default
                            // selection.
                            if (!row.getBoolean("articheckpointselected")) {
                                view.showErrorNotification(String.format(
                                        ResManager.loadKDString("“%s”人工检查项没有检查通过，请先检查通过后并勾选。", "ArtiCheckPointUtil_1", "ssc-task-formplugin"),
                                        row.getString("subject")));
                                logger.info("count:" + count);
                                // Returning here still runs every enclosing finally block, so all
                                // four data sets are closed.
                                return false;
                            }
                        }
                    } catch (Throwable ex) {
                        // Each nested try closes its data set whether the block finishes or
                        // throws; if closing fails after an earlier error, the close error is
                        // attached as suppressed so the first error is the one rethrown.
                        resultRowsError = ex;
                        throw ex;
                    } finally {
                        if (resultRows != null) {
                            if (resultRowsError != null) {
                                try {
                                    resultRows.close();
                                } catch (Throwable closeError) {
                                    resultRowsError.addSuppressed(closeError);
                                }
                            } else {
                                resultRows.close();
                            }
                        }

                    }
                } catch (Throwable ex) {
                    childRowsError = ex;
                    throw ex;
                } finally {
                    if (childBilltypeRows != null) {
                        if (childRowsError != null) {
                            try {
                                childBilltypeRows.close();
                            } catch (Throwable closeError) {
                                childRowsError.addSuppressed(closeError);
                            }
                        } else {
                            childBilltypeRows.close();
                        }
                    }

                }
            } catch (Throwable ex) {
                billtypeRowsError = ex;
                throw ex;
            } finally {
                if (billtypeRows != null) {
                    if (billtypeRowsError != null) {
                        try {
                            billtypeRows.close();
                        } catch (Throwable closeError) {
                            billtypeRowsError.addSuppressed(closeError);
                        }
                    } else {
                        billtypeRows.close();
                    }
                }

            }
        } catch (Throwable ex) {
            taskRowsError = ex;
            throw ex;
        } finally {
            if (taskRows != null) {
                if (taskRowsError != null) {
                    try {
                        taskRows.close();
                    } catch (Throwable closeError) {
                        taskRowsError.addSuppressed(closeError);
                    }
                } else {
                    taskRows.close();
                }
            }

        }
        // Reached when every remaining task's configured check points default to selected, or none
        // are configured.
        logger.info("count:" + count);
        return true;
    }

    /**
     * Loads only the subject field; taskid must be numeric and name an existing task.
     */
    private static String getSubjectFromTask(String taskid) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(taskid)), "task_task", "subject");
        return dynamicObject.getString("subject");
    }

}
