/*
 * Callback contract: a task reports onSuccess with a result or onError with a message.
 */
package com.eldatia.mintsoftwms.tasks;

public interface TaskListener {
    void onSuccess(String result);
    void onError(String message);
}
