/*
 * Loads the task_task records that a distribution run works on, choosing the query by the source
 * of the run. prepareData validates the source and dispatches. The three automatic sources share
 * one filtered, size-limited load, while manual pick-up uses a separate load restricted to the
 * to-be-distributed pool. Both loads sort by task level priority and then creation time, and add
 * the caller's filter to their own conditions. The size limit for automatic runs is read from the
 * task_paramcontrol parameter table on each call.
 */
package kd.ssc.task.disRebuild.service.impl.before;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.fi.ssc.extpoint.disRebuild.IDataPrepareService;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTaskSourceEnum;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;

/**
 * 分配前，加载自动/手动分配前待分配任务数据
 */
public class IDataPrepareServiceImpl implements IDataPrepareService {

    private static final Log log = LogFactory.getLog(IDataPrepareServiceImpl.class);

    @Override
    public List<DynamicObject> prepareData(QFilter unDisFilter, DisTaskSourceEnum disTaskSource) {
        // 校验集合参数
        if (disTaskSource == null) {
            // A null source is logged and answered with null rather than an empty list, so callers
            // must check for null.
            log.error("\u52a0\u8f7d\u5f85\u5206\u914d\u4efb\u52a1\u6570\u636e\u6269\u5c55\u63a5\u53e3\uff0c\u8c03\u7528\u6765\u6e90\u4e3a\u7a7a");
            return null;
        }
        // 结果数组
        DynamicObject[] taskDos = new DynamicObject[] {};
        // 根据分配类型变更加载待分配任务
        switch (disTaskSource) {
            case AUTO_DIS_1:
            case AUTO_DIS_2:
            // All automatic sources load at most getAutoDisTaskQueryNum() tasks, highest level
            // priority first and then oldest. Only AUTO_DIS_1 also excludes tasks waiting for
            // manual distribution.
            case AUTO_DIS_3:
                // 自动分配
                taskDos = prepareDataByAutoDis(unDisFilter, disTaskSource);
                break;
            // Manual pick-up loads every matching task with no count limit: to-be-distributed
            // pool, state to-be-distributed or distribution exception. Business permissions are
            // not checked here.
            case GET_DIS_1:
                // 手动领取
                taskDos = prepareDataByGetDis(unDisFilter);
                break;
            // An unsupported source keeps the initial empty array, so the result is an empty list.
            // The list from Arrays.asList is fixed-size and backed by that array.
            default:
                log.error("\u65e0\u6548\u5206\u914d\u7c7b\u578b:" + disTaskSource);
        }
        // 返回实例化后的数据List，调用者使用
        return Arrays.asList(taskDos);
    }

    /**
     * 获取待自动分配的任务
     */
    private DynamicObject[] prepareDataByAutoDis(QFilter unDisFilter, DisTaskSourceEnum disTaskSource) {
        // 过滤条件：待分配/待上传影像+非回收站状态+传入的过滤条件
        QFilter unDisTaskFilter = buildDisTaskFilter(unDisFilter, disTaskSource);
        // 加载一定数目任务进行分配
        int taskQueryNum = getAutoDisTaskQueryNum();
        // 加载任务
        // @formatter:off
        DynamicObject[] taskDos = BusinessDataServiceHelper.load("task_task",
            "id,tasktypeid," + "oldtaskstate,"
                + "state,billtype,receivetime,expirestate,personid,"
                + "usergroup,sscid,pooltype,billid,source,orgid,bizdata_tag,assignid,subject,billnumber,"
                + "creator.id,qualitystate,orignalperson,qualitysamplelibrary.id,"
                + "autoprocess,hasallocated,sourcetaskid,tasklevelid.priority,billtype.externalerp.number", new QFilter[] {unDisTaskFilter},
            "tasklevelid.priority," + "createtime", taskQueryNum);
        // @formatter:on
        return taskDos;
    }

    /**
     * 获取待手动领取的任务（未过滤当前单据的业务权限）
     * 精要：待分配池+待分配/分配异常状态+传入的过滤条件
     */
    private DynamicObject[] prepareDataByGetDis(QFilter unDisFilter) {
        // 池状态为待分配
        QFilter toDisfilter = new QFilter("pooltype", "=", TaskPoolTypeEnum.TO_BE_DIS.getValue());
        // 状态为待分配或分配异常
        QFilter stateFilter =
            new QFilter("state", "in", new String[] {TaskStateEnum.TO_BE_DIS.getValue(), TaskStateEnum.DIS_EXCEPTION.getValue()});
        // 加载任务
        // @formatter:off
        DynamicObject[] taskDos = BusinessDataServiceHelper.load("task_task",
            "id,receivetime,expirestate,personid,pooltype,assignid,subject,source,billtype,billtype.id,tasktypeid,tasktypeid.id,creator.id,orgid,billid,sourcetaskid,qualitysamplelibrary.id,autoprocess,billnumber",
            new QFilter[] {toDisfilter, stateFilter, unDisFilter}, "tasklevelid.priority," + "createtime");
        // @formatter:on
        return taskDos;
    }

    /**
     * 获取待分配任务的过滤条件
     * 待分配/待上传影像+非回收站状态
     */
    private QFilter buildDisTaskFilter(QFilter unDisFilter, DisTaskSourceEnum disTaskSource) {
        // The pool condition accepts both the to-be-distributed pool and the upload-image pool.
        QFilter imageFilter =
            new QFilter("pooltype", "=", TaskPoolTypeEnum.TO_UPLOAD_IMAGE.getValue());
        //待上传影像处理
        QFilter poolTypeFil =
            new QFilter("pooltype", "=", TaskPoolTypeEnum.TO_BE_DIS.getValue());
        poolTypeFil = poolTypeFil.or(imageFilter);

        // Recycled tasks are excluded for every automatic source.
        QFilter recycleFil =
            new QFilter("state", "!=", TaskStateEnum.RECYCLE.getValue());
        QFilter taskFilter;
        // 分配来源为AUTO_DIS_1时，过滤掉待手工分配的任务
        if (disTaskSource.getValue() == DisTaskSourceEnum.AUTO_DIS_1.getValue()) {
            // Only AUTO_DIS_1 adds the exclusion of tasks in the manual-distribution state.
            QFilter manualDisFil =
                new QFilter("state", "!=", TaskStateEnum.TO_BE_MANUAL_DIS.getValue());
            // 待分配过滤
            taskFilter = poolTypeFil.and(manualDisFil).and(recycleFil).and(unDisFilter);
        } else {
            // AUTO_DIS_2 and AUTO_DIS_3 use only the pool, recycle and caller conditions.
            taskFilter = poolTypeFil.and(recycleFil).and(unDisFilter);
        }
        return taskFilter;
    }

    /**
     * 获取任务参数表中查询未分配任务的个数——autoDisTaskQueryNum
     *
     * @return 单次分配需要查询数量的参数，若参数异常，返回默认值
     */
    private int getAutoDisTaskQueryNum() {
        // 每次查询任务数量
        int taskQueryNum = 10000;
        // 查询指定名称参数
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("task_paramcontrol",
            "paramvalue", new QFilter[] {new QFilter("paramname", "=", "autoDisTaskQueryNum")});
        // 校验
        if (dynamicObject == null) {
            // With no parameter row, the default of 10000 tasks per run is used.
            return taskQueryNum;
        }
        // 转换为 Int 格式
        try {
            int num = dynamicObject.getInt("paramvalue");
            // Values outside 1..10000 fall back to the default. For example, 0 or 20000 give
            // 10000, while 500 gives 500.
            if (num <= 0 || num > taskQueryNum) {
                return taskQueryNum;
            } else {
                return num;
            }
        } catch (Exception e) {
            // A value that cannot be read as an int is logged with its raw content and replaced by
            // the default.
            log.error("Error on parsing task_paramcontrol, autoDisTaskQueryNum = {}",
                (Object) dynamicObject.get("paramvalue"));
            return taskQueryNum;
        }
    }

}
