// Stand-in for Google Play services tasks (com.google.android.gms.tasks), served only inside an
// AAR: a result that completes once, with the listeners the project adds. A listener added to a
// finished task runs at once; the others run when it completes.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private boolean complete;
    private TResult result;
    private Exception exception;
    private final List<OnCompleteListener<TResult>> listeners = new ArrayList<>();

    Task() {
    }

    public boolean isComplete() {
        return complete;
    }

    /** No task of this stand-in is ever canceled. */
    public boolean isCanceled() {
        return false;
    }

    public boolean isSuccessful() {
        return complete && exception == null;
    }

    public TResult getResult() {
        if (!complete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (exception != null) {
            // A failure comes out wrapped in a plain RuntimeException, unlike Play services, which
            // throws RuntimeExecutionException.
            throw new RuntimeException(exception);
        }
        return result;
    }

    public Exception getException() {
        return exception;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        if (complete) {
            // Listeners run at once on the calling thread, here and in complete, unlike Play
            // services, which posts listeners given no executor to the main thread.
            listener.onComplete(this);
        } else {
            listeners.add(listener);
        }
        return this;
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        return addOnCompleteListener(new OnCompleteListener<TResult>() {
            @Override
            public void onComplete(Task<TResult> task) {
                if (task.isSuccessful()) {
                    listener.onSuccess(task.result);
                }
            }
        });
    }

    public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
        return addOnCompleteListener(new OnCompleteListener<TResult>() {
            @Override
            public void onComplete(Task<TResult> task) {
                if (task.exception != null) {
                    listener.onFailure(task.exception);
                }
            }
        });
    }

    void complete(TResult result, Exception exception) {
        if (complete) {
            throw new IllegalStateException("Task is already complete");
        }
        this.result = result;
        this.exception = exception;
        complete = true;
        for (OnCompleteListener<TResult> listener : listeners) {
            listener.onComplete(this);
        }
        listeners.clear();
    }
}
