// Stand-in for the stick's bulk TS endpoint, with ShadowTsRequest: a Robolectric shadow of
// UsbDeviceConnection whose requestWait() completes queued requests with the packets that
// com.api.Endeavour.readTS makes, in the order they complete.
package standin;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbRequest;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import com.api.Endeavour;

@Implements(UsbDeviceConnection.class)
public class ShadowTsConnection extends ShadowUsbDeviceConnection {

	private final List<UsbRequest> m_Pending = new LinkedList<>();
	private final List<UsbRequest> m_Done = new LinkedList<>();

	synchronized void queue(UsbRequest request) {
		m_Pending.add(request);
		notifyAll();
	}

	synchronized boolean cancel(UsbRequest request) {
		if (!m_Pending.remove(request)) {
			return false;
		}
		m_Done.add(request);
		notifyAll();
		return true;
	}

	synchronized void close(UsbRequest request) {
		m_Pending.remove(request);
		m_Done.remove(request);
	}

	@Implementation
	@Override
	protected synchronized UsbRequest requestWait() {
		while (true) {
			for (Iterator<UsbRequest> it = m_Pending.iterator(); it.hasNext();) {
				UsbRequest request = it.next();
				ShadowTsRequest shadow = Shadow.extract(request);
				if (Endeavour.readTS(shadow.m_Buffer, shadow.m_Length) > 0) {
					it.remove();
					m_Done.add(request);
				}
			}
			if (!m_Done.isEmpty()) {
				return m_Done.remove(0);
			}
			try {
				// Requests complete only when Endeavour.readTS has packets for them, polled every
				// 10 ms, unlike Android's requestWait, which returns when the device completes a
				// transfer.
				wait(10);
			} catch (InterruptedException e) {
				return null;
			}
		}
	}
}
