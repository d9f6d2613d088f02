/*
 * Receives a live address lookup's result as one list address or as per-line LiveEntity objects,
 * or else its exception.
 */
package tv.ixtavik.commentlib.listener;

import java.util.List;

import tv.ixtavik.commentlib.entity.LiveEntity;

/**
 * 拉流地址回调
 */
public interface LiveAddressCallback {
    /**
     * 列表式拉流地址
     */
    void onListLiveAddress(String address);

    /**
     * 各线路的拉流地址
     */
    void onLiveAddress(List<LiveEntity> lives);

    void onError(Exception error);
}
