/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.api.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/** An HTTP client (httpclient 4.5) for the outside address a request names. */
public class ApiClient implements AutoCloseable {
    public static class Option {
        public int connectTimeout = 5000;
        public int readTimeout = 10000;
    }

    private final Option option;
    private final CloseableHttpClient http;

    ApiClient(Option option) {
        this.option = option == null ? new Option() : option;
        this.http = HttpClients.createDefault();
    }

    public ApiResult execute(ApiRequest request) throws IOException {
        RequestBuilder b = RequestBuilder.create(request.getMethod().toUpperCase()).setUri(request.getUrl());
        for (Map.Entry<String, String> h : request.getHeaders().entrySet()) {
            b.addHeader(h.getKey(), h.getValue());
        }
        if (request.getBody() != null) {
            b.setEntity(new StringEntity(request.getBody(), StandardCharsets.UTF_8));
        }
        b.setConfig(RequestConfig.custom().setConnectTimeout(option.connectTimeout).setSocketTimeout(option.readTimeout).build());
        HttpRequestBase req = (HttpRequestBase) b.build();
        try (CloseableHttpResponse resp = http.execute(req)) {
            String text = resp.getEntity() == null ? null : EntityUtils.toString(resp.getEntity(), StandardCharsets.UTF_8);
            return new ApiResult(resp.getStatusLine().getStatusCode(), text);
        }
    }

    @Override
    public void close() {
        try {
            http.close();
        } catch (IOException e) {
            // nothing left to release
        }
    }
}
