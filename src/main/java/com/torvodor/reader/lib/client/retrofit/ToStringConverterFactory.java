/*
 * Gives Retrofit converters for plain-text payloads. Responses declared as String are read whole,
 * and responses declared as Integer are trimmed and parsed. String request bodies are sent as
 * text/plain. Both factory methods return null for any other declared type, so Retrofit moves on
 * to the next registered factory; a factory that accepts every type, such as Gson's, therefore has
 * to come after this one for these converters to be used.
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

/**
 * Converts plain-text bodies to String and Integer, and String parts to plain text. Other types
 * return null so Retrofit tries the next factory.
 */
public class ToStringConverterFactory extends Converter.Factory {

    static final MediaType MEDIA_TYPE = MediaType.parse("text/plain");

    public static ToStringConverterFactory create() {
        return new ToStringConverterFactory();
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // Only the exact class String matches, so a parameterized or wrapper declaration falls
        // through to null.
        if (String.class.equals(type)) {
            return new Converter<ResponseBody, String>() {
                @Override
                public String convert(ResponseBody value) throws IOException {
                    return value.string();
                }
            };
        }
        if (Integer.class.equals(type)) {
            return new Converter<ResponseBody, Integer>() {
                @Override
                public Integer convert(ResponseBody value) throws IOException {
                    // Trimming lets a body such as " 42\n" parse to 42. A blank or empty body
                    // gives a null Integer rather than an exception, while other non-numeric text
                    // makes Integer.valueOf throw NumberFormatException.
                    final String string = value.string().trim();
                    if (string.equals("")) return null;
                    return Integer.valueOf(string);
                }
            };
        }
        return null;
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        if (String.class.equals(type)) {
            return new Converter<String, RequestBody>() {
                @Override
                public RequestBody convert(String value) throws IOException {
                    // Every String body gets the text/plain media type, which is parsed once into
                    // MEDIA_TYPE.
                    return RequestBody.create(MEDIA_TYPE, value);
                }
            };
        }
        return null;
    }
}
