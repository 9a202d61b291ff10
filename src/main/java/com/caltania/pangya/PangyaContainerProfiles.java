package com.caltania.pangya;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Catalog of PangYa container presets and the values a preset may apply.
 */
public abstract class PangyaContainerProfiles {

    /**
     * Screen sizes a preset may apply.
     */
    public static final List<String> ALLOWED_SCREEN_SIZES =
            Collections.unmodifiableList(
                    Arrays.asList("800x600", "1024x768", "1280x720"));

    /**
     * Each driver value is a comma-separated pair, matched as one whole string.
     */
    public static final List<String> ALLOWED_DRIVERS =
            Collections.unmodifiableList(
                    Arrays.asList("vortek,virgl", "turnip,virgl", "vortek,gladio"));
    public static final List<String> ALLOWED_DXWRAPPERS =
            Collections.unmodifiableList(
                    Arrays.asList("dxvk", "wined3d"));
    public static final List<String> ALLOWED_BOX64_PRESETS =
            Collections.unmodifiableList(
                    Arrays.asList("PERFORMANCE", "INTERMEDIATE", "STABILITY", "CONSERVATIVE"));

    /**
     * Returns the allowed entry matching the requested value, ignoring case and
     * surrounding whitespace, or the fallback when none matches.
     */
    public static String pickAllowed(String requested, List<String> allowed, String fallback) {
        // Returns the list's own spelling: "  DXVK " gives "dxvk". A null request falls back, and
        // the fallback is not checked against the list.
        if (requested != null) {
            String value = requested.trim();
            Iterator<String> it = allowed.iterator();
            while (it.hasNext()) {
                String item = it.next();
                if (item.equalsIgnoreCase(value)) return item;
            }
        }
        return fallback;
    }

    public static int normalizeHudMode(int requested) {
        // Only 0 to 2 pass. 3 or -1 becomes 0.
        return requested >= 0 && requested <= 2 ? requested : 0;
    }

    public static final class Profile {
        /** Stable key the dialog highlights and restores by. */
        public final String id;
        /** Pt-BR title shown on the option card. */
        public final String name;
        /** One line explaining when the choice pays off. */
        public final String description;
        public final String screenSize;
        public final String graphicsDriver;
        public final String dxwrapper;
        public final String box64Preset;

        public Profile(String id, String name, String description,
                       String screenSize, String graphicsDriver,
                       String dxwrapper, String box64Preset) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.screenSize = screenSize;
            this.graphicsDriver = graphicsDriver;
            this.dxwrapper = dxwrapper;
            this.box64Preset = box64Preset;
        }
    }

    /**
     * The first entry must stay "auto", because findById falls back to index 0. Catalog drivers
     * are defaults; resolve replaces them for every preset except compatibility.
     */
    private static final List<Profile> CATALOG = Collections.unmodifiableList(Arrays.asList(
            new Profile(
                    "auto",
                    "Automático (Recomendado)",
                    "Detecta a GPU (Turnip no Adreno, Vortek no Mali) com DXVK e 800x600.",
                    "800x600",
                    "vortek,virgl",
                    "dxvk",
                    "PERFORMANCE"),
            new Profile(
                    "performance",
                    "Desempenho",
                    "800x600, DXVK e Box64 Performance para máximo FPS.",
                    "800x600",
                    "vortek,virgl",
                    "dxvk",
                    "PERFORMANCE"),
            new Profile(
                    "quality",
                    "Qualidade (HD)",
                    "1280x720, DXVK e Box64 Performance para tela mais nítida.",
                    "1280x720",
                    "vortek,virgl",
                    "dxvk",
                    "PERFORMANCE"),
            new Profile(
                    "compatibility",
                    "Compatibilidade",
                    "WineD3D + Vortek/Gladio + Box64 Stability se o jogo travar ou falhar na tela.",
                    "800x600",
                    "vortek,gladio",
                    "wined3d",
                    "STABILITY")));

    public static List<Profile> all() {
        return CATALOG;
    }

    /** The catalog profile for an id, or the automatic profile for anything unknown. */
    public static Profile findById(String id) {
        // Lowercased so "Quality" matches "quality". Null becomes "", which matches no id and so
        // yields the automatic profile.
        String key = id == null ? "" : id.trim().toLowerCase();
        for (Iterator<Profile> it = CATALOG.iterator(); it.hasNext();) {
            Profile profile = it.next();
            if (profile.id.equals(key)) return profile;
        }
        return CATALOG.get(0);
    }

    /**
     * The identifier to remember for a launch. "custom" is kept as is; anything
     * else is collapsed to a real preset via {@link #findById(String)}.
     */
    public static String normalizeId(String id) {
        // Checked before findById, which would turn "custom" into "auto".
        if (id != null && "custom".equalsIgnoreCase(id.trim())) return "custom";
        return findById(id).id;
    }

    /**
     * The preset as a concrete desired state for one device. Only the driver is
     * device dependent: Turnip on Adreno, Vortek otherwise. Compatibility keeps
     * its own driver everywhere. Every other value comes from the catalog untouched.
     *
     * @param adrenoGpu  true when Turnip can be used on this device.
     */
    public static Profile resolve(String id, boolean adrenoGpu) {
        Profile profile = findById(id);
        // Compatibility keeps "vortek,gladio" on every device.
        if ("compatibility".equals(profile.id)) return profile;
        // A new Profile is built, so the shared catalog entries are never changed.
        String driver = adrenoGpu ? "turnip,virgl" : "vortek,virgl";
        return new Profile(profile.id, profile.name, profile.description,
                profile.screenSize, driver, profile.dxwrapper, profile.box64Preset);
    }
}
