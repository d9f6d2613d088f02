/*
 * Runs the four calls an app makes, activity info, live address, comment history and login,
 * against a demo activity holding one comment, and prints each outcome. Every callback prints once
 * and lowers pending, and the loop idles the main looper until all four have answered, then
 * destroys the Commenter.
 */
package tv.ixtavik.commentlib;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.LiveService;
import tv.ixtavik.commentlib.entity.LiveEntity;
import tv.ixtavik.commentlib.listener.LiveAddressCallback;
import tv.ixtavik.commentlib.listener.MDCallback;

/**
 * Part 1 used as an app would, against the stand-in of stubs/ and with Robolectric as the host.
 * Run: mvn -q -pl stubs,tv test -Dtest=Part1Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Part1Example {
    /**
     * One per callback; a callback that answered twice would end the loop early, and one that
     * never answered keeps it running, as the loop has no time limit.
     */
    private int pending = 4;

    private void print(String line) {
        System.out.println(line);
        pending--;
    }

    @Test
    public void run() throws Exception {
        LiveService.shared().addActivity("demo", 100, false, "1.0").comments
                .add(new JSONObject().put("id", 1).put("username", "host").put("message", "欢迎"));
        MDConfig.setActivityId("demo");
        // The account key is set before login, whose licence check needs one.
        MDConfig.setAccountKey("my-account-key");

        MDActivityManager.getInstance().activityInfo(new MDCallback() {
            @Override
            public void onSuccess(Object result) {
                print("activityInfo: " + result);
            }

            @Override
            public void onError(Exception error) {
                print("activityInfo failed: " + error.getMessage());
            }
        });
        MDActivityManager.getInstance().getLiveAddress(new LiveAddressCallback() {
            @Override
            public void onListLiveAddress(String address) {
                print("getLiveAddress (list): " + address);
            }

            @Override
            public void onLiveAddress(List<LiveEntity> lives) {
                print("getLiveAddress: " + lives);
            }

            @Override
            public void onError(Exception error) {
                print("getLiveAddress failed: " + error.getMessage());
            }
        });
        Commenter commenter = new Commenter(RuntimeEnvironment.getApplication());
        // The comment history needs no login, so it is asked for before login starts.
        commenter.getCommentList(1, new MDCallback() {
            @Override
            public void onSuccess(Object result) {
                print("getCommentList(1): " + result);
            }

            @Override
            public void onError(Exception error) {
                print("getCommentList(1) failed: " + error.getMessage());
            }
        });
        commenter.login("viewer", "", new Commenter.LoginCallback() {
            @Override
            public void onLoginSuccess(String message) {
                print("login: " + message);
            }

            @Override
            public void onLoginFailed(Exception e) {
                print("login failed: " + e.getMessage());
            }
        });
        while (pending > 0) {
            // Each round runs callbacks posted to the main looper, then sleeps 20 ms so work on
            // other threads can post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Destroyed only after every callback has answered, so the login's connection does not
        // outlive the test.
        commenter.destroy();
    }
}
