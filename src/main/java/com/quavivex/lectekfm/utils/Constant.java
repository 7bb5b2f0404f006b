/*
 * Holds app-wide constants: server URLs, storage paths, version and channel values read from the
 * package, the order key, and broadcast action names. Many fields call App.getInstance() during
 * static initialization. The first access to this class must therefore come after the application
 * instance exists.
 */
package com.quavivex.lectekfm.utils;

import com.quavivex.lectekfm.base.App;

import java.io.File;

public final class Constant {

	public static final String CLIENT_NAME = "ListenFM";

	public static final String URLSTR = "http://www.reader-api.example/reader";

	public static final boolean isOnLine = false;

	/** 客户端本地存储路径 */
	public static final String CLIENT_STORAGE_DIR = FileUtils.getCacheDirPath(App.getInstance());

	/** 存放客户端缓存类文件在设备中对应的存储路径 */
	public static final String CLIENT_CACHE = CLIENT_STORAGE_DIR;
	public static final String DEFAULT_CVID_CPID = "1";
	public static final int VERSION_CODE = PackageUtil.getApkVersionCode(App.getInstance());
	/**
	 * Unlike the other version fields it is not final. Both pay classes send it and fold it into
	 * the authenticator text, so changing it changes what the server receives.
	 */
	public static String VERSION = PkgManagerUtil.getApkVersion(App.getInstance());

	public static final String VERSION_NAME = PackageUtil.getApkVersionName(App.getInstance());

	/** 客户端发布渠道 */
	public static final String PUBLISH_CHANNEL = PkgManagerUtil.getUmengChannelId(App.getInstance());
	/**销售渠道*/
	public static final String SALE_CHANNEL = PkgManagerUtil.getSaleChannelId(App.getInstance());

	/** 客户端本地储存根路径 */
	public static final String CLIENT_STORAGE_ROOT_DIR = FileUtils.getRootStorageDirectory() + File.separator + CLIENT_NAME + File.separator;
	/**下载目录位置*/
	public static final String BOOK_DOWNLOAD_DIRECTORY = CLIENT_STORAGE_ROOT_DIR+"download"+File.separator;
	/**
	 * Used in the pay classes as the encryption key and also as the last part of the plaintext it
	 * encrypts.
	 */
	public static final String KEY = "YOUR_3DES_KEY_HERE";

	public static final String bookStoredDirectory=CLIENT_STORAGE_ROOT_DIR+File.separator+CLIENT_NAME+File.separator;

	public static String RECHARGE = "http://pay.reader-api.example:8082/mLyRate/index.html";

	/**
	 * The order endpoint that both VipAliThirdPay and VipWeChatPay post to; purchaseType tells the
	 * two apart.
	 */
	public static final String vipDownOrder = "http://www.reader-api.example/reader/vip/vipOrder/vipDownOrder";

	public static String CHANGEMUSIC = "com.refresh.changemusic";
	public static String PLAYMUSIC  = "com.refresh.playmusic";
	public static String PAUSEMUSIC = "com.refresh.pausemusic";
	public static String CHANGEMUSICPROGRESS = "com.refresh.changemusicprogress";
	/**
	 * Action strings for app-wide broadcasts. The Alipay handler sends PAY_COMPLETE with an int
	 * "result" extra and a String "msg" extra.
	 */
	public interface Intents{
		public static final String LOGINED ="logined";
		public static final String UPDATEINFO ="update_info";
		public static final String PAY_COMPLETE ="pay_complete";
		public static final String REFRESHHEADPLAY ="com.refresh.refreshheadplay";
		public static final String REGISTER = "register";
		public static final String BROADCAST_FROM = "broadcastFrom";

	}

}
