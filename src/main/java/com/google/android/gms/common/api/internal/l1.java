package com.google.android.gms.common.api.internal;

import java.util.Map;
import java.util.Set;

public final class l1 {
    private b.d.a_2<b_2<?>, com.google.android.gms.common.a_2> a;
    private b.d.a_2<b_2<?>, String> b;
    private c.a.a.a.e.g<Map<b_2<?>, String>> c;
    private int d;
    private boolean e;

    public final Set<b_2<?>> a() {
        return this.a.keySet();
    }

    /**
     * Each call records one key's result and counts down the pending total in d.
     */
    public final void b(b_2<?> key, com.google.android.gms.common.a_2 result, String message) {
        this.a.put(key, result);
        this.b.put(key, message);
        // The count drops on every call, so the same key reported twice still counts twice.
        this.d--;
        if (!result.o()) {
            this.e = true;
        }
        // once every key has reported, complete the task: failure if any result was unsuccessful
        if (d == 0) {
            if (e) {
                // The failure carries the map of all results.
                c.b(new com.google.android.gms.common.api.c_2(this.a));
                return;
            }
            this.c.c(this.b);
        }
    }
}
