package com.ixlevan.usanews;

import android.os.AsyncTask;

/**
 * Base of the tasks that fetch the info shown in the track info dialog. The screens keep the
 * running task in one field of this type and cancel it; a cancelled task calls nobody.
 */
abstract class TrackInfoTask extends AsyncTask<Object, Void, Object> {
}
