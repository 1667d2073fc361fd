/*
 * Form that opens a link passed in by its caller and then closes itself. It reads the businessUrl
 * custom parameter, URL-decodes it as UTF-8 and opens it.
 */
package kd.ssc.task.formplugin.satisfiedmanage;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.EventObject;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SatisfiedShowUrl extends AbstractFormPlugin {

	/**
	 * Only used to record a decoding failure.
	 */
	private static final Log log = LogFactory.getLog(SatisfiedShowUrl.class);

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter showParameter = getView().getFormShowParameter();
		Map<String, Object> customParams = showParameter.getCustomParams();
		Object url = customParams.get("businessUrl");
		try {
			// Decoding turns sequences such as %2F into / and + into a space before the link is
			// opened.
			getView().openUrl(URLDecoder.decode(url + "", "UTF-8"));
		} catch (UnsupportedEncodingException ex) {
			log.error("满意度管理-问卷投放，打开答卷链接失败UnsupportedEncodingException", ex);
			return;
		} finally {
			// Runs on success and after the early return in the catch, so the form always closes
			// once the open is attempted.
			this.getView().close();
		}

	}

}
