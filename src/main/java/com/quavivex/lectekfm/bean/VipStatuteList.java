/*
 * Plan entry with an id, a name and the price as text, like the prices in the other beans.
 */
package com.quavivex.lectekfm.bean;

/**
 * 会员套餐
 */
public class VipStatuteList {
    /** 套餐列表，后接 userId */
    public static String vipStatuteListURL = "http://www.reader-api.example/reader/vip/vipStatute/queryList/";

    public int statuteId;
    public String statuteName;
    public String price;
}
