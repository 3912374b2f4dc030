package com.drarevio.svip;

import android.os.AsyncTask;

class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface FileDeleteCallback {
        void onDeleteFinished(boolean successful);
    }

    FileDeleteTask(FileDeleteCallback callback) {
        // placeholder
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return Boolean.FALSE; // placeholder
    }
}
