/*
 * Overwrites the two DLLs in DLL_NAMES, in the rootfs's i386-windows Wine directory, with the
 * copies kept in the client folder's caltania directory. apply first checks that both sources and
 * the Wine directory exist. It then backs up each existing DLL once as name.orig, and copies each
 * source over its target unless the bytes already match. Every write goes through copyAtomically,
 * so a second apply after a full success writes nothing and returns false.
 */
package com.caltania.pangya;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Replaces Wine's user32.dll and kernel32.dll with the copies from the client's caltania folder, keeping .orig backups. */
public abstract class PangyaWineDlls {
    public static final List<String> DLL_NAMES = Arrays.asList("user32.dll", "kernel32.dll");

    public static File overlayDir(File clientDir) {
        return new File(clientDir, "caltania");
    }

    public static File wineDllDir(File rootDir) {
        return new File(rootDir, "opt/wine/lib/wine/i386-windows");
    }

    public static List<String> missing(File clientDir) {
        List<String> missing = new ArrayList<>();
        for (String name : DLL_NAMES) {
            if (!new File(overlayDir(clientDir), name).isFile()) missing.add(name);
        }
        return missing;
    }

    public static String missingMessage(List<String> missing) {
        return "Faltam arquivos do PangYa no celular: " + String.join(" e ", missing)
            + " em Download/PangYa/caltania.\n\nEles vêm dentro do app: instale o APK completo de novo e toque em Tentar de novo. Sem essas DLLs corrigidas o jogo trava ao abrir.";
    }

    /** Returns true when any file in the Wine DLL directory was written. */
    public static boolean apply(File rootDir, File clientDir) throws IOException {
        List<String> missing = missing(clientDir);
        // Checked before any write, so a missing source leaves the Wine directory unchanged.
        if (!missing.isEmpty()) throw new IOException("Missing overlay DLLs: " + missing);

        File wineDir = wineDllDir(rootDir);
        if (!wineDir.isDirectory()) throw new IOException("Wine DLL directory not found: " + wineDir);
        boolean changed = false;

        for (String name : DLL_NAMES) {
            File dll = new File(wineDir, name);
            File backup = new File(wineDir, name + ".orig");
            // A backup is made only once and an existing .orig is never overwritten, so it keeps
            // the first DLL found there.
            if (!backup.exists() && dll.isFile()) {
                copyAtomically(dll, backup);
                changed = true;
            }
        }
        for (String name : DLL_NAMES) {
            File source = new File(overlayDir(clientDir), name);
            File target = new File(wineDir, name);
            // The byte comparison makes repeat runs write nothing once the targets match.
            if (target.isFile() && sameContent(source, target)) continue;
            copyAtomically(source, target);
            changed = true;
        }
        return changed;
    }

    static boolean sameContent(File first, File second) throws IOException {
        // The length check avoids reading both files when the sizes already differ.
        if (first.length() != second.length()) return false;
        return Arrays.equals(Files.readAllBytes(first.toPath()), Files.readAllBytes(second.toPath()));
    }

    private static void copyAtomically(File source, File target) throws IOException {
        // The temp file sits in the target's own directory, so the move stays on one file system,
        // which ATOMIC_MOVE requires.
        File tmp = new File(target.getParentFile(), target.getName() + ".pangya-tmp");
        try {
            Files.copy(source.toPath(), tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // Removes the temp file if the copy or the move fails. After a successful move the
            // file is gone and this does nothing.
            Files.deleteIfExists(tmp.toPath());
        }
    }
}
