package com.mitetia.mobile.network.builtin;

import com.alibaba.fastjson.JSON;
import com.mitetia.mobile.network.internal.Converter;

/**
 * JSON text to the asked class with fastjson; String is handed back as it came.
 */
public class DefaultConverter implements Converter {

    @Override
    @SuppressWarnings("unchecked")
    public <T> T convert(String body, Class<T> type) {
        if (type == String.class) {
            return (T) body;
        }
        return JSON.parseObject(body, type);
    }
}
