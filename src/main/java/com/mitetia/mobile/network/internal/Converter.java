package com.mitetia.mobile.network.internal;

/**
 * Turns the text of an answer into an object of the asked class.
 */
public interface Converter {
    <T> T convert(String body, Class<T> type) throws Exception;
}
