package com.dotools.privacy;

import android.app.Activity;

/** Stand-in for the maker's privacy library page AgreementActivity (a web page that cannot be had): a plain screen. */
public class AgreementActivity extends Activity {
}
