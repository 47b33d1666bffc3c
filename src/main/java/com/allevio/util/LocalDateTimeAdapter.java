/*
 * Gson type adapter that writes a LocalDateTime as ISO-8601 text and parses it back, mapping JSON
 * null to null in both directions.
 */
package com.allevio.util;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.LocalDateTime;

/**
 * Gson adapter: LocalDateTime as ISO text (null-safe)
 */
public class LocalDateTimeAdapter extends TypeAdapter<LocalDateTime> {

    @Override
    public void write(JsonWriter out, LocalDateTime value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            // LocalDateTime.toString leaves out the seconds when they and the nanoseconds are
            // zero, giving text such as T10:15, which LocalDateTime.parse accepts again.
            out.value(value.toString());
        }
    }

    @Override
    public LocalDateTime read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        return LocalDateTime.parse(in.nextString());
    }
}
