/*
 * String keys shared across the app for intent extras and related identifiers.
 */
package com.quavivex.lectekfm.constants;

public interface Extras {
    String TING_UID = "ting_uid";
    String MUSIC_LIST_TYPE = "music_list_type";
    String EXTRA_NOTIFICATION = "me.wcy.music.notification";
    String DOWNLOAD_UPDATE = "download_update";
}
