/*
 * Runs one page-loading job in two phases over a shared AsyncTaskPageData. The data's background
 * callback runs on the worker thread, then the same data object goes to its post-execute callback
 * on the main thread. The stored priority is only applied when syncThreadPriority is called, and
 * it affects whichever thread calls it.
 */
package com.solvero.launcher3;

import android.os.AsyncTask;

class AppsCustomizeAsyncTask extends AsyncTask<AsyncTaskPageData, Void, AsyncTaskPageData> {
    int page;
    int threadPriority;
    AsyncTaskPageData.Type dataType;

    AppsCustomizeAsyncTask(int page, AsyncTaskPageData.Type dataType) {
        this.page = page;
        this.threadPriority = android.os.Process.THREAD_PRIORITY_DEFAULT;
        this.dataType = dataType;
    }

    @Override
    protected AsyncTaskPageData doInBackground(AsyncTaskPageData... params) {
        // Exactly one data object is expected; any other count skips the callbacks.
        if (params.length != 1) return null;

        AsyncTaskPageData data = params[0];
        AsyncTaskCallback loadThreadCallback = data.doInBackgroundCallback;
        loadThreadCallback.run(this, data);
        return data;
    }

    @Override
    protected void onPostExecute(AsyncTaskPageData result) {
        AsyncTaskCallback mainThreadCallback = result.postExecuteCallback;
        mainThreadCallback.run(this, result);
    }

    /**
     * Only records the value; nothing changes until syncThreadPriority runs.
     */
    void setThreadPriority(int p) {
        threadPriority = p;
    }

    void syncThreadPriority() {
        // Applies to the calling thread, so it must be called from inside the background callback
        // to affect the worker.
        android.os.Process.setThreadPriority(threadPriority);
    }
}
