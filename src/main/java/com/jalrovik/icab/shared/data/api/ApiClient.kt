package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.appErrorFromServer
import com.jalrovik.icab.shared.data.model.ApiEnvelope

import io.ktor.client.HttpClient
import io.ktor.client.call.*
import io.ktor.client.request.*
import io.ktor.client.request.forms.FormBuilder
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

import java.io.IOException

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlin.coroutines.cancellation.CancellationException

/**
 * Client générique qui exécute un appel HTTP et décode l'enveloppe JSON partagée
 * `{ success, data, error }` :
 *  - `success == true`  → `ApiResult.Success(data)`
 *  - `success == false` → `ApiResult.Failure(erreur métier)` issue du champ `error`
 *  - corps illisible    → `ApiResult.Failure(AppError.Server)` avec le statut HTTP
 *  - erreur réseau, de sérialisation ou inattendue → `ApiResult.Failure` via les helpers de `NetworkErrors`
 */
class ApiClient(
    @PublishedApi internal val httpClient: HttpClient,
    @PublishedApi internal val json: Json = sharedJson,
) {
    suspend inline fun <reified T> get(
        path: String,
        query: Map<String, String?> = emptyMap(),
        headers: Map<String, String> = emptyMap(),
    ): ApiResult<T> = try {
        val response = httpClient.get(ApiConfig.apiUrl(path)) {
            // Null query values are dropped rather than sent as empty parameters.
            for ((name, value) in query) if (value != null) parameter(name, value)
            // Caller headers are added after the parameters and before the request goes out;
            // nothing here removes duplicates.
            for ((name, value) in headers) header(name, value)
        }
        decode<T>(response)
    } catch (e: IOException) {
        ApiResult.Failure(networkAppError(e))
    } catch (e: SerializationException) {
        ApiResult.Failure(parsingAppError(e))
    } catch (e: Throwable) {
        ApiResult.Failure(unexpectedAppError(e))   // aucun crash possible
    }

    // POST JSON (un corps null part comme corps vide).
    suspend inline fun <reified Body, reified T> post(
        path: String,
        body: Body,
        headers: Map<String, String> = emptyMap(),
    ): ApiResult<T> = try {
        val response = httpClient.post(ApiConfig.apiUrl(path)) {
            // The JSON content type is set before setBody so the body is serialized as JSON.
            contentType(ContentType.Application.Json)
            for ((name, value) in headers) header(name, value)
            setBody(body)
        }
        decode<T>(response)
    } catch (e: IOException) {
        ApiResult.Failure(networkAppError(e))
    } catch (e: SerializationException) {
        ApiResult.Failure(parsingAppError(e))
    } catch (e: Throwable) {
        ApiResult.Failure(unexpectedAppError(e))   // aucun crash possible
    }

    // POST sans corps JSON.
    suspend inline fun <reified T> postEmpty(
        path: String,
        headers: Map<String, String> = emptyMap(),
    ): ApiResult<T> = try {
        val response = httpClient.post(ApiConfig.apiUrl(path)) {
            for ((name, value) in headers) header(name, value)
        }
        decode<T>(response)
    } catch (e: IOException) {
        ApiResult.Failure(networkAppError(e))
    } catch (e: SerializationException) {
        ApiResult.Failure(parsingAppError(e))
    } catch (e: Throwable) {
        ApiResult.Failure(unexpectedAppError(e))   // aucun crash possible
    }

    // POST multipart/form-data : les parties sont enveloppées dans `MultiPartFormDataContent`.
    suspend inline fun <reified T> postMultipart(
        path: String,
        headers: Map<String, String> = emptyMap(),
        crossinline buildForm: FormBuilder.() -> Unit,
    ): ApiResult<T> = try {
        val response = httpClient.post(ApiConfig.apiUrl(path)) {
            for ((name, value) in headers) header(name, value)
            // The form is rebuilt from buildForm on every call, so the lambda runs once per
            // request.
            val draft = formData { buildForm() }
            setBody(MultiPartFormDataContent(draft))
        }
        decode<T>(response)
    } catch (e: IOException) {
        ApiResult.Failure(networkAppError(e))
    } catch (e: SerializationException) {
        ApiResult.Failure(parsingAppError(e))
    } catch (e: Throwable) {
        ApiResult.Failure(unexpectedAppError(e))   // aucun crash possible
    }

    // PATCH JSON (un corps null part comme corps vide).
    suspend inline fun <reified Body, reified T> patch(
        path: String,
        body: Body,
        headers: Map<String, String> = emptyMap(),
    ): ApiResult<T> = try {
        val response = httpClient.patch(ApiConfig.apiUrl(path)) {
            contentType(ContentType.Application.Json)
            for ((name, value) in headers) header(name, value)
            setBody(body)
        }
        decode<T>(response)
    } catch (e: IOException) {
        ApiResult.Failure(networkAppError(e))
    } catch (e: SerializationException) {
        ApiResult.Failure(parsingAppError(e))
    } catch (e: Throwable) {
        ApiResult.Failure(unexpectedAppError(e))   // aucun crash possible
    }

    // DELETE.
    suspend inline fun <reified T> delete(
        path: String,
        headers: Map<String, String> = emptyMap(),
    ): ApiResult<T> = try {
        val response = httpClient.delete(ApiConfig.apiUrl(path)) {
            for ((name, value) in headers) header(name, value)
        }
        decode<T>(response)
    } catch (e: IOException) {
        ApiResult.Failure(networkAppError(e))
    } catch (e: SerializationException) {
        ApiResult.Failure(parsingAppError(e))
    } catch (e: Throwable) {
        ApiResult.Failure(unexpectedAppError(e))   // aucun crash possible
    }

    /** Variante qui exécute un appel arbitraire puis décode sa réponse. */
    suspend inline fun <reified T> execute(request: () -> HttpResponse): ApiResult<T> = try {
        // request() runs inside the try, so its network and serialization failures map like the
        // other verbs.
        val response = request()
        decode<T>(response)
    } catch (e: IOException) {
        ApiResult.Failure(networkAppError(e))
    } catch (e: SerializationException) {
        ApiResult.Failure(parsingAppError(e))
    } catch (e: Throwable) {
        ApiResult.Failure(unexpectedAppError(e))   // aucun crash possible
    }

    /** Décode une [HttpResponse] déjà obtenue. */
    @Suppress("UNCHECKED_CAST")
    suspend inline fun <reified T> decode(response: HttpResponse): ApiResult<T> {
        // Un corps qui n'est pas l'enveloppe attendue devient une erreur serveur portant le statut HTTP.
        val envelope = try {
            response.body<ApiEnvelope<T>>()
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            // Any decode failure lands here, including serialization errors, so the outer
            // SerializationException catch is not reached from decoding.
            return ApiResult.Failure(AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"))
        }
        return when {
            envelope.success && envelope.data != null -> ApiResult.Success(envelope.data)
            // A success with no data yields Unit through an unchecked cast, so calls expecting no
            // payload should use T = Unit.
            envelope.success && envelope.data == null -> ApiResult.Success(Unit as T)
            else -> {
                // A failure without an error object maps as "UNKNOWN_ERROR" with a generic
                // message.
                val mapped = appErrorFromServer(
                    envelope.error?.name ?: "UNKNOWN_ERROR",
                    envelope.error?.message ?: "Erreur inconnue.",
                )
                // Une erreur de session ou d'autorisation invalide la session globalement.
                if (mapped is AppError.NoSession || mapped is AppError.InvalidSession || mapped is AppError.NotAuthorized) {
                    // Only these three errors invalidate the session; other business errors are
                    // returned without notifying.
                    SessionInvalidationBus.notifyInvalid()
                }
                ApiResult.Failure(mapped)
            }
        }
    }
}
