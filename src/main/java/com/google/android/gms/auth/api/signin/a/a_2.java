package com.google.android.gms.auth.api.signin.a;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.concurrent.GuardedBy;

import org.json.JSONException;

public class a_2 {
    @GuardedBy("sLk")
    private static a_2 b;
    private static final Lock a = new ReentrantLock();
    private final Lock c = new ReentrantLock();
    @GuardedBy("mLk")
    private final SharedPreferences d;

    a_2(Context context) {
        this.d = context.getSharedPreferences("com.google.android.gms.signin", 0);
    }

    /**
     * Lazily creates one shared instance under the static lock. It holds the application context
     * so an activity is not retained.
     */
    public static a_2 a(Context context) {
        Preconditions.checkNotNull(context);
        a.lock();
        try {
            if (b == null) {
                b = new a_2(context.getApplicationContext());
            }
            a_2 storage = b;
            return storage;
        } finally {
            a.unlock();
        }
    }

    // Builds a preference key of the form "prefix:value".
    private static final String d(String prefix, String value) {
        // The capacity is the exact final length; String.valueOf makes a null value count as
        // "null".
        return new StringBuilder((prefix.length() + 1) + String.valueOf(value).length()).append(prefix).append(":").append(value).toString();
    }

    public GoogleSignInAccount b() {
        // The default entry holds an id; the account JSON is stored under "googleSignInAccount:"
        // plus that id.
        String storedString = c("defaultGoogleSignInAccount");
        if (!TextUtils.isEmpty(storedString)) {
            String storedString2 = c(d("googleSignInAccount", storedString));
            if (storedString2 != null) {
                GoogleSignInAccount googleSignInAccount = null;
                try {
                    // A null return here means the JSON could not be parsed.
                    googleSignInAccount = GoogleSignInAccount.zab(storedString2);
                } catch (JSONException e) {
                    // an unreadable cached account is treated as absent
                }
                return googleSignInAccount;
            }
        }
        return null;
    }

    protected final String c(String key) {
        this.c.lock();
        try {
            // Missing keys give null.
            String string = this.d.getString(key, null);
            return string;
        } finally {
            this.c.unlock();
        }
    }
}
