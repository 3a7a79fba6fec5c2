/*
 * Entry point with an empty body, so running it does nothing.
 */
package com.fenvono.usb_printportlibs;

public class USB_Mian {
	public static void main(String[] abg){
	}
}
