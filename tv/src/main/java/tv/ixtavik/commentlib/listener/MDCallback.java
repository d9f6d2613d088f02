/*
 * Receives a request's untyped result, or the exception that ended it.
 */
package tv.ixtavik.commentlib.listener;

/**
 * 请求结果回调
 */
public interface MDCallback {
    void onSuccess(Object result);

    void onError(Exception error);
}
