/*
 * Holds one shared clock, created lazily; setInstance can replace the instance that getInstance
 * returns.
 */
package com.syleza.sdk.aideal

internal class TimeProvider {

    fun now() = System.currentTimeMillis()

    companion object {
        @Volatile
        private var instance: TimeProvider? = null

        internal fun setInstance(timeProvider: TimeProvider) {
            TimeProvider.instance = timeProvider
        }

        @JvmStatic
        internal fun getInstance(): TimeProvider {
            // The lock is taken only while no instance exists yet.
            return instance ?: synchronized(this) {
                instance ?: TimeProvider().also { setInstance(it) }
            }
        }
    }
}
