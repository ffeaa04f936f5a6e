/*
 * Three states a Result can carry: success, loading or error.
 */
package com.torlaVik.Kotlin

enum class Status {
    SUCCESS,
    LOADING,
    ERROR
}
