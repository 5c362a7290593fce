package com.dotools.privacy;

import android.app.Activity;

/** Stand-in for the maker's privacy library page PrivacyPolicyActivity (a web page that cannot be had): a plain screen. */
public class PrivacyPolicyActivity extends Activity {
}
