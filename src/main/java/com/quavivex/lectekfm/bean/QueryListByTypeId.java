/*
 * List wrapper whose entries carry the play url, price text and isBuy flag for one channel's
 * audio.
 */
package com.quavivex.lectekfm.bean;

import java.util.List;

/**
 * 频道（分类）下的音频列表，搜索结果同此格式
 */
public class QueryListByTypeId {
    public List<ChannelBean> datas;

    public static class ChannelBean {
        public int id;
        public String name;
        public String authorName;
        public String url;
        public String price;
        public int isBuy;
    }
}
