// Stand-in for the stick's bulk TS endpoint, with ShadowTsConnection: a Robolectric shadow of UsbRequest
// whose queued requests the connection fills from com.api.Endeavour's state.
package standin;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

@Implements(UsbRequest.class)
public class ShadowTsRequest {

	@RealObject
	private UsbRequest m_Request;
	private ShadowTsConnection m_Connection;
	ByteBuffer m_Buffer;
	int m_Length;

	@Implementation
	protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
		m_Connection = Shadow.extract(connection);
		// Ignores the endpoint and never fails, unlike the platform's initialize.
		return true;
	}

	@Implementation
	protected boolean queue(ByteBuffer buffer, int length) {
		m_Buffer = buffer;
		m_Length = length;
		m_Connection.queue(m_Request);
		return true;
	}

	@Implementation
	protected boolean cancel() {
		return m_Connection.cancel(m_Request);
	}

	@Implementation
	protected void close() {
		m_Connection.close(m_Request);
	}
}
