/*
 * Keeps one static map shared across threads: a put replaces any earlier info for its key, and a
 * null key or info is skipped, since ConcurrentHashMap rejects nulls.
 */
package com.selladex.dlc_manager.client.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The last server info fetched per entry key.
 */
public final class DlcServerCache {
    private static final Map<String, DlcServerInfo> INFO_BY_KEY = new ConcurrentHashMap<>();

    private DlcServerCache() {
    }

    public static void put(String key, DlcServerInfo info) {
        if (key != null && info != null) {
            INFO_BY_KEY.put(key, info);
        }
    }
}
