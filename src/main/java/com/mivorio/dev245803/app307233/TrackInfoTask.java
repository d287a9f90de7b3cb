package com.mivorio.dev245803.app307233;

import android.os.AsyncTask;

/**
 * A background lookup of a track's information for the track info dialog. The screens keep the
 * running one under this type so they can cancel it; a cancelled task calls back no one.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
