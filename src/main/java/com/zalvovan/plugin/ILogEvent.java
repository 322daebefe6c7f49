/*
 * Hook called with each log's id, detail id and field map.
 */
package com.zalvovan.plugin;

import java.util.Map;

/**
 * Sees each game log before it is sent.
 */
public interface ILogEvent {
    void onLog(int logId, int logDetailId, Map<String, Object> log);
}
