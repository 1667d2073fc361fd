/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.api.client;

public class ApiClientFactory {
    public static ApiClient getExternal(ApiClient.Option option) {
        return new ApiClient(option);
    }
}
