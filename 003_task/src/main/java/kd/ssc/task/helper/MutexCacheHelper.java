/*
 * Keeps per-task occupancy flags in a distributed cache and tracks which tasks each user holds.
 * putMutexCache sets a task flag and records that flag's key under the user, and
 * containsMutexCache checks the flag. removeMutexCache, batchRemoveMutexCache and
 * removeMutexCache4User clear flags. The 4Dist methods manage a separate, shorter-lived flag per
 * task id. Every key is prefixed with the current account id, so a request context must be
 * present.
 */
package kd.ssc.task.helper;

import java.util.Arrays;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;

/**
 * @description: 弹单互斥
 */
public final class MutexCacheHelper {

    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("ssc-task");

    /**
     * 存互斥缓存
     *
     * @param userId 用户
     * @param taskId 任务主键
     */
    public static void putMutexCache(String userId, String taskId) {
        if (StringUtils.isEmpty(userId) || StringUtils.isEmpty(taskId)) {
            return;
        }

        String key = getTaskKey(taskId);
        //存入该单被占用的缓存，有效期2小时（7200s）
        cache.put(key, "1", 7200);
        //用户缓存单据key，可以根据用户清理缓存
        cache.put(getUserKey(userId), key, "1", 7200);
    }

    /**
     * 分发同步标记缓存
     *
     * @param taskId 任务主键
     */
    public static void putMutexCache4Dist(long taskId) {
        // A task id of 0 means no task, so nothing is stored, reported as present or removed for
        // it.
        if (taskId == 0L) {
            return;
        }

        String key = getDistTaskKey(taskId);
        //存入该单被占用的缓存，有效期10分钟（600s）
        cache.put(key, "1", 600);
    }

    /**
     * 任务处理结束释放：
     *
     * @param taskId 任务主键
     */
    public static void removeMutexCache(String taskId) {
        if (StringUtils.isEmpty(taskId)) {
            return;
        }

        // Only the task flag is removed; the field under the user's key remains until
        // removeMutexCache4User runs or the entry expires.
        cache.remove(getTaskKey(taskId));
    }

    /**
     * 任务处理结束释放：
     *
     * @param taskId 任务主键
     */
    public static void removeMutexCache4Dist(long taskId) {
        if (taskId == 0L) {
            return;
        }

        cache.remove(getDistTaskKey(taskId));
    }

    /**
     * 批量清理：
     *
     * @param taskIds 任务主键
     */
    public static void batchRemoveMutexCache(String[] taskIds) {
        if (taskIds == null || taskIds.length == 0) {
            return;
        }

        String[] keys = Arrays.stream(taskIds).map(MutexCacheHelper::getTaskKey).toArray(String[]::new);
        cache.remove(keys);
    }

    /**
     * 查询是否已被占用：
     *
     * @param taskId 任务主键
     */
    public static boolean containsMutexCache(String taskId) {
        if (StringUtils.isEmpty(taskId)) {
            return false;
        }

        return cache.contains(getTaskKey(taskId));
    }


    /**
     * 查询是否已被占用：
     *
     * @param taskId 任务主键
     */
    public static boolean containsMutexCache4Dist(long taskId) {
        if (taskId == 0L) {
            return false;
        }

        return cache.contains(getDistTaskKey(taskId));
    }

    /**
     * 释放用户占用的单据
     */
    public static void removeMutexCache4User(String userId) {
        if (StringUtils.isEmpty(userId)) {
            return;
        }

        //查询该用户占用的单据
        Map<String, String> all = cache.getAll(getUserKey(userId));
        if (all.isEmpty()) {
            return;
        }

        // The field names are already complete task keys, so they are removed directly without
        // being rebuilt from ids.
        String[] keys = all.keySet().toArray(new String[0]);
        cache.remove(keys);
        cache.remove(getUserKey(userId));
    }


    private static String getTaskKey(String taskId) {
        // The account prefix keeps the flags of different accounts apart; account "a1" and task
        // "42" give "a1:mutex_t:42".
        return RequestContext.get().getAccountId() + ":mutex_t:" + taskId;
    }

    private static String getUserKey(String userId) {
        return RequestContext.get().getAccountId() + ":mutex_u:" + userId;
    }

    private static String getDistTaskKey(long taskId) {
        return RequestContext.get().getAccountId() + ":mutex_t_dist:" + taskId;
    }
}
