/*
 * List wrapper for one author's audio entries, whose fields mirror QueryListByTypeId.ChannelBean.
 */
package com.quavivex.lectekfm.bean;

import java.util.List;

/**
 * 主播的音频列表
 */
public class QueryListByAuthorId {
    public List<QueryListByAuthorIdBean> datas;

    public static class QueryListByAuthorIdBean {
        public int id;
        public String name;
        public String authorName;
        public String url;
        public String price;
        public int isBuy;
    }
}
