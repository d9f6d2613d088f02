/*
 * Tests Commenter's logins and the session around them: the licence gate, anonymous,
 * platform-user, token and oauth2 logins, publishing on both message protocols, a new session
 * after one ends, watch-time reports from play-state broadcasts, and logout on destroy. Each
 * Commenter made is kept in commenters for @After to destroy, and activity holds the one loggedIn
 * last set up, whose stored comments the publish test reads.
 */
package tv.ixtavik.commentlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.LiveService;
import tv.ixtavik.commentlib.entity.MDPlatformUser;
import tv.ixtavik.commentlib.entity.MessageEntity;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final List<Commenter> commenters = new ArrayList<>();
    private LiveService.Activity activity;

    @After
    public void destroyCommenters() {
        for (Commenter commenter : commenters) {
            commenter.destroy();
        }
    }

    private Commenter commenter(Recorder recorder) throws Exception {
        // Recorder.licensed marks the licence as verified by reflection, so logins here do not
        // wait on a licence check.
        Commenter commenter = Recorder.licensed(recorder);
        commenters.add(commenter);
        return commenter;
    }

    private Commenter loggedIn(String actId, String imVersion, Recorder recorder) throws Exception {
        // Masking the hash to 16 bits gives each activity an info id from 0 to 65535.
        activity = Recorder.activity(actId, actId.hashCode() & 0xffff, false, imVersion);
        Commenter commenter = Recorder.loggedIn(recorder);
        commenters.add(commenter);
        return commenter;
    }

    @Test
    public void everyLoginWaitsForTheLicence() throws Exception {
        Recorder.activity("licence", 31, false, "1.0");
        MDConfig.setAccountKey("");
        // accountKey is cleared both in MDConfig and in a static field of Commenter, which a null
        // instance reaches by reflection.
        Recorder.set(null, "accountKey", "");
        Commenter commenter = new Commenter(RuntimeEnvironment.getApplication());
        commenters.add(commenter);
        Recorder recorder = new Recorder();
        commenter.login("n", "", recorder);
        commenter.loginByPlatformUser(new MDPlatformUser(), recorder);
        commenter.loginByToken("t", recorder);
        commenter.oauth2Login("ticket", recorder);
        shadowOf(Looper.getMainLooper()).idle();
        // All four login methods must report the licence-not-set failure once the main looper has
        // run what they posted.
        assertEquals(4, recorder.count("failed:未设置License许可证!"));

        MDConfig.setAccountKey("some-key");
        commenter.login("n", "", recorder);
        // With any key set the check is reached and fails with the invalid-licence message
        // instead.
        assertEquals("failed:验证License许可证失败：License无效", recorder.await(e -> e.toString().startsWith("failed:验证")));
    }

    @Test
    public void anonymousLogin() throws Exception {
        Recorder recorder = new Recorder();
        Commenter commenter = loggedIn("anonymous", "1.0", recorder);
        assertTrue(recorder.events.contains("session"));
        assertEquals("viewer", commenter.getUserInfo().getString("nick"));
        assertFalse(commenter.getToken().isEmpty());
        assertEquals("MUDUTVSESSIONID=" + commenter.getSessionId(), commenter.getSession());
        assertTrue(LiveService.shared().isLive(commenter.getSessionId()));
        // Anonymous login must fire onSession, fill user info and a token, build the session
        // string from the session id, and leave the session live and the connection open.
        assertTrue(commenter.isConnected());
    }

    @Test
    public void platformUserLogin() throws Exception {
        Recorder.activity("platform", 32, false, "1.0");
        Recorder recorder = new Recorder();
        MDPlatformUser user = new MDPlatformUser();
        user.setType(MDPlatformUser.PlatformType.TYPE_WEIXIN);
        user.setUserOpenId("open-1");
        user.setNick("platform-nick");
        commenter(recorder).loginByPlatformUser(user, recorder);
        assertEquals("login:OK", recorder.await("login:"));
        // The platform user's nick must become the logged-in nick; commenters.get(0) is the
        // Commenter made just above.
        assertEquals("platform-nick", commenters.get(0).getUserInfo().getString("nick"));
    }

    @Test
    public void tokenLoginResumesThatUser() throws Exception {
        Commenter first = loggedIn("token", "1.0", new Recorder());
        Recorder recorder = new Recorder();
        Commenter second = commenter(recorder);
        second.loginByToken(first.getToken(), recorder);
        assertEquals("login:OK", recorder.await("login:"));
        // A second Commenter logging in with the first one's token gets the same user id and
        // token.
        assertEquals(first.getUserInfo().getInt("id"), second.getUserInfo().getInt("id"));
        assertEquals(first.getToken(), second.getToken());
    }

    @Test
    public void oauth2Login() throws Exception {
        Recorder.activity("oauth2", 33, false, "1.0");
        Recorder recorder = new Recorder();
        Commenter commenter = commenter(recorder);
        commenter.oauth2Login("", recorder);
        // An empty ticket must fail before a real ticket logs in.
        assertEquals("failed:oauth2授权登录失败！", recorder.await("failed:"));
        commenter.oauth2Login("ticket-1", recorder);
        assertEquals("login:OK", recorder.await("login:"));
        assertEquals("oauth2", commenter.getUserInfo().getString("nick"));
    }

    @Test
    public void publishedCommentsArriveOnBothProtocols() throws Exception {
        for (String version : new String[]{"1.0", "2.0"}) {
            Recorder recorder = new Recorder();
            Commenter commenter = loggedIn("publish-" + version, version, recorder);
            // The text carries a line break and HTML tags; each run uses its own activity,
            // publish-1.0 then publish-2.0.
            commenter.publish("你好\n<b>" + version + "</b>", recorder);
            assertTrue(recorder.await("ok:").contains("你好"));
            MessageEntity message = recorder.await(e -> e instanceof MessageEntity);
            // Tags are removed and the line break kept in the delivered comment, whose id and user
            // id must match the stored comment and the user's hash_id.
            assertEquals("你好\n" + version, message.getContent().getMessage());
            assertEquals(commenter.getUserInfo().getString("hash_id"), message.getContent().getUserId());
            assertEquals(message.getContent().getId(), activity.comments.get(0).getInt("id"));
            boolean reported = false;
            for (JSONObject event : LiveService.shared().pageEvents) {
                // Publishing must also report an interact page event whose label holds the version
                // and whose session is this Commenter's.
                reported |= event.getString("category").equals("interact") && event.getString("label").contains(version)
                        && event.getString("session_id").equals(commenter.getSessionId());
            }
            assertTrue(reported);
        }
    }

    @Test
    public void anEndedSessionLogsInAgain() throws Exception {
        Recorder recorder = new Recorder();
        Commenter commenter = loggedIn("online", "1.0", recorder);
        String first = commenter.getSessionId();
        LiveService.shared().endSession(first);
        commenter.reportOnline();
        // After the service ends the session, reportOnline is expected to start a new one, seen as
        // a second onSession and a fresh id.
        Recorder.idleUntil(recorder.events, () -> recorder.count("session") == 2);
        assertNotEquals(first, commenter.getSessionId());
        assertTrue(LiveService.shared().isLive(commenter.getSessionId()));
    }

    @Test
    public void watchTimeIsReportedInWholeSeconds() throws Exception {
        Commenter gone = new Commenter(RuntimeEnvironment.getApplication());
        // A Commenter that never logged in must take unsubscribe and destroy without throwing.
        gone.unsubscribe();
        gone.destroy();
        Commenter commenter = loggedIn("watch", "1.0", new Recorder());
        Intent play = new Intent("play_state_action").putExtra("play_label", "vod").putExtra("play_url", "rtmp://v");
        // The two play_state values sent about 1.1 s apart must yield one video event carrying the
        // play label as action, the URL as label and this session.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(play).putExtra("play_state", -2222));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1100);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(play).putExtra("play_state", -3333));
        List<JSONObject> events = LiveService.shared().pageEvents;
        Recorder.idleUntil(events, () -> events.stream().anyMatch(e -> e.optString("category").equals("video")));
        JSONObject video = events.stream().filter(e -> e.optString("category").equals("video")).findFirst().get();
        assertEquals("vod", video.getString("action"));
        assertEquals("rtmp://v", video.getString("label"));
        assertEquals(commenter.getSessionId(), video.getString("session_id"));
        // The value must be an Integer of 2 or 3, not a fractional duration.
        assertTrue(video.get("value") instanceof Integer && video.getInt("value") >= 2 && video.getInt("value") <= 3);

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(play).putExtra("play_state", -2222));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1100);
        // This watch ends through unsubscribe rather than a second broadcast, and must still
        // produce one more video event.
        commenter.unsubscribe();
        Recorder.idleUntil(events, () -> events.stream().filter(e -> e.optString("category").equals("video")).count() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Thread.sleep(300);
        // After 61 s of main-looper time and a short wait, no third video event may appear once
        // unsubscribed.
        assertEquals(2, events.stream().filter(e -> e.optString("category").equals("video")).count());
    }

    @Test
    public void destroyLogsOutAndCloses() throws Exception {
        Commenter commenter = loggedIn("close", "1.0", new Recorder());
        // Cleared so @After does not destroy this Commenter a second time.
        commenters.clear();
        String session = commenter.getSessionId();
        commenter.destroy();
        LiveService service = LiveService.shared();
        // Ending the session is awaited since it may complete after destroy returns.
        Recorder.idleUntil(session, () -> !service.isLive(session));
        assertFalse(commenter.isConnected());
    }
}
