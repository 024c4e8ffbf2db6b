package com.google.android.gms.common.api.internal;

import androidx.collection.ArrayMap;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.AvailabilityException;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Map;
import java.util.Set;

public final class l1 {
    private ArrayMap<ApiKey<?>, ConnectionResult> a;
    private ArrayMap<ApiKey<?>, String> b;
    private TaskCompletionSource<Map<ApiKey<?>, String>> c;
    private int d;
    private boolean e;

    /**
     * Starts with every key pending, so the task completes once each has reported.
     */
    public l1(Iterable<ApiKey<?>> keys) {
        this.a = new ArrayMap<>();
        this.b = new ArrayMap<>();
        this.c = new TaskCompletionSource<>();
        for (ApiKey<?> key : keys) {
            this.a.put(key, null);
        }
        this.d = this.a.size();
    }

    public final Set<ApiKey<?>> a() {
        return this.a.keySet();
    }

    /**
     * Each call records one key's result and counts down the pending total in d.
     */
    public final void b(ApiKey<?> key, ConnectionResult result, String message) {
        this.a.put(key, result);
        this.b.put(key, message);
        // The count drops on every call, so the same key reported twice still counts twice.
        this.d--;
        if (!result.isSuccess()) {
            this.e = true;
        }
        // once every key has reported, complete the task: failure if any result was unsuccessful
        if (d == 0) {
            if (e) {
                // The failure carries the map of all results.
                c.setException(new AvailabilityException(this.a));
                return;
            }
            this.c.setResult(this.b);
        }
    }
}
