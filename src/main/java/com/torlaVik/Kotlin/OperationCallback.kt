/*
 * Callback contract delivering either an error message or a result list.
 */
package com.torlaVik.Kotlin

interface OperationCallback<T> {
    fun onError(error: String?)
    fun onSuccess(data: List<T?>?)
}
