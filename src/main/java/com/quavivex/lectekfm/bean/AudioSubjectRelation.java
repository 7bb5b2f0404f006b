/*
 * List wrapper: datas holds a subject's audio entries, each with its play url, price text and
 * isBuy flag.
 */
package com.quavivex.lectekfm.bean;

import java.util.List;

/**
 * 专题下的音频列表
 */
public class AudioSubjectRelation {
    public List<AudioSubjectRelationBean> datas;

    public static class AudioSubjectRelationBean {
        public int id;
        public String name;
        public String authorName;
        public String url;
        public String price;
        public int isBuy;
    }
}
