/*
 * Connectivity check and browser launch on top of platform services. No state is kept between
 * calls.
 */
package com.dalnolin.mediakit.util

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri

object NetworkHelper {

    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // False both when there is no active network and when the active one is not connected.
        return manager.activeNetworkInfo?.isConnected == true
    }

    fun openInBrowser(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // NEW_TASK lets a context that is not an activity, such as the application context, start
        // the browser.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
