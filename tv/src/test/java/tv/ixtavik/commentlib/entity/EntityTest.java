/*
 * Checks the entity layer and two helpers. JSON must parse into comment, list, live-line and
 * platform-user entities, and each must come back unchanged from a Parcel round trip. Comment
 * ordering and equality rules are tested, as are the MDErrorCode lookups and MDConfig.destroy
 * resetting both its values and the MDActivityManager instance. It also checks how ByteBufferUtils
 * copies only as many bytes as both buffers allow and moves the source position.
 */
package tv.ixtavik.commentlib.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.ByteBuffer;

import org.garmetec.util.ByteBufferUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.ixtavik.commentlib.MDActivityManager;
import tv.ixtavik.commentlib.MDConfig;

@RunWith(RobolectricTestRunner.class)
public class EntityTest {

    /**
     * Only id, user_id, priority and dateline are set, which are the fields the ordering and
     * equality checks read.
     */
    private static CommentEntity comment(int id, String userId, int priority, String dateline) throws Exception {
        return CommentEntity.jsonToEntity(new JSONObject().put("id", id).put("user_id", userId)
                .put("priority", priority).put("dateline", dateline));
    }

    @Test
    public void commentParsesTextAndOrdersPinnedThenNewest() throws Exception {
        CommentEntity entity = CommentEntity.jsonToEntity(new JSONObject().put("message", "a&amp;b\n<b>c</b>")
                .put("avatar", "//img/1.png").put("dateline", "2021-05-06T12:00:00+0800").put("is_admin", true));
        // The "&amp;" entity is decoded and the tags are stripped, while the newline is kept.
        assertEquals("a&b\nc", entity.getMessage());
        // An avatar URL that starts with "//" gets an "https:" prefix.
        assertEquals("https://img/1.png", entity.getAvatar());
        // The +0800 offset is applied: 12:00 at +0800 is 04:00 UTC, so the value is 1620259200000
        // plus 4 hours (14400000 ms).
        assertEquals(1620273600000L, entity.getDateline());
        assertTrue(entity.isAdmin());

        CommentEntity pinned = comment(1, "u", 1600000000, "2021-05-06T12:00:00+0800");
        CommentEntity older = comment(2, "u", 0, "2021-05-06T12:00:00+0800");
        CommentEntity newer = comment(3, "u", 10, "2021-05-07T12:00:00+0800");
        // The large priority puts the pinned comment first even though its dateline is a day
        // earlier than newer's.
        assertTrue(pinned.compareTo(newer) < 0);
        // Between unpinned comments the later dateline sorts first.
        assertTrue(newer.compareTo(older) < 0);
        // Priorities 0 and 10 with equal datelines compare as 0, so id, user and a small priority
        // do not split ties.
        assertEquals(0, older.compareTo(comment(4, "v", 10, "2021-05-06T12:00:00+0800")));

        // Equality and hashCode use id and user_id only; priority is ignored.
        assertEquals(comment(7, "u3", 10, ""), comment(7, "u3", 0, ""));
        assertFalse(comment(7, "u3", 10, "").equals(comment(7, "u4", 10, "")));
        assertEquals(comment(7, "u3", 10, "").hashCode(), comment(7, "u3", 0, "").hashCode());
    }

    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // The Parcel must be rewound, because writing leaves the position at the end and the
        // creator would read nothing.
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    @Test
    public void entitiesSurviveParcels() throws Exception {
        CommentListEntity list = CommentListEntity.jsonToEntity(new JSONObject().put("size", 20).put("total", 41)
                .put("page_index", 3).put("data", new JSONArray().put(new JSONObject().put("id", 9).put("message", "hi"))));
        CommentListEntity listCopy = roundTrip(list, CommentListEntity.CREATOR);
        // getTotalSize comes from "total" (41), not from "size" (20).
        assertEquals(41, listCopy.getTotalSize());
        assertEquals(3, listCopy.getPageIndex());
        assertEquals("hi", listCopy.getComments().get(0).getMessage());
        // An empty data array gives null comments, not an empty list.
        assertNull(CommentListEntity.jsonToEntity(new JSONObject().put("data", new JSONArray())).getComments());

        JSONObject line = new JSONObject().put("line_name", "l1").put("resolutions", new JSONArray()
                .put(new JSONObject().put("resolution", "720p").put("pull_address", "rtmp://a")));
        JSONArray videos = new JSONArray().put(new JSONObject().put("internal",
                new JSONObject().put("sign_list", new JSONArray().put(line))));
        // Lines are read from internal.sign_list, each with a line_name and its resolutions.
        LiveEntity live = roundTrip(LiveEntity.jsonToEntityList(videos).get(0), LiveEntity.CREATOR);
        assertEquals("l1", live.getLineName());
        assertEquals("rtmp://a", live.getResolutions().get(0).getPullAddress());
        videos.put(new JSONObject().put("internal", new JSONObject()));
        // A later video whose internal has no sign_list neither breaks the parse nor changes the
        // first line.
        assertEquals("l1", LiveEntity.jsonToEntityList(videos).get(0).getLineName());

        MDPlatformUser user = new MDPlatformUser();
        user.setType(MDPlatformUser.PlatformType.TYPE_QQ);
        user.setUserOpenId("open1");
        user.setNick("n");
        MDPlatformUser userCopy = roundTrip(user, MDPlatformUser.CREATOR);
        assertEquals(MDPlatformUser.PlatformType.TYPE_QQ, userCopy.getType());
        assertEquals("open1", userCopy.getUserOpenId());
        assertEquals("n", userCopy.getNick());
    }

    @Test
    public void errorCodesAndConfig() {
        assertEquals("im重连错误", MDErrorCode.getCodeString(3003));
        // An unknown code such as 0 returns the fallback string.
        assertEquals("未知错误", MDErrorCode.getCodeString(0));

        MDConfig.setActivityId("a1");
        MDConfig.setAccountKey("k");
        MDActivityManager first = MDActivityManager.getInstance();
        MDConfig.destroy();
        assertEquals("", MDConfig.getActivityId());
        assertEquals("", MDConfig.getAccountKey());
        // destroy also drops the MDActivityManager instance, so getInstance builds a new one.
        assertFalse(first == MDActivityManager.getInstance());
    }

    @Test
    public void byteBuffersTransferWhatFits() {
        ByteBuffer src = ByteBuffer.wrap(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10});
        // Moving the position to 2 makes the copy start at the byte holding 3.
        src.position(2);
        ByteBuffer dest = ByteBuffer.allocate(4);
        // The copy takes min(8 remaining in src, 4 in dest) = 4 bytes and returns that count,
        // advancing src from 2 to 6.
        assertEquals(4, ByteBufferUtils.transferByteBuffer(src, dest));
        assertEquals(3, dest.get(0));
        assertEquals(6, src.position());
        assertEquals(4, src.remaining());
        ByteBuffer big = ByteBuffer.allocate(8);
        // Here the source is the limit: only its 2 bytes are copied, leaving 8 - 2 = 6 free in
        // big.
        assertEquals(2, ByteBufferUtils.transferByteBuffer(ByteBuffer.wrap(new byte[]{1, 2}), big));
        assertEquals(6, big.remaining());
        assertEquals(0, ByteBufferUtils.getEmptyByteBuffer().capacity());
    }
}
