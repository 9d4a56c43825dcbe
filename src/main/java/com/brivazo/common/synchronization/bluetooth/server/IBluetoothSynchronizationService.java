/*
 * Defines a two-call Binder interface for posting synchronization data to a service and stopping
 * it across processes. A service implements Stub, whose onTransact unpacks each incoming Parcel
 * and calls the matching method. A client turns the service's IBinder into this interface with
 * asInterface. In the same process that returns the Stub itself; otherwise it returns a Proxy that
 * writes the interface token and arguments into a Parcel and sends them with transact. Each Proxy
 * method and its onTransact case must write and read the same fields in the same order.
 */
package com.brivazo.common.synchronization.bluetooth.server;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBluetoothSynchronizationService extends IInterface {

	public void postSynchro(int Donne, String message) throws RemoteException;

	public void kill() throws RemoteException;

	public static abstract class Stub extends Binder implements IBluetoothSynchronizationService {

		private static final String DESCRIPTOR = "com.brivazo.common.synchronization.bluetooth.server.IBluetoothSynchronizationService";

		/**
		 * Each code identifies one method in a transaction, so Proxy and onTransact must use the
		 * same value for each call.
		 */
		static final int TRANSACTION_postSynchro = (IBinder.FIRST_CALL_TRANSACTION + 0);

		static final int TRANSACTION_kill = (IBinder.FIRST_CALL_TRANSACTION + 1);

		/** Construct the stub and attach it to the interface. */
		public Stub() {
			// Registering the descriptor makes queryLocalInterface return this object, so
			// asInterface skips the Proxy for local callers.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IBluetoothSynchronizationService interface,
		 * generating a proxy if needed.
		 */
		public static IBluetoothSynchronizationService asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IBluetoothSynchronizationService))) {
				return ((IBluetoothSynchronizationService) iin);
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_postSynchro: {
				// Throws SecurityException when the token written by writeInterfaceToken does not
				// match DESCRIPTOR.
				data.enforceInterface(DESCRIPTOR);

				// Reads the int and then the String, the order in which Proxy.postSynchro writes
				// them.
				this.postSynchro(data.readInt(), data.readString());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_kill: {
				data.enforceInterface(DESCRIPTOR);

				this.kill();
				reply.writeNoException();
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IBluetoothSynchronizationService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void postSynchro(int Donne, String message) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(Donne);
					_data.writeString(message);

					// Flags 0 makes a blocking call that waits for the reply; readException then
					// rethrows any exception the remote side recorded.
					mRemote.transact(Stub.TRANSACTION_postSynchro, _data, _reply, 0);
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void kill() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);

					mRemote.transact(Stub.TRANSACTION_kill, _data, _reply, 0);
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
