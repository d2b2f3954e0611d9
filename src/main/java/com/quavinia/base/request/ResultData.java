/*
 * Holds the status code, message and payload that executeSync returns, exposing them through
 * getters and a readable toString.
 */
package com.quavinia.base.request;

/**
 * 请求返回数据
 */
public class ResultData {

    /**
     * Either an HTTP status or one of the 600-606 codes that HttpRequestManager sets for parse or
     * connection failures.
     */
    private int code;
    private String msg;
    private Object data;

    public ResultData(int code, String msg, Object data, Exception e) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public Object getData() {
        return data;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        return "ResultData{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                ", data=" + data +
                '}';
    }
}
