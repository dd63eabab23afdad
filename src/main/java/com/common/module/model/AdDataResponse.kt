package com.common.module.model

/**
 * The server-ad data stored in the ad data file, as the promo screen reads it.
 */
data class AdDataResponse(val changeStatus: ChangeStatus? = null) {
    data class ChangeStatus(
        val appLogo: String? = null,
        val description: String? = null,
        val buttonText: String? = null,
        val playStoreUrl: String? = null
    )
}
