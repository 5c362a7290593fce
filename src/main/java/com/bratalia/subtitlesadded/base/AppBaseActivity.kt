/*
 * Abstract activity base for this app, adding nothing beyond BaseActivity.
 */
package com.bratalia.subtitlesadded.base

import com.bratalia.base.BaseActivity

abstract class AppBaseActivity : BaseActivity()
