package com.quavivex.lectekfm.bean;

/**
 * 会员信息
 */
public class UserVipInfo {
    /** 是否会员，后接 userId */
    public static String selectUserIsVipUrl = "http://www.reader-api.example/reader/vip/vipUser/isVip/";
    /** 会员信息，后接 userId */
    public static String selectUserVipInfoUrl = "http://www.reader-api.example/reader/vip/vipUser/query/";

    /** 到期时间 yyyy-MM-dd HH:mm:ss */
    public String endDate;
}
