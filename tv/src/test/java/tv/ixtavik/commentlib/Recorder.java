/*
 * Turns every callback Commenter, MDActivityManager and RequestHttp make into one entry of events,
 * text with a prefix such as login:, failed:, ok:, error:, other: or im-error:, or the object
 * handed over. Tests poll that list with await or count while idleUntil runs the main looper, and
 * the static helpers prepare an activity and a licensed or logged-in Commenter.
 */
package tv.ixtavik.commentlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import stubs.LiveService;
import tv.ixtavik.commentlib.entity.LiveEntity;
import tv.ixtavik.commentlib.entity.MessageEntity;
import tv.ixtavik.commentlib.listener.LiveAddressCallback;
import tv.ixtavik.commentlib.listener.MDCallback;
import tv.ixtavik.commentlib.utils.CommonUtil;

/**
 * Records what the callbacks receive, as text or as the object handed over.
 */
class Recorder implements Commenter.LoginCallback, Commenter.Callback, Commenter.MessageCallback,
        Commenter.OnSessionListener, MDCallback, LiveAddressCallback, RequestHttp.HttpRequestCallback {
    /**
     * Copy-on-write, so callbacks on other threads can add while a test thread iterates, without
     * ConcurrentModificationException.
     */
    final List<Object> events = new CopyOnWriteArrayList<>();

    @Override
    public void onLoginSuccess(String message) {
        events.add("login:" + message);
    }

    @Override
    public void onLoginFailed(Exception e) {
        events.add("failed:" + e.getMessage());
    }

    @Override
    public void onSuccess(String json) {
        events.add("ok:" + json);
    }

    @Override
    public void onSuccess(Object result) {
        // MDCallback results arrive here unchanged, strings included, so activityInfo's JSON text
        // carries no prefix.
        events.add(result);
    }

    @Override
    public void onError(Exception e) {
        // Also reached through requestFailed, so RequestHttp failures read as error: too.
        events.add("error:" + e.getMessage());
    }

    @Override
    public void onCommentMessage(MessageEntity entity, String json) {
        events.add(entity);
    }

    @Override
    public void onOtherMessage(String data, String event) {
        events.add("other:" + event + ":" + data);
    }

    @Override
    public void onError(int errorCode, String error) {
        // The error code is dropped; only the text is kept.
        events.add("im-error:" + error);
    }

    @Override
    public void onSession() {
        events.add("session");
    }

    @Override
    public void onListLiveAddress(String address) {
        events.add("list:" + address);
    }

    @Override
    public void onLiveAddress(List<LiveEntity> lives) {
        events.add(lives);
    }

    @Override
    public void requestSuccess(JSONObject jsonObject) {
        events.add(jsonObject);
    }

    @Override
    public void requestFailed(Exception e) {
        onError(e);
    }

    /**
     * Runs the main looper until an event matches, and returns it.
     */
    @SuppressWarnings("unchecked")
    <T> T await(Predicate<Object> match) {
        // One-slot array so the lambda can hand the match out.
        Object[] found = new Object[1];
        idleUntil(events, () -> {
            // Scans from the oldest event and never removes any, so a later await can return the
            // same earlier event again.
            for (Object event : events) {
                if (match.test(event)) {
                    found[0] = event;
                    return true;
                }
            }
            return false;
        });
        return (T) found[0];
    }

    String await(String prefix) {
        // Matches only String events, so a MessageEntity or list never matches a prefix.
        return await(e -> e instanceof String && ((String) e).startsWith(prefix));
    }

    long count(String text) {
        // Exact matches only: login:OK counts logins, while login: alone counts nothing.
        return events.stream().filter(text::equals).count();
    }

    static void idleUntil(Object state, BooleanSupplier done) {
        // Fails after 15 s of wall time, with state in the message; each round runs the main
        // looper's posted work and sleeps 20 ms so other threads can progress.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; " + state);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The stand-in, with a fresh activity; the settings point at it before RequestHttp loads.
     */
    static LiveService.Activity activity(String actId, int infoId, boolean listLive, String imVersion) throws Exception {
        LiveService.Activity activity = LiveService.shared().addActivity(actId, infoId, listLive, imVersion);
        MDConfig.destroy();
        MDConfig.setActivityId(actId);
        MDConfig.setAccountKey("test-key");
        return activity;
    }

    /**
     * A Commenter left as a passed licence check would leave it, reporting to the recorder.
     */
    static Commenter licensed(Recorder recorder) throws Exception {
        // Registers the recorder for sessions and messages, then sets licenseVerified and imToken
        // directly, the token being today's CommonUtil value for this version, the one checkKey
        // accepts.
        Commenter commenter = new Commenter(RuntimeEnvironment.getApplication());
        commenter.setOnSessionListener(recorder);
        commenter.subscribe(recorder);
        set(commenter, "licenseVerified", true);
        set(commenter, "imToken", CommonUtil.encrypt(BuildConfig.VERSION_NAME, CommonUtil.getData()));
        return commenter;
    }

    /**
     * A licensed Commenter logged in to the current activity, its comment topic subscribed.
     */
    static Commenter loggedIn(Recorder recorder) throws Exception {
        Commenter commenter = licensed(recorder);
        commenter.login("viewer", "//img/a.png", recorder);
        // The login must report OK and the comment topic be subscribed on the service before the
        // Commenter is returned.
        assertEquals("login:OK", recorder.await("login:"));
        awaitSubscribed("comment");
        return commenter;
    }

    static void awaitSubscribed(String module) throws Exception {
        LiveService service = LiveService.shared();
        // Checks the module under whatever activity id MDConfig holds at each poll.
        idleUntil(module, () -> service.subscribed(MDConfig.getActivityId(), module));
    }

    static void set(Commenter commenter, String name, Object value) throws Exception {
        // Only fields Commenter itself declares; a null commenter sets a static one.
        Field field = Commenter.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(commenter, value);
    }
}
