/*
 * Implements the in-node withdraw extension point with a default that logs the bill id and always
 * returns true, allowing the withdraw without other action.
 */
package kd.ssc.task.withdraw.service.impl;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.fi.ssc.extpoint.task.withdraw.service.InDealTaskWithdrawService;

public class InDealTaskWithdrawServiceImpl implements InDealTaskWithdrawService {

    private static final Log log = LogFactory.getLog(InDealTaskWithdrawServiceImpl.class);
    @Override
    public boolean withdraw(String billId, String wfTaskId) {
        log.info("共享节点单据撤回默认方法：" + billId);
        return true;
    }
}
