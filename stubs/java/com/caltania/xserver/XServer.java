// Stand-in for the X server that shows the Wine guest's windows (its display and renderer are not rebuilt here).
package com.caltania.xserver;

public class XServer {
    public final WindowManager windowManager = new WindowManager();
}
