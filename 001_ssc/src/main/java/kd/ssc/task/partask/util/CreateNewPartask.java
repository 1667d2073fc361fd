/*
 * Turns a ParTaskMessage into a new node task under a multi-level task instance, returning the
 * node's task id. It first requires the flow definition to exist, then loads the instance by id.
 * If the instance is found, validateInsStatus decides whether another node may be added. If it is
 * not found, a new instance is created through the flow instance service. The node is then created
 * through the node service against that instance id. Each failure point throws a KDException with
 * its own code: -1 missing definition, -2 repeated call, -3 failed instance, -4 node creation
 * error.
 */
package kd.ssc.task.partask.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.partask.ParTaskConsumer;
import kd.ssc.task.partask.ParTaskMessage;
import kd.ssc.task.partask.enums.FlowInstEnum;
import kd.ssc.task.partask.service.ParTaskFlowInstService;
import kd.ssc.task.partask.service.impl.ParTaskFlowInstServiceImpl;
import kd.ssc.task.partask.service.impl.ParTaskNodeServiceImpl;

public class CreateNewPartask {
    /**
     * The logger is obtained under ParTaskConsumer's class, so its entries appear under that
     * logger name rather than this class.
     */
    private static final Log log = LogFactory.getLog(ParTaskConsumer.class);
    public static Long createNewTask(ParTaskMessage message) throws KDException {
        //生成任务实例
        ParTaskFlowInstService insService = new ParTaskFlowInstServiceImpl();
        //非全局业务唯一：sscid,业务单据类型，业务单据标识，多级任务定义；不在此代码验证
        //全局业务仅有一条的唯一性；
        //验证
        //1 验证多级任务定义是否存在
        Long defId = message.getDefId();
        if (!QueryServiceHelper.exists("task_partaskflowdef", defId)){
            ErrorCode code = new ErrorCode("-1", ResManager.loadKDString("多级任务流程定义不存在", "ParTaskConsumer_0", "ssc-task-formplugin", new Object[0]));
            throw new KDException(code, new Object[0]);
        }

        // insId may be replaced below when a new instance is created, and the replaced value is
        // the one the node is created under.
        Long insId = message.getInstanceId();

        //2 验证流程实例状态，是否已存在、是否允许在生成，并根据type生成实例或者修改实例数据
        DynamicObject insDyo = BusinessDataServiceHelper.loadSingle(insId, "task_partaskinst", "ptstatus");
        // The code treats a null result as "no instance with this id yet", which sends it down the
        // creation branch instead of the status check.
        if (insDyo != null) {
            //验证当前实例状态，是否已存在，仅允许在processing的情况下，继续创建
            ErrorCode errorCode = validateInsStatus(insDyo, message.getNextNodeTypeId());
            // A non-null code means either -2 (a node of the next type already exists) or -3 (the
            // instance failed or was repulsed); a null code lets node creation go ahead.
            if (errorCode != null) throw new KDException(errorCode, new Object[0]);//验证失败,抛出异常
        }else {
            //创建实例，创建节点
            //new 多级任务实例同步生成实例节点,并修改节点状态为运行中
            insId = insService.CreateParTaskIns(message.getSscid(), message.getBillTypeId(), message.getBillId(), message.getDefId(), message.getWorkflowId());
            // -1 means the instance could not be saved; no node may be created under it.
            if (insId == -1L) {
                throw new KDException(new ErrorCode("-3", ResManager.loadKDString("多级任务实例失败，取消创建节点任务", "ParTaskConsumer_1", "ssc-task-formplugin", new Object[0])), new Object[0]);
            }
        }

        //4 生成节点数据，放入队列---new 多级任务实例同步生成实例节点,并修改节点状态为运行中
        long taskId = 0;
        try {
            // Here the workflow id is passed as a string, and insId is either the loaded
            // instance's id or the one just created.
            taskId = new ParTaskNodeServiceImpl().createNewNode(message.getSscid(), message.getBillTypeId(), message.getBillId(), String.valueOf(message.getWorkflowId()), message.getDefId(), insId, message.getNextNodeTypeId(), message.getNextNodeDefId());
        } catch (Exception e) {
            // Any exception from node creation, including a KDException, is rewrapped with code -4
            // and its message, keeping the original as the cause.
            ErrorCode code = new ErrorCode("-4", e.getMessage());
            throw new KDException(e, code, new Object[0]);
        }
        return taskId;
    }

    /**
     * Returns null to allow creation. A PROCESSING instance is rejected with -2 only if a node of
     * the requested type already exists under it. FAILED or REPULSE gives -3. Every other status
     * falls through with null, so creation proceeds.
     */
    private static ErrorCode validateInsStatus(DynamicObject insDyo, long taskTypeId) {
        int status = insDyo.getInt("ptstatus");
        ErrorCode errCode = null;
        if (FlowInstEnum.PROCESSING.getValue() == status) {
            QFilter[] qFilters = new QFilter[2];
            qFilters[0] = new QFilter("instantid", "=", insDyo.getPkValue());
            qFilters[1] = new QFilter("type", "=", taskTypeId);
            // A match on instance pk plus node type means this node was already created, for
            // example by a resent message; -2 makes the repeat call fail instead of adding a
            // second node.
            if (QueryServiceHelper.exists("task_partaskinstnode", qFilters)) {
                log.info("重复调用幂等性处理,源自：未ack重发的mq消息");
                errCode = new ErrorCode("-2", ResManager.loadKDString("重复调用幂等性处理", "ParTaskConsumer_3", "ssc-task-formplugin", new Object[0]));
            }
        } else if (FlowInstEnum.FAILED.getValue() == status || FlowInstEnum.REPULSE.getValue() == status) {
            errCode = new ErrorCode("-3", ResManager.loadKDString("多级任务实例失败，取消创建节点任务", "ParTaskConsumer_1", "ssc-task-formplugin", new Object[0]));
        }
        return errCode;
    }
}
