package com.syleza.sdk.aideal

import java.util.ArrayList

/**
 * This class holds conversion information to be sent to server
 */
data class AIDConversionInfo(val conversionId: String,
                             val conversionName: String?,
                             val couponCodes: ArrayList<String>?,
                             val totalItems: Int?,
                             val totalPrice: Double?,
                             val items: ArrayList<AIDConversionItem>?)
