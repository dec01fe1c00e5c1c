/*
 * Describes one caption track and converts it to and from a JSON object with the keys url, lang,
 * label, isDefault and captionName.
 */
package com.ralronia.aegis.media

import org.json.JSONObject

data class Caption(
    val url: String?,
    val lang: String?,
    val label: String?,
    val isDefault: Boolean?,
    val captionName: String?
) {
    companion object {
        /**
         * optString gives an empty string for a missing key, and isDefault falls back to false.
         * Parsed captions therefore never hold null fields, and a null written by toJson comes
         * back as an empty string.
         */
        fun fromJson(jsonObject: JSONObject): Caption {
            val url = jsonObject.optString("url")
            val lang = jsonObject.optString("lang")
            val label = jsonObject.optString("label")
            val isDefault = jsonObject.optBoolean("isDefault", false)
            val captionName = jsonObject.optString("captionName")

            return Caption(url, lang, label, isDefault, captionName)
        }

        fun toJson(captionsInfo: Caption): JSONObject {
            val jsonObject = JSONObject()

            jsonObject.put("url", captionsInfo.url)
            jsonObject.put("lang", captionsInfo.lang)
            jsonObject.put("label", captionsInfo.label)
            jsonObject.put("isDefault", captionsInfo.isDefault)
            jsonObject.put("captionName", captionsInfo.captionName)

            return jsonObject
        }
    }
}
