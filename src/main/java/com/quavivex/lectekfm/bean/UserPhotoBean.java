/*
 * Holder for a single photoUrl field, the same field name Account uses.
 */
package com.quavivex.lectekfm.bean;

public class UserPhotoBean {
    public String photoUrl;
}
