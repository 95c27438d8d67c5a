@file:JvmName("ApiResultKt")

package com.jalrovik.icab.shared.core

/**
 * The block runs only on Success; a Failure passes through unchanged.
 */
fun <T, R> ApiResult<T>.map(block: (T) -> R): ApiResult<R> = when (this) {
    is ApiResult.Success -> ApiResult.Success(block(data))
    is ApiResult.Failure -> this
}

/**
 * Inline so the block can suspend; a Failure short-circuits without calling it.
 */
suspend inline fun <T, R> ApiResult<T>.flatMap(block: suspend (T) -> ApiResult<R>): ApiResult<R> =
    when (this) {
        is ApiResult.Success -> block(data)
        is ApiResult.Failure -> this
    }
