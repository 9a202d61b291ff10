/*
 * Edits a Wine registry hive as a list of text lines held in memory. The constructor loads or
 * starts a hive, and each set call finds or adds the key's section and puts the value line in it.
 * close writes the lines back only when something changed. Use the editor in try-with-resources so
 * close runs after the last set; without close, nothing is saved.
 */
package com.caltania.core;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Sets values in a Wine registry hive (user.reg or system.reg). The changes are written when the
 * editor is closed; a missing hive is created.
 */
public class WineRegistryEditor implements AutoCloseable {
    private final File hiveFile;
    private final List<String> lines;
    /**
     * True when the lines differ from the file on disk, or when the hive is new.
     */
    private boolean modified;

    public WineRegistryEditor(File hiveFile) {
        this.hiveFile = hiveFile;
        try {
            if (hiveFile.isFile()) {
                // CRLF is turned into LF so lines compare without a trailing carriage return;
                // close writes LF only.
                lines = new ArrayList<>(Arrays.asList(new String(Files.readAllBytes(hiveFile.toPath()),
                        StandardCharsets.UTF_8).replace("\r\n", "\n").split("\n")));
            } else {
                lines = new ArrayList<>(Arrays.asList("WINE REGISTRY Version 2",
                        hiveFile.getName().equals("system.reg") ? ";; All keys relative to REGISTRY\\\\Machine"
                                : ";; All keys relative to REGISTRY\\\\User\\\\S-1-5-21-0-0-0-1000",
                        "", "#arch=win64"));
                // A new hive counts as changed, so close writes it even when no value was set.
                modified = true;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void setStringValue(String key, String name, String value) {
        setValue(key, name, "\"" + escape(value) + "\"");
    }

    public void setDwordValue(String key, String name, int value) {
        // Gives eight lowercase hex digits: 1 becomes dword:00000001 and -1 becomes
        // dword:ffffffff.
        setValue(key, name, String.format(Locale.ROOT, "dword:%08x", value));
    }

    private void setValue(String key, String name, String data) {
        String entry = "\"" + escape(name) + "\"=" + data;
        // Section headers are compared in lower case, so the key's case need not match the file.
        String header = "[" + escape(key).toLowerCase(Locale.ROOT) + "]";
        int section = -1;
        for (int i = 0; i < lines.size() && section < 0; i++) {
            String line = lines.get(i).toLowerCase(Locale.ROOT);
            // A header in a hive is followed by a space and a timestamp, hence the prefix match;
            // the loop stops at the first match.
            if (line.equals(header) || line.startsWith(header + " ")) section = i;
        }
        if (section < 0) {
            // Keeps one blank line between the last section and the new one.
            if (!lines.get(lines.size() - 1).isEmpty()) lines.add("");
            // New sections go at the end, with a seconds timestamp after the header.
            lines.add("[" + escape(key) + "] " + System.currentTimeMillis() / 1000L);
            // Windows FILETIME: 100 ns units since 1601.
            lines.add(String.format(Locale.ROOT, "#time=%x", System.currentTimeMillis() * 10000L + 116444736000000000L));
            lines.add(entry);
            modified = true;
            return;
        }
        // Value names also match case-insensitively, by the quoted name and '=' at the start of a
        // line.
        String prefix = ("\"" + escape(name) + "\"=").toLowerCase(Locale.ROOT);
        int end = section + 1;
        // The section ends at the next line that starts with '[', or at the end of the file.
        for (; end < lines.size() && !lines.get(end).startsWith("["); end++) {
            if (lines.get(end).toLowerCase(Locale.ROOT).startsWith(prefix)) {
                // Identical text leaves modified as it was, so setting an unchanged value causes
                // no write.
                if (!lines.get(end).equals(entry)) {
                    lines.set(end, entry);
                    modified = true;
                }
                return;
            }
        }
        while (end > section + 1 && lines.get(end - 1).isEmpty()) end--;
        lines.add(end, entry);
        modified = true;
    }

    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    @Override
    public void close() {
        if (!modified) return;
        try {
            File parent = hiveFile.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IOException("Cannot create " + parent);
            Files.write(hiveFile.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
            // Reset so that a second close with no new changes writes nothing.
            modified = false;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
