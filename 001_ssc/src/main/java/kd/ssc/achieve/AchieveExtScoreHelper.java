/*
 * Sums a user's extra points from t_tk_extrapoints for one fsscid and one date range, reading
 * through the ssc DB route. Both methods build the same parameters and summing step and differ
 * only in their SQL text. The second method also requires fbillstatus 'D'.
 */
package kd.ssc.achieve;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class AchieveExtScoreHelper {
	
	private static final String SQL_QUERY_EXTSCORE  = "SELECT fscore FROM t_tk_extrapoints WHERE ((fuserid = ? AND fsscid = ?) AND (fdate BETWEEN ? AND ?))";
	private static final String SQL_QUERY_EXTSCORE_NEW  = "SELECT fscore FROM t_tk_extrapoints WHERE ((fuserid = ? AND fsscid = ?) AND (fdate BETWEEN ? AND ?)) and fbillstatus = 'D'";
	
	//汇总用户在时间段内的额外加减分，无记录时返回null
	public static  BigDecimal getUserExtScore(long userId, long sscId, Date beginDate, Date endDate) {
			    // Parameters are bound in the order of the ? marks; -5 and 91 are the JDBC type
			    // codes for BIGINT and DATE, and BETWEEN makes both dates inclusive.
			    SqlParameter[] params = new SqlParameter[4];
			    params[0] = new SqlParameter("fuserid", -5, Long.valueOf(userId));
			    params[1] = new SqlParameter("fsscid", -5, Long.valueOf(sscId));
			    params[2] = new SqlParameter("fdate", 91, beginDate);
			    params[3] = new SqlParameter("fdate", 91, endDate);
			    try (DataSet dt = DB.queryDataSet("fi.ssc.achieve.queryExtScore", DBRoute.of("ssc"), SQL_QUERY_EXTSCORE,params)) {
			      // An empty result returns null rather than zero, so callers must tell "no
			      // records" apart from a zero sum.
			      if (!dt.hasNext()) {
			        return null;
			      }
			      // Grouping by no fields puts every row into one group, so the sum yields exactly
			      // one row; for example, scores 5 and -2 give 3.
			      DataSet ddt = dt.groupBy(new String[0]).sum("fscore", "totalExtScore").finish();
			      return ddt.next().getBigDecimal("totalExtScore");
			    }
			  }
	
	//同上，只汇总单据状态为D的记录
	public static  BigDecimal getUserExtScoreNew(long userId, long sscId, Date beginDate, Date endDate) {
	    SqlParameter[] params = new SqlParameter[4];
	    params[0] = new SqlParameter("fuserid", -5, Long.valueOf(userId));
	    params[1] = new SqlParameter("fsscid", -5, Long.valueOf(sscId));
	    params[2] = new SqlParameter("fdate", 91, beginDate);
	    params[3] = new SqlParameter("fdate", 91, endDate);
	    // Same binding, empty check and summing as getUserExtScore; only the SQL text differs.
	    try (DataSet dt = DB.queryDataSet("fi.ssc.achieve.queryExtScore", DBRoute.of("ssc"), SQL_QUERY_EXTSCORE_NEW,params)) {
	      if (!dt.hasNext()) {
	        return null;
	      }
	      DataSet ddt = dt.groupBy(new String[0]).sum("fscore", "totalExtScore").finish();
	      return ddt.next().getBigDecimal("totalExtScore");
	    }
	  }
	
}
