/*
 * Merges concurrent calls by key. The first caller runs the task on its own thread and waits
 * without a limit. Later callers wait up to the timeout for the same result or exception, and the
 * slot is freed when the task finishes.
 */
package net.velnetec.blackeye;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

final class ArtworkRequests<T> {
    private final ConcurrentHashMap<String, FutureTask<T>> running = new ConcurrentHashMap<>();
    T get(String key, Callable<T> task, long timeoutMs) throws Exception {
        FutureTask<T> future = new FutureTask<>(task), existing = running.putIfAbsent(key, future);
        if (existing!=null) return existing.get(timeoutMs, TimeUnit.MILLISECONDS);
        try { future.run(); return future.get(); }
        finally { running.remove(key, future); }
    }
}
