/*
 * Maps the IM error codes 3001 to 3004 to Chinese descriptions of send, internal, reconnect and
 * close errors. Any other code gets the unknown-error text.
 */
package tv.ixtavik.commentlib.entity;

/**
 * 错误码
 */
public class MDErrorCode {


    /**
     * 错误码文字
     *
     * @param code 错误码
     * @return 错误描述
     */
    public static String getCodeString(int code) {
        String res;
        switch (code) {
            case 3001:
                res = "im发送错误";
                break;
            case 3002:
                res = "im内部错误";
                break;
            case 3003:
                res = "im重连错误";
                break;
            case 3004:
                res = "im关闭错误";
                break;
            default:
                res = "未知错误";
        }
        return res;
    }
}
