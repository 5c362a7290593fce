/*
 * Reads facts about packages from PackageManager: manifest meta-data, version code and name, icon
 * and label. Each call queries the package manager anew, and nothing is cached between calls.
 */
package com.dalnolin.mediakit.util

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build

object AppInfoUtils {

    /** The manifest's UMENG_CHANNEL meta-data, or "default" when it is absent. */
    fun getUmengChannel(context: Context): String {
        val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        return info.metaData?.get("UMENG_CHANNEL")?.toString() ?: "default"
    }

    fun getVersionCode(context: Context): Int {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // From API 28 the long version code is read and narrowed to Int; older releases use the
        // int versionCode field.
        return if (Build.VERSION.SDK_INT >= 28) info.longVersionCode.toInt() else info.versionCode
    }

    fun getVersionName(context: Context, packageName: String): String {
        // An empty string is returned when the package has no version name. getPackageInfo throws
        // NameNotFoundException for a package that is not installed.
        return context.packageManager.getPackageInfo(packageName, 0).versionName ?: ""
    }

    fun getAppIcon(context: Context, packageName: String): Bitmap {
        val pm = context.packageManager
        val drawable = pm.getApplicationInfo(packageName, 0).loadIcon(pm)
        // coerceAtLeast(1) covers drawables with no intrinsic size, reported as -1, which
        // createBitmap would reject. The icon is then drawn scaled into the whole bitmap.
        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth.coerceAtLeast(1),
            drawable.intrinsicHeight.coerceAtLeast(1),
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    fun getAppName(context: Context): String {
        // The label is loaded through the package manager, so a label given as a string resource
        // comes back as its text.
        return context.applicationInfo.loadLabel(context.packageManager).toString()
    }
}
