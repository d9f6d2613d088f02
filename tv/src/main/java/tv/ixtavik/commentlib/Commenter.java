/*
 * Runs a live-activity comment client. It validates an account key, logs in, opens an HTTP session
 * and fetches IM settings, then holds a WebSocket on which it subscribes to topics and turns
 * incoming frames into comment or other-message callbacks. The login chain runs strictly in
 * sequence, each step started from the previous step's success callback: validateLicense,
 * startLogin, a login request, fetchImConfig, connectSocket, then onOpen, which authenticates,
 * subscribes and reports success. The fetched version picks one of two wire formats: line-based
 * text frames with PING/PONG for "1.0", or binary packets with a 16-byte header and a
 * server-started heartbeat for any other value. Timers re-report presence every 20 seconds, and
 * one broadcast receiver shared by all instances feeds play-state events into watch-time reports
 * sent at most every 30 seconds.
 */
package tv.ixtavik.commentlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.enums.ReadyState;
import org.java_websocket.framing.PingFrame;
import org.java_websocket.handshake.ServerHandshake;

import tv.ixtavik.commentlib.entity.CommentListEntity;
import tv.ixtavik.commentlib.entity.IMModuleEntity;
import tv.ixtavik.commentlib.entity.MDErrorCode;
import tv.ixtavik.commentlib.entity.MDPlatformUser;
import tv.ixtavik.commentlib.entity.MessageEntity;
import tv.ixtavik.commentlib.entity.MessageVersion;
import tv.ixtavik.commentlib.entity.V1TopicEntity;
import tv.ixtavik.commentlib.entity.V2TopicEntity;
import tv.ixtavik.commentlib.listener.MDCallback;
import tv.ixtavik.commentlib.utils.CommonUtil;
import tv.ixtavik.commentlib.utils.MDForceCoding;

public class Commenter extends MDBaseManager {
    static final String TAG = "Commenter";
    /**
     * Static and read from MDConfig once, when the class loads; validateLicense rereads it while
     * it is still empty, so a key configured after class loading is picked up on the next login.
     */
    private static String accountKey = MDConfig.getAccountKey();
    /**
     * Shared by all instances once any of them passes validation. The shortcut in validateLicense
     * also needs this instance's imToken, so a new instance still sends its own validation
     * request.
     */
    private static boolean licenseVerified = false;
    /**
     * Static address written by fetchImConfig and read by connectSocket, so the most recent
     * configuration fetched by any instance wins.
     */
    private static String socketUrl = "";
    public static final String ACTION_COMMENT = "comment";
    /**
     * The one receiver actually registered with the system across all instances;
     * registerPlayReceiver points its listener at each new instance.
     */
    private static volatile PlayReceiver activePlayReceiver = null;
    /**
     * Counts instances that hold a registration. The receiver is registered when the count rises
     * from 0 and unregistered when it falls back to 0.
     */
    private static AtomicInteger playRegisterNum = new AtomicInteger(0);
    /**
     * Whether this instance is still counted in playRegisterNum.
     */
    private boolean playRegistered = false;

    private Context context;
    private final String activityId;
    private String nick = "";
    private String userId = "";
    private String avatar = "";
    private String token;
    private MDPlatformUser platformUser;
    private String sessionId;
    private JSONObject activityInfo = null;
    private JSONObject userInfo;
    private String imToken;

    /**
     * Set by fetchImConfig to VERSION_1 when the configured version is exactly "1.0" and to
     * VERSION_2 for any other string. It chooses text or binary handling in every send and receive
     * path.
     */
    MessageVersion messageVersion;
    /**
     * Maps a module action such as "comment" or "like" to its topic templates. parseModules builds
     * it before the socket connects, so subscribeModule only reads it once connected.
     */
    private Map<String, IMModuleEntity> moduleMap;
    /**
     * Every text-protocol subscription, one entry per topic, kept so resubscribeTopics can replay
     * them after a reconnect.
     */
    private final List<V1TopicEntity> v1Topics = new ArrayList<>();
    /**
     * Every binary-protocol subscription, one entry per topic and room pair, replayed the same way
     * after a reconnect.
     */
    private final List<V2TopicEntity> v2Topics = new ArrayList<>();

    /**
     * Subscription id for SUB commands. subscribeV1Topic increments it before use, so the first
     * topic sent gets 2, and resubscribeTopics resets it to 1.
     */
    private int topicSeq = 1;
    /**
     * Sequence number written into each binary packet header. Every sender pre-increments it, and
     * replaying topics resets it to 0.
     */
    private int msgSeq;
    /**
     * A body line whose handling threw, kept so onTextMessage can prepend it to the next
     * header-less line; pendingHeader is the MSG line it arrived under.
     */
    private String pendingMessage = "";
    private String pendingHeader;

    /**
     * True from onOpen until closeSocket runs, or until reconnect closes an open socket. onClose
     * schedules a reconnect only while it is true.
     */
    boolean connected;
    /**
     * Set by reconnect so that the next onOpen replays all recorded topics instead of making a
     * fresh comment subscription; closeSocket clears it.
     */
    boolean reconnecting = false;
    /**
     * Set once a session or anonymous login succeeds; onOpen reports presence only after that.
     */
    boolean sessionStarted = false;

    private MessageCallback messageCallback;
    LoginCallback loginCallback;
    private OnSessionListener sessionListener;

    private Timer visitorTimer;
    private TimerTask visitorTask;
    private Timer heartbeatTimer;
    private TimerTask heartbeatTask;
    private Timer pingTimer;
    private TimerTask pingTask;
    /**
     * Background looper for the blocking socket calls (connectBlocking, reconnectBlocking and the
     * delayed reconnect after a close), so they never run on the main thread.
     */
    private HandlerThread workThread;
    Handler workHandler;
    Handler mainHandler = new Handler(Looper.getMainLooper());

    WebSocketClient socket;

    /**
     * Action name sent with watch-time reports, updated from each broadcast's label; the receiver
     * substitutes a default when the label is empty.
     */
    private volatile String playEventAction = "live_watch_time";
    /**
     * Keeps the watch-time total across play-state broadcasts, under playLock so it cannot
     * interleave with playTimeTask. Time between two events counts only when the previous state
     * was -2222. Example: -2222 from -3333 at 0 s; -1111 at 12 s adds 12000 ms; -2222 at 20 s adds
     * nothing; -3333 at 25 s adds 5000 ms. The 17000 ms are then reported as 17 seconds and the
     * total is cleared.
     */
    private PlayReceiver.PlayListener playListener = new PlayReceiver.PlayListener() {
        @Override
        public void onPlayState(final int state, String playEventAction, String playUrl) {
            synchronized (playLock) {
                long currentTick = System.currentTimeMillis();
                switch (state) {
                    // Final flush: the running interval is added only if the previous state was
                    // -2222, the periodic task is cancelled, and the total is reported and
                    // cleared.
                    case -3333:
                        //停止
                        if (Commenter.this.playState == -2222) {
                            playTimeMs += (currentTick - lastPlayTick);
                        } else {
                            Log.d(TAG, "Time add denied");
                        }
                        if (mainHandler != null) {
                            mainHandler.removeCallbacks(playTimeTask);
                        }
                        Log.d(TAG, "stop and time = " + playTimeMs);
                        reportPlayTime();
                        playTimeMs = 0;
                        break;
                    // Coming from -3333 starts a new viewing: the periodic report is scheduled 30
                    // seconds ahead and the URL sent as the report label is replaced. Coming from
                    // -1111 adds nothing, so the gap since that event is not counted; lastPlayTick
                    // is reset below so counting resumes from now.
                    case -2222:
                        //播放
                        if (Commenter.this.playState == -2222) {
                            playTimeMs += (currentTick - lastPlayTick);
                        } else if (Commenter.this.playState == -3333) {
                            if (mainHandler != null) {
                                mainHandler.postDelayed(playTimeTask, PLAY_TIME_THRESHOLD_MS);
                            }
                            Log.d(TAG, "before playUrl = " + Commenter.this.playUrl);
                            Commenter.this.playUrl = playUrl;
                            Log.d(TAG, "new playUrl = " + Commenter.this.playUrl);
                        }
                        break;
                    case -1111:
                        //暂停
                        if (Commenter.this.playState == -2222) {
                            playTimeMs += (currentTick - lastPlayTick);
                        } else {
                            Log.d(TAG, "Time add denied");
                        }
                        break;
                }
                // Recorded for every value, including unknown ones such as the receiver's default
                // of -1, so the next event measures its interval from this one.
                Commenter.this.playState = state;
                lastPlayTick = currentTick;
                Commenter.this.playEventAction = playEventAction;
            }
        }
    };
    /**
     * Turns broadcasts into listener calls. It is static and holds only the listener, which lets
     * registerPlayReceiver point the single registered receiver at whichever instance is newest.
     */
    private static class PlayReceiver extends BroadcastReceiver{
        private PlayListener listener;

        public PlayReceiver(PlayListener listener) {
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing state becomes -1. That matches no case in playListener, which then only
            // updates the stored state, tick and action.
            int playState = intent.getIntExtra("play_state", -1);
            String playName = intent.getStringExtra("play_label");
            String playUrl = intent.getStringExtra("play_url");
            if(TextUtils.isEmpty(playName)){
                playName = "live_watch_time";
            }
            if (listener != null) {
                listener.onPlayState(playState, playName, playUrl);
            }
        }

        interface PlayListener {
            void onPlayState(int state, String playName, String playUrl);
        }
    }

    /**
     * Only the first instance's receiver is ever registered; later instances leave theirs unused
     * and install their listener on the active one instead.
     */
    private final PlayReceiver playReceiver = new PlayReceiver(playListener);
    private static final long PLAY_TIME_THRESHOLD_MS = 30000;
    /**
     * Every 30 seconds until a -3333 event removes it, this adds the elapsed play time when the
     * state is -2222, reports the total and starts a fresh window. When the state is -1111 it
     * reports the time counted before that event. It re-posts itself on every run, whatever the
     * state.
     */
    private final Runnable playTimeTask = new Runnable() {
        @Override
        public void run() {
            synchronized (playLock) {
                long currentTick = System.currentTimeMillis();
                if (playState == -2222) {
                    //播放
                    playTimeMs += (currentTick - lastPlayTick);
                    //当前播放时间超过阈值(30s)则通知上报
                    if (playTimeMs + 200 > PLAY_TIME_THRESHOLD_MS) {
                        playTimeMs = PLAY_TIME_THRESHOLD_MS;
                    }
                    reportPlayTime();
                } else if (playState == -1111) {
                    //暂停
                    //当前播放时间超过阈值(30s)则通知上报
                    if (playTimeMs + 200 > PLAY_TIME_THRESHOLD_MS) {
                        playTimeMs = PLAY_TIME_THRESHOLD_MS;
                    }
                    reportPlayTime();
                }
                // Starting the next window here keeps the time just reported from being counted
                // again by the next event or run.
                lastPlayTick = currentTick;
                playTimeMs = 0;
                mainHandler.postDelayed(this, PLAY_TIME_THRESHOLD_MS);
            }
        }
    };
    /**
     * Milliseconds counted since the last report; both the listener and playTimeTask change it
     * under playLock.
     */
    private volatile long playTimeMs = 0;
    /**
     * Zero-length array used only as a monitor for the play-time fields.
     */
    private final byte[] playLock = new byte[0];
    /**
     * Starts at -3333 so that the first -2222 event schedules playTimeTask.
     */
    private int playState = -3333;
    private long lastPlayTick = -1;
    private String playUrl = "";

    /**
     * Starts the work thread and joins the shared play receiver, which calls getApplicationContext
     * on context, so context must be non-null. Each constructed instance adds one to the shared
     * count, and only unsubscribe or destroy takes it back.
     */
    public Commenter(Context context) {
        activityId = MDConfig.getActivityId();
        this.context = context;
        workThread = new HandlerThread("comment_work");
        workThread.start();
        workHandler = new Handler(workThread.getLooper());
        registerPlayReceiver();
    }

    /**
     * Fails at once when no account key is set, and skips the network when the license is already
     * verified and this instance has an imToken. Otherwise it posts the key and the activity id.
     * Only errcode 1000 marks the license verified, builds imToken through CommonUtil and reports
     * success. Any other code reports an error carrying the server's msg, and an unparsable reply
     * or failed request also reports an error. fetchImConfig later sends the imToken made here.
     */
    private synchronized void validateLicense(final Callback callback) {
        if (TextUtils.isEmpty(accountKey)) {
            accountKey = MDConfig.getAccountKey();
        }

        if (TextUtils.isEmpty(accountKey)) {
            Log.e(TAG, "未设置License许可证!");
            if (callback != null) {
                callback.onError(new Exception("未设置License许可证!"));
            }
            return;
        }
        if (licenseVerified && imToken != null){
            callback.onSuccess("");
            return;
        }

        // A failed put is only handled; the request still goes out with whatever fields were set.
        JSONObject body = new JSONObject();
        try {
            body.put("act_id", activityId);
            body.put("license", accountKey);
            body.put("client_version", "1.1.166962595");
            body.put("type", 1);
        } catch (JSONException e) {
            MDExceptionHandler.getInstance().handleException(e);
        }
        RequestHttp.postHttpRequest(RequestHttp.IM_VALIDATE, body, new RequestHttp.HttpRequestCallback() {
            @Override
            public void requestSuccess(JSONObject jsonObject) {
                try {
                    int errCode = jsonObject.getInt("errcode");
                    if (errCode == 1000){
                        licenseVerified = true;
                        String time = CommonUtil.getData();
                        imToken = CommonUtil.encrypt("1.1.166962595" ,time);
                        callback.onSuccess("");
                    }else {
                        if (callback != null){
                            callback.onError(new Exception("验证License许可证失败："+jsonObject.optString("msg")));
                        }
                    }
                } catch (JSONException e) {
                    if (callback != null){
                        callback.onError(new Exception("验证License许可证失败！"));
                    }
                }
            }

            @Override
            public void requestFailed(Exception e) {
                if (callback != null){
                    callback.onError(new Exception("验证License许可证失败："+e.getMessage()));
                }
            }
        });
    }

    /**
     * Posts the message to the activity's comment endpoint. On errcode 1000 it also records an
     * interact event with action "comment" and the message as label, then hands the reply's data
     * string to the callback. Other codes pass the server's msg as the error, and transport
     * failures pass through unchanged.
     */
    private void sendComment(final String message, final Callback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("message", message);
        } catch (Exception e) {
            MDExceptionHandler.getInstance().handleException(e);
        }
        RequestHttp.postHttpRequest(String.format(RequestHttp.SEND_COMMENT, activityId), body, new RequestHttp.HttpRequestCallback() {
            @Override
            public void requestSuccess(JSONObject jsonObject) {
                int errCode = jsonObject.optInt("errcode");
                if (errCode == 1000) {
                    reportInteract(ACTION_COMMENT, message);
                    if (callback != null) {
                        callback.onSuccess(jsonObject.optString("data"));
                    }
                } else {
                    if (callback != null) {
                        callback.onError(new Exception(jsonObject.optString("msg")));
                    }
                }
            }

            @Override
            public void requestFailed(Exception e) {
                if (callback != null) {
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Delivers login failures on the main thread, whichever thread the failure came from. An
     * exception thrown by the callback is only logged, so it cannot escape into the main looper.
     */
    private void notifyLoginFailed(Exception e) {
        final Exception exception = e;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (loginCallback != null) {
                        loginCallback.onLoginFailed(exception);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onLoginFailed:" + e.getMessage());
                }
            }
        });
    }

    /**
     * Reports socket and send errors to the message callback on the calling thread, as
     * MDErrorCode's text for the code, followed by ":" and the detail when one is given. Example:
     * code 3002 with detail "timeout" gives that code's text plus ":timeout". Nothing is reported
     * until subscribe has set a callback.
     */
    private void notifyError(int errorCode, String msg) {
        if (messageCallback == null) {
            return;
        }
        StringBuilder error = new StringBuilder(MDErrorCode.getCodeString(errorCode));
        if (!TextUtils.isEmpty(msg)) {
            error.append(":").append(msg);
        }
        messageCallback.onError(errorCode, error.toString());
    }

    /**
     * Picks the login route in a fixed priority: a platform user wins; otherwise a non-empty token
     * opens a session directly; otherwise an anonymous login runs. Later steps need activity info,
     * so it is fetched first when not cached, and a failed fetch or an unparsable reply ends the
     * chain through notifyLoginFailed.
     */
    final void startLogin() {
        if (activityInfo != null) {
            if (platformUser != null) {
                thirdPartyLogin();
            } else {
                if (token != null && !"".equals(token)) {
                    startSession();
                } else {
                    anonymousLogin();
                }
            }
        } else {
            MDActivityManager.getInstance().activityInfo(new MDCallback() {
                @Override
                public void onSuccess(Object data) {
                    try {
                        activityInfo = new JSONObject(data.toString());
                        if (platformUser != null) {
                            thirdPartyLogin();
                        } else {
                            if (token != null && !"".equals(token)) {
                                startSession();
                            } else {
                                anonymousLogin();
                            }
                        }
                    } catch (JSONException e) {
                        notifyLoginFailed(e);
                    }
                }

                @Override
                public void onError(Exception e) {
                    notifyLoginFailed(e);
                }
            });
        }
    }

    /**
     * Clears cookies so that the login starts with no earlier identity. On errcode 1000 it keeps
     * the returned user id and token and continues with startSession; every other outcome fails
     * the login.
     */
    private void thirdPartyLogin() {
        // 清空cookie，以第三方用户重新登录
        RequestHttp.clearCookie();
        JSONObject body = new JSONObject();
        try {
            body.put("type", platformUser.getType().getName());
            body.put("user_id", platformUser.getUserOpenId());
            body.put("act_id", activityId);
            body.put("nick", nick);
            body.put("avatar", avatar);
            body.put("phone", platformUser.getPhone());
            // 30 * 1000 * 60 * 60 = 108,000,000 still fits in an int before the final 24L widens
            // the product to long: 2,592,000,000 ms, or 30 days, added to now and then sent in
            // seconds.
            long expire = System.currentTimeMillis() + 30 * 1000 * 60 * 60 * 24L;
            body.put("expire", expire / 1000);
        } catch (JSONException e) {
            MDExceptionHandler.getInstance().handleException(e);
        }
        RequestHttp.postHttpRequest(RequestHttp.THIRD_LOGIN, body, new RequestHttp.HttpRequestCallback() {
            @Override
            public void requestSuccess(JSONObject jsonObject) {
                try {
                    int errCode = jsonObject.getInt("errcode");
                    if (errCode == 1000) {
                        userId = jsonObject.getString("user_id");
                        token = jsonObject.getString("token");
                        startSession();
                    } else {
                        String msg = jsonObject.getString("msg");
                        notifyLoginFailed(new Exception("第三方登录失败：" + msg));
                    }
                } catch (JSONException e) {
                    MDExceptionHandler.getInstance().handleException(e);
                    notifyLoginFailed(new Exception("第三方登录数据解析失败！"));
                }
            }

            @Override
            public void requestFailed(Exception e) {
                notifyLoginFailed(new Exception("第三方登录失败：" + e.getMessage()));
            }
        });
    }

    /**
     * Opens the session with fixed client details. On errcode 1000 it stores the session id and
     * user object and takes userId from the user's hash_id. It then notifies the session listener
     * before marking the session started, starts the presence timer and fetches the IM config.
     */
    private void startSession() {
        JSONObject body = new JSONObject();
        try {
            body.put("screen_resolution", "1920x1080");
            body.put("language", "zh");
            body.put("from_label", "direct");
            body.put("from_value", "");
            body.put("page", "/activity/" + activityId);
            body.put("source", 6);
        } catch (JSONException e) {
            MDExceptionHandler.getInstance().handleException(e);
        }
        RequestHttp.postHttpRequest(String.format(RequestHttp.START_SESSION, activityId), body, new RequestHttp.HttpRequestCallback() {
            @Override
            public void requestSuccess(JSONObject jsonObject) {
                try {
                    int errCode = jsonObject.getInt("errcode");
                    if (errCode == 1000) {
                        sessionId = jsonObject.getString("session_id");
                        userInfo = jsonObject.getJSONObject("user");
                        userId = userInfo.getString("hash_id");
                        if (sessionListener != null) {
                            sessionListener.onSession();
                        }
                        sessionStarted = true;
                        startVisitorTimer();
                        fetchImConfig();
                    } else {
                        String msg = jsonObject.getString("msg");
                        notifyLoginFailed(new Exception("Session登录失败：" + msg));
                    }
                } catch (JSONException e) {
                    notifyLoginFailed(new Exception("Session数据解析失败！"));
                }
            }

            @Override
            public void requestFailed(Exception e) {
                notifyLoginFailed(new Exception("Session登录失败：" + e.getMessage()));
            }
        });
    }

    /**
     * Also called by reportOnline for re-login, so it checks activity info itself. It sends the
     * same client details as startSession, nested under session_data. On success it stores the
     * token, session id and user, takes userId from the user's "id" rather than hash_id, and
     * continues exactly as startSession does.
     */
    private void anonymousLogin() {
        if (activityInfo == null) {
            notifyLoginFailed(new Exception("未获取到频道信息!"));
            return;
        }
        //登录前先清空cookie
        RequestHttp.clearCookie();
        JSONObject body = new JSONObject();
        try {
            JSONObject sessionData = new JSONObject();
            sessionData.put("screen_resolution", "1920x1080");
            sessionData.put("language", "zh");
            sessionData.put("from_label", "direct");
            sessionData.put("from_value", "");
            sessionData.put("page", "/activity/" + activityId);
            sessionData.put("source", 6);
            body.put("nick", nick);
            body.put("session_data", sessionData);
            body.put("avatar", avatar == null ? "" : avatar);
        } catch (JSONException e) {
            MDExceptionHandler.getInstance().handleException(e);
        }
        RequestHttp.postHttpRequest(String.format(RequestHttp.ANONYMOUS_LOGIN, activityId), body, new RequestHttp.HttpRequestCallback() {
            @Override
            public void requestSuccess(JSONObject jsonObject) {
                try {
                    int errCode = jsonObject.getInt("errcode");
                    if (errCode == 1000) {
                        userInfo = jsonObject.getJSONObject("user");
                        token = jsonObject.getString("token");
                        sessionId = jsonObject.getString("session_id");
                        userId = jsonObject.getJSONObject("user").getString("id");
                        if (sessionListener != null) {
                            sessionListener.onSession();
                        }
                        sessionStarted = true;
                        startVisitorTimer();
                        fetchImConfig();
                    } else {
                        String msg = jsonObject.getString("msg");
                        notifyLoginFailed(new Exception("匿名登录失败：" + msg));
                    }
                } catch (JSONException e) {
                    notifyLoginFailed(new Exception("匿名登录数据解析失败！"));
                }
            }

            @Override
            public void requestFailed(Exception e) {
                notifyLoginFailed(new Exception("匿名登录失败：" + e.getMessage()));
            }
        });
    }

    /**
     * Runs on the visitor timer's thread every 20 seconds. It returns when activity info is
     * missing, and a null or incomplete userInfo only stops the remaining fields from being added
     * before the request is sent. A reply with errcode 6406 or 6403 starts a new login of the same
     * kind, platform or anonymous; on success that login restarts the timer and the IM connection.
     * Transport failures are ignored.
     */
    final void reportOnline() {
        if (activityInfo == null) {
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("device", "mobile");
            body.put("page", "/activity/" + activityId);
            body.put("session_id", getSessionId());
            body.put("visitor_id", userInfo.getInt("id") + "");
            body.put("avator", userInfo.getString("avatar"));
            body.put("name", userInfo.getString("nick"));
        } catch (Exception e) {
            MDExceptionHandler.getInstance().handleException(e);
        }
        RequestHttp.postHttpRequest(String.format(RequestHttp.KEEP_ALIVE_URL, activityId), body, new RequestHttp.HttpRequestCallback() {
            @Override
            public void requestSuccess(JSONObject jsonObject) {
                int errCode = jsonObject.optInt("errcode");
                //返回这两个错误码时重新登录
                if (errCode == 6406 || errCode == 6403) {
                    if (platformUser == null) {
                        anonymousLogin();
                    } else {
                        thirdPartyLogin();
                    }
                }
            }

            @Override
            public void requestFailed(Exception e) {
            }
        });
    }

    /**
     * Replaces any running timer, so repeated logins keep a single presence loop; the first report
     * comes 20 seconds after start.
     */
    private void startVisitorTimer() {
        stopVisitorTimer();
        visitorTimer = new Timer();
        visitorTask = new TimerTask() {
            @Override
            public void run() {
                reportOnline();
            }
        };
        visitorTimer.schedule(visitorTask, 20000, 20000);
    }

    private void stopVisitorTimer() {
        if (visitorTimer != null) {
            visitorTimer.cancel();
            visitorTimer = null;
        }
        if (visitorTask != null) {
            visitorTask.cancel();
            visitorTask = null;
        }
    }

    /**
     * Started, and restarted, by each op-8 binary packet. Every 30 seconds, starting 30 seconds
     * in, it sends a header-only packet with version 1 and op 2, checking on each tick that the
     * version is still VERSION_2.
     */
    private void startHeartbeat() {
        stopHeartbeat();
        heartbeatTimer = new Timer();
        heartbeatTask = new TimerTask() {
            @Override
            public void run() {
                if (messageVersion == MessageVersion.VERSION_2) {
                    Log.i(TAG, "send HeartBeat");
                    sendPacket("", 1, 2, ++msgSeq);
                }
            }
        };
        heartbeatTimer.schedule(heartbeatTask, 30000, 30000);
    }

    private void stopHeartbeat() {
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
        if (heartbeatTask != null) {
            heartbeatTask.cancel();
            heartbeatTask = null;
        }
    }

    /**
     * Skipped when activity info was never fetched. Success clears only userInfo; the token and
     * session id are kept.
     */
    private void logout() {
        if (activityInfo == null) {
            return;
        }
        RequestHttp.postHttpRequest(String.format(RequestHttp.LOGOUT, activityId), null, new RequestHttp.HttpRequestCallback() {
            @Override
            public void requestSuccess(JSONObject jsonObject) {
                userInfo = null;
            }

            @Override
            public void requestFailed(Exception e) {

            }
        });
    }

    //im server
    private void fetchImConfig() {
        // Requests the IM configuration with imToken. On errcode 1000 it picks the message
        // version, stores the socket address, builds the module map and connects. Any exception
        // while reading the config, such as a missing key or bad modules, fails the login.
        RequestHttp.getHttpRequest(String.format(RequestHttp.IM_CONFIG, activityId), imToken, new RequestHttp.HttpRequestCallback() {
            @Override
            public void requestSuccess(JSONObject jsonObject) {
                try {
                    int errCode = jsonObject.getInt("errcode");
                    if (errCode == 1000) {
                        JSONObject config = jsonObject.getJSONObject("config");
                        String version = config.getString("version");
                        messageVersion = version.equals("1.0") ? MessageVersion.VERSION_1 : MessageVersion.VERSION_2;
                        socketUrl = config.getString("address");
                        JSONArray modules = config.getJSONArray("modules");
                        parseModules(modules);
                        connectSocket();
                    } else {
                        String msg = jsonObject.getString("msg");
                        notifyLoginFailed(new Exception("获取im配置数据失败：" + msg));
                    }
                } catch (Exception e) {
                    notifyLoginFailed(new Exception("获取im配置数据解析失败！"));
                }
            }

            @Override
            public void requestFailed(Exception e) {
                notifyLoginFailed(new Exception("获取im配置数据失败：" + e.getMessage()));
            }
        });
    }

    /**
     * Closing the previous socket first clears connected, so that socket's onClose does not
     * schedule a reconnect against the new one. An unparsable address is only handled, leaving url
     * null. The client carries fixed Origin and Connection headers, and the connect itself is
     * queued on the work thread.
     */
    private void connectSocket() {
        closeSocket();
        URI url = null;
        try {
            url = new URI(socketUrl);
        } catch (URISyntaxException e) {
            MDExceptionHandler.getInstance().handleException(e);
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("Origin", "http://livestream.example");
        headers.put("Connection", "Upgrade");
        socket = new WebSocketClient(url, headers) {
            @Override
            public PingFrame onPreparePing(WebSocket conn) {
                return super.onPreparePing(conn);
            }

            @Override
            public void onMessage(String message) {
                Log.i(TAG, "收到的消息：" + message);
                if (messageVersion == MessageVersion.VERSION_1) {
                    onTextMessage(message);
                }
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                super.onMessage(bytes);
                if (messageVersion == MessageVersion.VERSION_2) {
                    // Copies only the bytes between the buffer's position and limit.
                    byte[] data = new byte[bytes.limit() - bytes.position()];
                    bytes.get(data);
                    onBinaryMessage(data);
                }
            }

            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                // Checks the field, not this callback's own client, so an open event that arrives
                // after closeSocket has cleared the field is ignored.
                if (socket == null || !socket.isOpen()) {
                    return;
                }
                connected = true;
                // The authentication frame goes first so the subscriptions below follow it on the
                // same connection. After a reconnect all recorded topics are replayed; otherwise
                // only the comment module is subscribed, and the append methods add other modules
                // later.
                sendAuthFrame();
                if (reconnecting) {
                    resubscribeTopics();
                } else {
                    subscribeModule(ACTION_COMMENT, "", "");
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (loginCallback != null) {
                                loginCallback.onLoginSuccess("OK");
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "onLoginSuccess:" + e.getMessage());
                        }
                    }
                });
                // Presence is reported right away once a session exists, rather than waiting for
                // the first 20-second tick.
                if (sessionStarted) {
                    reportOnline();
                }
                // Only the text protocol sends client PINGs; the binary heartbeat waits for an
                // op-8 packet from the server.
                if (messageVersion == MessageVersion.VERSION_1) {
                    startPing();
                }
            }

            @Override
            public void onClosing(int code, String reason, boolean remote) {
                super.onClosing(code, reason, remote);
            }

            @Override
            public void onClose(int i, String s, boolean b) {
                Log.e(TAG, "onClosed:" + s);
                // A reconnect is scheduled only for a socket that had opened and was not closed
                // through closeSocket or by reconnect() while open. It runs one second later on
                // the work thread.
                if (connected) {
                    workHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Commenter.this.reconnect();
                        }
                    }, 1000);
                }
            }

            @Override
            public void onError(Exception e) {
                Log.e(TAG, "onError:" + e.getMessage());
                // Only reported as 3002; reconnecting depends on onClose alone.
                notifyError(3002, e.getMessage());
            }
        };
        // The connect blocks, so it runs on the work thread and is skipped when already connected.
        // setConnectionLostTimeout(0) turns off the library's own lost-connection checks, leaving
        // liveness to the PING timer or the heartbeat. An interrupted wait fails the login.
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!isConnected()) {
                        socket.setConnectionLostTimeout(0);
                        socket.connectBlocking();
                    }
                } catch (InterruptedException e) {
                    MDExceptionHandler.getInstance().handleException(e);
                    notifyLoginFailed(e);
                }
            }
        });
    }

    /**
     * VERSION_1 sends a fixed CONNECT line. VERSION_2 sends an op-7 packet with the synthesized
     * cookie as access token and the act_info id as room id; a missing act_info key is only
     * handled, and the packet is sent with the fields set so far.
     */
    final void sendAuthFrame() {
        if (messageVersion == MessageVersion.VERSION_1) {
            String auth = "CONNECT {\"lang\":\"node\",\"version\":\"0.6.8\",\"verbose\":false,\"pedantic\":false}\n";
            try {
                socket.send(auth);
            } catch (Exception e) {
                MDExceptionHandler.getInstance().handleException(e);
                notifyError(3001, e.getMessage());
            }
        } else if (messageVersion == MessageVersion.VERSION_2) {
            String cookie = RequestHttp.synthetizeCookie();
            JSONObject body = new JSONObject();
            try {
                body.put("access_token", cookie);
                body.put("room_id", activityInfo.getJSONObject("act_info").getInt("id") + "");
                body.put("platform", "mobile");
                body.put("name", nick);
                body.put("avatar", avatar);
                body.put("events", new JSONArray());
                body.put("extra", "");
            } catch (JSONException e) {
                MDExceptionHandler.getInstance().handleException(e);
            }
            sendPacket(body.toString(), 1, 7, ++msgSeq);
        }
    }

    /**
     * Records the topic with a fresh sid, replacing an existing entry so the list holds one entry
     * per topic, then sends the SUB line. Example: the first call after login moves topicSeq from
     * 1 to 2 and sends "SUB t 2"; subscribing t again replaces the entry with sid 3 and sends
     * again. A send failure is reported as 3001, but the topic stays recorded for replay.
     */
    private void subscribeV1Topic(String topic) {
        topicSeq++;
        int index = -1;
        for (int i = 0; i < v1Topics.size(); i++) {
            if (v1Topics.get(i).getTopic().equals(topic)) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            v1Topics.set(index, new V1TopicEntity(topic, topicSeq));
        } else {
            v1Topics.add(new V1TopicEntity(topic, topicSeq));
        }
        String cmd = "SUB " + topic + " " + topicSeq + "\n";
        try {
            socket.send(cmd);
        } catch (Exception e) {
            MDExceptionHandler.getInstance().handleException(e);
            notifyError(3001, e.getMessage());
        }
    }

    /**
     * Records each topic and room pair once, but sends the packet on every call. The op-18 body
     * holds the cookie, the room id and a one-element event list.
     */
    private void subscribeV2Topic(String topic, String id) {
        boolean isContain = false;
        for (int i = 0; i < v2Topics.size(); i++) {
            V2TopicEntity entity = v2Topics.get(i);
            if (entity.getTopic().equals(topic) && entity.getId().equals(id)) {
                isContain = true;
                break;
            }
        }
        if (!isContain) {
            v2Topics.add(new V2TopicEntity(topic, id));
        }
        JSONArray events = new JSONArray();
        events.put(topic);
        JSONObject body = new JSONObject();
        try {
            body.put("access_token", RequestHttp.synthetizeCookie());
            body.put("room_id", id);
            body.put("events", events);
        } catch (JSONException e) {
            MDExceptionHandler.getInstance().handleException(e);
        }
        sendPacket(body.toString(), 1, 18, ++msgSeq);
    }

    /**
     * Copies and then clears each list before replaying, because the subscribe methods add every
     * topic back. Numbering restarts, so three text topics come back with sids 2, 3 and 4 and
     * binary packets restart at sequence 1. An empty list returns early and leaves its counter
     * alone.
     */
    final void resubscribeTopics() {
        if (messageVersion == MessageVersion.VERSION_1) {
            if (v1Topics.size() == 0) {
                return;
            }
            topicSeq = 1;
            List<V1TopicEntity> topics = new ArrayList<>(v1Topics);
            v1Topics.clear();
            for (int i = 0; i < topics.size(); i++) {
                subscribeV1Topic(topics.get(i).getTopic());
            }
        } else if (messageVersion == MessageVersion.VERSION_2) {
            if (v2Topics.size() == 0) {
                return;
            }
            msgSeq = 0;
            List<V2TopicEntity> topics = new ArrayList<>(v2Topics);
            v2Topics.clear();
            for (int i = 0; i < topics.size(); i++) {
                V2TopicEntity entity = topics.get(i);
                subscribeV2Topic(entity.getTopic(), entity.getId());
            }
        }
    }

    /**
     * Drops the request while the socket is not open, so append calls made before the connection
     * completes have no effect and are not recorded for replay. An unknown action or a module
     * without topics is ignored as well. VERSION_1 fills the placeholders in each template;
     * VERSION_2 sends the template as is, with the room taken from hashId, else streamId, else the
     * act_info id.
     */
    private void subscribeModule(String action, String hashId, String streamId) {
        if (!isConnected()) {
            return;
        }
        IMModuleEntity moduleEntity = moduleMap.get(action);
        if (moduleEntity == null || moduleEntity.getTopics() == null)
            return;
        if (messageVersion == MessageVersion.VERSION_1) {
            for (String topic : moduleEntity.getTopics()) {
                // Example: with activityId "abc" and act_info id 42, the template
                // "x.(act_id).(act_info_id)" becomes "x.abc.42"; a missing id becomes 0.
                String v1Topic = topic.replace("(act_id)", activityId).replace("(act_info_id)", activityInfo.optJSONObject("act_info").optInt("id") + "");
                if (!TextUtils.isEmpty(hashId)) {
                    v1Topic = v1Topic.replace("(redpacket_hash_id)", hashId);
                }
                if (!TextUtils.isEmpty(streamId)) {
                    v1Topic = v1Topic.replace("(stream)", streamId);
                }
                subscribeV1Topic(v1Topic);
            }
        } else if (messageVersion == MessageVersion.VERSION_2) {
            for (String topic : moduleEntity.getTopics()) {
                if (!TextUtils.isEmpty(hashId)) {
                    subscribeV2Topic(topic, hashId);
                } else if (!TextUtils.isEmpty(streamId)) {
                    subscribeV2Topic(topic, streamId);
                } else {
                    subscribeV2Topic(topic, activityInfo.optJSONObject("act_info").optInt("id") + "");
                }
            }
        }
    }

    /**
     * A frame whose trimmed text is just PONG is ignored, and just PING is answered with PONG. Any
     * other frame is read line by line: a MSG line becomes the header for the next line, INFO
     * lines are skipped, and the header is cleared after each body. When no message callback is
     * set, the rest of the frame is abandoned.
     */
    final void onTextMessage(String message) {
        try {
            String msgs = message.trim();
            if ("PONG".equals(msgs)) {
                return;
            }
            if ("PING".equals(msgs)) {
                if (socket == null) {
                    return;
                }
                try {
                    socket.send("PONG" + "\n");
                } catch (Exception e) {
                    MDExceptionHandler.getInstance().handleException(e);
                    notifyError(3001, e.getMessage());
                }
                return;
            }
            // getBytes and InputStreamReader both use the default charset, so the text survives
            // the round trip used only to split it into lines.
            ByteArrayInputStream byteStream = new ByteArrayInputStream(message.getBytes());
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(byteStream));

            String messageHeader = null;
            String messageLine;
            while ((messageLine = bufferedReader.readLine()) != null) {
                // A line without a header matters only as the continuation of a pending body;
                // otherwise it is dropped.
                if (messageHeader == null) {
                    if (messageLine.startsWith("MSG")) {
                        messageHeader = messageLine;
                        continue;
                    } else if (messageLine.startsWith("INFO")) {
                        continue;
                    } else if (pendingMessage == null || "".equals(pendingMessage)) {
                        continue;
                    }
                    // 与上次未能处理的内容拼接后再处理，沿用其消息头
                    messageHeader = pendingHeader;
                    String messageBody = pendingMessage + messageLine.trim();
                    try {
                        if (messageCallback == null) {
                            return;
                        }
                        if (isCommentMessage(messageHeader, messageBody)) {
                            MessageEntity messageEntity = parseMessageEntity(messageBody);
                            dispatchCommentMessage(messageEntity, messageBody);
                        } else {
                            dispatchOtherMessage(messageBody, messageHeader);
                        }
                    } catch (Exception e) {
                        MDExceptionHandler.getInstance().handleException(e);
                    } finally {
                        pendingMessage = "";
                    }
                } else {
                    // A body counts as a comment only if it is a txt_msg on this activity's
                    // comment topic; everything else goes to dispatchOtherMessage.
                    String messageBody = messageLine;
                    try {
                        if (messageCallback == null) {
                            return;
                        }
                        if (isCommentMessage(messageHeader, messageBody)) {
                            MessageEntity messageEntity = parseMessageEntity(messageBody);
                            dispatchCommentMessage(messageEntity, messageBody);
                        } else {
                            dispatchOtherMessage(messageBody, messageHeader);
                        }
                    } catch (Exception e) {
                        // 处理失败时保留，与后续内容拼接
                        pendingMessage = messageBody.trim();
                        pendingHeader = messageHeader;
                    }
                }
                // Each MSG header applies to exactly one following line.
                messageHeader = null;
            }
        } catch (IOException e) {
            MDExceptionHandler.getInstance().handleException(e);
        }
    }

    /**
     * Walks the frame packet by packet using each length field. Op 8 restarts the heartbeat. An
     * op-9 body is itself a run of packets, each with its own 16-byte header, whose bodies are
     * decoded and passed to handleImJson. Other ops are skipped by their length. Example: a
     * 112-byte op-9 packet holding inner packets of 40 and 56 bytes gives count 96 and inner
     * offsets 0 and 40. Any exception abandons the rest of the frame.
     */
    private void onBinaryMessage(byte[] msg) {
        try {
            int offset = 0;
            int totalLength = msg.length;
            int packetLength, op;
            while (totalLength > offset) {
                packetLength = readPacketLength(msg, offset);
                op = readPacketOp(msg, offset);
                if (op == 8) {
                    startHeartbeat();
                } else if (op == 9) {
                    byte[] body = readPacketBody(msg, packetLength, offset);
                    if (body != null) {
                        int count = packetLength - 16;
                        int currentOffset = 0;
                        int currentLength;
                        byte[] currentBody;
                        while (count > currentOffset) {
                            currentLength = readPacketLength(body, currentOffset);
                            currentBody = readPacketBody(body, currentLength, currentOffset);
                            // Decoded with the default charset and trimmed before JSON parsing.
                            String bodyStr = new String(currentBody).trim();
                            handleImJson(bodyStr);
                            currentOffset += currentLength;
                        }
                    }
                }
                offset += packetLength;
            }
        } catch (Exception e) {
            MDExceptionHandler.getInstance().handleException(e);
        }
    }

    /**
     * Needs action, type, event and action_data; if any is missing, the message is dropped with a
     * handled exception. It copies type into type_v2, then for the known types copies top-level
     * fields into action_data only where absent, so values already in action_data win. A top-level
     * field that a known type needs but that is missing also drops the message.
     */
    private void handleImJson(String data) {
        try {
            JSONObject body = new JSONObject(data);
            String action = body.getString("action");
            String type = body.getString("type");
            String event = body.getString("event");
            JSONObject actionData = body.getJSONObject("action_data");
            actionData.put("type_v2", type);
            switch (type) {
                case "MD:TxtMsg":
                    //留言
                    if (!actionData.has("message")) {
                        actionData.put("message", body.getString("content"));
                    }
                    break;
                case "MD:ImgMsg":
                    //图片
                    if (!actionData.has("message")) {
                        actionData.put("message", body.getString("image_url"));
                    }
                    break;
                case "MD:FileMsg":
                    //文件
                    if (!actionData.has("url")) {
                        actionData.put("url", body.getString("url"));
                    }
                    if (!actionData.has("size")) {
                        actionData.put("size", body.getString("size"));
                    }
                    if (!actionData.has("name")) {
                        actionData.put("name", body.getString("name"));
                    }
                    break;
                case "MD:VideoMsg":
                    //视频
                    if (!actionData.has("video_url")) {
                        actionData.put("video_url", body.getString("video_url"));
                    }
                    if (!actionData.has("name")) {
                        actionData.put("name", body.getString("name"));
                    }
                    if (!actionData.has("video_id")) {
                        actionData.put("video_id", body.getString("video_id"));
                    }
                    if (!actionData.has("duration")) {
                        actionData.put("duration", body.getString("duration"));
                    }
                    if (!actionData.has("thumb_url")) {
                        actionData.put("thumb_url", body.getString("thumb_url"));
                    }
                    break;
                case "MD:VoiceMsg":
                    //语音
                    if (!actionData.has("url")) {
                        actionData.put("url", body.getString("url"));
                    }
                    if (!actionData.has("second")) {
                        actionData.put("second", body.getString("second"));
                    }
                    if (!actionData.has("send_at")) {
                        actionData.put("send_at", body.getString("send_at"));
                    }
                    break;
                case "MD:UserNtf":
                    //入场
                    if (!actionData.has("user_id")) {
                        actionData.put("user_id", body.getString("user_id"));
                    }
                    if (!actionData.has("username")) {
                        actionData.put("username", body.getString("username"));
                    }
                    break;
                case "MD:CmdNtf":
                    //指令
                    if (!actionData.has("action")) {
                        actionData.put("action", body.getString("action"));
                    }
                    break;
                default:
                    break;

            }

            // Actions containing danmu, comment or highlight are rewrapped in the msg_type and
            // content shape that parseMessageEntity reads, and are dispatched as comments without
            // the activity check used for text frames. Everything else goes out as type and data
            // with the event as second argument; for command notifications the cmd value replaces
            // the type.
            JSONObject json = new JSONObject();
            if (action.contains("danmu") || action.contains("comment") || action.contains("highlight")) {
                json.put("msg_type", "txt_msg");
                json.put("service_type", event);
                json.put("action", action);
                json.put("content", actionData);
                MessageEntity messageEntity = parseMessageEntity(json.toString());
                dispatchCommentMessage(messageEntity, json.toString());
            } else {
                json.put("type", action);
                json.put("data", actionData);
                if (type.equals("MD:CmdNtf")) {
                    json.put("type", body.getString("cmd"));
                }
                messageCallback.onOtherMessage(json.toString(), event);
            }
        } catch (JSONException e) {
            MDExceptionHandler.getInstance().handleException(new Exception("解析im数据错误！"));
        }
    }

    /**
     * Drops unparsable entities (null) and those whose content priority is 0.
     */
    private void dispatchCommentMessage(MessageEntity messageEntity, String messageBody) {
        if (messageEntity == null) {
            return;
        }
        if (messageEntity.getContent().getPriority() == 0) {
            return;
        }
        messageCallback.onCommentMessage(messageEntity, messageBody);
    }

    /**
     * Maps a topic header to an action name and reshapes the body, checking the header in order so
     * the first match wins; for example, any header containing "vote" is treated as a vote. Bodies
     * whose type is "comment" are dropped. A body that is not JSON is passed raw under the full
     * header, and a missing field passes the raw body under the action already chosen.
     */
    private void dispatchOtherMessage(String message, String messageHeader) {
        String body = message;
        String action = messageHeader;
        try {
            JSONObject json = new JSONObject(message);
            if (json.has("type") && json.optString("type").equals("comment")) {
                return;
            }
            if (messageHeader.contains("vote")) {
                action = "vote";
                JSONObject result = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("vote_id", json.getInt("vote_id"));
                data.put("vote_name", json.getString("vote_name"));
                result.put("type", json.getInt("type"));
                result.put("data", data);
                body = result.toString();
            } else if (messageHeader.contains("qa_redpack_change")) {
                action = "qa_redpack_change";
                JSONObject result = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("display_qa_redpack", json.getInt("display_qa_redpack"));
                data.put("qa_redpack_title", json.getString("qa_redpack_title"));
                result.put("type", "display");
                result.put("data", data);
                body = result.toString();
            } else if (messageHeader.contains("qa_redpack_result")) {
                action = "qa_redpack_result";
                body = json.toString();
            } else if (messageHeader.contains("qa_redpack_award_result")) {
                action = "qa_redpack_award_result";
                body = json.toString();
            } else if (messageHeader.contains("mududoc")) {
                action = "doc";
                JSONObject result = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("name", json.getString("name"));
                data.put("turn", json.getBoolean("turn"));
                data.put("open", json.getBoolean("open"));
                data.put("download", json.getBoolean("download"));
                result.put("type", json.getString("type"));
                result.put("data", data);
                body = result.toString();
            } else if (messageHeader.contains("stream-event")) {
                action = "stream-event";
                JSONObject result = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("event", json.getInt("event"));
                result.put("type", "event");
                result.put("data", data);
                body = result.toString();
            } else {
                // Example: "MSG a.b.c 3 10" becomes "a.b.c 3 10", splits into "a", "b" and "c 3
                // 10", and gives the action "b"; a header without a dot is used whole.
                String headerStr = messageHeader.replace("MSG ", "");
                String[] items = headerStr.split("\\.");
                action = items.length > 1 ? items[1] : messageHeader;
                body = json.toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        messageCallback.onOtherMessage(body, action);
    }

    /**
     * Replaces any running timer. Every 30 seconds it sends PING while connected and skips the
     * tick otherwise; the server's PONG is ignored in onTextMessage.
     */
    final void startPing() {
        stopPing();
        pingTimer = new Timer();
        pingTask = new TimerTask() {
            @Override
            public void run() {
                if (isConnected()) {
                    Log.i(TAG, "send PING");
                    try {
                        socket.send("PING" + "\n");
                    } catch (Exception e) {
                        MDExceptionHandler.getInstance().handleException(e);
                        notifyError(3001, e.getMessage());
                    }
                }
            }
        };
        pingTimer.schedule(pingTask, 30000, 30000);
    }

    private void stopPing() {
        if (pingTimer != null) {
            pingTimer.cancel();
            pingTimer = null;
        }
        if (pingTask != null) {
            pingTask.cancel();
            pingTask = null;
        }
    }

    /**
     * The flags are cleared before closing, so the onClose this triggers does not reconnect and
     * the next open subscribes afresh. The field is nulled only when close does not throw. The
     * heartbeat and ping timers keep running.
     */
    private void closeSocket() {
        connected = false;
        reconnecting = false;
        if (socket != null) {
            try {
                socket.close();
                socket = null;
            } catch (Exception e) {
                MDExceptionHandler.getInstance().handleException(e);
                notifyError(3004, e.getMessage());
            }
        }
    }

    //--------------helper--------------
    // 包头共16字节：包长(4) 头长(2) 版本(2) 操作码(4) 序号(4)
    private int readPacketLength(byte[] payload, int offset) {
        // Packet length is the first 4 bytes, read big-endian from offset.
        return (int) MDForceCoding.decodeIntBigEndian(payload, offset, 4);
    }

    private int readPacketOp(byte[] payload, int offset) {
        // Op sits at bytes 8 to 11, after length (4), header length (2) and version (2).
        return (int) MDForceCoding.decodeIntBigEndian(payload, offset + 8, 4);
    }

    private byte[] readPacketBody(byte[] payload, int packetLength, int offset) {
        // The body is taken from the fixed 16-byte mark; the header-length field is not read.
        return MDForceCoding.tail(payload, offset + 16, packetLength - 16);
    }

    /**
     * Builds the 16-byte header in front of the body. Example: an empty body gives length 16, a
     * header-only packet; a 100-byte body gives 116. The packet is dropped without notice unless
     * the socket is OPEN.
     */
    private void sendPacket(String body, int version, int op, int seq) {
        int bodyLength = body.getBytes(Charset.defaultCharset()).length;
        int packetLength = bodyLength + 16;
        byte[] dst = new byte[16];
        int offset = MDForceCoding.encodeIntBigEndian(dst, packetLength, 0, 4);
        offset = MDForceCoding.encodeIntBigEndian(dst, 16L, offset, 2);
        offset = MDForceCoding.encodeIntBigEndian(dst, version, offset, 2);
        offset = MDForceCoding.encodeIntBigEndian(dst, op, offset, 4);
        MDForceCoding.encodeIntBigEndian(dst, seq, offset, 4);
        if (socket != null && socket.getReadyState() == ReadyState.OPEN) {
            try {
                socket.send(MDForceCoding.add(dst, body.getBytes()));
            } catch (Exception e) {
                MDExceptionHandler.getInstance().handleException(e);
                notifyError(3001, e.getMessage());
            }
        }
    }

    /**
     * True only when a header is present, the body is JSON whose msg_type is "txt_msg", and the
     * header contains this activity's comment topic. A body without msg_type returns false.
     */
    private boolean isCommentMessage(String header, String body) {
        if (TextUtils.isEmpty(header)) {
            return false;
        }
        String actName = "txt_msg";
        try {
            JSONObject json = new JSONObject(body);
            if (!json.has("msg_type")) {
                return false;
            }
            actName = json.optString("msg_type");
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        //文本消息且来自本活动的留言主题
        if (actName.equals("txt_msg")) {
            return header.contains("mudu.comments." + activityId);
        } else {
            return false;
        }
    }

    /**
     * Returns null for an empty or non-JSON body, which dispatchCommentMessage then drops.
     */
    private MessageEntity parseMessageEntity(String body) {
        if (TextUtils.isEmpty(body)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(body);
            return MessageEntity.jsonToMessageEntity(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void parseModules(JSONArray modules) {
        this.moduleMap = IMModuleEntity.jsonToModuleMap(modules);
    }

    //--------------client api--------------
    public void login(String nick, String avatar, LoginCallback loginCallback) {
        // Identity and callback are stored before validation; every login method shares the chain
        // validateLicense, startLogin and onward, and its failures are posted to the main thread.
        this.nick = nick;
        this.avatar = avatar;
        this.loginCallback = loginCallback;
        validateLicense(new Callback() {
            @Override
            public void onSuccess(String json) {
                startLogin();
            }

            @Override
            public void onError(Exception e) {
                notifyLoginFailed(e);
            }
        });
    }

    /**
     * 第三方用户登录
     *
     * @param platformUser 第三方用户信息
     * @param loginCallback 登录状态回调
     */
    public void loginByPlatformUser(MDPlatformUser platformUser, LoginCallback loginCallback) {
        // platformUser stays set, so later startLogin calls and reportOnline re-logins also take
        // the third-party route. It must be non-null here.
        this.platformUser = platformUser;
        this.nick = platformUser.getNick();
        this.avatar = platformUser.getAvatarUrl();
        this.loginCallback = loginCallback;
        validateLicense(new Callback() {
            @Override
            public void onSuccess(String json) {
                startLogin();
            }

            @Override
            public void onError(Exception e) {
                notifyLoginFailed(e);
            }
        });
    }

    /**
     * 通过token登录
     * @param token 登录token
     * @param loginCallback 登录状态回调
     */
    public void loginByToken(String token, LoginCallback loginCallback) {
        // setToken also hands the token to RequestHttp; with no platform user, a non-empty token
        // makes startLogin open a session directly.
        this.loginCallback = loginCallback;
        setToken(token);
        validateLicense(new Callback() {
            @Override
            public void onSuccess(String json) {
                startLogin();
            }

            @Override
            public void onError(Exception e) {
                notifyLoginFailed(e);
            }
        });
    }

    /**
     * 用户授权登录
     * @param ticket 用户授权登录身份凭证
     * @param loginCallback 登录状态回调
     */
    public void oauth2Login(final String ticket, final LoginCallback loginCallback) {
        // After validation it exchanges the ticket for a token and then continues with startLogin.
        // Failures of that exchange call loginCallback directly instead of posting through
        // notifyLoginFailed.
        this.loginCallback = loginCallback;
        validateLicense(new Callback() {
            @Override
            public void onSuccess(String json) {
                String url = RequestHttp.OAUTH2_LOGIN + "?ticket=" + ticket + "&source=" + "appsdk";
                RequestHttp.getHttpRequest(url, new RequestHttp.HttpRequestCallback() {
                    @Override
                    public void requestSuccess(JSONObject res) {
                        try {
                            String token = res.getString("token");
                            setToken(token);
                            startLogin();
                        } catch (Exception e) {
                            if (loginCallback != null) {
                                loginCallback.onLoginFailed(new Exception("oauth2授权登录失败！"));
                            }
                        }
                    }

                    @Override
                    public void requestFailed(Exception e) {
                        if (loginCallback != null) {
                            loginCallback.onLoginFailed(new Exception("oauth2授权登录失败：" + e.getMessage()));
                        }
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                notifyLoginFailed(e);
            }
        });
    }

    /**
     * 获取留言记录
     *
     * @param page     页码
     * @param listener 结果回调接口
     */
    public void getCommentList(int page, final MDCallback listener) {
        // Needs no login. A reply without errcode counts as -1 and becomes an error whose message
        // is the whole reply; errcode 1000 is parsed into a CommentListEntity.
        String url = String.format(RequestHttp.COMMENT, activityId, page);
        RequestHttp.getHttpRequest(url, new RequestHttp.HttpRequestCallback() {
            @Override
            public void requestSuccess(JSONObject jsonObject) {
                int errorCode = jsonObject.optInt("errcode", -1);
                if (errorCode != 1000) {
                    if (listener != null) {
                        listener.onError(new Exception(jsonObject.toString()));
                    }
                    return;
                }
                CommentListEntity entity = CommentListEntity.jsonToEntity(jsonObject);
                if (listener != null) {
                    listener.onSuccess(entity);
                }
            }

            @Override
            public void requestFailed(Exception e) {
                if (listener != null) {
                    listener.onError(e);
                }
            }
        });
    }

    /**
     * 发布留言
     *
     * @param message  留言内容
     * @param callback 发布状态回调
     */
    public void publish(String message, final Callback callback) {
        // userId stays empty until a login step stores it: from the third-party reply, from the
        // session's hash_id, or from the anonymous user's id.
        if (TextUtils.isEmpty(userId)) {
            if (callback != null) {
                callback.onError(new Exception("未登录！"));
            }
            return;
        }
        sendComment(message, callback);
    }

    /**
     * 获取当前登录用户信息
     */
    public JSONObject getUserInfo() {
        return userInfo;
    }

    /**
     * 获取当前token值
     */
    public String getToken() {
        return token;
    }

    /**
     * 获取当前sessionId值
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * 获取当前session值
     */
    public String getSession() {
        // Read from RequestHttp's shared state, not from this instance.
        return RequestHttp.getSession();
    }

    /**
     * 设置token值
     *
     * @param token token值
     */
    public void setToken(String token) {
        this.token = token;
        RequestHttp.setToken(token);
    }

    /**
     * 订阅IM消息
     *
     * @param callback 消息回调接口
     */
    public void subscribe(MessageCallback callback) {
        // Only stores the callback. Subscriptions are made in onOpen and the append methods, and a
        // replaced callback affects the next frames.
        this.messageCallback = callback;
    }

    /**
     * 订阅点赞
     */
    public void appendLikeTopic() {
        // Each append method names a module action key in moduleMap and takes effect only while
        // the socket is open.
        subscribeModule("like", "", "");
    }

    /**
     * 订阅打赏
     */
    public void appendDonateTopic() {
        subscribeModule("donate", "", "");
    }

    /**
     * 订阅文档
     */
    public void appendDocTopic() {
        subscribeModule("doc", "", "");
    }

    /**
     * 订阅商品
     */
    public void appendCommodityTopic() {
        subscribeModule("commodity", "", "");
    }

    /**
     * 订阅投票
     */
    public void appendVoteTopic() {
        subscribeModule("vote", "", "");
    }

    /**
     * 订阅问卷
     */
    public void appendQuestionaireTopic() {
        subscribeModule("questionaire", "", "");
    }

    /**
     * 订阅答题红包显示
     */
    public void appendDisplayQARedpackTopic() {
        subscribeModule("init_redpack", "", "");
    }

    /**
     * 订阅答题红包兑现
     *
     * @param hashId hashId
     */
    public void appendCashQARedpackTopic(String hashId) {
        // hashId fills the (redpacket_hash_id) placeholder under VERSION_1 or becomes the room id
        // under VERSION_2.
        subscribeModule("cash_redpack", hashId, "");
    }

    /**
     * 订阅答题红包奖励
     *
     * @param hashId hashId
     */
    public void appendAwardQARedpackTopic(String hashId) {
        subscribeModule("award_redpack", hashId, "");
    }

    /**
     * 订阅菜单
     */
    public void appendMenuTopic() {
        subscribeModule("menu", "", "");
    }

    /**
     * 订阅码流事件
     * @param streamId 码流ID
     */
    public void appendSteamEventTopic(String streamId) {
        // streamId fills the (stream) placeholder under VERSION_1 or becomes the room id under
        // VERSION_2.
        subscribeModule("steam_event", "", streamId);
    }

    /**
     * 连接状态
     */
    public boolean isConnected() {
        // Checks the underlying connection of the current client.
        return socket != null && socket.getConnection().isOpen();
    }

    /**
     * 重连
     */
    public void reconnect() {
        Log.i(TAG, "reconnect");
        // Set even when there is no socket, so whichever open comes next replays the recorded
        // topics. The blocking reconnect runs on the work thread, and failures are reported as
        // 3003.
        reconnecting = true;
        if (socket == null) {
            return;
        }
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (socket != null) {
                        // Closing an open socket here must not schedule another reconnect.
                        if (socket.isOpen()) {
                            connected = false;
                        }
                        socket.reconnectBlocking();
                    }
                } catch (Exception e) {
                    MDExceptionHandler.getInstance().handleException(e);
                    notifyError(3003, e.getMessage());
                }
            }
        });
    }

    /**
     * 退订IM消息
     */
    public void unsubscribe() {
        // Also removes this instance from the play-receiver count and, as a stop event does, sends
        // any watch time still pending and ends the periodic report.
        closeSocket();
        unregisterPlayReceiver();
        playListener.onPlayState(-3333, playEventAction, playUrl);
    }

    /**
     * 结束本场活动，清除所有订阅
     */
    public void close() {
        // Stops the three timers, forgets all topics and drops loginCallback, but leaves the
        // socket open; unsubscribe or destroy closes it. Logout is sent only when activity info is
        // known.
        logout();
        stopVisitorTimer();
        stopHeartbeat();
        stopPing();
        v1Topics.clear();
        v2Topics.clear();
        loginCallback = null;
    }

    /**
     * 销毁
     */
    public void destroy() {
        // Handlers and context are cleared last because unsubscribe still uses mainHandler to
        // cancel the play task and context to unregister the receiver. imToken is cleared so that
        // a later validation cannot take the shortcut.
        close();
        unsubscribe();
        imToken = null;
        closeSocket();
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
            mainHandler = null;
        }
        if (workHandler != null) {
            workHandler.removeCallbacksAndMessages(null);
            workHandler = null;
        }
        if (workThread != null) {
            workThread.getLooper().quit();
            workThread = null;
        }
        context = null;
    }

    //--------------callback api--------------
    public void setOnSessionListener(OnSessionListener listener) {
        // Called from the session and anonymous login successes, before sessionStarted is set.
        this.sessionListener = listener;
    }

    public void removeListener() {
        this.sessionListener = null;
    }

    /**
     * Called with playLock held. It needs activity info, clamps totals within 200 ms of the
     * threshold to 30000, and rounds up to whole seconds. Example: 4001 ms gives ceil(4.001) = 5
     * seconds, while 0 ms gives 0 and sends nothing.
     */
    private void reportPlayTime() {
        if (activityInfo == null) {
            return;
        }
        if(playTimeMs + 200 > PLAY_TIME_THRESHOLD_MS){
            playTimeMs = PLAY_TIME_THRESHOLD_MS;
        }
        final int second = (int) Math.ceil(playTimeMs * 1.0f / 1000);
        Log.i(TAG, "send play time playState = " + playState  + " playTime = " + second);
        if (second <= 0) {
            Log.i(TAG, "stop post playTime playTime = " + second);
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("category", "video");
            body.put("action", playEventAction);
            body.put("value", second);
            body.put("label", playUrl);
            body.put("session_id", getSessionId());
            body.put("page", "/activity/" + activityId);
        } catch (Exception e) {
            MDExceptionHandler.getInstance().handleException(e);
        }
        RequestHttp.postHttpRequest(String.format(RequestHttp.PAGE_EVENT_PATH, activityId), body, new RequestHttp.HttpRequestCallback() {
            @Override
            public void requestSuccess(JSONObject jsonObject) {
                Log.i(TAG, "post play time result = " + jsonObject.toString());
            }

            @Override
            public void requestFailed(Exception e) {
                Log.i(TAG, "post play time failed exception");
            }
        });
    }

    /**
     * Fire-and-forget event with page_view_id 0 and value 1; the reply is ignored.
     */
    private void reportInteract(String action, String label) {
        JSONObject body = new JSONObject();
        try {
            body.put("action", action);
            body.put("category", "interact");
            body.put("label", label);
            body.put("page", "/activity/" + activityId);
            body.put("page_view_id", 0);
            body.put("session_id", getSessionId());
            body.put("value", 1);
        } catch (JSONException e) {
            MDExceptionHandler.getInstance().handleException(e);
        }
        RequestHttp.postHttpRequest(String.format(RequestHttp.PAGE_EVENT_PATH, activityId), body, new RequestHttp.HttpRequestCallback() {
            @Override
            public void requestSuccess(JSONObject jsonObject) {

            }

            @Override
            public void requestFailed(Exception e) {

            }
        });
    }
    //--------------callback interface--------------
    public interface Callback {
        void onSuccess(String json);

        void onError(Exception e);
    }

    public interface LoginCallback {
        void onLoginSuccess(String message);

        void onLoginFailed(Exception e);
    }

    public interface MessageCallback {
        /**
         * Receives the parsed entity together with the JSON text it was built from.
         */
        void onCommentMessage(MessageEntity entity, String json);

        /**
         * The second argument is the action name derived by dispatchOtherMessage for text frames,
         * or the packet's event for binary frames.
         */
        void onOtherMessage(String data, String event);

        void onError(int errorCode, String error);
    }

    public interface OnSessionListener {
        void onSession();
    }

    /**
     * All instances share one broadcast registration through a static count. Only the first call
     * registers, and that receiver stays registered until the count returns to 0, whichever
     * instance unregisters last; it reports to the newest instance. Each constructor adds one and
     * the first unsubscribe removes it.
     */
    private synchronized void registerPlayReceiver(){
        if(playRegisterNum.get() == 0){
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("play_state_action");
            // From API 33 on, the receiver is registered as not exported, so only broadcasts from
            // this app reach it. The application context keeps the registration from being tied to
            // an activity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.getApplicationContext().registerReceiver(playReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.getApplicationContext().registerReceiver(playReceiver, intentFilter);
            }
            activePlayReceiver = playReceiver;
            Log.i(TAG,"register playReceiver");
        }else {
            activePlayReceiver.listener = playListener;
            Log.e(TAG,"don't have to register playReceiver because you have registered");
        }
        playRegisterNum.incrementAndGet();
        playRegistered = true;
        Log.i(TAG, "mPlayRegisterNum = " + playRegisterNum.get());
    }

    private synchronized void unregisterPlayReceiver(){
        // An instance leaves the count once, so unsubscribe followed by destroy removes only one.
        if (!playRegistered) {
            return;
        }
        playRegistered = false;
        playRegisterNum.decrementAndGet();
        Log.i(TAG, "mPlayRegisterNum = " + playRegisterNum.get());
        // When the last holder leaves, the listener is cleared before unregistering so late
        // broadcasts reach no instance. This instance's application context is used even when
        // another instance registered the receiver.
        if(playRegisterNum.get() == 0 && activePlayReceiver != null){
            Log.i(TAG,"unRegister playReceiver");
            try {
                activePlayReceiver.listener = null;
                context.getApplicationContext().unregisterReceiver(activePlayReceiver);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }finally {
                activePlayReceiver = null;
            }
        }else {
            Log.e(TAG,"don't have to unRegister playReceiver because you still have commenter");
        }
    }
}
