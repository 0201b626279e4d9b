/*
 * Stand-in: compile surface of the platform's hidden ITelephony, only the member that
 * CallUtils.endCall calls. At run time the host's own class is loaded instead.
 */
package com.android.internal.telephony;

public interface ITelephony {
    boolean endCall() throws android.os.RemoteException;
}
