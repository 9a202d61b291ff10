/*
 * Reads the GPU model text from the kernel's sysfs and pulls the Adreno model number out of it.
 */
package com.caltania.core;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class GPUHelper {
    /** Where Qualcomm's kernel driver tells the GPU model, e.g. "Adreno650v2". */
    private static final File GPU_MODEL_FILE = new File("/sys/class/kgsl/kgsl-3d0/gpu_model");
    /**
     * Case-insensitive and skips non-digits after the word, so "Adreno650v2" gives 650 and "Adreno
     * (TM) 740" gives 740.
     */
    private static final Pattern ADRENO_MODEL = Pattern.compile("adreno\\D*(\\d+)", Pattern.CASE_INSENSITIVE);

    /** The Adreno model number the device reports (650 for an Adreno 650), or 0 when it is no Adreno or can't be read. */
    public static int getAdrenoModelId(Context context) {
        try {
            String model = new String(Files.readAllBytes(GPU_MODEL_FILE.toPath()), StandardCharsets.UTF_8);
            Matcher matcher = ADRENO_MODEL.matcher(model);
            return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
        } catch (Exception e) {
            return 0;
        }
    }
}
