/*
 * Converts between plain-text HTTP bodies and Long values for Retrofit: response bodies are parsed
 * as decimal numbers, and Long request parameters are sent as their decimal text.
 */
package com.torvodor.reader.lib.client.retrofit;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

public class ToLongConverterFactory extends Converter.Factory {

    static final MediaType MEDIA_TYPE = MediaType.parse("text/plain");

    public static ToLongConverterFactory create() {
        return new ToLongConverterFactory();
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(final Type type, Annotation[] annotations, Retrofit retrofit) {
        // Only the boxed Long type matches; a primitive long return type is a different Type,
        // falls through to null and leaves Retrofit to ask other factories.
        if (Long.class.equals(type)) {
            return new Converter<ResponseBody, Long>() {
                @Override
                public Long convert(ResponseBody value) throws IOException {
                    final String string = value.string();
                    // A blank body maps to null. The body is trimmed before parsing, so a body
                    // like " 12 " yields 12.
                    if (string == null || string.trim().equals("")) return null;
                    // Text that is not a valid long, such as "12.5", makes Long.valueOf throw
                    // NumberFormatException.
                    return Long.valueOf(string.trim());
                }
            };
        }
        return null;
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        if (Long.class.equals(type)) {
            return new Converter<Long, RequestBody>() {
                @Override
                public RequestBody convert(Long value) throws IOException {
                    // Sent with the text/plain media type, so 42L becomes the body "42".
                    return RequestBody.create(MEDIA_TYPE, String.valueOf(value));
                }
            };
        }
        return null;
    }
}
