/*
 * Callback that receives the phone number of a requested call.
 */
package com.app.hello_platinum;

public interface OnCallRequestListener {

	public void onCallRequest(String number);

}
