package com.tellevel.soulmoviepro;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.lgt.arm.ArmInterface;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.CRC32;

public class LGTArm implements ILicense{
	private static final String TAG = "LGTArm";

	public static final int MSG_ARM_ERROR = 1;

	Activity mParent = null;
	Handler mHandler = null;
	private ArmInterface service;
	private ArmInterfaceConnection armCon;
	private String AID = "ARM_APP_ID";

	@Override
	public void checkLicense() {
		@SuppressWarnings("unused")
		int localARMValue = getLGTArmAvaliable();
	}
	@Override
	public boolean init(Activity parent) {
		mParent = parent;
		return true;
	}
	@Override
	public void release() {
		releaseService();
}
	/**
	 * service is cached across connections and cleared only in onServiceDisconnected.
	 */
	class ArmInterfaceConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName name, IBinder boundService) {
			if (service == null) {
				service = ArmInterface.Stub.asInterface(boundService);
			}
			
			if (service != null) {
				try {
					int res = service.executeArm(AID);
					
					// CRC32.update(int) feeds only the low eight bits, so the checksums match when
					// res's low byte equals 1, as it does for res 1.
					CRC32 crc32 = new CRC32();
					crc32.update(res);
			        long transformedResponseCode = crc32.getValue();

					crc32.reset();
					
					crc32.update(1);
			        long transformedReturnCode = crc32.getValue();

			        if(transformedResponseCode == transformedReturnCode)
					{
						setLGTArmAvaliable();
					}
			        else
			        {
			        	Utils.errorCopyRight(mParent, errorMsgFromCode(res));
			        }
				}
				catch (Exception e) {
					// An exception from the service unbinds and returns without showing any
					// message.
					releaseService();
					return;
				}
			}
			else
			{
	        	Utils.errorCopyRight(mParent, errorMsgFromCode(0));
			}
			releaseService();
		}

		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	}

	private int getLGTArmAvaliable() {
		int localARMValue = 0;
		
		if (localARMValue == 0)
		{
	    	// Binding fails when bindService returns false or mParent is null, and the error shown
	    	// is then the default one for code 0.
	    	if(runArmService() == false) {
	        	Utils.errorCopyRight(mParent, errorMsgFromCode(localARMValue));
	    	}
		}
		
		return localARMValue;
	}
	private void setLGTArmAvaliable() {
		if (mParent == null)
			return;
		
		Date now = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		String strToday = df.format(now);
		
		// An eight-digit yyyyMMdd string always fits in an int.
		int localARMValue = Integer.parseInt(strToday);

		
		Utils.setIntPref(mParent, "sk_arm", localARMValue);
	}

	private boolean runArmService() {
		boolean bRet = false;
		try {
			if (armCon == null)
				armCon = new ArmInterfaceConnection();
			if (mParent != null)
				bRet = mParent.bindService(new Intent(ArmInterface.class.getName()), armCon, Context.BIND_AUTO_CREATE);
		}
		catch(Exception e) {
			e.printStackTrace();
			releaseService();
		}
		return bRet;
	}

	private void releaseService() {
		// Clearing armCon after unbinding makes repeated calls no-ops instead of unbinding twice.
		if(armCon != null)
		{
			if (mParent != null)
				mParent.unbindService(armCon);
			armCon = null;
		}
	}
	/**
	 * Maps service result codes to string resources; any unlisted code, 0 included, gives
	 * error_copyright, and mParent must be non-null.
	 */
	public String errorMsgFromCode(int errorcode) {
	 	String msg;
		switch(errorcode) {
			case -268435452:
			case -268435436:
				msg = mParent.getString(R.string.lgt_error_msg1);
				break;
			case -268435448:
			case -268435442:
				msg = mParent.getString(R.string.lgt_error_msg2);
				break;
			case -268435447:
				msg = mParent.getString(R.string.lgt_error_msg9);
				break;
			case -268435446:
				msg = mParent.getString(R.string.lgt_error_msgA);
				break;
			case -268435444:
				msg = mParent.getString(R.string.lgt_error_msgC);
				break;
			case -268435443:
				msg = mParent.getString(R.string.lgt_error_msgD);
				break;
			case -268435439:
				msg = mParent.getString(R.string.lgt_error_msg11);
				break;
			case -268435438:
				msg = mParent.getString(R.string.lgt_error_msg12);
				break;
			case -268435437:	
				msg = mParent.getString(R.string.lgt_error_msg13);
				break;
			default:
				msg = mParent.getString(R.string.error_copyright);
				break;
		}
		return msg;
	}
}
