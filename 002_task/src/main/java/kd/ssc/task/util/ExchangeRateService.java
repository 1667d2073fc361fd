/*
 * Looks up an exchange rate in bd_exrate_tree for one exchange table and one currency pair. If a
 * date is given, only rates whose effective date is on or before it are considered. The newest
 * such rate is returned, or null if none exists.
 */
package kd.ssc.task.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/*
 汇率服务类
 */
public class ExchangeRateService {

    //汇率单据,汇率表实体编码（固定参数）
    public static final String entityID_exchangeRate = "bd_exrate_tree";


    /*
         获取汇率信息 （获取最新汇率），没有值则返回空
         exchangeRateTable  汇率表
         orgcur  原币
         cur  本位币
     */
    public BigDecimal getExchangeRate(Long exchangeTableID, Long sourceCurrencyID, Long targetCurrencyID, Date date) {
        // Stays null when no rate row matches.
        BigDecimal exchangeRate = null;
        //查询
        ORM orm = ORM.create();
        QFilter[] filters = null;
        List<QFilter> filterList = new ArrayList<QFilter>();
        //exctable  汇率表
        QFilter exchangeTableFilter = new QFilter("exctable", "=", exchangeTableID);
        filterList.add(exchangeTableFilter);
        //orgcur  原币
        QFilter sourceCurrencyFilter = new QFilter("orgcur", "=", sourceCurrencyID);
        filterList.add(sourceCurrencyFilter);
        //cur 本位币
        QFilter targetCurrencyFilter = new QFilter("cur", "=", targetCurrencyID);
        filterList.add(targetCurrencyFilter);
        //其他查询条件：生效时间，最新汇率，其他不限定
        if (date != null) {
            QFilter dateFilter = new QFilter("effectdate", "<=", date);
            filterList.add(dateFilter);
        }
        //执行查询语句
        String selectFields = "*";
        String orderBys = "effectdate desc"; //按生效日期降序排列
        // Sorting by effective date in descending order and taking one row yields the most recent
        // rate.
        int top = 1; //只取一行
        // The filter list is copied into the array form that orm.query takes.
        filters = new QFilter[filterList.size()];
        for (int i = 0; i < filterList.size(); i++) {
            filters[i] = filterList.get(i);
        }
        List<DynamicObject> list = orm.query(entityID_exchangeRate, selectFields, filters, orderBys, top);
        if (list != null && list.size() > 0) {
            DynamicObject exchangeRateInfo = list.get(0);
            //筛选结果，生效日期最新的 汇率值
            exchangeRate = (BigDecimal) exchangeRateInfo.get("excval");
        }
        return exchangeRate;
    }

}
