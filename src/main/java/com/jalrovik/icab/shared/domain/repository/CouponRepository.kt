package com.jalrovik.icab.shared.domain.repository

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.api.CouponsApi
import com.jalrovik.icab.shared.data.model.ValidateCouponResponse

/** Validation de coupons. Pas de cache. */
class CouponRepository(private val api: CouponsApi) {
    /**
     * Every call reaches the API; telephone is passed through as given.
     */
    suspend fun validate(code: String, telephone: String): ApiResult<ValidateCouponResponse> =
        api.validate(code, telephone)
}
