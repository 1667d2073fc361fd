/*
 * Runs the follow-up work after a task has been distributed, depending on the distribution type.
 * afterDisSingle handles one successful task, and every quality-inspection task gets its sample
 * library refreshed. Auto distribution also stamps the library's start time, and once no task of
 * that library is left to distribute, its planned finish time. Manual distribution also deletes
 * the task's priority change records. afterDisBatch sends messages for a batch after auto or
 * manual distribution. Both methods drop up-image tasks as decided by OtherUtil.isUpImageTask.
 */
package kd.ssc.task.disRebuild.service.impl.after;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.fi.ssc.extpoint.disRebuild.IAfterDisService;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTypeEnum;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.task.common.QualityCheckSchemeUtil;
import kd.ssc.task.disRebuild.util.OtherUtil;
import kd.ssc.task.helper.MessageHelper;

public class IAfterDisServiceImpl implements IAfterDisService {

    Log log  =  LogFactory.getLog(IAfterDisServiceImpl.class);

    @Override
    public void afterDisSingle(DisTypeEnum disType,DynamicObject disTask , boolean isSuccess){
        // 这里做分配成功的单个生命周期的阶段
        // 1 质检任务和共享任务会走不同的trunk
        // 2 各个分配类型会走不同的分支

        if(disType==null || disTask==null){
            log.error("分配类型或分配任务为空");
            return ;
        }
        // Failed distributions and up-image tasks get no follow-up. NOPASS_DIS, like any type
        // other than the three cases below, falls to the default branch and is only logged.
        if(!isSuccess || OtherUtil.isUpImageTask(disTask)){
            return;
        }

        switch (disType){
            case AUTO_DIS:
                afterDisSingleByAutoDis(disTask);
                break;
            case MANUAL_DIS:
                afterDisSingleByManualDis(disTask);
                break;
            case MANUAL_GET:
                afterDisSingleByManualGet(disTask);
                break;
            default:
                log.error("无效分配类型:"+disType);
        }

    }

    @Override
    public void afterDisBatch(DisTypeEnum disType,List<DynamicObject> disTaskList){

        // 这里做批量分配的时候的阶段，过滤掉上传影像任务后发送消息
        disTaskList = disTaskList.stream().filter(d->!OtherUtil.isUpImageTask(d)).collect(Collectors.toList());
        if(disType==null || CollectionUtils.isEmpty(disTaskList)){
            log.error("分配类型或分配任务为空");
            return ;
        }

        // Only AUTO_DIS and MANUAL_DIS send messages, and both use the same call. Other types,
        // such as MANUAL_GET, are logged as invalid.
        switch (disType){
            case AUTO_DIS:
                MessageHelper.sendMessage(disTaskList.toArray(new DynamicObject[0]));
                break;
            case MANUAL_DIS:
                MessageHelper.sendMessage(disTaskList.toArray(new DynamicObject[0]));
                break;
            default:
                log.error("无效分配类型:"+disType);
        }
    }

    private void afterDisSingleByAutoDis(DynamicObject disTask ){
        //只处理质检任务
        if(OtherUtil.isQualityTask(disTask)){
            long sampleLibraryId = disTask.getLong("qualitysamplelibrary.id");
            //设置样本库质检开始时间
            setStartTimeBatch(disTask);
            //设置样本库计划完成时间
            setPlanEndTime(disTask);

            Set<Long> sampleLibraryIdSet = new HashSet<>();
            sampleLibraryIdSet.add(sampleLibraryId);
            // The library refresh runs after both timestamps are written, with a one-element set
            // holding this task's library id.
            QualityCheckSchemeUtil.changeQualitySampleLib4DisTask(sampleLibraryIdSet);
        }
    }

    /**
     * 去设置样本库任务开始时间，但是只是针对样本库之前未开始，该分配的最早的任务
     * @param disTask  分配的任务
     */
    private void setStartTimeBatch(DynamicObject disTask){
        // 将样本库质检开始时间设置为该任务的接收时间
        // 若样本库质检开始时间已经有值，则不更改
        Date receiveTime = disTask.getDate("receivetime");
        QFilter qFilter = new QFilter("id", "=", disTask.getLong("qualitysamplelibrary.id"));
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("task_qualitysamplelibrary", "checkscheme,checkbegintime,planFinishTime", new QFilter[]{qFilter});
        // The start time is written only while checkbegintime is empty, so the first distributed
        // task of a library fixes it and later tasks leave it alone. If the library row is
        // missing, nothing is written.
        if (dynamicObject != null && dynamicObject.get("checkbegintime") == null) {
           dynamicObject.set("checkbegintime", receiveTime);
            SaveServiceHelper.update(dynamicObject);

        }
    }

    /**
     *  设置样本库计划完成时间
     *  若样本库已没有待分配的任务，设置planFinishTime
     */
    private void setPlanEndTime(DynamicObject disTask) {

        long sampleLibraryId = disTask.getLong("qualitysamplelibrary.id");
        QFilter idFilter = new QFilter("qualitysamplelibrary", "=", sampleLibraryId);
        QFilter poolTypeFilter = new QFilter("pooltype", "=", TaskPoolTypeEnum.TO_BE_DIS.getValue());
        // 是否还有待分配的任务
        boolean notLastDis = QueryServiceHelper.exists("task_task", new QFilter[] {idFilter,poolTypeFilter});
        // notLastDis is true while at least one task of this library still sits in the
        // to-be-distributed pool. Only when none remain is planFinishTime computed from the check
        // scheme and this task's receive time.
        if (!notLastDis) {
            //只需要设置planFinishTime即可
            DynamicObject checkScheme = QualityCheckSchemeUtil.getQualityCheckScheme(sampleLibraryId);
            Date receiveTime = disTask.getDate("receivetime");
            Date planFinishTime = QualityCheckSchemeUtil.getPlanFinishTime(checkScheme, receiveTime);
            // Instead of loading the library, a new object carrying only the id and planFinishTime
            // is passed to update.
            DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject("task_qualitysamplelibrary");
            dyo.set("id", sampleLibraryId);
            dyo.set("planFinishTime", planFinishTime);

            SaveServiceHelper.update(new DynamicObject[]{dyo});
        }
    }

    private void afterDisSingleByManualDis(DynamicObject disTask ){
        Long id = disTask.getLong("id");
        List<Long> idList = new ArrayList<>();
        idList.add(id);
        // Priority change records of the task are removed on every manual distribution, whether or
        // not it is a quality task.
        deletePriorityLog(idList);



        // 质检任务
        if(OtherUtil.isQualityTask(disTask)){
            long sampleLibraryId = disTask.getLong("qualitysamplelibrary.id");
            Set<Long> sampleLibraryIdSet = new HashSet<>();
            sampleLibraryIdSet.add(sampleLibraryId);
            QualityCheckSchemeUtil.changeQualitySampleLib4DisTask(sampleLibraryIdSet);
        }


    }

    /**
     * 删除指定任务的优先级变更记录
     * @param jobId task的id集合
     */
    public void deletePriorityLog(List<Long> jobId) {
        QFilter fjobId = new QFilter("job", "in", jobId);
        // Collects the ids of all task_prioritychangerecord rows whose job is in the list and
        // deletes them by primary key in one call. An empty or null query result deletes nothing.
        DynamicObjectCollection col = QueryServiceHelper.query("ssc.deletePriorityLog", "task_prioritychangerecord","id,job",fjobId.toArray(),null);
        if(col!=null && col.size()>0){
            Object[] pks = new Object[col.size()];
            int i = 0;
            for (DynamicObject obj: col) {
                pks[i++] = obj.getLong("id");
            }
            BusinessDataWriter.delete(EntityMetadataCache.getDataEntityType("task_prioritychangerecord"),pks);
        }
    }

    private void afterDisSingleByManualGet(DynamicObject disTask ){
        if(OtherUtil.isQualityTask(disTask)){
            long sampleLibraryId = disTask.getLong("qualitysamplelibrary.id");
            Set<Long> sampleLibraryIdSet = new HashSet<>();
            sampleLibraryIdSet.add(sampleLibraryId);
            QualityCheckSchemeUtil.changeQualitySampleLib4DisTask(sampleLibraryIdSet);
        }
    }






}
