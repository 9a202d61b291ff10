/*
 * Parses a space-separated list of NAME=VALUE pairs once, at construction, into an ordered map for
 * lookup.
 */
package com.caltania.core;

import java.util.LinkedHashMap;
import java.util.Map;

/** Environment variables written as "K=V K2=V2". */
public class EnvVars {
    private final Map<String, String> vars = new LinkedHashMap<>();

    public EnvVars(String values) {
        if (values == null) return;
        // Splits on runs of spaces and at the first '=', so "A=1  B=x=y" gives A=1 and B=x=y; a
        // pair with no '=' or no name is dropped, and a repeated name keeps its last value.
        for (String pair : values.trim().split(" +")) {
            int equals = pair.indexOf('=');
            if (equals > 0) vars.put(pair.substring(0, equals), pair.substring(equals + 1));
        }
    }

    /** The value of a variable, or null when it is absent. */
    public String get(String name) {
        return vars.get(name);
    }
}
