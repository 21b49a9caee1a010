package com.syleza.sdk.aideal

/**
 * Where the coupon campaign stands for this session; see CampaignPlayer.nextState.
 */
enum class CampaignState {
    DEFAULT,
    READY,
    FIRST_OFFER,
    OFFER,
    FIRST_PRESENT,
    PRESENT,
    DISABLED
}
