package com.mivorio.dev546104.app969775;

import android.os.AsyncTask;

/**
 * The common type of the track info lookups a screen runs and may cancel; a cancelled task
 * delivers nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
