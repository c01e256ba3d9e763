package id.pritafen.dianpieseshaoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background and tells the listener, on the main thread, whether
 * every one of them was deleted.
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
        boolean success = true;
        for (String path : paths) {
            if (!new File(path).delete()) {
                success = false;
            }
        }

        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onDeleteResult(success);
        }
    }
}
