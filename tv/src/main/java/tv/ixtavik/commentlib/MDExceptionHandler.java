/*
 * Logs any exception at error level under Commenter.TAG through one shared instance;
 * String.valueOf turns a null message into "null" text.
 */
package tv.ixtavik.commentlib;

import android.util.Log;

/**
 * 异常处理：记录到日志
 */
public class MDExceptionHandler {
    private static final MDExceptionHandler instance = new MDExceptionHandler();

    public static MDExceptionHandler getInstance() {
        return instance;
    }

    public void handleException(Exception e) {
        Log.e(Commenter.TAG, String.valueOf(e.getMessage()), e);
    }
}
