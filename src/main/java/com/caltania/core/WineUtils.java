/*
 * Writes common Wine settings through a registry editor.
 */
package com.caltania.core;

public abstract class WineUtils {
    /** Makes Wine draw its own dialogs and controls with the given font. */
    public static void setSystemFont(WineRegistryEditor editor, String fontName) {
        // Replaces both dialog font names; the values reach disk only when the caller closes the
        // editor.
        String key = "Software\\Wine\\Fonts\\Replacements";
        editor.setStringValue(key, "MS Shell Dlg", fontName);
        editor.setStringValue(key, "MS Shell Dlg 2", fontName);
    }
}
