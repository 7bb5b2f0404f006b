/*
 * Holds a single boxed Boolean, so result is null, not false, when unset.
 */
package com.quavivex.lectekfm.bean;

public class ResultBean {
    public Boolean result;
}
