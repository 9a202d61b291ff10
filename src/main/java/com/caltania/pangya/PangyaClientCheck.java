/*
 * Checks a client folder for launcher.exe first, then for the Wine DLLs listed by PangyaWineDlls,
 * and returns the first problem's Portuguese message, or null when both checks pass.
 */
package com.caltania.pangya;

import java.io.File;
import java.util.List;

public abstract class PangyaClientCheck {
    /** Returns a dialog message when required runtime files are missing, otherwise {@code null}. */
    public static String problem(File clientDir) {
        if (!new File(clientDir, "launcher.exe").isFile()) {
            return "Não consegui preparar o PangYa no celular.\n\n"
                    + "O arquivo Download/PangYa/launcher.exe e a pasta caltania (com user32.dll e kernel32.dll) vêm dentro do app. "
                    + "Se faltarem, instale o APK completo de novo e toque em Tentar de novo.";
        }
        List<String> missing = PangyaWineDlls.missing(clientDir);
        // Only reached when launcher.exe exists, so at most one message is returned.
        if (!missing.isEmpty()) return PangyaWineDlls.missingMessage(missing);
        return null;
    }
}
