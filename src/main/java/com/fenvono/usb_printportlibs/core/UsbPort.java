package com.fenvono.usb_printportlibs.core;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * The printer's USB port: commands go out on the bulk OUT endpoint, replies come back on the
 * bulk IN endpoint of the same interface.
 */
public class UsbPort extends PrinterBase implements PrinterLink {

    private static final int WRITE_TIMEOUT = 3000;

    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint endpointOut;
    private UsbEndpoint endpointIn;

    public UsbPort() {
    }

    /**
     * Finds the first interface with a bulk OUT endpoint, opens the device and claims that
     * interface. False when there is no such endpoint, the device can't be opened (no
     * permission) or the interface can't be claimed.
     */
    public boolean connect(UsbManager usbManager, UsbDevice device) {
        // Closing first releases any earlier interface and resets the endpoints to null, which the
        // search loop below relies on.
        close();
        // The search stops after the first interface that has a bulk OUT endpoint. The IN endpoint
        // kept is the last bulk IN endpoint on that same interface.
        for (int i = 0; i < device.getInterfaceCount() && endpointOut == null; i++) {
            UsbInterface intf = device.getInterface(i);
            for (int j = 0; j < intf.getEndpointCount(); j++) {
                UsbEndpoint endpoint = intf.getEndpoint(j);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    endpointOut = endpoint;
                    usbInterface = intf;
                } else {
                    endpointIn = endpoint;
                }
            }
            // An IN endpoint found on an interface without an OUT endpoint is dropped, so a kept
            // IN endpoint always belongs to the claimed interface.
            if (endpointOut == null) {
                endpointIn = null;
            }
        }
        if (endpointOut == null) {
            return false;
        }
        connection = usbManager.openDevice(device);
        if (connection == null || !connection.claimInterface(usbInterface, true)) {
            // This resets the endpoints as well, so isConnected stays false after a failed open or
            // claim.
            close();
            return false;
        }
        return true;
    }

    @Override
    public synchronized int write(byte[] buffer, int offset, int count) {
        // Release sits in finally, so a transfer that throws does not leave the port held.
        acquire();
        try {
            if (connection == null) {
                return -1;
            }
            // bulkTransfer gives the number of bytes sent, or a negative value on failure or
            // timeout.
            return connection.bulkTransfer(endpointOut, buffer, offset, count, WRITE_TIMEOUT);
        } finally {
            release();
        }
    }

    @Override
    public synchronized int read(byte[] buffer, int offset, int count, int timeout) {
        acquire();
        try {
            // A device without a bulk IN endpoint can still be written to, but reads always give
            // -1.
            if (connection == null || endpointIn == null) {
                return -1;
            }
            return connection.bulkTransfer(endpointIn, buffer, offset, count, timeout);
        } finally {
            release();
        }
    }

    @Override
    public boolean isConnected() {
        return connection != null;
    }

    public void close() {
        if (connection != null) {
            // The interface is released before the connection is closed.
            connection.releaseInterface(usbInterface);
            connection.close();
        }
        connection = null;
        usbInterface = null;
        endpointOut = null;
        endpointIn = null;
    }
}
