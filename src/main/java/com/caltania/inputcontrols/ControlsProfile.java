/*
 * Holds only the profile's name; instances come from InputControlsManager.loadProfile.
 */
package com.caltania.inputcontrols;

/** An on-screen controls profile (.icp). */
public class ControlsProfile {
    private final String name;

    ControlsProfile(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
