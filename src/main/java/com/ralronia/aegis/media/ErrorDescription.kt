/*
 * Turns a playback error code, message and sub-code into text for the user. The description getter
 * prefixes "Error: <code>. " and picks fixed advice for listed codes, with several codes sharing
 * one message. Any other code gets dictionary texts instead. toString and equality use all three
 * fields, but description reads only code and, in the fallback, errorMsg.
 */
package com.ralronia.aegis.media

import com.ralronia.aegis.core.constants.CodeCatalog
import com.ralronia.aegis.core.network.DictionaryProvider

class ErrorDescription(val code: Int, val errorMsg: String, val subCode: Int) {
    val description: String
        get() {
            // Rebuilt on each access of description; nothing is cached.
            val errorMessage = "Error: $code. "
            val phoneIncompatibilityMsg =
                "Phone is not compatible for secure playback. Kindly update your OS, restart the phone and app. If still not corrected, factory reset can be tried if possible."

            // Each branch returns at once. 2013 and 2018 have their own branch but give the same
            // text as 2100, 2102 and 2049.
            when (code) {
                5154 -> return errorMessage + "Please reset your network settings and try again. Unable to establish connection."
                4102 -> return errorMessage + "Offline downloaded video not found. Please make sure the video was downloaded successfully and not deleted."
                4101 -> return errorMessage + "Invalid video parameters. For assistance, please contact the app developer."
                5110, 5114, 5124, 5130 -> return errorMessage + "Please check your internet connection and tap to retry"
                6102 -> return errorMessage + "Offline video download is not yet complete or it has failed. Please retry and make sure it is successfully downloaded."
                6101, 6120, 6122 -> return errorMessage + "Please try restarting your phone and the mobile app. Then retry the video playback. Error decoding video file."
                1201, 1202 -> return errorMessage + "Please make sure USB debugging is disabled. In \"Settings > System > Advanced > Developer options > Turn off USB debugging\""
                6187 -> return errorMessage + "Downloaded video has expired. Kindly download the video again and check."
                5160, 5161 -> return errorMessage + "Downloaded media files have been accidentally deleted by some other app in your mobile. Please download the video again and do not use cleaner apps."
                2100, 2102, 2049 -> return errorMessage + "Please go back and retry the playback Or refresh the app."
                // For example, code 6155 gives "Error: 6155. " followed by the shared
                // incompatibility text defined above.
                1253, 1250, 1220, 2022, 2021, 6155, 6156, 6157, 6161, 6166, 6172, 6177, 6178, 6181, 6186, 6190, 6196 -> return errorMessage + phoneIncompatibilityMsg
                5113, 5123 -> return errorMessage + "Temporary service error. This should automatically resolve quickly. Please try playback again."
                5155 -> return errorMessage + "License url failure."
                6197, 6198 -> return errorMessage + "DRM error. Please try the video playback after restarting the phone and app."
                2013, 2018 -> return errorMessage + "Please go back and retry the playback Or refresh the app."
                5162 -> return errorMessage + "Unable to access media file at resource. Please verify resource is correct and try again."
                5152 -> return errorMessage + "Temporary service error. This should automatically resolve quickly. Please try playback again."
                else -> {
                    val dictionary = DictionaryProvider.peekInstance()
                    // The safe call makes a missing dictionary render its message as the text null
                    // before ": <code>".
                    val errorOccurredText = "${dictionary?.getMessage("ERROR_OCCURRED", " An error occurred")}: $code"
                    // Codes in CodeCatalog end with the dictionary's tap-to-retry text. Any other
                    // code ends with a space and the raw errorMsg, so code 7000 with message
                    // "Timeout" ends in ": 7000 Timeout".
                    val applicableTryAgainText = if (CodeCatalog.instance.codes.contains(code)) {
                        DictionaryProvider.peekInstance()?.getMessage("TAP_TO_RETRY", " Tap to retry")
                    } else {
                        " $errorMsg"
                    }
                    return errorOccurredText + applicableTryAgainText
                }
            }
        }

    override fun toString(): String {
        return "[$code, $errorMsg, $subCode]"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ErrorDescription) return false
        if (code != other.code) return false
        if (errorMsg != other.errorMsg) return false
        return if (subCode != other.subCode) false else true
    }

    /**
     * Combines code, message and subCode in the same order and fields that equals compares.
     */
    override fun hashCode(): Int {
        var result = code
        result = 31 * result + errorMsg.hashCode()
        result = 31 * result + subCode
        return result
    }
}
