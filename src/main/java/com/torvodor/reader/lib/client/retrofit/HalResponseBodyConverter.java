package com.torvodor.reader.lib.client.retrofit;

import ch.halarious.core.HalResource;

import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Converter;

/**
 * Reads a HAL response body through a Gson whose HalResource deserializer knows the concrete type.
 */
final class HalResponseBodyConverter<T> implements Converter<ResponseBody, T> {

    private final Gson gson;

    HalResponseBodyConverter(Gson gson) {
        this.gson = gson;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T convert(ResponseBody value) throws IOException {
        try {
            return (T) gson.fromJson(value.charStream(), HalResource.class);
        } finally {
            value.close();
        }
    }
}
