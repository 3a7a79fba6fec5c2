/*
 * Holds no state; its constructor only creates a PrinterBase and discards it.
 */
package com.fenvono.usb_printportlibs.core;

public final class SettingsHolder {

    public SettingsHolder() {
        new PrinterBase();
    }

}
