/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.cache;

public interface IAppCache {
    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    void remove(String key);
}
