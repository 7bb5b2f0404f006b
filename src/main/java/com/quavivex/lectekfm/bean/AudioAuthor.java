/*
 * Wrapper for a list reply: datas holds one entry per author, each with id, name, description,
 * headUrl and audioNums.
 */
package com.quavivex.lectekfm.bean;

import java.util.List;

/**
 * 主播列表
 */
public class AudioAuthor {
    public List<AudioAuthorBean> datas;

    public static class AudioAuthorBean {
        public int id;
        public String name;
        public int audioNums;
        public String description;
        public String headUrl;
    }
}
