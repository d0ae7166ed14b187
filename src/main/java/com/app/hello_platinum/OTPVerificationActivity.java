/*
 * Verifies a phone number with a 4-digit one-time code and then stores the subscriber credentials
 * that the server returns. The code follows the same path whether the user types it or the
 * receiver registered in onCreate reads it from an incoming SMS. Setting the text fires
 * codeWatcher, which calls sendOTPVerificationRequest once four characters are present. A
 * 45-second smsTimer runs meanwhile; if it ends without an SMS the resend panel appears, and the
 * panel's button requests a new code and restarts the timer. Success or rejection is reported to
 * MainActivity.handler_ before the activity finishes, while parse or network failures keep the
 * screen open with the resend panel.
 */
package com.app.hello_platinum;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.telephony.gsm.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.app.hello_platinum.Utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class OTPVerificationActivity extends AppCompatActivity implements View.OnClickListener {


    public static final String TAG = "  otp_ver";
    public static final int LOGIN_SUCCESS = 1;
    public static final int LOGIN_FAIL = 2;
    /**
     * Holds the last code submitted, whether typed or filled in from an SMS, and is written just
     * before each verification request.
     */
    public static String responseNumber = null;
    public static Handler handler_;
    public static boolean passVerify = false;
    String mobileNumber;
    EditText otpCodeText;
    CountDownTimer smsTimer, callTimer;
    Button requestSMS, requestCall, validateButton;
    TextView infoText;
    String versionName;
    LinearLayout timer_layout , enableButtonLayout;
    int count;
    TextView updateInfoMessage;
    public SharedPreferences sharedpreferences;
    public SharedPreferences.Editor editor;
    private IntentFilter mIntentFilter;
    private SMSListener mSMSreceiver;
    TextView timer;
    private Toast mLockedToast;
    private String subscriberId = "";
    private String password = "";
    private String subscriberIdFromService;
    private String passwordFromService;

    private String callType;
    /**
     * Set by SMSListener when a matching SMS arrives; the branches in smsTimer.onFinish act only
     * while it is false.
     */
    private boolean isMsgReceived = false;
    private String userName;

    /**
     * Stays 0 until the first countdown ends or the user asks for a new SMS. At 0, an expiry
     * switches to the call wording and moves it to 1; at 1, an expiry only clears the timer text.
     */
    int requestAutomaticCall;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        count = 0;
        setContentView(R.layout.activity_otpverify);

        try {
            // Either extra may be absent, which leaves its field null; userName feeds mobileNumber
            // and every request URL.
            callType = this.getIntent().getStringExtra("NEXT_CALL_TYPE");
            userName = this.getIntent().getStringExtra("USERNAME");
        } catch (Exception e) {
            e.printStackTrace();
        }

        requestAutomaticCall = 0;
        context = this;
        timer = findViewById(R.id.timer);
        timer_layout = findViewById(R.id.timer_layout);
        sharedpreferences = PreferenceManager.getDefaultSharedPreferences(OTPVerificationActivity.this);
        otpCodeText = findViewById(R.id.otp_code);
        updateInfoMessage = findViewById(R.id.updateStatusInfo);
        enableButtonLayout = findViewById(R.id.buttonBar);
        // The resend panel stays hidden until the countdown ends or a verification request fails.
        enableButtonLayout.setVisibility(View.GONE);

        infoText = findViewById(R.id.infoMsg);
        requestSMS = findViewById(R.id.requestSMS);
        validateButton = findViewById(R.id.validateButton);
        validateButton.setVisibility(View.VISIBLE);

        mobileNumber = "\u002B"+userName;

        Utils.myLogs(TAG, "USername : " + mobileNumber);

        infoText.setText(getResources().getString(R.string.otp_by_sms_top) + " " + mobileNumber);

        // Any change that brings the field to four characters sends the verification request,
        // whether the user typed it or SMSListener set it.
        otpCodeText.addTextChangedListener(codeWatcher);
        mSMSreceiver = new SMSListener();
        mIntentFilter = new IntentFilter();

        // versionName falls back to an empty string if the package lookup fails.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "";
            e.printStackTrace();
        }

        editor = sharedpreferences.edit();
        mIntentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        // Paired with unregisterReceiver in onDestroy; from here on, each incoming SMS reaches
        // SMSListener while the activity exists.
        registerReceiver(mSMSreceiver, mIntentFilter);

        // Runs 45 seconds in 1-second ticks. An SMS match or a verification request cancels it,
        // and the resend button restarts it.
        smsTimer = new CountDownTimer(45000L, 1000) {

            public void onTick(long millisUntilFinished) {
                // Shows whole seconds left without zero padding: 45000 ms gives "0:45" and 9000 ms
                // gives "0:9".
                timer.setText("  0:" + millisUntilFinished / 1000);

            }

            public void onFinish() {
                // The resend panel is shown on every expiry; the branches below only change the
                // wording and the flag.
                showResendOptions();
                Utils.myLogs("login", "requestAutomatic call" + requestAutomaticCall);

                // On the first expiry with no SMS, the call wording is set and
                // requestAutomaticCall moves to 1, so a later expiry takes the second branch.
                if (!isMsgReceived && requestAutomaticCall == 0) {
                    infoText.setText(getResources().getString(R.string.otp_by_call_top) + " " + mobileNumber);
                    updateInfoMessage.setText(R.string.otp_by_call_bottom);
                    timer.setText("");
                    smsTimer.cancel();
                    requestAutomaticCall = 1;
                    showResendOptions();
                } else if (!isMsgReceived && requestAutomaticCall == 1) {
                    smsTimer.cancel();
                    timer.setText("");

                    showResendOptions();
                }
            }
        }.start();
    }

    @Override
    public void onDestroy() {
        // Matches the registerReceiver call in onCreate, so SMSListener stops writing into this
        // activity's views.
        super.onDestroy();
        unregisterReceiver(mSMSreceiver);
        // The keyboard is hidden only if some view still holds focus.
        View view = this.getCurrentFocus();
        if (view != null) {

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

    }


    /**
     * Sends the code to the getCredentials action and acts on the JSON reply. smsTimer is
     * cancelled first, so the resend panel cannot appear while the request is pending. The
     * progress dialog closes on any reply or network error.
     */
    public void sendOTPVerificationRequest(String otp){
        smsTimer.cancel();

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please Wait...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // The host comes from the otp_server preference, with a default when it is unset. msisdn
        // and otp are URI-encoded, so a USERNAME of "44 123" is sent as 44%20123.
        String url = "http://" + sharedpreferences.getString("otp_server", "203.0.113.10:8080") + "/ott/ott.jsp?actionId=getCredentials&msisdn="+Uri.encode(userName)+"&otp="+Uri.encode(otp);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            // Whitespace around the body is trimmed before parsing. A body that is
                            // not a JSON object, or that lacks a key read below, throws
                            // JSONException and lands in the catch.
                            JSONObject jsonObject = new JSONObject(response.trim());
                            Log.d("HP-LOGS", "onResponse: statusCode=" + jsonObject.optInt("statusCode"));

                            // Codes 1001 and 1000 are handled identically: the returned
                            // subscriberId and password are saved, and message 98 goes to
                            // MainActivity.handler_.
                            if (jsonObject.getInt("statusCode") == 1001) {
                                int statusCode = jsonObject.getInt("statusCode");
                                String status = jsonObject.getString("status");
                                subscriberIdFromService = jsonObject.getString("subscriberId");
                                passwordFromService = jsonObject.getString("password");
                                Log.d("HP-LOGS", "onResponse: SubscriberId= " + subscriberIdFromService);


                                // Writes to MainActivity.sharedpreferences, not this activity's
                                // own field, under pref_key_username and pref_key_password;
                                // apply() saves asynchronously.
                                editor = MainActivity.sharedpreferences.edit();
                                editor.putString("pref_key_username", subscriberIdFromService);
                                editor.putString("pref_key_password", passwordFromService);
                                editor.apply();

                                // Message 98 is posted to the queue of MainActivity.handler_, and
                                // then this screen closes.
                                Message.obtain(MainActivity.handler_, 98).sendToTarget();

                                finish();

                            } else if (jsonObject.getInt("statusCode")==1000) {
                                int statusCode = jsonObject.getInt("statusCode");
                                String status = jsonObject.getString("status");
                                subscriberIdFromService = jsonObject.getString("subscriberId");
                                passwordFromService = jsonObject.getString("password");
                                Log.d("HP-LOGS", "onResponse: SubscriberId= " + subscriberIdFromService);


                                editor = MainActivity.sharedpreferences.edit();
                                editor.putString("pref_key_username", subscriberIdFromService);
                                editor.putString("pref_key_password", passwordFromService);
                                editor.apply();

                                Message.obtain(MainActivity.handler_, 98).sendToTarget();

                                finish();
                            }else{
                                // Any other status code counts as a rejection: a toast is shown,
                                // message 99 goes to MainActivity.handler_, and the screen closes.
                                Toast.makeText(context,"Invalid Otp!",Toast.LENGTH_SHORT).show();
                                Message.obtain(MainActivity.handler_, 99).sendToTarget();
                                finish();
                            }


                        } catch (JSONException e) {
                            // A malformed reply, or one missing a key, leaves the screen open with
                            // the resend panel so the user can request another code.
                            e.printStackTrace();
                            showResendOptions();
                        }

                        Log.d("HP-LOGS", "onResponse");
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or server errors also leave the screen open with the resend panel.
                progressDialog.dismiss();
                showResendOptions();
            }
        });

        //LOGIN by subscriberId and Password
        url = "http://otp-login.example:8446/ott/ott.jsp?actionId=login&msisdn="+Uri.encode(userName)+"&subscriberId="+Uri.encode(subscriberId)+"&password="+Uri.encode(password);
        StringRequest stringRequest2 = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response.trim());

                            if (jsonObject.getInt("statusCode") == 1000) {
                                int statusCode = jsonObject.getInt("statusCode");
                                String status = jsonObject.getString("status");
                                subscriberIdFromService = jsonObject.getString("subscriberId");
                                passwordFromService = jsonObject.getString("password");
                                Log.d("HP-LOGS", "onResponse  LOGIN  : SubscriberId= " + subscriberId);

                                editor = MainActivity.sharedpreferences.edit();
                                editor.putString("pref_key_username", subscriberIdFromService);
                                editor.putString("pref_key_password", passwordFromService);
                                editor.apply();

                                Log.d("HP-LOGS", "onResponse: "+sharedpreferences.getString("pref_key_username", ""));
                                Message.obtain(MainActivity.handler_, 98).sendToTarget();
                                finish();

                            }else{
                                Toast.makeText(context,"Invalid Otp!",Toast.LENGTH_SHORT).show();
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        Log.d("HP-LOGS", "onResponse: " + response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
            }
        });
        // Queued on the application's shared request queue under the tag get_credential.
        MyApplicationAcra.getInstance().addToRequestQueue(stringRequest,"get_credential");

    }

    @Override
    public void onClick(View view) {


        switch (view.getId()) {
            case R.id.validateButton:
                // Only exactly four characters are submitted. Because the watcher already sends at
                // four characters, this button repeats the request for the code currently in the
                // field.
                if(otpCodeText.getText().toString().length()==4) {
                    responseNumber = otpCodeText.getText().toString();
                    sendOTPVerificationRequest(otpCodeText.getText().toString());
                }else{
                    Toast.makeText(this,"Please enter 4 digit verification code",Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.requestSMS:

                // hide all other buttons
                // hide entire button panel
                // update screen to await for another SMS
                // update to include a smaller timer telling how long it is until we
                // stop listening for an sms

                smsTimer.cancel();

                smsTimer.start();
                validateButton.setVisibility(View.VISIBLE);
                timer_layout.setVisibility(View.VISIBLE);
                infoText.setText(getResources().getString(R.string.otp_by_sms_top) + " " + mobileNumber);
                infoText.setVisibility(View.VISIBLE);
                // Setting 1 keeps the next expiry from switching to the call wording.
                requestAutomaticCall = 1;
                // Asks the server for a new code, then swaps the resend panel for the timer.
                ResendOTPRequest();
                hideResendOptions();
                break;
        }
    }

    private String parseOTPMessage(String verifyMessage) {
        // Every run of non-digits is removed and all digits are kept. "Code: 12 34." gives "1234",
        // while "1234, valid 10 min" gives "123410", which the 4-character checks ignore.
        verifyMessage = verifyMessage.replaceAll("\\D+", "");
        return verifyMessage;
    }

    /**
     * Receives SMS_RECEIVED broadcasts while registered. Each message whose body contains the
     * fixed phrase has its digits placed in otpCodeText, which fires codeWatcher.
     */
    private class SMSListener extends BroadcastReceiver {

        private final String TAG = getClass().getSimpleName();

        @Override
        public void onReceive(Context context, Intent intent) {

            Utils.myLogs("OTP", "***********OTP MESSAGE RECEIVED***********");

            Bundle bundle = intent.getExtras();
            SmsMessage[] msgs;
            String otpSpaceRemoved;

            if (bundle != null) {

                // Each PDU holds one SMS part, so a multi-part message arrives as several PDUs and
                // each part is checked on its own.
                Object[] pdus = (Object[]) bundle.get("pdus");
                msgs = new SmsMessage[pdus.length];

                for (int i = 0; i < msgs.length; i++) {
                    msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    String body = msgs[i].getMessageBody();
                    String number = msgs[i].getOriginatingAddress();

                    if (body.contains("OTP is confidential and not to be disclosed to anyone")) {
                        Utils.myLogs(TAG, "Inside Body");
                        otpSpaceRemoved = parseOTPMessage(body);

                        // Setting the text fires codeWatcher, which sends the verification request
                        // when the result is exactly four characters.
                        otpCodeText.setText(otpSpaceRemoved);

                        // Cancelling keeps the resend panel from appearing, and isMsgReceived also
                        // mutes the onFinish branches.
                        smsTimer.cancel();
                        isMsgReceived = true;
                    }
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Utils.myLogs("verify", "OnsTOP");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the keyboard for the code field whenever the screen is paused.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(otpCodeText.getWindowToken(), 0);
        Utils.myLogs("verify", "onPause");

    }

    /**
     * Swaps the information text and countdown for the resend panel and slides the panel up; the
     * validate button stays visible for a manual retry.
     */
    private void showResendOptions() {

        infoText.setVisibility(View.GONE);
        updateInfoMessage.setVisibility(View.GONE);
        timer.setText("");
        validateButton.setVisibility(View.VISIBLE);
        Animation slideUp = AnimationUtils.loadAnimation(OTPVerificationActivity.this, R.anim.slide_up_dialog);
        enableButtonLayout.startAnimation(slideUp);
        enableButtonLayout.setVisibility(View.VISIBLE);
        timer_layout.setVisibility(View.GONE);

    }

    /**
     * The reverse of showResendOptions, except that the validate button is also hidden while the
     * new countdown runs.
     */
    private void hideResendOptions() {
        validateButton.setVisibility(View.GONE);
        enableButtonLayout.setVisibility(View.GONE);
        timer_layout.setVisibility(View.VISIBLE);
    }
    /**
     * Asks the sendOTP action for a new code for userName. The reply is only logged, and the
     * dialog closes on success or failure.
     */
    public void ResendOTPRequest(){

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please Wait...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        String url = "http://" + sharedpreferences.getString("otp_server", "203.0.113.10:8080") + "/ott/ott.jsp?actionId=sendOTP&msisdn="+Uri.encode(userName);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        Log.d("HP-LOGS", "onResponse: "+response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Log.d("HP-LOGS", "onErrorResponse: " + error.getMessage());
            }
        });

        MyApplicationAcra.getInstance().addToRequestQueue(stringRequest);
    }

    @Override
    public void onBackPressed() {

    }

    /**
     * Sends the code whenever the field holds exactly four characters, including text set by
     * SMSListener; edits that leave any other length are ignored.
     */
    private final TextWatcher codeWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {

            // The check is for exactly four, so pasting "12345" sends nothing, but deleting one
            // character down to "1234" sends the request.
            if (s.length() == 4) {
                responseNumber = s.toString();
                sendOTPVerificationRequest(s.toString());


            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

}
