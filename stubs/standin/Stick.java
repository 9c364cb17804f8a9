// Stand-in for the IT9306 stick as Android's USB host sees it: USB 048d:9306, one configuration,
// interface 0 with the bulk IN TS endpoint 0x84, plugged into Robolectric's UsbManager.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

public class Stick {

	public static void plugIn(UsbManager manager, boolean permitted) {
		plugIn(manager, permitted, 0x84);
	}

	// any other address makes a stick that the driver can't open
	public static void plugIn(UsbManager manager, boolean permitted, int tsEndpoint) {
		UsbInterface intf = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		intf.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(tsEndpoint, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
		UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 250);
		config.setInterfaces(new UsbInterface[] {intf});
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x048d, 0x9306, 0, 0, 0, "ITE", "IT9306",
				"1.0", new UsbConfiguration[] {config}, null, false, false, false, false, false)
				.build(new IUsbSerialReader.Stub() {
					public String getSerial(String packageName) {
						return null;
					}
				});
		shadowOf(manager).addOrUpdateUsbDevice(device, permitted);
	}
}
