/*
 * Data holder for the signed-in user, with public fields plus getters and setters. balance is kept
 * as an int and exposed both raw and as display text.
 */
package com.quavivex.lectekfm.bean;

/**
 * 用户账号（登录、用户信息接口返回；本地以 JSON 保存当前账号）
 */
public class Account {
    public String userId;
    public String account;
    public String nickname;
    public String photoUrl;
    public String location;
    /** 登录失败时的提示 */
    public String error;
    /** 乐豆余额 */
    public int balance;
    public int sex;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getLocation() {
        return location;
    }

    public int getSex() {
        return sex;
    }

    /** 账号页显示的余额文字 */
    public String getBalance() {
        // Appends the unit text to the number, so a balance of 120 gives "120" followed by the
        // unit. Comparisons need getIntBalance instead.
        return balance + "乐豆";
    }

    public int getIntBalance() {
        return balance;
    }
}
