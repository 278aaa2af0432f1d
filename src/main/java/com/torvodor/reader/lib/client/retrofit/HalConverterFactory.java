/*
 * Builds a Retrofit response converter that parses bodies with a Gson configured for HAL
 * resources. The constructor checks the given resource class and sets up one Gson with a HAL
 * serializer, a deserializer bound to that class and a HAL exclusion strategy.
 * responseBodyConverter then hands that shared Gson to a HalResponseBodyConverter, but only for
 * return types that resolve to a HalResource subclass.
 */
package com.torvodor.reader.lib.client.retrofit;

import android.util.Log;

import ch.halarious.core.HalDeserializer;
import ch.halarious.core.HalExclusionStrategy;
import ch.halarious.core.HalResource;
import ch.halarious.core.HalSerializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

public final class HalConverterFactory extends Converter.Factory {


    public static HalConverterFactory create(Class<?> type) {
        return new HalConverterFactory(type);
    }

    private final Gson gson;

    private HalConverterFactory(Class<?> type) {
        // A class that is not a HalResource subtype is rejected here, when create is called, with
        // a NullPointerException.
        if (!HalResource.class.isAssignableFrom(type)) {
            throw new NullPointerException("Type should be a subclass of HalResource");
        }
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(HalResource.class, new HalSerializer());
        gsonBuilder.registerTypeAdapter(HalResource.class, new HalDeserializer(type));
        gsonBuilder.setExclusionStrategies(new HalExclusionStrategy());
        this.gson = gsonBuilder.create();
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        try {
            Log.d(HalConverterFactory.class.getSimpleName(), "*** type(original) = " + type.getClass());
            @SuppressWarnings("unchecked") Class<? extends HalResource> parsed =
                    (Class<? extends HalResource>) Class.forName(type.toString().replaceAll("^class ", ""));
            if (HalResource.class.isAssignableFrom(parsed)) {
                Log.d(HalConverterFactory.class.getSimpleName(), "*** type(parsed) = " + parsed);
            } else {
                // Returning null tells Retrofit this factory cannot handle the type, so it tries
                // the next factory.
                return null;
            }
        } catch (ClassNotFoundException e) {
            return null;
        }

        return new HalResponseBodyConverter<>(gson);
    }
}
