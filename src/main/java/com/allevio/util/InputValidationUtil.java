package com.allevio.util;

import javafx.scene.control.Spinner;
import javafx.scene.control.TextFormatter;
import javafx.util.StringConverter;

/**
 * Input validation helpers for form controls
 */
public class InputValidationUtil {

    /**
     * Lets the spinner's editor take digits only; typed text is committed within the
     * value factory's bounds, and empty text keeps the current value.
     */
    public static void applyIntegerOnlyFormatter(Spinner<Integer> spinner) {
        spinner.setEditable(true);
        spinner.getEditor().setTextFormatter(new TextFormatter<String>(
                change -> change.getControlNewText().matches("\\d{0,9}") ? change : null));
        spinner.getValueFactory().setConverter(new StringConverter<>() {
            @Override
            public String toString(Integer value) {
                return value == null ? "" : value.toString();
            }

            @Override
            public Integer fromString(String text) {
                return text == null || text.isEmpty() ? spinner.getValue() : Integer.valueOf(text);
            }
        });
    }
}
