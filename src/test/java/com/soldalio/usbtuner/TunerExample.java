/*
 * Runs an app's flow end to end and prints each result. It plugs in a stick without permission and
 * puts two carriers on air, then runs Init for ATSC while granting the permission on the main
 * looper. Next it tunes three frequencies, filters the stream to PIDs 0x30 and 0x34, reads three
 * TS buffers and deinitializes.
 */
package com.soldalio.usbtuner;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.api.Endeavour;

import java.nio.ByteBuffer;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.LibITETuner;
import standin.Stick;

// An app's part, under Robolectric with the stand-ins in stubs/: mvn -B test -Dtest=TunerExample
@RunWith(RobolectricTestRunner.class)
public class TunerExample {

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		UsbManager manager = context.getSystemService(UsbManager.class);
		// The stick is plugged in without permission, so Init must wait for the granted broadcast
		// below.
		Stick.plugIn(manager, false);
		Endeavour.air.put(473000, new int[] {-52000, 0x30, 0x31, 0x34});
		Endeavour.air.put(479000, new int[] {-78000, 0x40, 0x41});
		Bridge bridge = Bridge.getBridge();
		System.out.println("CheckDevice: " + bridge.CheckDevice(manager));

		FutureTask<Boolean> init = new FutureTask<>(() -> bridge.Init(manager, context, 0, Bridge.TUNER_TYPE_ATSC));
		new Thread(init).start();
		while (!init.isDone()) {
			// the user grants the USB permission
			context.sendBroadcast(new Intent("com.soldalio.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		System.out.println("Init ATSC: " + init.get());

		// 485000 is not on air, so it reports no lock. Tuning ends on 473000, whose multiplex
		// feeds the stream.
		for (int frequency : new int[] {479000, 485000, 473000}) {
			boolean locked = bridge.Tune(frequency, 6000, 0);
			System.out.println("Tune " + frequency + " kHz: locked " + locked + ", quality " + bridge.GetSignalQuality());
		}
		// Of 473000's three PIDs, 0x31 is to be dropped.
		bridge.SetPIDFilter(new int[] {0x30, 0x34});
		bridge.StartTSData();
		// read advances only when ReadData gives a buffer index. A negative index means none is
		// ready yet.
		for (int read = 0; read < 3;) {
			int idx = bridge.ReadData();
			if (idx < 0) {
				Thread.sleep(10);
				continue;
			}
			ByteBuffer buffer = LibITETuner.buffers[idx];
			Set<String> pids = new TreeSet<>();
			int packets = 0;
			// Packets are counted until the buffer ends or a packet lacks the 0x47 sync byte.
			for (int pos = 0; pos < buffer.capacity() && buffer.get(pos) == 0x47; pos += 188, packets++) {
				pids.add(String.format("0x%x", (buffer.get(pos + 1) & 0x1f) << 8 | buffer.get(pos + 2) & 0xff));
			}
			System.out.println("ReadData: buffer " + idx + ", " + packets + " packets, PIDs " + pids);
			read++;
		}
		bridge.StopTSData();
		System.out.println("DeInit: " + bridge.DeInit());
	}
}
