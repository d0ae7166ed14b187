/*
 * Collects the phone number used as the username and passes it as the "USERNAME" extra to
 * OTPVerificationActivity. It closes itself only when something was entered. MainActivity opens it
 * when no username or password is stored.
 */
package com.app.hello_platinum;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

/**
 * Asks the phone number to sign in with and opens the OTP screen for it.
 */
public class PreferenceDialog extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preference_dialog);
        final EditText phoneNumber = findViewById(R.id.phone_number);
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Surrounding spaces are trimmed. An empty or all-space entry leaves the dialog
                // open and starts nothing, and the number's format is not checked.
                String number = phoneNumber.getText().toString().trim();
                if (number.length() > 0) {
                    Intent intent = new Intent(PreferenceDialog.this, OTPVerificationActivity.class);
                    intent.putExtra("USERNAME", number);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }
}
