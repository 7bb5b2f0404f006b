/*
 * String helpers for empty checks, lenient number parsing, coloring part of a string, and reading
 * or appending URL query parameters. isEmpty is the common gate: it treats null, whitespace-only
 * text and the literal "null" in any case as empty. The parse and compare helpers build on it.
 * setPublicParams2Url gathers device values through getPublicParams4Url and adds each one with
 * addParam2Url, which checks getUrlParams so that a name already in the query is not appended
 * again.
 */
package com.quavivex.lectekfm.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import java.util.HashMap;
import java.util.Map;

public class StringUtil {

	/**
	 * For example, " NULL " and "  " both return true, while "0" returns false.
	 */
	public static boolean isEmpty(String text){
		if(text == null || TextUtils.isEmpty(text.trim()) || text.trim().compareToIgnoreCase("null") == 0){
			return true;
		}
		return false;
	}

	/**
	 * 给字符串设置颜色
	 * 
	 * @param resources
	 * @param format
	 *            字符串
	 * @param start
	 *            起始点
	 * @param length
	 *            长度
	 * @param colorId
	 *            颜色ID
	 * @return Spannable
	 */
	public static Spannable setColorSpannable(Resources resources,
                                              String format, int start, int length, int colorId) {
		Spannable result = null;
		if (!TextUtils.isEmpty(format) && colorId > 0) {
			// A negative length is clamped to 0, which gives an empty span at start. start is not
			// checked, and setSpan throws if start or start + length falls outside format.
			int endIndex = Math.max(length, 0);
			result = new SpannableString(format);
			// INCLUSIVE_EXCLUSIVE means text later inserted at start takes the color, while text
			// inserted at the end does not.
			result.setSpan(new ForegroundColorSpan(resources.getColor(colorId)), start, start + endIndex,
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		return result;
	}

	/**
	 * 给字符串设置颜色
	 * 
	 * @param resources
	 * @param format
	 *            字符串
	 * @param str
	 *            需要改变颜色字符串
	 * @param resId
	 *            颜色ID
	 * @return Spannable
	 */
	public static Spannable setColorSpannable(Resources resources,
                                              String format, String str, int resId) {
		Spannable result = null;
		// Returns null when format or str is empty or resId is not positive. Only the first match
		// is colored: for format "Pay 10 of 10" and str "10", the span covers indices 4 to 6.
		if (!TextUtils.isEmpty(format) && resId > 0 && !TextUtils.isEmpty(str)) {
			int start = format.indexOf(str);
			// 不含该字符串时原样返回，不设颜色
			result = start < 0 ? new SpannableString(format) : setColorSpannable(resources, format, start, str.length(), resId);
		}
		return result;
	}
	
	/**
	 * 获取地址后面的参数
	 */
	public static Map<String, Object> getUrlParams(String domain) {
		// The result is an empty map, never null, for null, empty or query-less input.
		Map<String, Object> params = new HashMap<String, Object>(0);
		if (domain != null && domain.length() > 0) {
			int start = domain.indexOf("?");
			// start > 0 needs at least one character before the "?", so a string that begins with
			// "?" yields no parameters.
			if (start > 0) {
				String paramsText = domain.substring(start + 1);
				String[] checkParamsTextArr = paramsText.split("&");
				if (checkParamsTextArr.length > 0) {
					for (int i = 0; i < checkParamsTextArr.length; i++) {
						String param = checkParamsTextArr[i];
						// Pieces without exactly one "=" are dropped, so "a=1&b&c=x=y" yields only
						// a=1. A repeated name keeps its last value, and values are not
						// URL-decoded.
						String[] checkUntilArr = param.split("=");
						if (checkUntilArr.length == 2) {
							params.put(checkUntilArr[0], checkUntilArr[1]);
						}
					}
				}
			}
		}
		return params;
	}

	/**
	 * 如果value属于int类型就返回int,否则返回0
	 * 
	 * @param value
	 * @return
	 */
	public static final int parseInt(String value) {
		if (isInt(value)) {
			return Integer.parseInt(value);
		} else {
			return 0;
		}
	}

	/**
	 * 给url添加参数
	 */
	public static String addParam2Url(String url, String paramName, String paramValue) {
		Map<String, Object> params = getUrlParams(url);
		if (params == null) {
			params = new HashMap<String, Object>(0);
		}
		if (params.size() <= 0) {
			// 没有参数
			url += "?" + paramName + "=" + paramValue;
		} else {
			// If the name is already present, the URL comes back unchanged, so the existing value
			// wins. Names and values are appended without encoding.
			if (params.get(paramName) == null) {
				// 没有此参数
				url += "&" + paramName + "=" + paramValue;
			}
		}
		return url;
	}

	/**
	 * 获取URL所需要的公有参数
	 */
	public static Map<String, String> getPublicParams4Url(Context context, String custom) {
		// Each device value is added only when isEmpty says it is not empty. A device with no
		// subscriber id simply leaves imsi out.
		Map<String, String> params = new HashMap<String, String>(0);
		if (!isEmpty(custom)) {
			params.put("custom", custom);
		}
		if (context != null) {
			String imsi = DeviceUtil.getSubscriberId(context);
			if (!isEmpty(imsi)) {
				params.put("imsi", imsi);
			}
			String imei = DeviceUtil.getTerminalId(context);
			if (!isEmpty(imei)) {
				params.put("imei", imei);
			}
			String ip = DeviceUtil.getIPAddress(context);
			if (!isEmpty(ip)) {
				params.put("ip", ip);
			}
		}
		return params;
	}

	/**
	 * 给url加上公有参数
	 */
	public static String setPublicParams2Url(Context context, String custom, String url) {
		if (!isEmpty(url)) {
			String resultStr = url;
			Map<String, String> params = getPublicParams4Url(context, custom);
			if (params != null && params.size() > 0) {
				// HashMap iteration order decides the order in which parameters are appended, so
				// that order is not fixed.
				for (String key : params.keySet()) {
					resultStr = addParam2Url(resultStr, key, params.get(key));
				}
			}
			url = resultStr;
		}
		return url;
	}
	
	
	/**
	 * 如果value属于int类型就返回int,否则返回defValue
	 * 
	 * @param value
	 * @param defValue
	 * @return
	 */
	public static final int parseInt(String value, int defValue) {
		// Values outside the int range, such as "3000000000", and decimals such as "1.5" fail
		// isInt and return defValue.
		if (isInt(value)) {
			return Integer.parseInt(value);
		} else {
			return defValue;
		}
	}

	/**
	 * 如果value属于long类型就返回long,否则返回defValue
	 * 
	 * @param value
	 * @param defValue
	 * @return
	 */
	public static final long parseLong(String value, long defValue) {
		if (isLong(value)) {
			return Long.parseLong(value);
		} else {
			return defValue;
		}
	}

	/**
	 * 如果value属于double类型就返回double,否则返回0
	 */
	public static final double parseDouble(String value) {
		// Returns 0 for empty or non-numeric text. Double.parseDouble also accepts forms such as
		// "1e3" and "NaN", which give 1000 and NaN.
		double d = 0;
		try {
			if (!isEmpty(value)) {
				if (isDouble(value)) {
					d = Double.parseDouble(value);
				}
			}
		} catch (NumberFormatException ex) {
		}
		return d;
	}

	/**
	 * 判断字符串是否为double类型
	 */
	public static final boolean isDouble(String value) {
		boolean isDouble = false;
		try {
			if (!isEmpty(value)) {
				Double.parseDouble(value);
				isDouble = true;
			}
		} catch (NumberFormatException ex) {
		}
		return isDouble;
	}

	/**
	 * 判断字符串是否为int类型
	 */
	public static final boolean isInt(String value) {
		boolean isInt = false;
		try {
			if (!isEmpty(value)) {
				// isEmpty trims only for its own check. Integer.parseInt still sees the raw text,
				// so " 12" fails here and is not an int.
				Integer.parseInt(value);
				isInt = true;
			}
		} catch (NumberFormatException ex) {
		}
		return isInt;
	}

	/**
	 * 比较两个字符串是否相同
	 */
	public static final boolean isSame(String value1, String value2) {
		// Two empty values, such as null and " null ", count as the same. Otherwise the values are
		// compared trimmed and case-insensitively, so " Ab" equals "aB".
		if (isEmpty(value1) && isEmpty(value2)) {
			return true;
		}
		if (isEmpty(value1) || isEmpty(value2)) {
			return false;
		}
		return value1.trim().equalsIgnoreCase(value2.trim());
	}

	/**
	 * 判断字符串是否为Long类型
	 */
	public static final boolean isLong(String value) {
		boolean isLong = false;
		try {
			if (!isEmpty(value)) {
				// Like isInt, surrounding whitespace makes the parse fail; values up to
				// Long.MAX_VALUE pass.
				Long.parseLong(value);
				isLong = true;
			}
		} catch (NumberFormatException ex) {
		}
		return isLong;
	}

}
