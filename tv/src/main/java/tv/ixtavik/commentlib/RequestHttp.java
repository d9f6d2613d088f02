/*
 * Sends GET and POST requests on a cached thread pool and posts the parsed JSON reply, or the
 * failure, back through a Handler. Each request carries the stored session and token cookies, plus
 * a User-Agent built from MDConfig's account key. A 200 reply refreshes those cookies from its
 * Set-Cookie headers before the body is read and parsed. Cookie state is static and shared by all
 * callers, so setToken, clearCookie and any 200 reply change what every later request sends. The
 * URL constants are path templates that callers fill with String.format.
 */
package tv.ixtavik.commentlib;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ixtavik.commentlib.utils.CommonUtil;

public class RequestHttp {

    /**
     * These hold whole Set-Cookie header values and keep them until a later 200 reply or
     * clearCookie replaces them.
     */
    private static String sessionCookie;
    private static String tokenCookie;

    /**
     * Built with no Looper argument, so it binds to the looper of the thread that first loads this
     * class, and callbacks run on that thread.
     */
    final static Handler mainHandler = new Handler();
    /**
     * In a cached pool each request runs on an idle thread or a new one, with no upper bound on
     * the thread count.
     */
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();

    ///////////IM///////////
    public static final String IM_VALIDATE = BuildConfig.HOST_V2 + "v2/admin/view/im_validate";
    public static final String IM_CONFIG = BuildConfig.HOST_V2 + "v2/admin/view/im_config?act_id=%s";

    public static final String LIST_LIVE_PATH = BuildConfig.HOST + "activity/v1/watch/%s/list_live/addr"; //列表式拉流
    public static final String LIVE_PATH = BuildConfig.HOST + "activity/v1/%s/videos";
    /**
     * Takes two arguments in order: the activity ID, then an integer page index for %d.
     */
    public static final String COMMENT = BuildConfig.HOST + "comments/api/activities/%s/comments?page_index=%d";
    public static final String CHANNEL_INFO = BuildConfig.HOST_V2 + "v2/micro-act/view/base_info?act_id=%s";
    public static final String START_SESSION = BuildConfig.HOST + "user/api/session/start/%s";
    public static final String ANONYMOUS_LOGIN = BuildConfig.HOST + "user/api/login/anonymous?act_id=%s";
    public static final String OAUTH2_LOGIN = BuildConfig.HOST_V2 + "v2/oauth2/authorize";
    public static final String THIRD_LOGIN = BuildConfig.HOST + "user/api/login_by_other";
    public static final String KEEP_ALIVE_URL = BuildConfig.HOST + "m/api/visitor-event-tracking/v1/activity/visitor/page_online?act_id=%s";
    public static final String PAGE_EVENT_PATH = BuildConfig.HOST + "m/api/visitor-event-tracking/v1/activity/visitor/page_event?act_id=%s";
    public static final String LOGOUT = BuildConfig.HOST + "user/api/logout/%s";
    public static final String SEND_COMMENT = BuildConfig.HOST + "comments/api/activities/%s/comment";


    /**
     * 发送POST请求(JSONObject)
     */
    public static void postHttpRequest(String urlStr, JSONObject postData, HttpRequestCallback requestCallback) {
        // A null postData sends no body, but Content-Type and output mode are still set.
        sendRequest("POST", urlStr, postData, requestCallback);
    }

    /**
     * 校验许可证后发送GET请求
     */
    public static void getHttpRequest(String urlStr, String key, HttpRequestCallback requestCallback) {
        // A key that fails CommonUtil.checkKey is reported at once on the caller's thread, not
        // through mainHandler.
        if (!CommonUtil.checkKey(key)) {
            requestCallback.requestFailed(new Exception("许可证错误！"));
            return;
        }
        sendRequest("GET", urlStr, null, requestCallback);
    }

    /**
     * 发送GET请求(String urlStr)
     */
    public static void getHttpRequest(String urlStr, HttpRequestCallback requestCallback) {
        sendRequest("GET", urlStr, null, requestCallback);
    }

    /**
     * 发送请求（POST、GET），结果在主线程回调
     */
    private static void sendRequest(final String method, final String url, final JSONObject postData, final HttpRequestCallback callback) {
        // Connecting, reading and parsing all happen on a pool thread; only the callback call is
        // posted back.
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    URL httpUrl = new URL(url);
                    HttpURLConnection httpConn = (HttpURLConnection) httpUrl.openConnection();
                    //设置请求方式
                    httpConn.setRequestMethod(method);
                    //设置请求超时
                    httpConn.setConnectTimeout(5000);

                    // synthetizeCookie returns null when neither cookie is stored, and then no
                    // Cookie header is sent.
                    if (synthetizeCookie() != null) {
                        httpConn.setRequestProperty("Cookie", synthetizeCookie());
                    }
                    // The account key is read on every request, so a change to it affects later
                    // requests.
                    String ua = String.format("ExampleAndroid Key/%s SDK/comment Version/%s", MDConfig.getAccountKey(), BuildConfig.VERSION_NAME);
                    httpConn.setRequestProperty("User-Agent", ua);
                    if ("POST".equals(method)) {
                        httpConn.setRequestProperty("Content-Type", "application/json");
                        //post请求，需要该项参数
                        httpConn.setDoOutput(true);
                        // 有数据的时候才去写数据
                        if (postData != null) {
                            httpConn.setRequestProperty("Content-Length", postData.toString());
                            // 将目标写入到连接的输出流
                            OutputStreamWriter out = new OutputStreamWriter(httpConn.getOutputStream());
                            out.write(postData.toString());
                            out.flush();
                            out.close();
                        }
                    }
                    // getResponseCode sends the request and waits for the reply. Only exactly 200
                    // counts as success, so 201 or 204 also go to requestFailed.
                    final int status = httpConn.getResponseCode();
                    if (status == 200) {
                        // Cookies are saved before the body is read, so they are kept even if the
                        // body then fails to parse.
                        storeCookies(httpConn);
                        String result = readStream(httpConn.getInputStream());
                        // A body that is not a JSON object throws JSONException, which is caught
                        // below and reported as a failure.
                        final JSONObject jsonObject = new JSONObject(result);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.requestSuccess(jsonObject);
                            }
                        });
                    } else {
                        // The error body is not read, so the connection is released here.
                        httpConn.disconnect();
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The message carries the status code, e.g. "404:发送失败".
                                Exception e = new Exception(status + ":发送失败");
                                callback.requestFailed(e);
                            }
                        });
                    }
                } catch (final MalformedURLException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.requestFailed(e);
                        }
                    });
                } catch (final IOException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.requestFailed(e);
                        }
                    });
                } catch (final JSONException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.requestFailed(e);
                        }
                    });
                } catch (final ArrayIndexOutOfBoundsException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.requestFailed(e);
                        }
                    });
                } catch (final Exception e) {
                    // Every catch posts its exception to requestFailed on the handler's thread, so
                    // any Exception raised while sending reaches the callback.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.requestFailed(e);
                        }
                    });
                }
            }
        });
    }


    /**
     * 获取流中的数据
     *
     * @param inStream 从网络获取的输入流
     * @return 流中的文本
     * @throws IOException
     */
    private static String readStream(InputStream inStream) throws IOException {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;
        // Reads in 1 KB chunks until read returns -1 at the end of the stream.
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        inStream.close();
        //把outStream里的数据转换为字符串
        String result = outStream.toString();
        outStream.close();
        return result;
    }

    /**
     * 保存cookie信息
     */
    private static void storeCookies(HttpURLConnection con) {
        Map<String, List<String>> headerFields = con.getHeaderFields();
        // Only a header named exactly Set-Cookie is used; the null key that HttpURLConnection uses
        // for the status line is skipped.
        for (String key : headerFields.keySet()) {
            if (key != null && key.equals("Set-Cookie")) {
                for (String cookie : headerFields.get(key)) {
                    // When several cookies match, the last one in the list is kept.
                    if (cookie.startsWith("MUDUTVSESSIONID")) {
                        sessionCookie = cookie;
                    }
                    if (cookie.startsWith("Token")) {
                        tokenCookie = cookie;
                    }
                }
            }
        }
    }

    /**
     * 整合cookie
     *
     * @return 没有cookie时返回 null
     */
    public static String synthetizeCookie() {
        StringBuilder cookie = new StringBuilder();
        // Each field is read once into a local, so a concurrent change cannot split the null check
        // from the append.
        String session = sessionCookie;
        if (session != null) {
            cookie.append(session).append("; ");
        }
        String token = tokenCookie;
        if (token != null) {
            cookie.append(token).append("; ");
        }
        // Every stored cookie is followed by "; ", so the result ends with that separator; with
        // neither cookie stored the result is null rather than empty.
        return cookie.length() > 0 ? cookie.toString() : null;
    }

    /**
     * 获取 Session
     */
    public static String getSession() {
        return sessionCookie;
    }

    /**
     * 设置用户 Token
     */
    public static void setToken(String token) {
        // Accepts a bare value or one already prefixed: "abc" and "Token=abc" both store
        // "Token=abc". A null token throws.
        if (token.startsWith("Token=")) {
            tokenCookie = token;
        } else {
            tokenCookie = "Token=" + token;
        }
    }

    /**
     * 清除 cookie
     */
    public static void clearCookie() {
        // Both are cleared together, so later requests send no Cookie header until a 200 reply
        // stores new ones.
        sessionCookie = null;
        tokenCookie = null;
    }

    //回调
    public interface HttpRequestCallback {
        /**
         * Runs on mainHandler's thread, except for the key-check failure in getHttpRequest, which
         * runs on the caller's thread.
         */
        public void requestSuccess(JSONObject jsonObject);

        public void requestFailed(Exception e);
    }

}
