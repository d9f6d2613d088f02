/*
 * Posts a JSON body of message, user, user_id and avatar to url through RequestHttp and reduces
 * every outcome to one string for the callback. A reply with errcode 1000 gives "OK", any other
 * reply gives the service's msg text, and a failed request or body build gives the exception's
 * toString.
 */
package tv.ixtavik.commentlib;

import org.json.JSONException;
import org.json.JSONObject;

public class SendComment {

    public interface Callback {
        void onResponse(String response);
    }

    /**
     * Posts the comment; cb gets "OK" on errcode 1000, otherwise the error's text.
     */
    public static void sendCommentRequest(String url, String message, String user, String userId, String avatarUrl, final Callback cb) {
        try {
            JSONObject param = new JSONObject();
            param.put("message", message);
            param.put("user", user);
            param.put("user_id", userId);
            param.put("avatar", avatarUrl);
            RequestHttp.postHttpRequest(url, param, new RequestHttp.HttpRequestCallback() {
                @Override
                public void requestSuccess(JSONObject jsonObject) {
                    // optInt yields 0 when errcode is absent, so such a reply takes the error
                    // branch, and optString then yields "" if msg is also absent.
                    if (jsonObject.optInt("errcode") == 1000) {
                        cb.onResponse("OK");
                    } else {
                        cb.onResponse(jsonObject.optString("msg"));
                    }
                }

                @Override
                public void requestFailed(Exception e) {
                    e.printStackTrace();
                    cb.onResponse(e.toString());
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            cb.onResponse(e.toString());
        }
    }
}
