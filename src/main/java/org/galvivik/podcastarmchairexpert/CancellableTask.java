package org.galvivik.podcastarmchairexpert;

import android.os.AsyncTask;

/**
 * Base class of the background lookups a screen or service keeps in a field so it can abort
 * them. Holders only call {@link AsyncTask#cancel(boolean)}; subclasses check isCancelled() in
 * doInBackground and get onCancelled() instead of onPostExecute() once cancelled.
 */
public abstract class CancellableTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
