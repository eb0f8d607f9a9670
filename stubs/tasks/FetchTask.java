// Stand-in for the unidentified SDK's remote-config fetch task (R8 left it as tasks.FetchTask): an
// AsyncTask with the called member. It fetches nothing.
package tasks;

import android.os.AsyncTask;

import callbacks.TaskCallback;

public class FetchTask extends AsyncTask<String, Void, Object> {
    public TaskCallback callback;

    @Override
    protected Object doInBackground(String... urls) {
        return null;
    }
}
