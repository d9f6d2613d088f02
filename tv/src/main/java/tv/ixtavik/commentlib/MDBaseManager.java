/*
 * Base for the managers: it treats a null or empty activity ID as illegal and can report a message
 * to an MDCallback as an Exception.
 */
package tv.ixtavik.commentlib;

import android.text.TextUtils;

import tv.ixtavik.commentlib.listener.MDCallback;

public abstract class MDBaseManager {
    public boolean isActIdIllegal(String actId) {
        if (TextUtils.isEmpty(actId)) {
            return true;
        }
        return false;
    }

    public void throwException(MDCallback callback, String exceptionStr) {
        callback.onError(new Exception(exceptionStr));
    }

}
