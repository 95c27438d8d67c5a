/*
 * Wraps a call's outcome as either a Success holding data or a Failure holding an AppError; map
 * and flatMap transform only the success value and hand a Failure back unchanged, which
 * type-checks because Failure is an ApiResult<Nothing> and T is covariant.
 */
package com.jalrovik.icab.shared.core

/**
 * Résultat d'un appel réseau : succès avec données ou échec avec erreur typée.
 */
sealed class ApiResult<out T> {
    data class Success<T>(val data: T) : ApiResult<T>()
    data class Failure(val error: AppError) : ApiResult<Nothing>()

    val isSuccess: Boolean get() = this is Success
    val isFailure: Boolean get() = this is Failure

    fun getOrNull(): T? = (this as? Success<T>)?.data
    fun errorOrNull(): AppError? = (this as? Failure)?.error
}

fun <T, R> ApiResult<T>.map(block: (T) -> R): ApiResult<R> = when (this) {
    is ApiResult.Success -> ApiResult.Success(block(data))
    is ApiResult.Failure -> this
}

/**
 * Inline with a suspending block, so the block may call suspend functions and return a new
 * ApiResult that replaces this one.
 */
suspend inline fun <T, R> ApiResult<T>.flatMap(block: suspend (T) -> ApiResult<R>): ApiResult<R> =
    when (this) {
        is ApiResult.Success -> block(data)
        is ApiResult.Failure -> this
    }
