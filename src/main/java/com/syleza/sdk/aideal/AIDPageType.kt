package com.syleza.sdk.aideal

/**
 * The kind of page passed to AID.initPage; it drives the campaign's state machine.
 */
enum class AIDPageType {
    EMPTY,
    UNINTERESTED,
    ITEM,
    CART,
    CART_FORM,
    CONVERSION
}
