/*
 * Maps an external system code and a bound bill code to a handler class name through a static
 * two-level table filled once when the class loads, then builds the handler by reflection. Only
 * the "eas" system is registered, with seven bill codes. An unknown system or bill and a failure
 * to instantiate both end in a KDException carrying the same localized message, and nothing is
 * cached between calls.
 */
package kd.ssc.task.bill;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * 单据数据处理类工厂：按外部系统编码和绑定单据编码取处理类。
 */
public class TaskBillHandlerFactory {

    private static final String EAS = "eas";

    /**
     * 外部系统编码 -> (绑定单据编码 -> 处理类全名)
     */
    private static final Map<String, Map<String, String>> HANDLERS = new HashMap<>(4);

    static {
        Map<String, String> eas = new HashMap<>(16);
        eas.put("er_dailyloanbill", "kd.ssc.task.eas.bill.EASTaskDailyloanbillHandler");
        // 出差借款随出差申请单提交
        eas.put("er_tripreqbill", "kd.ssc.task.eas.bill.EASTaskEvectionloanbillHandler");
        eas.put("er_dailyreimbursebill", "kd.ssc.task.eas.bill.EASTaskReimbursebillHandler");
        eas.put("er_tripreimbursebill", "kd.ssc.task.eas.bill.EASTaskTripReimbursebillHandler");
        eas.put("market_account_bill", "kd.ssc.task.eas.bill.EASMarketAccountBillHandler");
        eas.put("channel_account_bill", "kd.ssc.task.eas.bill.EASChannelAccountBillHandler");
        eas.put("task_paymentbill", "kd.ssc.task.eas.bill.EASPaymentBillHandler");
        HANDLERS.put(EAS, eas);
    }

    private TaskBillHandlerFactory() {
    }

    /**
     * 每次返回新的处理类实例；外部系统或单据没有处理类时抛出异常。
     */
    public static TaskBillHandler getBillHandlerFactory(String erpNumber, String billNumber) {
        // The system code is lower-cased with a fixed English locale, so "EAS" and "eas" find the
        // same table, while bill codes must match exactly; a null system code skips the lookup.
        Map<String, String> bills = erpNumber == null ? null : HANDLERS.get(erpNumber.toLowerCase(Locale.ENGLISH));
        String className = bills == null || billNumber == null ? null : bills.get(billNumber);
        // This covers null codes, unknown systems and unknown bills alike: ("EAS",
        // "er_tripreqbill") resolves, but ("eas", "ER_TRIPREQBILL") ends here.
        if (className == null) {
            throw new KDException(String.format(ResManager.loadKDString("外部系统%1$s的单据%2$s没有对应的单据处理类。",
                    "TaskBillHandlerFactory_0", "ssc-task-ext", new Object[0]), erpNumber, billNumber));
        }
        try {
            // Class.newInstance needs an accessible no-argument constructor, and each call returns
            // a new, unshared instance.
            return (TaskBillHandler) Class.forName(className).newInstance();
        } catch (ReflectiveOperationException e) {
            // Class-not-found, instantiation and access failures are wrapped with the cause kept,
            // under the error code fi.ssc.TaskBillHandlerException.
            throw new KDException(e, new ErrorCode("fi.ssc.TaskBillHandlerException", String.format(ResManager.loadKDString(
                    "外部系统%1$s的单据%2$s没有对应的单据处理类。", "TaskBillHandlerFactory_0", "ssc-task-ext", new Object[0]),
                    erpNumber, billNumber)), new Object[0]);
        }
    }
}
