/*
 * One play-list item, held in AppCache's list and played by PlayService, and Serializable so it
 * can travel in Intent or Bundle extras. PlayService uses path as the MediaPlayer data source and
 * checks price and isBuy before next or prev may land on the item. It writes duration once the
 * player is prepared.
 */
package com.quavivex.lectekfm.bean;

import java.io.Serializable;

/**
 * 播放列表中的一个音频
 */
public class Music implements Serializable {
    public enum Type {
        ONLINE,
        LOCAL
    }

    public int id;
    public Type type;
    public String title;
    public String artist;
    /** 音频地址 */
    public String path;
    /** 价格 */
    public String price;
    /**
     * 1 means bought. PlayService lets next and prev land on an item priced above 0 only when this
     * is 1.
     */
    public int isBuy;
    /** 时长（毫秒） */
    public long duration;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
