package com.dotools.privacy;

import android.app.Activity;

/** Stand-in for the maker's privacy library page WebFeedBackActivity (a web page that cannot be had): a plain screen. */
public class WebFeedBackActivity extends Activity {
}
