/*
 * Callback run by AppsCustomizeAsyncTask with the task and its page data.
 */
package com.solvero.launcher3;

interface AsyncTaskCallback {
    void run(AppsCustomizeAsyncTask task, AsyncTaskPageData data);
}
