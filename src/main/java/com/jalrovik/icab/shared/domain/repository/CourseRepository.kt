/*
 * Forwards each course operation to CoursesApi with its arguments unchanged and returns the API's
 * result as is, with no caching or session updates. Only streamPath and invoiceUrl are
 * non-suspending; they return the strings the API builds.
 */
package com.jalrovik.icab.shared.domain.repository

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.api.CoursesApi
import com.jalrovik.icab.shared.data.model.CancelCourseResponse
import com.jalrovik.icab.shared.data.model.Course
import com.jalrovik.icab.shared.data.model.CoursesPage
import com.jalrovik.icab.shared.data.model.CreateCourseRequest
import com.jalrovik.icab.shared.data.model.CreateCourseResponse
import com.jalrovik.icab.shared.data.model.PositionReportResponse

/**
 * Gestion des courses. Le repository est fin : il délègue à l'API.
 */
class CourseRepository(private val api: CoursesApi) {

    /**
     * With no arguments this requests page 1 with limit 10 and a null status, all forwarded to
     * api.list.
     */
    suspend fun listCourses(
        page: Int = 1,
        limit: Int = 10,
        status: String? = null,
    ): ApiResult<CoursesPage> = api.list(page, limit, status)

    /**
     * The OTP token travels beside the request and is not checked here.
     */
    suspend fun createCourse(
        otpToken: String,
        request: CreateCourseRequest,
    ): ApiResult<CreateCourseResponse> = api.create(otpToken, request)

    suspend fun getCourse(id: String): ApiResult<Course> = api.getById(id)

    /**
     * Accuracy, heading and speed default to null and reach the API in this same order.
     */
    suspend fun reportPosition(
        latitude: Double,
        longitude: Double,
        accuracy: Double? = null,
        heading: Double? = null,
        speed: Double? = null,
    ): ApiResult<PositionReportResponse> =
        api.reportPosition(latitude, longitude, accuracy, heading, speed)

    /** Chemin du flux de suivi de la course. */
    fun streamPath(id: String): String = api.streamPath(id)

    /**
     * A missing reason is forwarded as null.
     */
    suspend fun cancelCourse(id: String, raison: String? = null): ApiResult<CancelCourseResponse> =
        api.cancel(id, raison)

    /** URL de la facture. */
    fun invoiceUrl(id: String): String = api.invoiceUrlFor(id)

    /** Récupère la facture en bytes. */
    suspend fun downloadInvoice(id: String): ApiResult<ByteArray> = api.downloadInvoice(id)
}
