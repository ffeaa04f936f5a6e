/*
 * Wraps a value with a Status; the factories set data only for SUCCESS and message only for
 * LOADING and ERROR.
 */
package com.torlaVik.Kotlin

class Result<T>(val status: Status, val data: T?, message: String?) {
    companion object {
        fun <T> success(data: T?): Result<T> {
            return Result(Status.SUCCESS, data, null)
        }

        fun <T> loading(message: String?): Result<T> {
            return Result(Status.LOADING, null, message)
        }

        fun <T> error(message: String?): Result<T> {
            return Result(Status.ERROR, null, message)
        }
    }
}
