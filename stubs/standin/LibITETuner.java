// Stand-in for the native library libITETuner (and its player): a Robolectric shadow of Bridge's two
// natives, keeping the TS buffers that the player reads at the index Bridge.ReadData gives.
package standin;

import com.soldalio.usbtuner.Bridge;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Bridge.class)
public class LibITETuner {

	public static Bridge bridge;
	public static ByteBuffer[] buffers;

	@Implementation
	protected static int NInitLibrary(Bridge bridge, ByteBuffer[] data) {
		LibITETuner.bridge = bridge;
		buffers = data;
		return 0;
	}

	@Implementation
	protected static int NDeInitLibrary() {
		bridge = null;
		buffers = null;
		return 0;
	}
}
