/*
 * Resolves where a player should pull a live stream for the activity ID held in MDConfig.
 * getLiveAddress first calls activityInfo, which fetches the channel info and caches its data
 * object, then reads act_info.list_live_status: a value of 1 leads to fetchListLiveAddress, which
 * yields one address string, and anything else leads to fetchLiveVideos, which yields a list of
 * LiveEntity items for the numeric act_info id. Every request goes through RequestHttp, so results
 * come back on its handler's thread. A server errcode other than 1000, unparsable JSON or a
 * transport failure ends in onError. The activity ID is read only once, when the singleton is
 * built.
 */
package tv.ixtavik.commentlib;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ixtavik.commentlib.entity.LiveEntity;
import tv.ixtavik.commentlib.listener.LiveAddressCallback;
import tv.ixtavik.commentlib.listener.MDCallback;

public class MDActivityManager extends MDBaseManager {

    /**
     * The shared manager: getInstance creates it lazily and destroy clears it, so the next
     * getInstance builds a new one that reads the activity ID again.
     */
    private static volatile MDActivityManager instance;
    /**
     * A zero-length array used only as the monitor that guards creating and clearing the instance.
     */
    private static final byte[] LOCK = new byte[0];
    /**
     * Copied from MDConfig in the constructor, so a later MDConfig.setActivityId does not reach an
     * existing instance until destroy and getInstance build a new one.
     */
    private String activityId;
    /**
     * The data object from the last successful activityInfo reply; each later success overwrites
     * it.
     */
    private JSONObject activityData;

    /**
     * The lock is taken on every call, not only the first, so creating the instance and destroy
     * cannot interleave.
     */
    public static MDActivityManager getInstance() {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new MDActivityManager();
            }
        }
        return instance;
    }

    private MDActivityManager() {
        activityId = MDConfig.getActivityId();
    }

    /**
     * 获取拉流地址
     */
    final void fetchListLiveAddress(final MDCallback callback) {
        String urlString = String.format(RequestHttp.LIST_LIVE_PATH, activityId);
        RequestHttp.getHttpRequest(urlString, new RequestHttp.HttpRequestCallback() {
            @Override
            public void requestSuccess(JSONObject jsonObject) {
                try {
                    // getInt throws JSONException when errcode is missing, and the catch below
                    // reports it; 1000 is the only code treated as success.
                    int errcode = jsonObject.getInt("errcode");
                    if (errcode != 1000) {
                        String msg = jsonObject.optString("msg", "");
                        if (callback != null) {
                            callback.onError(new Exception("获取拉流地址失败：" + msg));
                        }
                        return;
                    }
                    JSONObject json = jsonObject.getJSONObject("data");
                    // optString yields an empty string when address is absent, and that empty
                    // string is still reported as a success.
                    String address = json.optString("address");
                    if (callback != null) {
                        callback.onSuccess(address);
                    }
                } catch (JSONException e) {
                    if (callback != null) {
                        callback.onError(new Exception("获取拉流地址失败：" + e.getMessage()));
                    }
                }
            }

            @Override
            public void requestFailed(Exception e) {
                if (callback != null) {
                    callback.onError(new Exception("获取拉流地址失败：" + e.getMessage()));
                }
            }
        });
    }

    /**
     * Uses the numeric id taken from act_info, not the stored activity ID.
     */
    private void fetchLiveVideos(final MDCallback callback, String id) {
        String urlString = String.format(RequestHttp.LIVE_PATH, id);
        RequestHttp.getHttpRequest(urlString, new RequestHttp.HttpRequestCallback() {
            @Override
            public void requestSuccess(JSONObject jsonObject) {
                try {
                    int errcode = jsonObject.getInt("errcode");
                    if (errcode != 1000) {
                        String msg = jsonObject.optString("msg", "");
                        if (callback != null) {
                            callback.onError(new Exception("获取拉流地址失败：" + msg));
                        }
                        return;
                    }
                    // optJSONArray yields null when data is absent or is not an array, and that
                    // null is passed as is to LiveEntity.jsonToEntityList.
                    JSONArray json = jsonObject.optJSONArray("data");
                    List<LiveEntity> list = LiveEntity.jsonToEntityList(json);
                    if (callback != null) {
                        callback.onSuccess(list);
                    }
                } catch (JSONException e) {
                    if (callback != null) {
                        callback.onError(new Exception("获取拉流地址失败：" + e.getMessage()));
                    }
                }
            }

            @Override
            public void requestFailed(Exception e) {
                callback.onError(new Exception("获取拉流地址失败：" + e.getMessage()));
            }
        });
    }

    /**
     * LiveAddressCallback is not an MDCallback, so this does for it what throwException does for
     * MDCallback.
     */
    private void reportError(LiveAddressCallback callback, String e) {
        if (callback != null) {
            callback.onError(new Exception(e));
        }
    }

    public void activityInfo(final MDCallback callback) {
        // A null or empty ID fails here and no request is made.
        if (isActIdIllegal(activityId)) {
            throwException(callback, MDExceptionConstant.ACTIVITY_ID_ILLEGAL);
            return;
        }
        String infoURL = String.format(RequestHttp.CHANNEL_INFO, activityId);
        RequestHttp.getHttpRequest(infoURL, new RequestHttp.HttpRequestCallback() {
            @Override
            public void requestSuccess(JSONObject jsonObject) {
                try {
                    int errcode = jsonObject.getInt("errcode");
                    if (errcode != 1000) {
                        // Here msg is read with getString, so a reply without msg throws and the
                        // catch sends the generic failure message instead.
                        String msg = jsonObject.getString("msg");
                        if (callback != null) {
                            callback.onError(new Exception("获取频道信息失败：" + msg));
                        }
                        return;
                    }
                    // Stored before the callback runs, so the data is cached even when callback is
                    // null.
                    activityData = jsonObject.getJSONObject("data");
                    if (callback != null) {
                        // The data goes out as a JSON string, which getLiveAddress parses again.
                        callback.onSuccess(activityData.toString());
                    }
                } catch (JSONException e) {
                    if (callback != null) {
                        callback.onError(new Exception("获取频道信息失败！"));
                    }
                }
            }

            @Override
            public void requestFailed(Exception e) {
                if (callback != null) {
                    callback.onError(new Exception("获取频道信息失败：" + e.getMessage()));
                }
            }
        });
    }

    public void getLiveAddress(final LiveAddressCallback callback) {
        if (isActIdIllegal(activityId)) {
            reportError(callback, MDExceptionConstant.ACTIVITY_ID_ILLEGAL);
            return;
        }
        activityInfo(new MDCallback() {
            @Override
            public void onSuccess(Object result) {
                try {
                    JSONObject json = new JSONObject(result.toString());
                    // act_info must be present or getJSONObject throws and onError is called. A
                    // missing list_live_status or id defaults to 0, so a reply with neither goes
                    // to fetchLiveVideos with id "0".
                    JSONObject actInfo = json.getJSONObject("act_info");
                    int status = actInfo.optInt("list_live_status", 0);
                    // The numeric id is turned into the string that fills %s in LIVE_PATH.
                    final String id = String.valueOf(actInfo.optInt("id", 0));
                    if (status == 1) {
                        fetchListLiveAddress(new MDCallback() {
                            @Override
                            public void onSuccess(Object result) {
                                if (callback != null) {
                                    callback.onListLiveAddress(result.toString());
                                }
                            }

                            @Override
                            public void onError(Exception error) {
                                if (callback != null) {
                                    callback.onError(new Exception("获取频道信息失败：" + error.getMessage()));
                                }
                            }
                        });
                    } else {
                        fetchLiveVideos(new MDCallback() {
                            @Override
                            public void onSuccess(Object result) {
                                if (callback != null) {
                                    // The cast holds because fetchLiveVideos passes the list from
                                    // LiveEntity.jsonToEntityList on success.
                                    callback.onLiveAddress((List<LiveEntity>) result);
                                }
                            }

                            @Override
                            public void onError(Exception error) {
                                if (callback != null) {
                                    callback.onError(new Exception("获取频道信息失败：" + error.getMessage()));
                                }
                            }
                        }, id);
                    }
                } catch (JSONException e) {
                    if (callback != null) {
                        callback.onError(new Exception("获取频道信息失败：" + e.getMessage()));
                    }
                }
            }

            @Override
            public void onError(Exception error) {
                if (callback != null) {
                    // Errors from activityInfo already carry their own message, so they are passed
                    // on unchanged.
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * Only the shared reference is dropped; requests already in flight still deliver to their
     * callbacks.
     */
    public void destroy() {
        synchronized (LOCK) {
            instance = null;
        }
    }
}
