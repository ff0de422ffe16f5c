package com.sonyericsson.credentialmanagerservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Interface definition for a service that provides credential operations.
 */
public interface ICredentialManagerIpcService extends IInterface {

    /**
     * Local-side IPC implementation stub class that implements the binder for the credential manager service.
     */
    public abstract static class Stub extends Binder implements ICredentialManagerIpcService {
        /** @exclude */
        static final int TRANSACTION_getCredential = IBinder.FIRST_CALL_TRANSACTION + 0;
        /** @exclude */
        static final int TRANSACTION_addCredential = IBinder.FIRST_CALL_TRANSACTION + 1;
        /** @exclude */
        static final int TRANSACTION_updateCredential = IBinder.FIRST_CALL_TRANSACTION + 2;
        /** @exclude */
        static final int TRANSACTION_removeCredential = IBinder.FIRST_CALL_TRANSACTION + 3;

        private static final String DESCRIPTOR =
            "com.sonyericsson.credentialmanagerservice.ICredentialManagerIpcService";

        /**
         * Creates a new {@link Stub} based on {@link Binder}.
         */
        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in the same
            // process returns it directly and no proxy is built.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Casts an {@link IBinder} object into an {@link ICredentialManagerIpcService} object.
         * <p>
         * If the specified {@link IBinder} holds a local {@link ICredentialManagerIpcService}, that object is returned
         * directly; otherwise a {@link Proxy} that forwards calls to the remote binder is created.
         *
         * @param binder The target {@link IBinder} object to be cast into a {@link ICredentialManagerIpcService}.
         * @return The local {@link ICredentialManagerIpcService}, a proxy for the remote one, or null if the binder is null.
         */
        public static ICredentialManagerIpcService asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            final IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            // The instanceof test also rejects a local object registered under this descriptor
            // that does not implement the interface, in which case a proxy is used instead.
            if (iInterface != null && iInterface instanceof ICredentialManagerIpcService) {
                return (ICredentialManagerIpcService) iInterface;
            }
            // Calls on the returned proxy cross the process boundary, so they may throw
            // RemoteException.
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {

            int result;
            switch (code) {
            // Answers the framework's descriptor query; no token check is done for this code.
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_getCredential:
                // Rejects a parcel whose interface token does not match DESCRIPTOR before any
                // argument is read, so a mismatched client cannot drive this method.
                data.enforceInterface(DESCRIPTOR);
                final String credentialId = data.readString();
                final int credentialBufferLength = data.readInt();
                // A negative length is the proxy's marker for a null caller array, so null is
                // passed on; otherwise a fresh array of the same length is allocated here for the
                // implementation to fill.
                final String[] argIn = (credentialBufferLength < 0) ? null : new String[credentialBufferLength];
                result = this.getCredential(credentialId, argIn);

                reply.writeNoException();
                reply.writeInt(result);
                // The array is written back after the result so the proxy can read the int first
                // and then the strings, matching the order it reads them in.
                reply.writeStringArray(argIn);
                return true;
            case TRANSACTION_addCredential:
                data.enforceInterface(DESCRIPTOR);
                final String addId = data.readString();
                final String data2 = data.readString();
                result = this.addCredential(addId, data2);

                reply.writeNoException();
                reply.writeInt(result);
                return true;
            case TRANSACTION_updateCredential:
                data.enforceInterface(DESCRIPTOR);
                final String updateId = data.readString();
                final String data3 = data.readString();
                result = this.updateCredential(updateId, data3);

                reply.writeNoException();
                reply.writeInt(result);
                return true;
            case TRANSACTION_removeCredential:
                data.enforceInterface(DESCRIPTOR);
                final String id = data.readString();
                result = this.removeCredential(id);

                reply.writeNoException();
                reply.writeInt(result);
                return true;
            // Unknown codes fall through to Binder's default handling, which returns false for
            // codes it does not know.
            default:
                break;
            }
            // Invoke the default superclass implementation
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Proxy that forwards calls to a remote credential manager service.
         */
        private static class Proxy implements ICredentialManagerIpcService {

            private IBinder mRemote;

            /**
             * Creates a new {@link Proxy} based on the given {@link IBinder}.
             * @param aRemote An {@link IBinder} to the remote transaction-based binder partner.
             */
            /*package*/Proxy(final IBinder aRemote) {
                mRemote = aRemote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public int getCredential(final String credentialId, final String[] credentialBuffer) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                int result;
                try {
                    // The token must be written first because the stub's enforceInterface reads it
                    // before any argument.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(credentialId);
                    if (credentialBuffer == null) {
                        // -1 tells the stub the caller passed no array; any non-negative value is
                        // read back there as the array length, so zero still means an empty array
                        // rather than null.
                        data.writeInt(-1);
                    } else {
                        data.writeInt(credentialBuffer.length);
                    }

                    mRemote.transact(TRANSACTION_getCredential, data, reply, 0);
                    // Rethrows any exception the remote side wrote with writeNoException's
                    // counterpart; it must come before reading the result, since the reply starts
                    // with that status.
                    reply.readException();
                    result = reply.readInt();

                    // Copies the returned strings into the caller's own array, which is how the
                    // out-parameter reaches the caller. The array written back has the length
                    // sent, so the caller's array is filled in place.
                    reply.readStringArray(credentialBuffer);
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws,
                    // so the pooled objects are not leaked.
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public int addCredential(final String credentialId, final String credential) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(credentialId);
                    // The id is written before the credential, the same order onTransact reads
                    // them in.
                    data.writeString(credential);

                    mRemote.transact(TRANSACTION_addCredential, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public int updateCredential(final String credentialId, final String credential) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(credentialId);
                    data.writeString(credential);

                    mRemote.transact(TRANSACTION_updateCredential, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public int removeCredential(final String credentialId) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(credentialId);

                    mRemote.transact(TRANSACTION_removeCredential, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }
    }

    /**
     * Retrieves a previously stored credential.
     *
     * @param credentialId The ID of the credential to retrieve.
     *
     * @param credentialBuffer A String array that is filled with the returned credential data.
     *
     * @return A return code indicating the result of the operation.
     *
     * @throws RemoteException Thrown if an error occurs during service communication.
     */
    int getCredential(String credentialId, String[] credentialBuffer) throws RemoteException;

    /**
     * Adds a new credential.
     *
     * @param credentialId The ID of the credential to use when later retrieving the stored data.
     *
     * @param credential The credential to add.
     *
     * @return A return code indicating the result of the operation.
     *
     * @throws RemoteException Thrown if an error occurs during service communication.
     */
    int addCredential(String credentialId, String credential) throws RemoteException;

    /**
     * Replaces an already existing credential.
     *
     * @param credentialId The ID of the credential to replace.
     *
     * @param credential The new credential.
     *
     * @return A return code indicating the result of the operation.
     *
     * @throws RemoteException Thrown if an error occurs during service communication.
     */
    int updateCredential(String credentialId, String credential) throws RemoteException;

    /**
     * Removes a previously stored credential.
     *
     * @param credentialId The ID of the credential to remove.
     *
     * @return A return code indicating the result of the operation.
     *
     * @throws RemoteException Thrown if an error occurs during service communication.
     */
    int removeCredential(String credentialId) throws RemoteException;

}
