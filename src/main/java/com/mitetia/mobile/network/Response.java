package com.mitetia.mobile.network;

/**
 * The outcome of a Call: the converted result, or the error that says what failed.
 */
public class Response<T> {
    private final T result;
    private final Throwable error;

    private Response(T result, Throwable error) {
        this.result = result;
        this.error = error;
    }

    public static <T> Response<T> success(T result) {
        return new Response<>(result, null);
    }

    public static <T> Response<T> failure(Throwable error) {
        return new Response<>(null, error);
    }

    public boolean isSuccess() {
        return error == null;
    }

    public T getResult() {
        return result;
    }

    public Throwable getError() {
        return error;
    }
}
