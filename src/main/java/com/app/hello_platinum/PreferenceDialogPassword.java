package com.app.hello_platinum;

/**
 * The password prompt's type; RechargeActivity keeps a field of it.
 */
public class PreferenceDialogPassword {
}
