package com.ralrilor.app.filemanager.net.response;

/**
 * The backend's reply envelope: {"error_code":0,"error_message":"","data":{...}}. error_code 0 is
 * success; data holds the call's result.
 */
public class BaseResponse<T> {
    private int error_code;
    private String error_message;
    private T data;

    public int getError_code() {
        return error_code;
    }

    public String getError_message() {
        return error_message;
    }

    public T getData() {
        return data;
    }
}
