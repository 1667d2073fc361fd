/*
 * Converts beans to and from XML with XStream over a StAX driver, and moves that XML through
 * files. Export stores the serialized bean in the temp file cache as <fileName>.xml and returns a
 * download URL. Import reads a stream as UTF-8 and deserializes it to the requested class.
 */
package kd.ssc.workbill.util;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.StaxDriver;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.cache.CacheFactory;

import org.apache.commons.io.IOUtils;

public class XmlUtil {

	// 将bean对象转换成为xml字符串
	public static String bean2Xml(Object bean) {
		XStream xstream = new XStream(new StaxDriver()); // 创建XStream实例
		String xml = xstream.toXML(bean);
		return xml;
	}

	// 将xml字符串转换成为bean对象
	public static <T>T xml2Bean(String xml, Class<T> clazz) {
		XStream xstream = new XStream(new StaxDriver()); // 创建XStream实例
		// 权限校验，允许此类
		xstream.allowTypes(new Class[]{clazz});
		T t = (T)xstream.fromXML(xml);
		return t;
	}

	public static String getDownloadUrl(String fileName, Object bean){
		String xmlContent = bean2Xml(bean);
		// UTF-8 is used both here and in importXmlFile, so an exported file reads back with the
		// same characters.
		InputStream in = IOUtils.toInputStream(xmlContent, StandardCharsets.UTF_8);
		return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xml", in, 5000);
	}

	public static <T> T importXmlFile(InputStream in, Class<T> clazz) throws IOException {
		String xmlContent = IOUtils.toString(in, StandardCharsets.UTF_8);
		return xml2Bean(xmlContent, clazz);
	}
}
