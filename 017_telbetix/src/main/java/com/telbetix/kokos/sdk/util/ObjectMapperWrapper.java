package com.telbetix.kokos.sdk.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;

/**
 * The shared Jackson mapper: unknown properties are ignored when reading, nulls are left out when
 * writing.
 */
public class ObjectMapperWrapper {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    private ObjectMapperWrapper() {
    }

    public static ObjectMapper getMapper() {
        return MAPPER;
    }

    public static ObjectReader getReader() {
        return MAPPER.reader();
    }

    public static ObjectWriter getWriter() {
        return MAPPER.writer();
    }
}
