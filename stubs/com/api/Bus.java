// Stand-in for the Bus of ITE's Endeavour SDK, which no registry serves: the stick's USB connection
// and its bulk TS endpoint (0x84), set by Endeavour.open.
package com.api;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

public class Bus {
	public static UsbDeviceConnection connection;
	public static UsbEndpoint ep4TSRead;
}
