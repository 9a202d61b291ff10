/*
 * Formats byte counts for display.
 */
package com.caltania.core;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public abstract class StringUtils {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /** A readable size such as "1.5 GB". */
    public static String formatBytes(long bytes) {
        double value = bytes;
        int unit = 0;
        // Divides by 1024 while it can, stopping at TB: 1536 becomes 1.5 KB, and a negative count
        // stays in B.
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // Shows at most one decimal and uses US symbols with grouping, so 1536 TB prints as "1,536
        // TB" whatever the device locale.
        DecimalFormat format = new DecimalFormat("#,##0.#", DecimalFormatSymbols.getInstance(Locale.US));
        return format.format(value) + " " + UNITS[unit];
    }
}
