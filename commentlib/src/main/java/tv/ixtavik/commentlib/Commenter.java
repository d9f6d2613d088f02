/*
 * Joins an anonymous user to one numbered channel's comments: it logs in over HTTP, receives
 * comments from a NATS subject, and posts new ones to an HTTP endpoint. login starts a session,
 * then sends the nickname and avatar; that reply stores the userId that pubilsh needs. login also
 * starts a repeating keep-alive. connectToChannel opens the NATS connection on a background
 * thread, and it must finish before startSubscribe, which reads nc directly. The keep-alive loop
 * runs until close clears its handler.
 */
package tv.ixtavik.commentlib;

import android.os.Handler;
import android.os.Looper;

import io.nats.client.AsyncSubscription;
import io.nats.client.Connection;
import io.nats.client.Nats;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class Commenter {
    private String subject;
    private Connection nc;
    private AsyncSubscription subscription;
    private String sendCommentUrl;
    private String user;
    private String userId;
    private JSONObject userInfoJson;
    private Handler keepaliveHandler;
    private String avatarUrl;
    private int channelId;

    /**
     * Every HTTP URL below is this host with a path appended, so the value needs a trailing slash.
     */
    private static final String host = System.getProperty("commentlib.legacy_host", "https://streaming.example/");
    private static final String sendComment = host + "activity/%d/setcomment";
    private static final String serverUrl = System.getProperty("commentlib.nats_url", "tcp://messager.streaming.example:4222");
    private static final String startSessionUrl = host + "user/api/start_session";
    private static final String setUserInfoUrl = host + "user/api/login_by_anonymous";
    private static final String keepAliveUrl = host + "user/api/keep_alive";

    public interface IConnectCallback {
        void handle(String err);
    }

    public interface IMessageCallback {
        void handle(String msg, String sub);
    }

    public Commenter(int id, String localUserId) {
        channelId = id;
        // For id 7 the subject is "comment-7", the NATS subject that startSubscribe listens on,
        // and sendCommentUrl becomes host + "activity/7/setcomment".
        subject = String.format("comment-%d", id);
        sendCommentUrl = String.format(sendComment, id);
        user = localUserId;
        avatarUrl = "";
    }

    /**
     * The url becomes the avatar sent by setUserInfo. cb gets "OK" on the main looper only after
     * both the session and the user-info requests succeed; otherwise it gets the server's msg or
     * the exception text.
     */
    public void login(String url, final SendComment.Callback cb) {
        avatarUrl = url;
        startSession(new Runnable() {
            @Override
            public void run() {
                cb.onResponse("OK");
            }
        }, cb);
    }

    public void connectToChannel(final IConnectCallback cb) {
        // new Handler() binds to the caller's Looper, so this must be called from a thread that
        // has one. cb then runs on that thread, with null on success or the exception text on
        // failure.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Nats.connect blocks until it connects or throws, which is why it runs on its
                    // own thread.
                    nc = Nats.connect(serverUrl);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            cb.handle(null);
                        }
                    });
                } catch (final Exception e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            cb.handle(e.toString());
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Returns null on success or the exception text on failure. Any earlier subscription is
     * dropped first, so only one handler gets messages. If connectToChannel has not finished, nc
     * is null and the caught NullPointerException is returned as text.
     */
    public String startSubscribe(final IMessageCallback cb) {
        try {
            if (subscription != null) {
                subscription.unsubscribe();
            }
            subscription = nc.subscribe(subject, m -> {
                // The bytes are decoded with the platform default charset. cb runs on whatever
                // thread the NATS client delivers on, since nothing here posts it to a Handler.
                cb.handle(new String(m.getData()), m.getSubject());
            });

            return null;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return e.toString();
        } catch (NullPointerException e) {
            e.printStackTrace();
            return e.toString();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return e.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return e.toString();
        }
    }

    public void pubilsh(String message, SendComment.Callback cb) {
        // userId is set only by a successful setUserInfo, so publishing before login completes
        // reports "Uninitialized" and sends no request.
        if (userId == null) {
            cb.onResponse("Uninitialized");
        } else {
            SendComment.sendCommentRequest(sendCommentUrl, message, user, userId, avatarUrl, cb);
        }
    }

    public void unsubscribe() {
        if (subscription != null) {
            try {
                // subscription is cleared only if unsubscribe succeeds; after an IOException the
                // field keeps the old subscription.
                subscription.unsubscribe();
                subscription = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isConnected() {
        // Before connectToChannel has finished, nc is null and this returns false.
        if (nc != null && !nc.isClosed()) {
            return true;
        }
        return false;
    }

    public void close() {
        // The keep-alive runnable reschedules only while keepaliveHandler is non-null, so an
        // already posted run still sends one more request and then stops. This neither
        // unsubscribes nor closes the NATS connection.
        keepaliveHandler = null;
    }

    public JSONObject getUserInfo() {
        return userInfoJson;
    }

    @Override
    protected void finalize() {
        // close and unsubscribe leave the connection open; it is closed only here, when the
        // collector finalizes this object.
        if (nc != null && !nc.isClosed()) {
            nc.close();
        }
    }

    private void startSession(final Runnable successCallback, final SendComment.Callback exceptionCallback) {
        RequestHttp.clearCookie();
        RequestHttp.getHttpRequest(startSessionUrl, new RequestHttp.HttpRequestCallback() {
            @Override
            public void requestSuccess(JSONObject jsonObject) {
                try {
                    int errcode = jsonObject.getInt("errcode");
                    // Only errcode 1000 goes on to set user info and start keep-alive. Any other
                    // value gives the server's msg to the callback.
                    if (errcode == 1000) {
                        setUserInfo(successCallback, exceptionCallback);
                        // keepAlive starts as soon as the user-info request is sent, not after it
                        // succeeds, so the loop runs even if that request fails. Its new Handler()
                        // binds to this callback's thread, which therefore needs a Looper.
                        keepAlive();
                    } else {
                        exceptionCallback.onResponse(jsonObject.optString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A missing or non-integer errcode lands here and reports the exception text.
                    exceptionCallback.onResponse(e.toString());
                }
            }

            @Override
            public void requestFailed(Exception e) {
                e.printStackTrace();
                exceptionCallback.onResponse(e.toString());
            }
        });
    }

    private void setUserInfo(final Runnable successCallback, final SendComment.Callback exceptionCallback) {

        try {
            JSONObject param = new JSONObject();
            param.put("nick", user);
            // A null url from login omits the avatar key, but an empty string is still sent.
            if (avatarUrl != null)
                param.put("avatar", avatarUrl);
            RequestHttp.postHttpRequest(setUserInfoUrl, param, new RequestHttp.HttpRequestCallback() {

                @Override
                public void requestSuccess(JSONObject jsonObject) {
                    try {
                        int errcode = jsonObject.getInt("errcode");
                        if (errcode == 1000) {
                            // The whole "user" object is kept for getUserInfo, and its string "id"
                            // becomes the userId that pubilsh requires.
                            userInfoJson = jsonObject.getJSONObject("user");
                            userId = jsonObject.getJSONObject("user").getString("id");

                            //回调主线程Handler
                            Handler handler = new Handler(Looper.getMainLooper());
                            // Only success is posted to the main looper; the failure branches call
                            // exceptionCallback directly on the request callback's thread.
                            handler.post(successCallback);
                        } else if (exceptionCallback != null) {
                            exceptionCallback.onResponse(jsonObject.optString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (exceptionCallback != null)
                            exceptionCallback.onResponse(e.toString());
                    }
                }

                @Override
                public void requestFailed(Exception e) {
                    e.printStackTrace();
                    if (exceptionCallback != null)
                        exceptionCallback.onResponse(e.toString());
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            exceptionCallback.onResponse(e.toString());
        }
    }

    private void keepAlive() {
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one. Each run posts one keep-alive request, then reschedules itself 20000 ms (20 s)
        // later for as long as keepaliveHandler is non-null. A loop from an earlier login is
        // removed first, so only one runs.
        if (keepaliveHandler != null) {
            keepaliveHandler.removeCallbacksAndMessages(null);
        }
        keepaliveHandler = new Handler();
        final JSONObject param = new JSONObject();
        // Channel 7 gives current_page "ACTIVITY.7".
        final String value = String.format("ACTIVITY.%d", channelId);
        try {
            param.put("current_page", value);
        } catch (JSONException ignored) {
        }

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Both the response and any failure are ignored, so a failing keep-alive does not
                // stop the loop.
                RequestHttp.postHttpRequest(keepAliveUrl, param, new RequestHttp.HttpRequestCallback() {
                    @Override
                    public void requestSuccess(JSONObject jsonObject) {
                        //do nothing
                    }

                    @Override
                    public void requestFailed(Exception e) {
                        //do nothing
                    }
                });
                if (keepaliveHandler != null) {
                    keepaliveHandler.postDelayed(this, 20000);
                }
            }
        };
        // The first keep-alive is sent 20 s after login, not immediately.
        keepaliveHandler.postDelayed(runnable, 20000);
    }

}
