/*
 * Exercises Bridge under Robolectric against a simulated IT9306 stick: each test plugs the stick
 * into the UsbManager with Stick.plugIn and reads carriers from the static Endeavour.air table. It
 * then drives Init, Tune, the lock and quality queries, the TS stream and the PID filter, and
 * checks what comes back. TS buffers are read by the index that Bridge.ReadData returns, from
 * LibITETuner.buffers, as the native player would. All tests share the bridge from
 * Bridge.getBridge(), so DeInit runs after each test and the next one starts detached.
 */
package com.soldalio.usbtuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.LibITETuner;
import standin.Stick;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

	/**
	 * Channel frequencies in kHz, 6000 apart. NONE has no entry in air, so tuning there finds no
	 * carrier.
	 */
	private static final int STRONG = 473000, MEDIUM = 479000, WEAK = 485000, NONE = 491000;
	private final Context context = RuntimeEnvironment.getApplication();
	private final UsbManager manager = context.getSystemService(UsbManager.class);
	private final Bridge bridge = Bridge.getBridge();

	@Before
	public void putOnAir() {
		// air is static, so carriers put up elsewhere (TunerExample adds its own) are cleared
		// before each test.
		Endeavour.air.clear();
		// Each entry holds the RF level in 1/1000 dBm, then the multiplex's PIDs. So STRONG is -45
		// dBm carrying PIDs 0x30, 0x31 and 0x34.
		Endeavour.air.put(STRONG, new int[] {-45000, 0x30, 0x31, 0x34});
		Endeavour.air.put(MEDIUM, new int[] {-65000, 0x40});
		Endeavour.air.put(WEAK, new int[] {-85000, 0x50});
	}

	@After
	public void deInit() {
		bridge.DeInit();
	}

	// Init run as an app runs it, while the user answers the permission request
	private boolean initAnswering(boolean granted) throws Exception {
		// Init blocks until the permission answer arrives, so it runs on its own thread while this
		// one answers.
		FutureTask<Boolean> init = new FutureTask<>(() -> bridge.Init(manager, context, 0, Bridge.TUNER_TYPE_ATSC));
		new Thread(init).start();
		Intent answer = new Intent("com.soldalio.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
		// The broadcast is resent and the main looper idled on every pass until Init returns, so
		// an answer sent before Init listens is not the only one.
		while (!init.isDone()) {
			context.sendBroadcast(answer);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return init.get();
	}

	private int nextIndex() throws InterruptedException {
		// 500 tries, 10 ms apart, give the 5 s limit.
		for (int wait = 0; wait < 500; wait++) {
			int idx = bridge.ReadData();
			if (idx >= 0) {
				return idx;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no TS buffer within 5 s");
	}

	// the PIDs of the next buffer, read as the native player reads it: 80 packets of 188 bytes
	private Set<Integer> nextPids() throws InterruptedException {
		ByteBuffer buffer = LibITETuner.buffers[nextIndex()];
		Set<Integer> pids = new TreeSet<>();
		// 80 packets × 188 bytes = 15040 bytes. The PID is 13 bits: the low 5 bits of byte 1, then
		// byte 2. For example, 0x00 and 0x30 give 0x30.
		for (int pos = 0; pos < 80 * 188; pos += 188) {
			assertEquals(0x47, buffer.get(pos));
			pids.add((buffer.get(pos + 1) & 0x1f) << 8 | buffer.get(pos + 2) & 0xff);
		}
		return pids;
	}

	// skips the ten buffers that may have been filled before a filter change
	private Set<Integer> pidsAfterChange() throws InterruptedException {
		// Ten buffers are discarded and the eleventh is returned.
		for (int idx = 0; idx < 10; idx++) {
			nextPids();
		}
		return nextPids();
	}

	@Test
	public void findsTheStick() {
		assertEquals(-1, bridge.CheckDevice(manager));
		Stick.plugIn(manager, true);
		assertEquals(0, bridge.CheckDevice(manager));
	}

	@Test
	public void opensWithPermissionHeldOrGranted() throws Exception {
		Stick.plugIn(manager, true);
		assertTrue(bridge.Init(manager, context, 0, Bridge.TUNER_TYPE_ATSC));
		assertEquals(Bridge.TUNER_TYPE_ATSC, bridge.GetDeviceType());
		assertTrue(bridge.IsAttached());

		// Without a held permission, Init succeeds only if the user grants it.
		Stick.plugIn(manager, false);
		assertTrue(initAnswering(true));
		assertFalse(initAnswering(false));
		assertFalse(bridge.IsAttached());

		// The driver opens only a stick whose TS endpoint is 0x84, so with 0x82 Init fails and
		// Tune has nothing to tune.
		Stick.plugIn(manager, true, 0x82);
		assertFalse(bridge.Init(manager, context, 0, Bridge.TUNER_TYPE_ATSC));
		assertFalse(bridge.IsAttached());
		assertEquals(-1, bridge.GetDeviceType());
		assertFalse(bridge.Tune(STRONG, 6000, 0));
	}

	@Test
	public void refusesOtherTunerTypes() {
		Stick.plugIn(manager, true);
		assertFalse(bridge.Init(manager, context, 0, Bridge.TUNER_TYPE_DVBT));
		assertEquals(-1, bridge.GetDeviceType());
	}

	@Test
	public void closesAndOpensAgain() throws InterruptedException {
		Stick.plugIn(manager, true);
		assertTrue(bridge.Init(manager, context, 0, Bridge.TUNER_TYPE_ATSC));
		bridge.Tune(STRONG, 6000, 0);
		bridge.StartTSData();
		nextIndex();
		assertTrue(bridge.DeInit());
		// DeInit must end every TSDumpThread within a second.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof Bridge.TSDumpThread) {
				thread.join(1000);
				assertFalse(thread.isAlive());
			}
		}
		assertFalse(bridge.IsAttached());
		assertEquals(-1, bridge.GetDeviceType());
		assertTrue(bridge.Init(manager, context, 0, Bridge.TUNER_TYPE_J83B));
		// SetDetach leaves the bridge detached, as DeInit does.
		bridge.SetDetach();
		assertFalse(bridge.IsAttached());
		assertEquals(-1, bridge.GetDeviceType());
	}

	@Test
	public void tunesAndLocksOnlyOnACarrier() {
		Stick.plugIn(manager, true);
		// Tune fails before Init.
		assertFalse(bridge.Tune(STRONG, 6000, 0));
		for (int type : new int[] {Bridge.TUNER_TYPE_ATSC, Bridge.TUNER_TYPE_J83B}) {
			assertTrue(bridge.Init(manager, context, 0, type));
			assertTrue(bridge.Tune(STRONG, 6000, 0));
			assertTrue(bridge.CheckLock());
			// With no carrier at NONE, tuning and lock both fail.
			assertFalse(bridge.Tune(NONE, 6000, 0));
			assertFalse(bridge.CheckLock());
		}
	}

	@Test
	public void signalQualityFollowsTheRfLevel() {
		Stick.plugIn(manager, true);
		// Quality is -1 before Init. Afterwards, -45, -65, -85 dBm and no carrier give 100, 60, 20
		// and 0.
		assertEquals(-1, bridge.GetSignalQuality());
		for (int type : new int[] {Bridge.TUNER_TYPE_ATSC, Bridge.TUNER_TYPE_J83B}) {
			assertTrue(bridge.Init(manager, context, 0, type));
			int[] frequencies = {STRONG, MEDIUM, WEAK, NONE};
			int[] qualities = {100, 60, 20, 0};
			for (int idx = 0; idx < frequencies.length; idx++) {
				bridge.Tune(frequencies[idx], 6000, 0);
				assertEquals(qualities[idx], bridge.GetSignalQuality());
			}
		}
	}

	@Test
	public void streamsTsBuffersUntilStopped() throws Exception {
		Stick.plugIn(manager, true);
		assertTrue(bridge.Init(manager, context, 0, Bridge.TUNER_TYPE_ATSC));
		bridge.Tune(STRONG, 6000, 0);
		bridge.StartTSData();
		for (int idx = 0; idx < 12; idx++) {
			// Every 80-packet buffer carries all three of the carrier's PIDs.
			assertEquals(Set.of(0x30, 0x31, 0x34), nextPids());
		}
		bridge.StopTSData();
		// Up to eleven buffers already filled are drained. After 200 ms no new one may appear.
		for (int idx = 0; idx <= 10 && bridge.ReadData() >= 0; idx++) {
		}
		Thread.sleep(200);
		assertEquals(-1, bridge.ReadData());

		// With no carrier nothing reaches the stream, so no buffer comes even after StartTSData.
		bridge.Tune(NONE, 6000, 0);
		bridge.StartTSData();
		Thread.sleep(300);
		assertEquals(-1, bridge.ReadData());
	}

	@Test
	public void pidFilterPassesJustTheGivenPids() throws Exception {
		// The filter can't be set before Init.
		assertFalse(bridge.SetPIDFilter(new int[] {0x30}));
		Stick.plugIn(manager, true);
		assertTrue(bridge.Init(manager, context, 0, Bridge.TUNER_TYPE_ATSC));
		bridge.Tune(STRONG, 6000, 0);
		bridge.StartTSData();
		assertTrue(bridge.SetPIDFilter(new int[] {0x30, 0x31}));
		assertEquals(Set.of(0x30, 0x31), pidsAfterChange());
		bridge.SetPIDFilter(new int[] {0x31, 0x34});
		assertEquals(Set.of(0x31, 0x34), pidsAfterChange());
		bridge.SetPIDFilter(new int[] {0x34});
		assertEquals(Set.of(0x34), pidsAfterChange());
		// Thirty-two zero PIDs are expected to bring back the whole multiplex, not PID 0 alone.
		bridge.SetPIDFilter(new int[32]);
		assertEquals(Set.of(0x30, 0x31, 0x34), pidsAfterChange());
		bridge.SetPIDFilter(new int[] {0x30});
		// With filtering turned off, the earlier filter and the later SetPIDFilter call both leave
		// every PID passing.
		bridge.SetEnablePidFilter(0);
		bridge.SetPIDFilter(new int[] {0x31});
		assertEquals(Set.of(0x30, 0x31, 0x34), pidsAfterChange());
	}
}
