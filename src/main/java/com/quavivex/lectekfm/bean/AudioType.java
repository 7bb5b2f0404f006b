/*
 * List wrapper whose entries' names become the titles in MainPagerAdapter.
 */
package com.quavivex.lectekfm.bean;

import java.util.List;

/**
 * 音频分类（首页频道）
 */
public class AudioType {
    public List<AudioBean> datas;

    public static class AudioBean {
        public int id;
        public String name;
    }
}
