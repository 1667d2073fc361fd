/*
 * Sends one HTTP GET, POST or PUT request and returns the response body as UTF-8 text. The three
 * public methods only choose the request type; execute applies the timeouts, the headers and an
 * optional JSON body, then opens a new default client for the call and closes it together with the
 * response. Statuses outside 2xx are logged at info level, and the body is still returned.
 */
package kd.ssc.task.https;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * HTTP(S) 调用满意度平台等外部接口：JSON 报文，UTF-8，返回响应体文本。
 * 证书按 JVM 默认信任库校验。任何状态码的响应体都原样返回（平台在报文的 code 中说明成败）；
 * 连接或读取失败抛出 IllegalStateException，调用方按异常处理。
 */
public class HttpsClientUtil {

    private static final Log log = LogFactory.getLog(HttpsClientUtil.class);

    /**
     * Milliseconds, used both for opening the connection and for getting a connection from the
     * pool.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    /**
     * Milliseconds of inactivity allowed while the response is read.
     */
    private static final int SOCKET_TIMEOUT = 60000;

    private HttpsClientUtil() {
    }

    public static String executeGet(String url, Map<String, String> headers) {
        return execute(new HttpGet(url), null, headers);
    }

    public static String executePost(String url, String jsonBody, Map<String, String> headers) {
        return execute(new HttpPost(url), jsonBody, headers);
    }

    public static String executePut(String url, String jsonBody, Map<String, String> headers) {
        return execute(new HttpPut(url), jsonBody, headers);
    }

    private static String execute(HttpRequestBase request, String jsonBody, Map<String, String> headers) {
        request.setConfig(RequestConfig.custom().setConnectTimeout(CONNECT_TIMEOUT)
                .setConnectionRequestTimeout(CONNECT_TIMEOUT).setSocketTimeout(SOCKET_TIMEOUT).build());
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // setHeader replaces rather than adds, so each header name carries a single value;
                // a null map sends no extra headers.
                request.setHeader(header.getKey(), header.getValue());
            }
        }
        // GET never carries a body, and a null body on POST or PUT sends no entity; the JSON
        // content type labels the body as UTF-8.
        if (jsonBody != null && request instanceof HttpEntityEnclosingRequest) {
            ((HttpEntityEnclosingRequest) request).setEntity(new StringEntity(jsonBody, ContentType.APPLICATION_JSON));
        }
        // Try-with-resources closes the client and the response, so no connection is reused
        // between calls.
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(request)) {
            HttpEntity entity = response.getEntity();
            // A response without an entity returns null, not an empty string.
            String body = entity == null ? null : EntityUtils.toString(entity, StandardCharsets.UTF_8);
            int status = response.getStatusLine().getStatusCode();
            if (status < 200 || status >= 300) {
                log.info("HttpsClientUtil: " + request.getMethod() + " " + request.getURI() + " returned status " + status);
            }
            return body;
        } catch (IOException e) {
            throw new IllegalStateException(request.getMethod() + " " + request.getURI() + " failed: " + e.getMessage(), e);
        }
    }
}
