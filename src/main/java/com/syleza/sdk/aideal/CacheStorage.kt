/*
 * Keeps values in SharedPreferences, each wrapped in a JSON object with an absolute expiry time,
 * so every read goes through readEntry, which treats expired, null or unparsable entries as a
 * miss. The typed getters, the campaign-state helpers and extendExpiry are all built on put and
 * readEntry. extendExpiry rewrites the three session keys with a new lifetime. One shared instance
 * lives in the companion and is created on the first factory call, using double-checked locking.
 */
package com.syleza.sdk.aideal

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import org.json.JSONException
import org.json.JSONObject

open class CacheStorage(private val preferences: SharedPreferences) {

    /**
     * The default lifetime is 7200 seconds. For example, put("k", "v") at time T stores expireAt =
     * T + 7,200,000 ms.
     */
    @JvmOverloads
    fun put(key: String, value: Any, expirySeconds: Int = 7200) {
        val obj = JSONObject()
        // Multiplying by 1000L turns the product into a Long, so a large expirySeconds does not
        // wrap around as an Int would.
        obj.put("expireAt", System.currentTimeMillis() + expirySeconds * 1000L)
        obj.put("value", value)
        val editor = preferences.edit()
        editor.putString(key, obj.toString())
        // commit writes synchronously and returns a success flag, which is ignored here.
        editor.commit()
    }

    private fun readEntry(key: String): JSONObject? {
        try {
            val raw = preferences.getString(key, null)
            if (raw != null) {
                val obj = JSONObject(raw)
                // Only an expiry strictly earlier than now counts as expired. The stale entry
                // stays in preferences until it is overwritten or removed.
                if (obj.getLong("expireAt") < System.currentTimeMillis()) {
                    // cache entry expired
                    return null
                }
                if (obj.isNull("value")) {
                    return null
                }
                return obj
            }
        } catch (e: ClassCastException) {
        } catch (e: JSONException) {
        }
        // Cast and JSON parse failures end up here, so a corrupt entry reads the same as a missing
        // one.
        return null
    }

    fun getString(key: String): String? {
        val obj = this.readEntry(key)
        // The conversion of the stored value to the requested type is done by JSONObject here,
        // after readEntry has already checked expiry and null.
        return obj?.getString("value")
    }

    fun getInt(key: String): Int? {
        val obj = this.readEntry(key)
        return obj?.getInt("value")
    }

    fun getLong(key: String): Long? {
        val obj = this.readEntry(key)
        return obj?.getLong("value")
    }

    fun remove(key: String) {
        val editor = preferences.edit()
        editor.remove(key)
        editor.commit()
    }

    fun setCampaignState(state: CampaignState) {
        put("aiDealCampaignState", state.name)
    }

    fun extendExpiry(expirySeconds: Int) {
        // Only keys that are still live get a new lifetime. A missing or expired key stays
        // missing, and each value is rewritten as a string.
        getString("aiDealUsid")?.let { put("aiDealUsid", it, expirySeconds) }
        getString("aiDealSid")?.let { put("aiDealSid", it, expirySeconds) }
        getString("aiDealCampaignState")?.let { put("aiDealCampaignState", it, expirySeconds) }
    }

    fun getCampaignState(): CampaignState {
        // A missing or expired state reads as DEFAULT.
        return getString("aiDealCampaignState")?.let { CampaignState.valueOf(it) }
            ?: CampaignState.DEFAULT
    }

    fun clearSession() {
        remove("aiDealUsid")
        remove("aiDealSid")
        remove("aiDealCampaignState")
    }

    companion object {
        @JvmField
        val factory = CacheStorageFactory()

        @Volatile
        private var instance: CacheStorage? = null

        /**
         * Replacing or clearing the instance here changes what the factory and getInstance return
         * afterwards.
         */
        fun setInstance(storage: CacheStorage?) {
            instance = storage
        }

        fun getInstance() = instance
    }

    class CacheStorageFactory {
        fun getOrCreate(application: Application): CacheStorage {
            // This fast path skips the lock. The second check inside the lock stops two threads
            // that both saw null from creating two instances.
            getInstance()?.let { return it }
            synchronized(this@CacheStorageFactory) {
                val preferences = application.getSharedPreferences("aiDeal", Context.MODE_PRIVATE)
                getInstance()?.let { return it }
                val storage = CacheStorage(preferences)
                setInstance(storage)
                return storage
            }
        }
    }
}
