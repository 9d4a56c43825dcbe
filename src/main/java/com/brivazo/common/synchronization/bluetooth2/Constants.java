package com.brivazo.common.synchronization.bluetooth2;

import java.util.UUID;

/**
 * Defines several constants used for the Bluetooth synchronization.
 */
public interface Constants {

	// Message types
	public static final int MESSAGE_STATE_CHANGE = 1;

	/**
	 * Each message type needs its own value so a receiver can tell them apart.
	 */
	public static final int MESSAGE_READ = 2;

	public static final int MESSAGE_WRITE = 3;

	public static final int MESSAGE_DEVICE_NAME = 4;

	public static final int MESSAGE_TOAST = 5;

	// Connection states
	public static final int STATE_NONE = 0;

	public static final int STATE_LISTEN = 1;

	public static final int STATE_CONNECTING = 2;

	public static final int STATE_CONNECTED = 3;

	// Key names
	public static final String DEVICE_NAME = "device_name";

	/**
	 * Bundle key names; sender and reader must use the same strings.
	 */
	public static final String TOAST = "toast";

	/** The NAME */
	public static final String NAME_INSECURE = "BluetoothInsecure";

	/** The NAME */
	public static final String NAME_SECURE = "BluetoothSecure";

	/** The MY UUID secure */
	public static final UUID MY_UUID_SECURE = UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66");

	/** The MY UUID insecure */
	public static final UUID MY_UUID_INSECURE = UUID.fromString("8ce255c0-200a-11e0-ac64-0800200c9a66");

}
