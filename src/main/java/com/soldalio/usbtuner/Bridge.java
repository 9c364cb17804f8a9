/*
 * Finds one specific USB device, gets permission for it, opens a tuner through Endeavour, tunes
 * ATSC or J83B channels, and streams transport-stream data from it. Init must succeed before Tune,
 * StartTSData, ReadData or the PID calls. Init creates TSDumpThread, which queues ten UsbRequests,
 * each paired with a direct buffer, and moves each completed buffer from m_EmptyList to
 * m_ReadyList. ReadData returns the index of the next ready buffer into m_DataBuffer, the same
 * array handed to NInitLibrary. DeInit stops the thread, closes the requests and clears the shared
 * static state.
 */
package com.soldalio.usbtuner;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import com.api.Bus;
import com.api.Endeavour;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A single instance is reachable only through getBridge, and the constructor is private.
 */
public class Bridge {

	public static final int TUNER_TYPE_ERROR = -1;
	public static final int TUNER_TYPE_DVBT = 0;
	public static final int TUNER_TYPE_ISDBT = 1;
	public static final int TUNER_TYPE_DVBT2 = 2;
	public static final int TUNER_TYPE_ATSC = 3;
	public static final int TUNER_TYPE_DTMB = 4;
	public static final int TUNER_TYPE_J83B = 5;
	/**
	 * Static, and TUNER_TYPE_ERROR means no open session; checkInit treats it that way.
	 */
	static private int m_TunerType = TUNER_TYPE_ERROR;	
	/**
	 * Sizes both m_DataBuffer and m_request, and index i of one is paired with index i of the
	 * other.
	 */
	private final int BUFFER_COUNT = 10;
	private boolean mIsValidDevice = false;
	private UsbDevice mDevice = null;
	/**
	 * Set by mUsbReceiver on any permission reply, granted or not; it ends the wait loop in Init.
	 */
	private boolean mCheckPermission = false;
	private static final int MAX_PID = 32;
	/**
	 * A slot index here is the hardware filter index passed to AddPid/RemovePid, and -1 marks a
	 * free slot.
	 */
	private int [] mPIDList;
	
	/**
	 * Runs once, from the static m_Instance initializer. The libraries are loaded here so the
	 * native methods resolve before use. size is a compile-time constant, so it already holds
	 * 15040 even though it is declared after m_Instance.
	 */
	private Bridge() {
		
		System.loadLibrary("Endeavour-jni");			
		System.loadLibrary("ITETuner");
		
		m_DataBuffer = new ByteBuffer[BUFFER_COUNT];
		for (int idx = 0; idx < m_DataBuffer.length; idx++) {
			m_DataBuffer[idx] = ByteBuffer.allocateDirect(size);
		}

		m_request = new UsbRequest[BUFFER_COUNT];
		for (int idx = 0; idx < m_request.length; idx++) {
			m_request[idx] = new UsbRequest();
		}
		
		mPIDList = new int[MAX_PID];
		for (int idx = 0; idx < mPIDList.length; idx++) {
			mPIDList[idx] = -1;
		}
	}

	/**
	 * The instance is created eagerly, so the first access to Bridge loads the native libraries.
	 */
	public static Bridge getBridge() {
		return m_Instance;
	}
	
	private static native int NInitLibrary(Bridge bridge, ByteBuffer[] data);
	
	private static native int NDeInitLibrary();

	static private Bridge m_Instance = new Bridge();

	private static final int size = 15040; // 188 * 80
	private static final String TAG = "ITEBridge";
	private static Endeavour m_TunerHandle = null;
	private ByteBuffer[] m_DataBuffer;
	private UsbRequest[] m_request;

	/**
	 * Init sets the handle and the type together. DeInit and a failed open clear them, so both
	 * must be present for a live session.
	 */
	static private boolean checkInit() {
		if (m_TunerHandle == null || m_TunerType == Bridge.TUNER_TYPE_ERROR) {
			return false;
		}
		return true;
	}

	/**
	 * Accepts only this one vendor/product pair.
	 */
	private boolean CheckDeviceID(int VendorID, int ProductID) {
		if ((VendorID==0x048d) && (ProductID==0x9306)) {
			return true;
		}
		return false;
	}

	private boolean m_Attached = false;

	public boolean IsAttached() {
		return m_Attached;
	}

	public void SetDetach() {
		// Cleared before DeInit, so IsAttached reports false even when DeInit returns early.
		m_Attached = false;
		DeInit();
	}

	/**
	 * Polls the device list up to 10 times, 100 ms apart, so it gives up after about one second.
	 * It returns 0 once a matching device is found, whether or not permission is held, and records
	 * permission in mIsValidDevice. It returns -1 for a null manager or when nothing matches.
	 */
	public int CheckDevice(UsbManager manager) {
		if (manager == null) {
			return -1;
		}
		int retry_count = 10;
		while (retry_count != 0) {
			boolean tuner_found = false;
			HashMap<String, UsbDevice> deviceList  = manager.getDeviceList();
			Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
			UsbDevice device = null;
			while (deviceIterator.hasNext()) {
				device = deviceIterator.next();
				if (device != null) {
					if (CheckDeviceID(device.getVendorId(), device.getProductId())) {
						tuner_found = true;
						break;
					}
				}
			}
			if (tuner_found) {
				// The loop breaks on a match, so device is the matching entry here.
				mDevice = device;
				if (manager.hasPermission(mDevice)) {
					mIsValidDevice = true;
				} else {
					mIsValidDevice = false;
				}
				return 0;
			}
			retry_count--;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}
	
	public int GetDeviceType() {
		return m_TunerType;
	}

	/**
	 * Tears down any earlier session first. Only ATSC and J83B proceed; any other type returns
	 * false before anything is opened.
	 */
	public boolean Init(UsbManager manager, Context context, int fd, int tuner_type) {
		DeInit();
		if (CheckDevice(manager) != 0) {
			return false;
		}
		if ((tuner_type == TUNER_TYPE_ATSC) || (tuner_type == TUNER_TYPE_J83B)) {
			if (mDevice != null) {
				if (!mIsValidDevice) {
					// Blocks the calling thread, polling every 100 ms, until the receiver answers.
					// The receiver is registered only for the length of this wait.
					PendingIntent permissionIntent =
					PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
					IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
					context.registerReceiver(mUsbReceiver, filter);
					manager.requestPermission(mDevice, permissionIntent);
					mCheckPermission = false;
					while (!mCheckPermission) {
						Log.i(TAG, "wait for permission");
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					context.unregisterReceiver(mUsbReceiver);
				}
			} else {
				Log.i(TAG, "Can not find device");
				return false;
			}

			// After the wait, mIsValidDevice holds the user's answer.
			if (!mIsValidDevice) {
				Log.i(TAG, "no permission");
				return false;
			}
		} else {
			return false;
		}
		m_Attached = true;
		m_TunerType = tuner_type;

		m_TunerHandle = new Endeavour();
		if ( m_TunerHandle == null) {
			return false;
		}
		// Tries open up to 10 times, 100 ms apart. On the tenth failure it undoes the attached
		// flag, the handle and the type, so checkInit fails again.
		for (int idx = 0; idx < 10; idx++) {
			if (m_TunerHandle.open(manager, context, fd) == 0) {
				break;
			}
			if (idx == 9) {
				m_TunerHandle = null;
				m_Attached = false;
				m_TunerType = Bridge.TUNER_TYPE_ERROR;
				return false;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	
		long err = m_TunerHandle.init();
		
		if (err != 0) {
			// The handle and type are already set, so DeInit passes checkInit here and reboots the
			// device.
			DeInit();
			return false;
		}
		
		NInitLibrary(this, m_DataBuffer);
		
		// Each request reads from Bus.ep4TSRead on Bus.connection and carries its own buffer as
		// client data. This is how a completed request is traced back to a buffer index.
		for (int idx = 0; idx < m_request.length; idx++) {
			if (!m_request[idx].initialize(Bus.connection, Bus.ep4TSRead)) {
				return false;
			}
			m_request[idx].setClientData(m_DataBuffer[idx]);
		}
	
		// Filtering is enabled with an empty table. The thread starts stopped (m_fStopDump is
		// true) and waits for StartTSData.
		m_enablePidFilter = 1;
		ClearPIDFilter();
		m_DumpThread = new TSDumpThread();
		m_DumpThread.start();
		return true;
	}
	
	public byte[] GetSerialNo() {			
		return null;	
	}

	public byte [] GetExtraDataEx(byte [] buffer) {
		return null;
	}

	/**
	 * Stops the dump thread even when no session is open. Only then does it cancel and close the
	 * requests, deinitialise the native side and reboot the device. It returns false when there
	 * was nothing to tear down.
	 */
	public boolean DeInit() {
		if (m_DumpThread != null) {
			m_DumpThread.ExitDump();
			m_DumpThread = null;
		}
		if (!checkInit()) {
			return false;
		}

		for (int idx = 0; idx < m_request.length; idx++) {
			m_request[idx].cancel();
			m_request[idx].setClientData(null);
			m_request[idx].close();
		}
		
		NDeInitLibrary();
		
		m_TunerHandle.IT9300_reboot(0);		
		m_TunerHandle = null;
		m_Attached = false;
		m_TunerType = Bridge.TUNER_TYPE_ERROR;
		return true;
	}

	/**
	 * Clears the PID table, then tunes by type. The result is the lock state, and the same
	 * m_LockState also decides whether the dump thread queues reads.
	 */
	public boolean Tune(int frequency, int bandwidth, int stream_id) {
		if (!checkInit()) {
			return false;
		}
		long tuneret = 0;
		ClearPIDFilter();
		if (m_TunerType == Bridge.TUNER_TYPE_ATSC) {
			tuneret = m_TunerHandle.CXD6801_Atsc1Tune(0, frequency);
		} else if (m_TunerType == Bridge.TUNER_TYPE_J83B) {
			tuneret = m_TunerHandle.CXD6801_J83bTune(0, frequency);
		} else {
			return false;
		}

		if (tuneret != 0) {
			m_LockState = false;
		} else {
			m_LockState = CheckLock();
		}
		return m_LockState;
	}

	public long GetT2PlpNumbers(int [] nums) {	
		return 0;
	}

	/**
	 * Only the locked flag from the status call is used. If the status call fails, the previous
	 * m_LockState is returned unchanged.
	 */
	public boolean CheckLock() {
		Log.i(TAG, "CheckLock");
		if (!checkInit()) {
			return false;
		}
		long lret = 0;
		boolean locked[] = new boolean[1];
		if (m_TunerType == Bridge.TUNER_TYPE_ATSC)	{
			boolean[] preLock = new boolean[1];
			boolean[] EWS = new boolean[1];
			boolean[] ACR_Lock = new boolean[1];
			int[] rfLevel = new int[1];
			long[] ber = new long[1];
			int[] snr = new int[1];
			int[] plp = new int[1];
			lret = m_TunerHandle.CXD6801_Atsc1GetStatus(0, locked, preLock, EWS, ACR_Lock, rfLevel, ber, snr, plp);
		} else if (m_TunerType == Bridge.TUNER_TYPE_J83B) {
			boolean[] inLock = new boolean[1];
			boolean[] preLock = new boolean[1];
			int[] rfLevel = new int[1];
			long[] ber = new long[1];
			int[] snr = new int[1];
			int[] opllock = new int[1];
			lret = m_TunerHandle.CXD6801_J83bGetStatus(0, locked, inLock, preLock, rfLevel, ber, snr, opllock);
		} else {
			return false;
		}		
		if (lret == 0) {
			m_LockState = locked[0];
		}
		return m_LockState; 	
	}

	/**
	 * Both lists are shared by the dump thread and the ReadData caller. A buffer cycles empty →
	 * queued → ready → in use → empty.
	 */
	private List<ByteBuffer> m_EmptyList = 
			Collections.synchronizedList(new LinkedList<ByteBuffer>());
	private List<ByteBuffer> m_ReadyList = 
			Collections.synchronizedList(new LinkedList<ByteBuffer>());
	private ByteBuffer m_InUseBuffer = null;
	private boolean m_LockState;

	/**
	 * Returns all ten buffers to the empty list and forgets the in-use one, so queueing starts
	 * from a full set.
	 */
	private void ResetBufferState() {
		m_EmptyList.clear();
		m_ReadyList.clear();
		m_InUseBuffer = null;
		for (int i = 0; i < m_DataBuffer.length; i++) {
			m_EmptyList.add(m_DataBuffer[i]);
		}
	}

	private TSDumpThread m_DumpThread = null;

	/**
	 * Loops between idle (waiting on m_StartDataSync) and streaming until ExitDump sets
	 * m_fExitDumpThread.
	 */
	class TSDumpThread extends Thread {

		private boolean m_fExitDumpThread = false;
		private boolean m_fStopDump = true;
		private Object m_StartDataSync = new Object();
		private Object m_StopDataSync = new Object();
		private Object m_ThreadExitSync = new Object();
		private boolean m_fDropFrame = false;

		public void StartDump() {
			synchronized (m_StartDataSync) {
				m_fStopDump = false;
				m_StartDataSync.notify();
			}
		}

		/**
		 * Wakes the idle wait or stops streaming, then waits up to 500 ms for run to signal
		 * m_ThreadExitSync.
		 */
		public void ExitDump() {
			m_fExitDumpThread = true;
			if (m_fStopDump) {
				synchronized (m_StartDataSync) {
					m_StartDataSync.notify();
				}
			} else {
				StopDump();
			}
			synchronized (m_ThreadExitSync) {
				try {
					m_ThreadExitSync.wait(500); // wait max 0.5sec
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Does nothing if already stopped. Otherwise it waits up to 500 ms for run to leave its
		 * streaming loop and notify m_StopDataSync.
		 */
		public void StopDump() {
			if (!m_fStopDump) {
				m_fStopDump = true;
				synchronized (m_StopDataSync) {
					try {
						m_StopDataSync.wait(500); // wait max 0.5sec
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}			
			}
		}

		/**
		 * Serialises queueing with requestWait, so the queued count and the request states stay
		 * consistent.
		 */
		Object m_Sync = new Object();

		public void run() {

			try {
			
			// Counts requests queued but not yet reaped. It survives a stop, which is why the
			// drain step below exists.
			int usb_queue_count = 0;

			while (!m_fExitDumpThread) {

				synchronized (m_StartDataSync) {
					if (m_fStopDump && !m_fExitDumpThread) {
						m_StartDataSync.wait();
					}
				}
				
				// drain requests still queued from the previous run
				while (!m_fStopDump && usb_queue_count != 0 && !m_fExitDumpThread) {
					// Completions from the previous run are only counted down, never used, because
					// ResetBufferState next puts every buffer back on the empty list.
					synchronized (m_Sync) {
						UsbRequest resp = Bus.connection.requestWait();
						if (resp != null) {
							Object buffer = resp.getClientData();
							int idx = -1;
							for (int i = 0; i < m_DataBuffer.length; i++) {
								if (buffer == m_DataBuffer[i]) {
									idx = i;
									break;
								}
							}
							if (idx != -1) {
								usb_queue_count--;
							}
						}
					}
				}
				
				// Marks the first completion after this restart for recycling.
				m_fDropFrame = true;
				ResetBufferState();
				
				while (!m_fStopDump && !m_fExitDumpThread) {
					
					// Without signal lock it polls every 10 ms. Tune and CheckLock update the
					// flag.
					if (!m_LockState) {
						Thread.sleep(10);
						continue;
					}

					ByteBuffer buffer = null;
					// Queues every empty buffer for a full read of size bytes. Right after a
					// reset, that is ten requests and usb_queue_count becomes 10.
					while (!m_fStopDump && m_EmptyList.size() != 0) {
						buffer = m_EmptyList.remove(0);
						if (buffer == null) {
							break;
						}
						int idx = -1;
						for (int i = 0; i < m_DataBuffer.length; i++) {
							if (buffer == m_DataBuffer[i]) {
								idx = i;
								break;
							}
						}
						if (idx != -1) {
							synchronized (m_Sync) {
								m_request[idx].queue(buffer, size);
								usb_queue_count++;
							}
						}
					}
										
					// Nothing is queued when every buffer is ready or in use. It then waits 10 ms
					// for ReadData to return one.
					if (usb_queue_count == 0) {
						Thread.sleep(10);
						continue;
					}
				
					while (!m_fStopDump && !m_fExitDumpThread) {
						Object clientData = null;
						int idx = -1;
						synchronized (m_Sync) {
							// Blocks until any queued request completes. A null result or an
							// unknown buffer retries the wait.
							UsbRequest resp = Bus.connection.requestWait();
							if (resp == null) {
								continue;
							}
							clientData = resp.getClientData();
							for (int i = 0; i < m_DataBuffer.length; i++) {
								if (clientData == m_DataBuffer[i]) {
									idx = i;
									break;
								}
							}
							if (idx == -1) {
								continue;
							}
							usb_queue_count--;
						}
						// A buffer reaped after a stop is left out of both lists, and the next
						// ResetBufferState restores it.
						if (m_fStopDump) {
							break;	
						}
						// the first completed buffer after a restart is discarded
						if (m_fDropFrame) {
							m_EmptyList.add((ByteBuffer) clientData);	
							m_fDropFrame = false;
							break;
						}
						// Exactly one buffer is handed over per pass, and the outer loop then
						// requeues any empties.
						m_ReadyList.add((ByteBuffer) clientData);
						break;
					}		
				}
				
				// Releases StopDump.
				synchronized (m_StopDataSync) {
					m_StopDataSync.notify();
				}
		}
		
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// Reached on exit or interrupt, and releases ExitDump.
		synchronized (m_ThreadExitSync) {
			m_ThreadExitSync.notify();
		}	
	}
}

	/**
	 * Needs a prior successful Init, because m_DumpThread is created only there and set to null by
	 * DeInit.
	 */
	public boolean StartTSData() {
		m_DumpThread.StartDump();
		return true;
	}

	public boolean StopTSData() {
		m_DumpThread.StopDump();
		ClearPIDFilter();
		return (true);
	}
	
	/**
	 * Returns the previously handed-out buffer to the empty list, then takes the oldest ready one
	 * and returns its index, 0 to 9. It returns -1 when none is ready. With b1 in use and ready
	 * list [b3, b7], b1 goes to the empty list and 3 is returned. The caller may use that buffer
	 * until the next call.
	 */
	public int ReadData() {
		if (m_InUseBuffer != null) {
			for (int idx = 0; idx < m_DataBuffer.length; idx++) {
				if (m_InUseBuffer == m_DataBuffer[idx]) {
					m_EmptyList.add(m_InUseBuffer);
					m_InUseBuffer = null;
					break;
				}
			}
			if (m_InUseBuffer != null) {
				m_InUseBuffer = null;
				return -1;
			}
		}
		if (m_ReadyList.size() == 0) {
			return -1;
		}
		m_InUseBuffer = m_ReadyList.remove(0);
		for (int idx = 0; idx < m_DataBuffer.length; idx++) {
			if (m_InUseBuffer == m_DataBuffer[idx]) {
				return idx;
			}
		}
		return -1;
	}	

	public int GetSignalQuality() {
		long lret = -1;
		int rfLevel[] = new int[1];
		int snr[] = new int[1];
		long ber[] = new long[1];

		// For a type other than ATSC or J83B, lret stays -1 and that is returned.
		if (m_TunerType == Bridge.TUNER_TYPE_ATSC) {
			boolean[] locked = new boolean[1];
			boolean[] preLock = new boolean[1];
			boolean[] EWS = new boolean[1];
			boolean[] ACR_Lock = new boolean[1];
			int[] plp = new int[1];
			lret = m_TunerHandle.CXD6801_Atsc1GetStatus(0, locked, preLock, EWS, ACR_Lock, rfLevel, ber, snr, plp);
		} else {
			if (m_TunerType == Bridge.TUNER_TYPE_J83B) {
				boolean[] locked = new boolean[1];
				boolean[] inLock = new boolean[1];
				boolean[] preLock = new boolean[1];
				int[] opllock = new int[1];
				lret = m_TunerHandle.CXD6801_J83bGetStatus(0, locked, inLock, preLock, rfLevel, ber, snr, opllock);
			}
		}
		if (lret == 0) {
			int quality = -1;
			// Buckets rfLevel in steps of 10000. For example, -75000 is not below -80000 but is
			// below -70000, so quality is 40.
			if (rfLevel[0] < -90000) {
				quality = 0;
			} else if (rfLevel[0] < -80000) {
				quality = 20;
			} else if (rfLevel[0] < -70000) {
				quality = 40;
			} else if (rfLevel[0] < -60000) {
				quality = 60;
			} else if (rfLevel[0] < -50000) {
				quality = 80;
			} else {
				quality = 100;
			}
			Log.i(TAG, "Signal: snr=" + snr[0] + " ber=" + ber[0] + " rf=" + rfLevel[0]/1000);
			Log.i(TAG, "Quality: " + quality);
			return quality;
		}
		// A failed status call returns its error code cast to int.
		return (int)lret;
	}

	public int [] GetISDBTSignalInfo() {
		return (null);
	}

	/**
	 * Keeps the hardware table in step with pids using as few changes as possible. First it
	 * removes slots whose PID is gone, then it adds new PIDs to the first free slot and turns
	 * filtering on. With table {100, 200} and pids {200, 300}, 100 is removed from slot 0 and 300
	 * is added there. A duplicate in pids is found in the table and not added twice.
	 */
	public boolean SetPIDFilter(int [] pids) {
		if (!checkInit()) {
			return false;
		}
		if (m_enablePidFilter == 1) {
			// 32 or more PIDs cannot fit the table, so filtering is switched off and the stream
			// passes unfiltered.
			if (pids.length >= MAX_PID) {
				m_TunerHandle.IT9300_simplePidFilter_SetMode(0, 0, 0);
				Log.i(TAG, "SetPIDFilter Disable PID filter");
				return true;
			}
			for (int srcIdx = 0; srcIdx < mPIDList.length; srcIdx++) {
				if (mPIDList[srcIdx] != -1) {
					boolean found = false;
					for (int desIdx = 0; desIdx < pids.length; desIdx++) {
						if (mPIDList[srcIdx] == pids[desIdx]) {
							found = true;
							break;
						}
					}
					if (!found) {
						Log.i(TAG,"SetPIDFilter, Remove" + mPIDList[srcIdx]);
						m_TunerHandle.IT9300_simplePidFilter_RemovePid(0, 0, srcIdx);
						mPIDList[srcIdx] = -1;
					}
				}
			}
			
			for (int desIdx = 0; desIdx < pids.length; desIdx++) {
				boolean found = false;
				for (int srcIdx = 0; srcIdx < mPIDList.length; srcIdx++) {
					if (mPIDList[srcIdx] == pids[desIdx]) {
						found = true;
						break;
					}
				}
				if (!found) {
					for (int srcIdx = 0; srcIdx < mPIDList.length; srcIdx++) {
						if (mPIDList[srcIdx] == -1) {
							m_TunerHandle.IT9300_simplePidFilter_AddPid(0, 0, pids[desIdx], srcIdx);
							mPIDList[srcIdx] = pids[desIdx];
							Log.i(TAG,"SetPIDFilter, Add" + mPIDList[srcIdx]);
							break;
						}
					}
				}
			}
			m_TunerHandle.IT9300_simplePidFilter_SetMode(0, 0, 1);	
			return true;

		} else {
			m_TunerHandle.IT9300_simplePidFilter_SetMode(0, 0, 0);
			return true;
		}
	}
	
	private int m_enablePidFilter = 1;
	/**
	 * Any value other than 1 makes the next SetPIDFilter switch filtering off. Init sets it back
	 * to 1.
	 */
	public int SetEnablePidFilter(int enable) {
		m_enablePidFilter = enable;
		return m_enablePidFilter;
	}

	private boolean m_oneSegMode = false;

	private void setOneSegMode(boolean is_oneseg_mode) {
		m_oneSegMode = is_oneseg_mode;
	}

	/**
	 * Empties both the local table and the hardware table. Init, Tune and StopTSData each call
	 * this.
	 */
	private boolean ClearPIDFilter() {
		if (!checkInit()) {
			return false;
		}
		for (int idx = 0; idx < mPIDList.length; idx++) {
			mPIDList[idx] = -1;
		}
		m_TunerHandle.IT9300_simplePidFilter_ResetPidTable(0, 0);		 
		return true;
	}

	public String GetDriverVersion() {
		return null;
	}

	public String GetExtraData() {
		return "";	
	}

	public void PowerOn() {
		return;
	}

	public void PowerOff() {
		return;
	}

	/**
	 * Must match in both the PendingIntent and the IntentFilter in Init for the reply to arrive.
	 */
	private static final String ACTION_USB_PERMISSION = "com.soldalio.USB_PERMISSION";

	/**
	 * Marks the device valid only on a grant, but sets mCheckPermission on any reply, so Init's
	 * wait also ends on a denial.
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						mIsValidDevice = true;
					}
					mCheckPermission = true;
				}
			}
		}
	};
}
