/*
 * Flat holder for one author's details, separate from AudioAuthor's nested entry type.
 */
package com.quavivex.lectekfm.bean;

/**
 * 主播详情
 */
public class AudioAuthorBean {
    public int id;
    public String name;
    public String description;
    public String headUrl;
    public String bigPic;
}
