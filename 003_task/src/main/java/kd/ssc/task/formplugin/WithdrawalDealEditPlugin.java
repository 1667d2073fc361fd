package kd.ssc.task.formplugin;

/**
 * 撤回单预置功能表单
 */
@Deprecated
public class WithdrawalDealEditPlugin {
}
