/*
 * Registers the app's Glide module so Glide generates its application API.
 */
package com.bratalia.subtitlesadded.util

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class MyGlideModule : AppGlideModule()
