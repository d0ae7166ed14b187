/*
 * Parses provisioning responses that begin with a 2-byte message type and a 2-byte total length,
 * followed by attributes each made of a 2-byte type, a 2-byte length and a value.
 * processPinGenerationResponse keeps the nonce attribute of sign-up request status messages in the
 * static nonce. processPasswordVerification saves OTPVerificationActivity.responseNumber as the
 * stored password and posts 98 to MainActivity.handler_ when a STATUS attribute arrives; for other
 * message types it clears the password and posts 99.
 */
package com.app.provisioning;

import android.content.SharedPreferences;
import android.os.Message;
import android.util.Log;

import com.app.hello_platinum.MainActivity;
import com.app.hello_platinum.OTPVerificationActivity;
import com.app.hello_platinum.Utils.Utils;

import java.util.Arrays;

public class ResponseSuk {
	
	public SharedPreferences.Editor editor;
	/**
	 * Message Identifiers
	 */
	public static final int MESSAGE_TYPE_PASSWORD_BY_CALL_STATUS = 6;
	public static final int SIGN_UP_STATUS = 4;
	public static final int STATUS = 3;
	public static final int SIGN_UP_REQUEST_STATUS = 5;
	/**
	 * Attribute type, not message type; it has the same number as SIGN_UP_REQUEST_STATUS.
	 */
	public static final int PASSWORD_NONCE = 5;
	
	PacketStructure packetStructure = new PacketStructure();
	/**
	 * Static, so the last nonce received stays readable from other classes until the next one
	 * overwrites it.
	 */
	public static String nonce;

	

 	
	public void processPinGenerationResponse(byte[] packet,int len) {
		int msg_type = packetStructure.twoByteToInt(packet, 0);
		Log.d("auto_signup  ResSuk","Auto Provisioning Response Message Type received: " + msg_type);
		
		
		int msg_len = packetStructure.twoByteToInt(packet, 2);
		Log.d("auto_signup  ResSuk","Auto Provisioning Response Message Length received: " + msg_len);
		
		// A length of 4 or less covers only the header, so there are no attributes to read.
		if(msg_len <= 4){
				Log.d("auto_signup  ResSuk","Provisioning Response Packet Length:4. Ignoring Packet");
			return;
		}
		
		if (msg_type == SIGN_UP_REQUEST_STATUS) 
		{
		
			// Attribute walk. For example, type 5 with length 6 at pos 4 gives a value in bytes 8
			// to 13, and the next attribute starts at 14.
			int pos = 4;
			while(pos<msg_len)
				{
				//each attribute is 2 bytes type + 2 bytes length, followed by the value

				int type= packetStructure.twoByteToInt(packet, pos);
				
				pos += 2;
				
				int attributeLength= packetStructure.twoByteToInt(packet, pos);
				
				pos += 2;
				
				if(type == PASSWORD_NONCE)
					{	nonce = new String(packet, pos, attributeLength);
						Log.d("auto_signup  ResSuk","PASSWORD_NONCE is " + nonce);
				}
						pos += attributeLength;



			}

		}

	}//end processPinGenerationResponse
	
	
	public void processPasswordVerification(byte[] packet,int len) {
		int msg_type = packetStructure.twoByteToInt(packet, 0);
		Log.d("auto_signup  ResSuk","Auto Provisioning Response Message Type received: " + msg_type);
		
		
		int msg_len = packetStructure.twoByteToInt(packet, 2);
		Log.d("auto_signup  ResSuk","Provisioning Response Message Length received: " + msg_len);
		
		// Returns before the else branch below, so a header-only packet posts neither 98 nor 99.
		if(msg_len <= 4){
				Log.d("auto_signup  ResSuk","Provisioning Response Packet Length:4. Ignoring Packet");
			return;
		}
		
		if (msg_type == SIGN_UP_STATUS) 
		{
		
			int pos = 4;
			while(pos<msg_len)
				{
				/*
				 * Check and retrieve the STATUS tlv
				 */

				int type= packetStructure.twoByteToInt(packet, pos);
				Log.d("auto_signup  ResSuk","Auto Provisioning Response attribute Type received: " + type);
				
				pos += 2;
				
				int attributeLength= packetStructure.twoByteToInt(packet, pos);
				Log.d("auto_signup  ResSuk","Auto Provisioning Response attribute Len received: " + attributeLength);
				
				pos += 2;
				
				// The status text is only logged; the saved password and message 98 do not depend
				// on its value.
				if(type == STATUS){
					
					
					String status = new String(packet, pos, attributeLength);
					Log.d("auto_signup",""+Arrays.toString(packet));
				Log.d("auto_signup  ResSuk","STATUS is " + status);
				this.editor = MainActivity.sharedpreferences.edit();
				
				Utils.myLogs("auto_signup","      OTP received");
				editor.putString("pref_key_password", OTPVerificationActivity.responseNumber);
				editor.commit();
				Message.obtain(MainActivity.handler_, 98).sendToTarget();
				
				}
				pos += attributeLength;

			}
		}else {
			this.editor = MainActivity.sharedpreferences.edit();
			Log.e("auto_signup  ResSuk"," wrong OTP access declined");
			editor.putString("pref_key_password", "");
			editor.commit();
					Message.obtain(MainActivity.handler_, 99).sendToTarget();
			
		}

	}//end processPasswordVerification
	
	
	

	

}
