/*
 * Builds and looks up campaign players from cached JSON. Page events store the current campaign
 * attributes and mark the state READY. Later calls resolve the player for the attributes'
 * element_id. findActiveCampaignPlayer reuses a player from the map, or creates one from the
 * cached config and campaign entries for that element and keeps it. The shown, stopped, hide and
 * countdown calls each forward to that player and do nothing when no player can be built. A single
 * shared instance is created by the factory.
 */
package com.syleza.sdk.aideal

import android.content.Context
import android.util.Log
import java.lang.ref.WeakReference
import org.json.JSONObject

class CampaignPlayerManager internal constructor(
    private val cacheStorage: CacheStorage,
    private val socket: AidSocketConnection,
    private val campaignPlayers: HashMap<Int, CampaignPlayer>
) {

    private fun findActiveCampaignPlayer(): CampaignPlayer? {
        // The stored attributes must contain element_id. Players are kept per element id and never
        // evicted, so a cached player is returned even if the cached config later changes.
        this.readCampaignAttributes()?.let { attributes ->
            val elementId = attributes.getInt("element_id")
            this.campaignPlayers[elementId]?.let {
                return it
            }
            // Both a config entry and a campaign entry for the element are required. If either is
            // missing, the method logs, returns null and caches nothing.
            this.readConfigForElement(elementId)?.let { config ->
                this.readCampaignForElement(elementId)?.let { campaign ->
                    val player =
                        CampaignPlayer(
                            this.cacheStorage,
                            this.socket,
                            attributes,
                            config,
                            campaign
                        )
                    this.campaignPlayers[elementId] = player
                    return player
                } ?: run {
                    Log.d("CampaignPlayer", "No Campaigns Cache")
                    return null
                }
            } ?: run {
                Log.d("CampaignPlayer", "No Config Cache for $elementId")
                return null
            }
        }
        return null
    }

    fun onPageEvent(
        contextReference: WeakReference<Context?>?,
        pageType: AIDPageType,
        attributes: JSONObject
    ) {
        // CART_FORM and CONVERSION events are ignored entirely.
        if (pageType != AIDPageType.CART_FORM && pageType != AIDPageType.CONVERSION) {
            // Attributes are recorded only while the state is DEFAULT. Once a campaign has moved
            // past DEFAULT, later pages leave the stored attributes as they are until the state is
            // cleared or expires.
            if (this.cacheStorage.getCampaignState() != CampaignState.DEFAULT) {
                return
            }
            val attributesString = attributes.toString()
            // Stored with put's default two-hour lifetime.
            this.cacheStorage.put("aiDealCampaignAttributes", attributesString)
            this.cacheStorage.setCampaignState(CampaignState.READY)

            // A CART page records attributes and READY state but does not show anything.
            if (pageType == AIDPageType.CART) {
                return
            }
            // If the context has been collected or no reference was given, nothing is shown.
            contextReference?.get()?.let { context -> this.onPageShown(context, pageType) }
        }
    }

    fun onPageShown(context: Context, pageType: AIDPageType) {
        this.findActiveCampaignPlayer()?.onPageEvent(context, pageType)
    }

    fun onPageStopped(context: Context) {
        val campaignPlayer = findActiveCampaignPlayer()
        campaignPlayer?.cancelCampaign(context)
    }

    fun hideCampaign(context: Context) {
        findActiveCampaignPlayer()?.hideLayout(context)
    }

    fun setOfferCountDownTime(seconds: Int) {
        // Example: 90 seconds becomes 90,000 ms, computed as a Long.
        val millis = seconds * 1000L
        this.findActiveCampaignPlayer()?.setOfferTimeout(millis)
    }

    /**
     * The cached campaign JSON is keyed by element id as a string. An empty string, a missing key
     * or a null entry all give null.
     */
    private fun readCampaignForElement(elementId: Int): JSONObject? {
        this.cacheStorage.getString("aiDealCampaign")?.let { campaignString ->
            if (campaignString.isEmpty()) {
                return null
            }
            val campaign = JSONObject(campaignString)
            if (campaign.isNull(elementId.toString())) {
                return null
            }
            return campaign.getJSONObject(elementId.toString())
        }
        return null
    }

    private fun readConfigForElement(elementId: Int): JSONObject? {
        // The config must contain a campaignObjectsByElementId object, which is keyed by element
        // id as a string.
        val config = cacheStorage.getString("aiDealConfig") ?: ""
        if (config.isEmpty()) {
            return null
        }
        val parsedConfig = JSONObject(config)
        return if (parsedConfig.getJSONObject("campaignObjectsByElementId")
                .isNull(elementId.toString())
        ) {
            null
        } else {
            parsedConfig.getJSONObject("campaignObjectsByElementId")
                .getJSONObject(elementId.toString())
        }
    }

    private fun readCampaignAttributes(): JSONObject? {
        // A missing or expired attributes entry yields null, so no player is looked up.
        val attributes = cacheStorage.getString("aiDealCampaignAttributes") ?: ""
        if (attributes.isEmpty()) {
            return null
        }
        return JSONObject(attributes)
    }

    companion object {
        @JvmField
        val factory = CampaignPlayerManagerFactory()

        @Volatile
        private var instance: CampaignPlayerManager? = null

        fun getInstance() = instance

        fun setInstance(manager: CampaignPlayerManager?) {
            instance = manager
        }
    }

    class CampaignPlayerManagerFactory {
        fun getOrCreate(
            cacheStorage: CacheStorage,
            socket: AidSocketConnection
        ): CampaignPlayerManager {
            // Once an instance exists, later calls return it and ignore the arguments passed in.
            getInstance()?.let { return it }
            synchronized(this@CampaignPlayerManagerFactory) {
                // The map is allocated before the second check, so it is simply discarded when
                // another thread has already set the instance.
                val campaignPlayers = HashMap<Int, CampaignPlayer>()
                getInstance()?.let { return it }
                val campaignPlayerManager =
                    CampaignPlayerManager(cacheStorage, socket, campaignPlayers)
                setInstance(campaignPlayerManager)
                return campaignPlayerManager
            }
        }
    }
}
