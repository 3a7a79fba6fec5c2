/*
 * Declares no methods, so it adds a type without any contract.
 */
package com.fenvono.usb_printportlibs.core;

public interface PrinterLink {
}
