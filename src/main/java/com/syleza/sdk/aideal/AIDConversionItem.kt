package com.syleza.sdk.aideal

/**
 * This class holds conversion item information to be sent to server
 */
data class AIDConversionItem(val id: String,
                             val name: String?,
                             val url: String?,
                             val price: Double?,
                             val count: Int?)
