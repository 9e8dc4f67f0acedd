/*
 * Stand-in for com.lgt.arm.ArmInterface, the AIDL interface of the carrier's licence (ARM) service,
 * which is not to be had here. Only what LGTArm calls. There is no licence service on this machine,
 * so every check is refused: executeArm never answers the "licensed" code 1.
 */
package com.lgt.arm;

import android.os.IBinder;
import android.os.RemoteException;

public interface ArmInterface {

	int executeArm(String appId) throws RemoteException;

	abstract class Stub {
		public static ArmInterface asInterface(IBinder obj) {
			return new ArmInterface() {
				@Override
				public int executeArm(String appId) {
					return 0;
				}
			};
		}
	}
}
