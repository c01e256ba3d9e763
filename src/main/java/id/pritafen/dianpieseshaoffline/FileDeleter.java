/*
 * Runs one File.delete off the main thread. Only the first path given to execute is used, and a
 * null listener is allowed.
 */
package id.pritafen.dianpieseshaoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given path in the background and tells the listener, on the main thread, whether
 * it was deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteListener {
        void onDeleteResult(boolean success);
    }

    private final DeleteListener listener;

    public FileDeleter(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // delete returns false when nothing exists at the path or a directory is not empty.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onDeleteResult(success);
        }
    }
}
