package com.garvavan.dev.dangdut.koplo.karaoke;

import android.os.AsyncTask;

/**
 * A lookup for the track info dialog: a track's tags (AssetInfoTask, UrlInfoTask) or its stream's
 * status (StreamInfoTask). The screens keep the running one as a TrackInfoTask to cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
