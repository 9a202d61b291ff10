// Stand-in for an X11 window of the X server (not rebuilt here): its id, WM_CLASS and width.
package com.caltania.xserver;

public class Window {
    public final int id;
    private final String className;
    private final int width;

    public Window(int id, String className, int width) {
        this.id = id;
        this.className = className != null ? className : "";
        this.width = width;
    }

    public String getClassName() {
        return className;
    }

    public int getWidth() {
        return width;
    }
}
