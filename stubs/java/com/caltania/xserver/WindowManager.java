// Stand-in for the X server's window manager (not rebuilt here): the X11 side calls mapWindow,
// unmapWindow and updateWindowContent; it keeps the mapped windows and tells the listeners.
package com.caltania.xserver;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class WindowManager {
    public interface OnWindowModificationListener {
        void onMapWindow(Window window);

        void onUnmapWindow(Window window);

        void onUpdateWindowContent(Window window);
    }

    private final List<OnWindowModificationListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<Integer, Window> mappedWindows = new ConcurrentHashMap<>();

    public void addOnWindowModificationListener(OnWindowModificationListener listener) {
        listeners.add(listener);
    }

    public void mapWindow(Window window) {
        mappedWindows.put(window.id, window);
        for (OnWindowModificationListener listener : listeners) listener.onMapWindow(window);
    }

    public void unmapWindow(Window window) {
        mappedWindows.remove(window.id);
        for (OnWindowModificationListener listener : listeners) listener.onUnmapWindow(window);
    }

    public void updateWindowContent(Window window) {
        for (OnWindowModificationListener listener : listeners) listener.onUpdateWindowContent(window);
    }
}
