package com.selladex.dlc_manager.client.required;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Session state of required entries, by id: the applied state first seen this run (baseline) and
 * what the player or an install chose since (override). A change only takes effect after a restart,
 * so nothing here is persisted. Safe to use from install threads.
 */
public final class DlcRequiredRuntimeState {
    private static final Map<String, Boolean> BASELINES = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> OVERRIDES = new ConcurrentHashMap<>();

    private DlcRequiredRuntimeState() {
    }

    /** The first call for an id records {@code current}; every call returns what was recorded. */
    public static boolean getBaseline(String id, boolean current) {
        // computeIfAbsent keeps the first value, so a later call with a different current never
        // moves the baseline. A null id records nothing and simply echoes current.
        return id == null ? current : BASELINES.computeIfAbsent(id, key -> current);
    }

    public static boolean getDesired(String id, boolean applied) {
        // The override wins over the applied state; a null id never has one.
        Boolean desired = id == null ? null : OVERRIDES.get(id);
        return desired == null ? applied : desired;
    }

    public static void setOverride(String id, boolean desired) {
        if (id != null) {
            OVERRIDES.put(id, desired);
        }
    }

    public static boolean isPending(String id, boolean baseline) {
        Boolean desired = id == null ? null : OVERRIDES.get(id);
        // With no override nothing is pending, even if the applied state has drifted from the
        // baseline.
        return desired != null && desired != baseline;
    }

    /** True when some override differs from its baseline, i.e. a restart is due. */
    public static boolean hasPendingChanges() {
        for (Map.Entry<String, Boolean> entry : OVERRIDES.entrySet()) {
            Boolean baseline = BASELINES.get(entry.getKey());
            // An override whose id has no recorded baseline is never counted as pending.
            if (baseline != null && !baseline.equals(entry.getValue())) {
                return true;
            }
        }
        return false;
    }
}
