/*
 * Lets the user recharge the subscriber account with a card number and shows whether the server
 * accepted it. A button tap reads both card fields, checks the card number, builds a GET URL from
 * stored preferences and the card pin, and runs it on the Recharge AsyncTask when the network is
 * up. The task sets the static recharge_done flag only when the server replies "9999". When the
 * activity is destroyed, that flag triggers a balance request and a registration status refresh in
 * other classes.
 */
package com.app.hello_platinum;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.hello_platinum.Utils.Utils;
import com.app.provisioning.IncomingInformation;
import com.app.provisioning.Information;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class RechargeActivity extends AppCompatActivity {

    EditText card_number, card_serial;
    PreferenceDialog dialog;
    PreferenceDialogPassword dialogPass;

    /**
     * Static and public, assigned in onCreate, so urlGenerator depends on onCreate having run
     * first.
     */
    public static SharedPreferences sharedpreferences;
    /**
     * Static, so a successful recharge stays recorded beyond this task and is read in onDestroy.
     */
    static boolean recharge_done;
    TextView rates;
    LinearLayout username;
    String cardSerial, cardNumber;
    Button image_button_ok;
    Button recharge;
    public static String TAG = "RechargeActivity1111";
    Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_recharge);
        sharedpreferences = PreferenceManager.getDefaultSharedPreferences(this);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setVisibility(View.VISIBLE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        card_serial = findViewById(R.id.card_serial);
        card_number = findViewById(R.id.card_number);
        recharge = findViewById(R.id.recharge);
        recharge.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                rechargeButtonPressed(v);
            }
        });

    }

    /**
     * Only the card number is validated; the serial is read but not checked. A failed check shows
     * its own toast and makes no request.
     */
    public void rechargeButtonPressed(View v) {
        cardSerial = card_serial.getText().toString();
        cardNumber = card_number.getText().toString();
        String randnum = getrandomNumber();
        if (validate(cardNumber)) {
            String rechargeUrl = urlGenerator(cardSerial, cardNumber, randnum);
            // With no connection, a snackbar is shown and no request is sent.
            if (Utils.isNetworkConnected(RechargeActivity.this)) {
                new Recharge().execute(rechargeUrl);
            } else {
                Utils.showInfoSnackBar(this, v, " No Internet Connection");
            }
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The keyboard is hidden before going back so it does not stay open over the
                // previous screen.
                hideKeyBoard();
                super.onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Only after the server has confirmed a recharge are balance requests re-enabled and a
        // fresh balance asked for, so the new credit shows up.
        if (recharge_done) {

            IncomingInformation.stopBalanceRequest = false;
            new Information().sendBalanceRequest();
            MainActivity.updateRegistrationStatus();
        }
        super.onDestroy();
    }


    /**
     * Builds the GET URL from the stored username and recharge server host; the card pin goes in
     * the query string unencoded. Both credentials default to empty strings when not yet set.
     */
    public String urlGenerator(String cardSerial, String cardNumber, String randnum) {

        String username = sharedpreferences.getString("pref_key_username", "");
        String password = sharedpreferences.getString("pref_key_password", "");
        md5(randnum + username + password);
        String url1 = "http://" + sharedpreferences.getString("recharge_server", "recharge.example:8446") + "/RechargeUser.jsp?actionId=recharge&subscriberId=" + username + "&pin=" + cardNumber;
        // The card pin is kept out of the log
        Log.e(TAG, url1.substring(0, url1.indexOf("&pin=")) + "&pin=****");
        return url1;


    }

    public void initView() {


    }

    public void hideKeyBoard() {

        // Any view in the window supplies a valid token, so the serial field is used here.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(card_serial.getWindowToken(), 0);

    }

    /**
     * Runs on three threads in turn: onPreExecute and onPostExecute on the UI thread,
     * doInBackground on a worker. Content and Error carry the outcome from the worker to
     * onPostExecute.
     */
    private class Recharge extends AsyncTask<String, Void, Void> {
        private final HttpClient Client = new DefaultHttpClient();
        private String Content;
        private String Error = null;
        private ProgressDialog Dialog = new ProgressDialog(RechargeActivity.this);


        protected void onPreExecute() {

            // NOTE: You can call UI Element here.
            // Start Progress Dialog (Message)

            Dialog.setMessage("Processing your Request...");
            Dialog.show();
        }


        // Call after onPreExecute method
        protected Void doInBackground(String... urls) {


            try {

                // Call long running operations here (perform background computation)
                // NOTE: Don't call UI Element here.

                // Server url call by GET method
                HttpGet httpget = new HttpGet(urls[0]);
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                // BasicResponseHandler returns the body as a string and throws for status codes of
                // 300 or more, so a rejected HTTP status ends up in Error rather than Content.
                Content = Client.execute(httpget, responseHandler);


            } catch (ClientProtocolException e) {
                // Each failure path keeps only the exception message, and onPostExecute shows it
                // as a toast.
                Error = e.getMessage();
            } catch (IOException e) {
                Error = e.getMessage();
            } catch (Exception e) {
                Error = e.getMessage();
            }

            return null;
        }


        protected void onPostExecute(Void unused) {

            // NOTE: You can call UI Element here.

            // Close progress dialog
            Dialog.dismiss();

            // Error set means the request failed; otherwise the trimmed body is compared with the
            // success code, ignoring case.
            if (Error != null) {
                Toast.makeText(RechargeActivity.this, Error.trim(), Toast.LENGTH_SHORT).show();
            } else {
                String res = Content.trim();
                Utils.myLogs(TAG, res);
                if (res.equalsIgnoreCase("9999")) {
                    // Only "9999" counts as success; any other body, such as an error text, is
                    // reported as a failed recharge.
                    recharge_done = true;

                    Utils.myToast(RechargeActivity.this, "Recharge Successful ");
                } else {
                    Utils.myToast(RechargeActivity.this, "Recharge Failed");


                }

            }
        }
    }


    /**
     * nextInt(9000000) yields 0 to 8999999, and adding 1000000 shifts that to 1000000 to 9999999,
     * so the result always has seven digits.
     */
    public String getrandomNumber() {

        Random r = new Random();
        int n = 9000000;

        int num = r.nextInt(n) + 1000000;
        Utils.myLogs(TAG, num + "");
        String randomno = String.valueOf(num);
        Utils.myLogs(TAG, randomno + "");
        return randomno;
    }

    /**
     * Hashes the platform default byte encoding of s and returns 32 lowercase hex characters, two
     * for each of the 16 digest bytes. Returns an empty string if MD5 is unavailable.
     */
    public static final String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF stops negative bytes from sign-extending. For example, byte -1
                // gives "ff" and byte 10 gives "a", which the loop below pads to "0a".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public boolean validate(String cardNumber) {

        if (TextUtils.isEmpty(cardNumber)) {
            Toast.makeText(RechargeActivity.this, "Card Number can't be empty", Toast.LENGTH_SHORT).show();
            return false;
        } else if (cardNumber.contains(" ")) {
            Toast.makeText(RechargeActivity.this, "Space not allowed in Card Number", Toast.LENGTH_SHORT).show();
            return false;

        }
        return true;

    }


}
