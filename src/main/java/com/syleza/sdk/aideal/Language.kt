/*
 * Maps a language code, ignoring case, to a Language: en to ENGLISH, jp to JAPANESE and any other
 * code to UNIVERSAL.
 */
package com.syleza.sdk.aideal

enum class Language {

    ENGLISH,
    JAPANESE,
    UNIVERSAL;


    companion object {
        fun fromCode(lang: String): Language {
            return when (lang.toLowerCase()) {
                "en" -> ENGLISH
                "jp" -> JAPANESE
                else -> UNIVERSAL
            }
        }
    }
}
