/*
 * Holder for one subject. price is kept as text and isBuy as an int flag.
 */
package com.quavivex.lectekfm.bean;

/**
 * 专题详情
 */
public class AudioSubject {
    public int id;
    public String name;
    public String pic;
    public String introduction;
    public String price;
    /** 1 = 已购买 */
    public int isBuy;
}
