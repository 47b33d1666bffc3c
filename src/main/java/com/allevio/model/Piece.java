/*
 * Defines the practice stage and category enums, each mapped to a stored form. Stage maps to
 * lowercase text and Category to a number, and both lookups fall back to a default value instead
 * of failing.
 */
package com.allevio.model;

/**
 * Piece - Holder for the stage and category enums shared by all movements
 */
public class Piece {

    public enum Stage {
        CANDIDATE("candidate"),
        LEARNING("learning"),
        MASTERED("mastered");

        private final String value;

        Stage(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Matching ignores case, so "Learning" gives LEARNING, while null or unknown text gives
         * CANDIDATE.
         */
        public static Stage fromString(String value) {
            for (Stage stage : values()) {
                if (stage.value.equalsIgnoreCase(value)) {
                    return stage;
                }
            }
            return CANDIDATE;
        }
    }

    public enum Category {
        DEFAULT_CAT(1, "Default"),
        CONCERT_PREPARATION(4, "Concert preparation");

        private final int number;
        private final String description;

        Category(int number, String description) {
            this.number = number;
            this.description = description;
        }

        public int getNumber() {
            return number;
        }

        public String getDescription() {
            return description;
        }

        public static Category fromNumber(int number) {
            // Only 4 maps to CONCERT_PREPARATION; every other number, including 1 and unknown
            // values, gives DEFAULT_CAT.
            return number == CONCERT_PREPARATION.number ? CONCERT_PREPARATION : DEFAULT_CAT;
        }
    }
}
