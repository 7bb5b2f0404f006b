/*
 * List wrapper; one entry shape with pic and bigPic serves both kinds of list.
 */
package com.quavivex.lectekfm.bean;

import java.util.List;

/**
 * 专题列表（module 0 专题，module 1 轮播图）
 */
public class QueryList {
    public List<QueryListBean> datas;

    public static class QueryListBean {
        public int id;
        public String name;
        public String introduction;
        public String pic;
        public String bigPic;
    }
}
