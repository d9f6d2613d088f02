/*
 * Tests MDActivityManager's activity info and live address lookups and Commenter's comment paging
 * against activities set up in LiveService, covering success and the errors for no activity id, an
 * unknown activity and a reply lacking a field.
 */
package tv.ixtavik.commentlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.LiveService;

import tv.ixtavik.commentlib.entity.CommentListEntity;
import tv.ixtavik.commentlib.entity.LiveEntity;

@RunWith(RobolectricTestRunner.class)
public class MDActivityManagerTest {

    @Test
    public void activityInfo() throws Exception {
        MDConfig.destroy();
        Recorder empty = new Recorder();
        MDActivityManager.getInstance().activityInfo(empty);
        // With MDConfig cleared there is no activity id, and the error arrives synchronously, so
        // it is read as the first event without idling.
        assertEquals("error:" + MDExceptionConstant.ACTIVITY_ID_ILLEGAL, empty.events.get(0));

        Recorder.activity("info", 21, false, "1.0");
        Recorder recorder = new Recorder();
        MDActivityManager.getInstance().activityInfo(recorder);
        // The success result is the raw JSON text, found by its opening brace.
        String data = recorder.await(e -> e instanceof String && ((String) e).startsWith("{"));
        assertEquals(21, new JSONObject(data).getJSONObject("act_info").getInt("id"));

        MDConfig.destroy();
        MDConfig.setActivityId("unknown");
        MDActivityManager.getInstance().activityInfo(recorder);
        assertEquals("error:获取频道信息失败：活动不存在", recorder.await("error:"));
    }

    @Test
    public void liveAddressOfBothKinds() throws Exception {
        // listLive true is expected to answer with one list address, and false with per-line
        // LiveEntity objects.
        Recorder.activity("list-live", 22, true, "1.0");
        Recorder recorder = new Recorder();
        MDActivityManager.getInstance().getLiveAddress(recorder);
        assertEquals("list:http://127.0.0.1/list/list-live.m3u8", recorder.await("list:"));

        Recorder.activity("videos", 23, false, "1.0");
        MDActivityManager.getInstance().getLiveAddress(recorder);
        List<LiveEntity> lives = recorder.await(e -> e instanceof List);
        assertEquals("line1", lives.get(0).getLineName());
        assertEquals("rtmp://127.0.0.1/live/23_1080p", lives.get(0).getResolutions().get(1).getPullAddress());

        MDActivityManager.getInstance().fetchListLiveAddress(recorder);
        // An activity without a list address fails with the JSON library's No value for data
        // message.
        assertEquals("error:获取拉流地址失败：No value for data", recorder.await("error:"));
        // Cleared so the next await cannot match the earlier error, since await returns the oldest
        // match.
        recorder.events.clear();
        Recorder.activity("no-info", 0, false, "1.0");
        MDActivityManager.getInstance().getLiveAddress(recorder);
        assertEquals("error:获取频道信息失败：No value for act_info", recorder.await("error:"));
    }

    @Test
    public void commentHistory() throws Exception {
        LiveService.Activity activity = Recorder.activity("history", 24, false, "1.0");
        for (int i = 1; i <= 21; i++) {
            activity.comments.add(new JSONObject().put("id", i).put("message", "m" + i));
        }
        Commenter commenter = new Commenter(RuntimeEnvironment.getApplication());
        Recorder recorder = new Recorder();
        commenter.getCommentList(2, recorder);
        CommentListEntity page = recorder.await(e -> e instanceof CommentListEntity);
        assertEquals(21, page.getTotalSize());
        assertEquals(2, page.getPageIndex());
        // Page 2 of 21 comments must begin with m1, the first comment stored.
        assertEquals("m1", page.getComments().get(0).getMessage());
        commenter.destroy();

        MDConfig.setActivityId("unknown");
        commenter = new Commenter(RuntimeEnvironment.getApplication());
        commenter.getCommentList(1, recorder);
        // For an unknown activity the error message carries the service's JSON reply with errcode
        // 4004.
        assertTrue(recorder.await("error:").contains("\"errcode\":4004"));
        commenter.destroy();
    }
}
