/*
 * Wraps ExchangeRateService for account-book conversion. Equal currencies short-circuit to a rate
 * of one, and the rate is packed into a map together with its number of decimal places.
 */
package kd.ssc.sla;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.ssc.task.util.ExchangeRateService;

/**
 * 账簿相关换算：按汇率表取原币到本位币的汇率。
 */
public class AccountBookUtil {

    private AccountBookUtil() {
    }

    /**
     * 取汇率表中原币到本位币在指定日期生效的最新汇率（与任务单据换算汇率同一规则）。
     *
     * @return {"exrate": 汇率, "precision": 汇率的小数位数}；原币与本位币相同时汇率为 1；
     *         查不到汇率时为空 Map
     */
    public static Map<String, Object> getExchangeRate(Long exRateTableId, Long currencyId, Long localCurrencyId, Date date) {
        Map<String, Object> result = new HashMap<>(2);
        BigDecimal exrate;
        // A null source currency never takes this branch, so it is passed on to the service.
        if (currencyId != null && currencyId.equals(localCurrencyId)) {
            exrate = BigDecimal.ONE;
        } else {
            exrate = new ExchangeRateService().getExchangeRate(exRateTableId, currencyId, localCurrencyId, date);
        }
        if (exrate == null) {
            return result;
        }
        result.put("exrate", exrate);
        // Precision is the rate's scale, floored at zero: 6.9 gives 1, BigDecimal.ONE gives 0, and
        // a negative scale such as 7E+1 also gives 0.
        result.put("precision", Math.max(exrate.scale(), 0));
        return result;
    }
}
