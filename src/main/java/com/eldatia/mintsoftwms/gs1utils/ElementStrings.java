package com.eldatia.mintsoftwms.gs1utils;

import java.util.Calendar;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

/**
 * Parses GS1 element strings holding AIs 00, 01, 10, 17 and 21. Variable-length fields end at the
 * group separator or at the end of the data. Anything that does not parse completely gives an
 * empty result, so plain barcodes never throw. Without a symbology identifier, data that opens with
 * a variable-length AI (10 or 21) is taken as a plain barcode, since any code starting so would parse.
 */
public final class ElementStrings {
    public static final char GROUP_SEPARATOR = '\u001d';
    private static final String[] SYMBOLOGY_IDS = {"]C1", "]d2", "]Q3"};
    private static final int VARIABLE_MAX_LENGTH = 20;

    private ElementStrings() {
    }

    public static ParseResult parse(String data) {
        ParseResult result = new ParseResult();
        if (data == null) {
            return result;
        }
        int pos = 0;
        for (String symbologyId : SYMBOLOGY_IDS) {
            if (data.startsWith(symbologyId)) {
                pos = symbologyId.length();
                break;
            }
        }
        boolean marked = pos > 0;
        if (pos < data.length() && data.charAt(pos) == GROUP_SEPARATOR) {
            pos++;
        }
        if (pos >= data.length()) {
            return new ParseResult();
        }

        while (pos < data.length()) {
            if (pos + 2 > data.length()) {
                return new ParseResult();
            }
            ApplicationIdentifier ai = ApplicationIdentifier.lookup(data.substring(pos, pos + 2));
            if (ai == null || (!marked && result.isEmpty()
                    && (ai == ApplicationIdentifier.BATCH_OR_LOT_NUMBER || ai == ApplicationIdentifier.SERIAL_NUMBER))) {
                return new ParseResult();
            }
            pos += 2;

            String value;
            switch (ai) {
                case SSCC:
                case GTIN:
                case EXPIRATION_DATE:
                    int length = ai == ApplicationIdentifier.SSCC ? 18 : ai == ApplicationIdentifier.GTIN ? 14 : 6;
                    if (pos + length > data.length()) {
                        return new ParseResult();
                    }
                    value = data.substring(pos, pos + length);
                    if (!Internals.isDigits(value)) {
                        return new ParseResult();
                    }
                    pos += length;
                    // A separator after a fixed-length field is allowed and skipped.
                    if (pos < data.length() && data.charAt(pos) == GROUP_SEPARATOR) {
                        pos++;
                    }
                    if (ai == ApplicationIdentifier.EXPIRATION_DATE) {
                        value = toIsoDate(value);
                        if (value == null) {
                            return new ParseResult();
                        }
                    }
                    break;
                default:
                    int end = data.indexOf(GROUP_SEPARATOR, pos);
                    if (end < 0) {
                        end = data.length();
                    }
                    value = data.substring(pos, end);
                    if (value.isEmpty() || value.length() > VARIABLE_MAX_LENGTH) {
                        return new ParseResult();
                    }
                    pos = end < data.length() ? end + 1 : end;
                    break;
            }
            result.values.put(ai, value);
        }
        return result;
    }

    /**
     * Turns YYMMDD (century 20xx) into yyyy-MM-dd. Day 00 means the last day of the month.
     * @return the date text, or null if it is not a date
     */
    private static String toIsoDate(String yymmdd) {
        int year = 2000 + Integer.parseInt(yymmdd.substring(0, 2));
        int month = Integer.parseInt(yymmdd.substring(2, 4));
        int day = Integer.parseInt(yymmdd.substring(4, 6));
        if (month < 1 || month > 12) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1);
        int lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        if (day == 0) {
            day = lastDay;
        } else if (day > lastDay) {
            return null;
        }
        return String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
    }

    public static class ParseResult {
        private final Map<ApplicationIdentifier, String> values = new EnumMap<>(ApplicationIdentifier.class);

        public boolean isEmpty() {
            return values.isEmpty();
        }

        /**
         * @return the field's text, or null if the AI is absent
         */
        public String getString(ApplicationIdentifier ai) {
            return values.get(ai);
        }
    }
}
