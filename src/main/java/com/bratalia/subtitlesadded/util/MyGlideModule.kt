package com.bratalia.subtitlesadded.util

import com.bumptech.glide.annotation.GlideModule

/**
 * Glide discovers this class through its annotation processor; its behaviour comes entirely from
 * the superclass.
 */
@GlideModule
class MyGlideModule : com.dalnolin.mediakit.l1.a()
