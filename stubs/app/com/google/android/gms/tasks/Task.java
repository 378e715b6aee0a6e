/*
 * Stand-in for Play services' Task, with only what BoloFlow calls: a result or a failure that is
 * handed to the listeners on the main thread, whether they were added before or after it came.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<OnSuccessListener<? super T>> ok = new ArrayList<>();
    private final List<OnFailureListener> bad = new ArrayList<>();
    private boolean done;
    private T result;
    private Exception error;

    /** Completes the task with a result, or with a failure when error is not null. */
    public synchronized void complete(T result, Exception error) {
        if (done) return;
        done = true; this.result = result; this.error = error;
        for (OnSuccessListener<? super T> l : ok) deliver(l, null);
        for (OnFailureListener l : bad) deliver(null, l);
    }

    public synchronized Task<T> addOnSuccessListener(OnSuccessListener<? super T> l) {
        if (done) deliver(l, null); else ok.add(l);
        return this;
    }

    public synchronized Task<T> addOnFailureListener(OnFailureListener l) {
        if (done) deliver(null, l); else bad.add(l);
        return this;
    }

    private void deliver(OnSuccessListener<? super T> s, OnFailureListener f) {
        main.post(() -> {
            if (s != null && error == null) s.onSuccess(result);
            if (f != null && error != null) f.onFailure(error);
        });
    }
}
