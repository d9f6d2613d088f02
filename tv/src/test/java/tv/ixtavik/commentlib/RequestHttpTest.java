/*
 * Runs RequestHttp against the LiveService object under Robolectric, so requests resolve without a
 * device. It checks three things. An anonymous login must store the server's session id and token
 * and send them back as a cookie on the next request. setToken must build the token cookie
 * correctly whether or not it is given a "Token=" prefix. A config request with a missing, empty
 * or failing key must be refused with one error event each.
 */
package tv.ixtavik.commentlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.LiveService;

@RunWith(RobolectricTestRunner.class)
public class RequestHttpTest {

    @Before
    public void pointTheHostsAtTheStandIn() throws Exception {
        // Runs before each test; every request below depends on what this call sets up.
        LiveService.shared();
    }

    @Test
    public void cookiesFromTheServerGoBack() throws Exception {
        Recorder.activity("cookies", 11, false, "1.0");
        // Clearing first stops a session or token left by an earlier test from leaking into the
        // cookie assertions.
        RequestHttp.clearCookie();
        Recorder recorder = new Recorder();
        RequestHttp.postHttpRequest(String.format(RequestHttp.ANONYMOUS_LOGIN, "cookies"), new JSONObject(), recorder);
        JSONObject login = recorder.await(e -> e instanceof JSONObject);
        assertEquals("MUDUTVSESSIONID=" + login.getString("session_id"), RequestHttp.getSession());
        // The expected cookie is the session part, then "; Token=" and the token, with a trailing
        // "; " after the last pair.
        assertEquals(RequestHttp.getSession() + "; Token=" + login.getString("token") + "; ", RequestHttp.synthetizeCookie());

        // session/start knows the user only from the token cookie sent back
        RequestHttp.postHttpRequest(String.format(RequestHttp.START_SESSION, "cookies"), new JSONObject(), recorder);
        // The e != login check keeps await from returning the login response, which the recorder
        // already holds.
        JSONObject session = recorder.await(e -> e instanceof JSONObject && e != login);
        assertEquals(login.getJSONObject("user").toString(), session.getJSONObject("user").toString());
    }

    @Test
    public void tokenCookieRules() {
        RequestHttp.clearCookie();
        // With neither session nor token stored the result is null, not an empty string.
        assertNull(RequestHttp.synthetizeCookie());
        RequestHttp.setToken("abc");
        assertEquals("Token=abc; ", RequestHttp.synthetizeCookie());
        RequestHttp.setToken("Token=abc");
        // An existing "Token=" prefix is not added twice, so both calls give the same cookie.
        assertEquals("Token=abc; ", RequestHttp.synthetizeCookie());
        RequestHttp.clearCookie();
        assertNull(RequestHttp.synthetizeCookie());
    }

    @Test
    public void aKeyThatFailsTheCheckIsRefused() throws Exception {
        Recorder.activity("keys", 12, false, "1.0");
        Recorder recorder = new Recorder();
        for (String key : new String[]{null, "", "test-key"}) {
            RequestHttp.getHttpRequest(String.format(RequestHttp.IM_CONFIG, "keys"), key, recorder);
        }
        assertEquals(3, recorder.count("error:许可证错误！"));
        // Each of the three keys produced exactly one event, the error, and no response.
        assertEquals(3, recorder.events.size());
    }
}
