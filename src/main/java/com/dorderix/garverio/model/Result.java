package com.dorderix.garverio.model;

/**
 * What a module or task answers the page with: {result, msg, data}.
 */
public class Result<T> {
    /**
     * Fixed at construction; the two-argument constructor leaves data null.
     */
    private final boolean result;
    private final String msg;
    private final T data;

    public Result(boolean result, String msg) {
        this(result, msg, null);
    }

    public Result(boolean result, String msg, T data) {
        this.result = result;
        this.msg = msg;
        this.data = data;
    }

    /**
     * These getters form the result, msg and data fields when the object is serialized as a bean.
     */
    public boolean getResult() {
        return result;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
