/*
 * Holds three permission names: read and write external storage and read phone state.
 */
package com.dalnolin.mediakit.util

object Permissions {

    val PERMISSIONS = arrayOf(
        "android.permission.READ_EXTERNAL_STORAGE",
        "android.permission.WRITE_EXTERNAL_STORAGE",
        "android.permission.READ_PHONE_STATE"
    )

}
