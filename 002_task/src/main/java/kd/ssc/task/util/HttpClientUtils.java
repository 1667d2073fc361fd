/*
 * Builds Apache HttpClient instances that all draw on one static pooled connection manager, capped
 * at 50 connections overall and 20 per route, each client with its own timeouts. Because the
 * manager is marked shared, closing one client leaves the pool open for the others.
 */
package kd.ssc.task.util;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * HTTP客户端工具：客户端共用一个连接池，调用方可以不关闭客户端，只关闭响应。
 */
public class HttpClientUtils {

    private static final int MAX_TOTAL = 50;
    private static final int MAX_PER_ROUTE = 20;

    private static final PoolingHttpClientConnectionManager CONNECTION_MANAGER = new PoolingHttpClientConnectionManager();

    static {
        CONNECTION_MANAGER.setMaxTotal(MAX_TOTAL);
        CONNECTION_MANAGER.setDefaultMaxPerRoute(MAX_PER_ROUTE);
    }

    private HttpClientUtils() {
    }

    /**
     * @param connectionTimeout 连接超时（毫秒），也用作从连接池取连接的超时
     * @param readTimeout 读超时（毫秒）
     */
    public static CloseableHttpClient createHttpClient(int connectionTimeout, int readTimeout) {
        // For example, createHttpClient(3000, 10000) waits up to 3 s to connect, up to 3 s for a
        // free pooled connection, and up to 10 s between data packets.
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(connectionTimeout)
                .setConnectionRequestTimeout(connectionTimeout)
                .setSocketTimeout(readTimeout)
                .build();
        return HttpClients.custom()
                .setConnectionManager(CONNECTION_MANAGER)
                .setConnectionManagerShared(true)
                .setDefaultRequestConfig(config)
                .build();
    }
}
