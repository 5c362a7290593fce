/*
 * Common view model base that the BaseMVVM screens require as VM.
 */
package com.bratalia.base

import androidx.lifecycle.ViewModel

open class BaseViewModel : ViewModel()
