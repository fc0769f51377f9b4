package si.dormetro.mirrors.objects;

import android.os.AsyncTask;

/**
 * AsyncTask whose tasks run one after another: execute() hands them to the serial executor.
 */
public abstract class AsyncTaskSerial<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
