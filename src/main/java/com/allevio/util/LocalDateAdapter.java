/*
 * Gson type adapter that writes a LocalDate as ISO-8601 text in the yyyy-MM-dd form and reads it
 * back, mapping JSON null to null in both directions.
 */
package com.allevio.util;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.LocalDate;

/**
 * Gson adapter: LocalDate as ISO text (null-safe)
 */
public class LocalDateAdapter extends TypeAdapter<LocalDate> {

    @Override
    public void write(JsonWriter out, LocalDate value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            out.value(value.toString());
        }
    }

    @Override
    public LocalDate read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        // Text that is not an ISO date throws DateTimeParseException, which is not caught here.
        return LocalDate.parse(in.nextString());
    }
}
