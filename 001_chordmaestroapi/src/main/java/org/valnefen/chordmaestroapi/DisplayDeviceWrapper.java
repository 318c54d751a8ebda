package org.valnefen.chordmaestroapi;

import java.awt.DisplayMode;
import java.awt.GraphicsDevice;

/**
 * Wraps a screen device for lists and combo boxes, where toString gives its id and size.
 */
public class DisplayDeviceWrapper {

    private final GraphicsDevice device;

    public DisplayDeviceWrapper(GraphicsDevice device) {
        this.device = device;
    }

    public GraphicsDevice getDevice() {
        return device;
    }

    @Override
    public String toString() {
        DisplayMode mode = device.getDisplayMode();
        return String.format("%1$s (%2$dx%3$d)", device.getIDstring(), mode.getWidth(), mode.getHeight());
    }
}
