/*
 * Holds one Jackson mapper, built when the class loads and shared by every caller of the static
 * getter rather than each caller making its own.
 */
package com.prirero.android.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.module.kotlin.KotlinModule;

/**
 * The one Jackson mapper of the app: Kotlin classes supported, unknown properties ignored.
 */
public class ObjectMapperFactory {

    /**
     * Turning off FAIL_ON_EMPTY_BEANS makes an object with no properties to write come out as {}
     * instead of throwing.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .registerModule(new KotlinModule.Builder().build())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    public static ObjectMapper getObjectMapper() {
        return OBJECT_MAPPER;
    }
}
