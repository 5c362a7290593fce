/*
 * Base for beans whose property changes notify bound layouts.
 */
package com.bratalia.base

import androidx.databinding.BaseObservable

open class BaseObservableBean : BaseObservable()
