/*
 * Splits a raw result string on semicolons and keeps the resultStatus and result values. memo and
 * any other keys are dropped.
 */
package com.quavivex.lectekfm.pay;

/**
 * 支付宝支付结果，格式：resultStatus={...};memo={...};result={...}
 */
public class PayResult {
    private String resultStatus;
    private String result;

    public PayResult(String rawResult) {
        for (String item : rawResult.split(";")) {
            if (item.startsWith("resultStatus")) {
                resultStatus = getValue(item, "resultStatus");
            } else if (item.startsWith("result")) {
                result = getValue(item, "result");
            }
        }
    }

    /** key={value} 中取 value */
    private String getValue(String content, String key) {
        String prefix = key + "={";
        // Takes the text from just after the first "key={" up to the last "}", so "result={ok}"
        // gives "ok".
        return content.substring(content.indexOf(prefix) + prefix.length(), content.lastIndexOf("}"));
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
