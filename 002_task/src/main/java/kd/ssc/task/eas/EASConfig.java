/*
 * Holds connection and login settings for the EAS system and loads them from the single
 * bas_easconfig record. getConfig fills a new instance from that record. loginEAS passes an
 * instance to EasWebServiceClient's login call and returns its session context, turning any
 * failure into a KDException.
 */
package kd.ssc.task.eas;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.ssc.task.eas.axis.EASLoginProxyServiceStub;

public class EASConfig {
	private static Log log = LogFactory.getLog(EASConfig.class);
	private String IP;
	
	public String getIP() {
		return IP;
	}
	public void setIP(String iP) {
		IP = iP;
	}
	public String getPort() {
		return Port;
	}
	public void setPort(String port) {
		Port = port;
	}
	public String getUserName() {
		return UserName;
	}
	public void setUserName(String userName) {
		UserName = userName;
	}
	public String getPassword() {
		return Password;
	}
	public void setPassword(String password) {
		Password = password;
	}
	public String getSolution() {
		return Solution;
	}
	public void setSolution(String solution) {
		Solution = solution;
	}
	public String getDataCenter() {
		return DataCenter;
	}
	public void setDataCenter(String dataCenter) {
		DataCenter = dataCenter;
	}
	public String getLanguage() {
		return Language;
	}
	public void setLanguage(String language) {
		Language = language;
	}
	public int getDbType() {
		return DbType;
	}
	public void setDbType(int dbType) {
		DbType = dbType;
	}
	private String Port;
	private String UserName;
	private String Password;
	private String Solution;
	private String DataCenter;
	private String Language;
	/**
	 * Stays 0 unless set; getConfig always overwrites it with the parsed dbtype column.
	 */
	private int DbType=0;
	 
	/**
	 * Queries bas_easconfig with no filter and takes one row. Every column is read with toString,
	 * so a missing record or null column throws NullPointerException. A non-numeric dbtype throws
	 * NumberFormatException.
	 */
	public static EASConfig getConfig() {
		ORM orm = ORM.create();
		DynamicObject easConfig = orm.queryOne("bas_easconfig", null);
		EASConfig eas = new EASConfig();
		
		eas.setIP(easConfig.get("ip").toString());
		eas.setLanguage(easConfig.get("language").toString());
		eas.setUserName(easConfig.get("username").toString());
		eas.setDbType(Integer.parseInt(easConfig.get("dbtype").toString()));
		eas.setSolution(easConfig.get("solution").toString());
		eas.setPort(easConfig.get("port").toString());
		eas.setDataCenter(easConfig.get("datacenter").toString());
		eas.setPassword(easConfig.get("password").toString());
		
		return eas; 
	}
	
	

/**
 * 调用EAS服务登录接口
 */	
	
	public static EASLoginProxyServiceStub.WSContext loginEAS(EASConfig eas){
		EASLoginProxyServiceStub.WSContext result = null;
		
		try {
			EasWebServiceClient call = EasWebServiceClient.getInstance();
			result = call.callMethodForEASLogin(eas);
			// Reading the result inside the try means a null login result throws here and is
			// reported like any other failure.
			log.info("登陆EAS,返回结果:" + result.getSessionId()+","
					+result.getUserName()+","+result.getSlnName());
		} catch (Exception e) {
			log.error("工作流登陆EAS失败:" + e.getMessage() + "==" + e.getLocalizedMessage());
			
			// Any exception, including one from the log line above, becomes a KDException with
			// code fi.ssc.LoginEasException and the original message. So this method either
			// returns a non-null context or throws.
			throw new KDException(e, new ErrorCode("fi.ssc.LoginEasException", 
			 String.format(ResManager.loadKDString("工作流登陆EAS失败：%s", "EASConfig_0", "ssc-task-ext", new Object[0]), e.getMessage())), new Object[0]);
		}
		return result;

	}
}
