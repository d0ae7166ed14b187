/*
 * Shows the number passed in as "number_to_dial" and offers two ways to place the call. One hands
 * the number to MainActivity in the same extra; the other calls it through the system after
 * clearing OutgoingCallInterceptor.ask. Both close the dialog.
 */
package com.app.hello_platinum;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

/**
 * Offers to place an intercepted call with the app or with the phone.
 */
public class NativeDialerDialog extends AppCompatActivity implements View.OnClickListener {

    String number;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.native_dialer_dialog);
        number = getIntent().getStringExtra("number_to_dial");
        ((TextView) findViewById(R.id.number)).setText(number);
        findViewById(R.id.use_app).setOnClickListener(this);
        findViewById(R.id.use_phone).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Any other click, which here can only be the use_phone button, takes the else branch.
        if (view.getId() == R.id.use_app) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("number_to_dial", number);
            startActivity(intent);
        } else {
            // let this one call through the interceptor
            OutgoingCallInterceptor.ask = false;
            // ACTION_CALL dials at once without a confirmation screen and needs the CALL_PHONE
            // permission. The flag is cleared before the call starts, so the interceptor already
            // sees it false.
            startActivity(new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null)));
        }
        finish();
    }
}
