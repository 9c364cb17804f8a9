// Stand-in for ITE's Endeavour driver of the IT9306 stick (IT9300 bridge, Sony CXD6801 demodulator),
// which no registry serves. The stick's state is static, as there is one stick: what it is tuned to,
// its PID filter, and what is on air, which the host's part (a test, the example) puts up.
package com.api;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Endeavour {

	/** Carriers on air: frequency to {RF level in 1/1000 dBm, PIDs of its multiplex...}. */
	public static final Map<Integer, int[]> air = new HashMap<>();

	private static final int NO_SIGNAL = -100000;
	private static int[] m_Carrier = null;
	private static final int[] m_PidTable = new int[32];
	private static boolean m_FilterOn = false;
	private static final Map<Integer, Integer> m_Continuity = new HashMap<>();
	private static long m_PacketCount = 0;

	public long open(UsbManager manager, Context context, int fd) {
		for (UsbDevice device : manager.getDeviceList().values()) {
			if (device.getVendorId() != 0x048d || device.getProductId() != 0x9306) {
				continue;
			}
			UsbDeviceConnection connection = manager.openDevice(device);
			UsbInterface intf = device.getInterface(0);
			if (connection == null || !connection.claimInterface(intf, true)) {
				return 1;
			}
			for (int idx = 0; idx < intf.getEndpointCount(); idx++) {
				UsbEndpoint endpoint = intf.getEndpoint(idx);
				if (endpoint.getAddress() == 0x84) {
					Bus.connection = connection;
					Bus.ep4TSRead = endpoint;
					return 0;
				}
			}
		}
		return 1;
	}

	public long init() {
		if (Bus.connection == null) {
			return 1;
		}
		reset();
		return 0;
	}

	public long IT9300_reboot(int chip) {
		if (Bus.connection != null) {
			Bus.connection.close();
		}
		reset();
		return 0;
	}

	private static synchronized void reset() {
		m_Carrier = null;
		Arrays.fill(m_PidTable, -1);
		m_FilterOn = false;
	}

	private static synchronized long tune(int frequency) {
		m_Carrier = air.get(frequency);
		return 0;
	}

	public long CXD6801_Atsc1Tune(int chip, int frequency) {
		return tune(frequency);
	}

	public long CXD6801_J83bTune(int chip, int frequency) {
		return tune(frequency);
	}

	// locked only on a carrier; SNR (1/1000 dB) and BER (errors in 10^7 bits) follow from the RF level
	private static synchronized boolean status(int[] rfLevel, long[] ber, int[] snr) {
		rfLevel[0] = m_Carrier == null ? NO_SIGNAL : m_Carrier[0];
		snr[0] = Math.max(0, (rfLevel[0] - NO_SIGNAL) / 2);
		ber[0] = 10000000L >> Math.min(23, snr[0] / 1000);
		return m_Carrier != null;
	}

	public long CXD6801_Atsc1GetStatus(int chip, boolean[] locked, boolean[] preLock, boolean[] EWS,
			boolean[] ACR_Lock, int[] rfLevel, long[] ber, int[] snr, int[] plp) {
		locked[0] = preLock[0] = ACR_Lock[0] = status(rfLevel, ber, snr);
		EWS[0] = false;
		plp[0] = 0;
		return 0;
	}

	public long CXD6801_J83bGetStatus(int chip, boolean[] locked, boolean[] inLock, boolean[] preLock,
			int[] rfLevel, long[] ber, int[] snr, int[] opllock) {
		locked[0] = inLock[0] = preLock[0] = status(rfLevel, ber, snr);
		opllock[0] = locked[0] ? 1 : 0;
		return 0;
	}

	public long IT9300_simplePidFilter_SetMode(int chip, int port, int mode) {
		synchronized (Endeavour.class) {
			m_FilterOn = mode == 1;
		}
		return 0;
	}

	private static synchronized long setSlot(int index, int pid) {
		m_PidTable[index] = pid;
		return 0;
	}

	public long IT9300_simplePidFilter_RemovePid(int chip, int port, int index) {
		return setSlot(index, -1);
	}

	public long IT9300_simplePidFilter_AddPid(int chip, int port, int pid, int index) {
		return setSlot(index, pid);
	}

	public long IT9300_simplePidFilter_ResetPidTable(int chip, int port) {
		synchronized (Endeavour.class) {
			Arrays.fill(m_PidTable, -1);
		}
		return 0;
	}

	/**
	 * The stick's TS endpoint: fills the buffer with as many 188-byte packets as fit in length, of the
	 * tuned carrier's PIDs that the filter passes, and answers the bytes written; 0 when none pass.
	 */
	public static synchronized int readTS(ByteBuffer buffer, int length) {
		List<Integer> pids = new ArrayList<>();
		for (int idx = 1; m_Carrier != null && idx < m_Carrier.length; idx++) {
			int pid = m_Carrier[idx];
			if (!m_FilterOn || Arrays.stream(m_PidTable).anyMatch(p -> p == pid)) {
				pids.add(pid);
			}
		}
		if (pids.isEmpty()) {
			return 0;
		}
		int count = length / 188 * 188;
		for (int pos = 0; pos < count; pos += 188) {
			int pid = pids.get((int) (m_PacketCount++ % pids.size()));
			int cc = m_Continuity.merge(pid, 1, Integer::sum) & 0x0f;
			buffer.put(pos, (byte) 0x47);
			buffer.put(pos + 1, (byte) (pid >> 8 & 0x1f));
			buffer.put(pos + 2, (byte) pid);
			buffer.put(pos + 3, (byte) (0x10 | cc));
			for (int idx = pos + 4; idx < pos + 188; idx++) {
				buffer.put(idx, (byte) 0xff);
			}
		}
		return count;
	}
}
