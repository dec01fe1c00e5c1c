/*
 * Searches a subtitle file for cues whose text contains a query, ignoring case under the default
 * locale. Each search runs on a new thread that parses the file once per URL, keeps the parsed
 * cues in a shared map keyed by that URL, and filters them; results and errors are then posted
 * back to the main thread.
 */
package com.ralronia.aegis.core.caption

import android.os.Handler
import android.os.Looper
import com.ralronia.aegis.core.dash.VdoUtils
import com.ralronia.aegis.core.subtitle.SubtitleCueList
import com.ralronia.aegis.media.Caption
import com.ralronia.aegis.player.internal.subtitle.SubtitleCue
import com.ralronia.aegis.player.internal.subtitle.SubtitleParser
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener
import java.net.MalformedURLException
import java.net.URL
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class
CaptionSearcher {

    private
    var tag = "Caption Search"

    private
    // Shared by every search thread; a URL is stored only after a successful parse, so a file that
    // failed is fetched again on the next search.
    val cache = ConcurrentHashMap<String, SubtitleCueList>()

    fun search(caption: Caption?, query: String?, listener: SubtitleSearchListener) {
        // With no caption the listener gets CAPTION_NOT_SELECTED; a caption without a URL ends the
        // search with no callback.
        caption ?: run {
            listener.onError(SubtitleSearchListener.Error.CAPTION_NOT_SELECTED)
            return
        }

        searchUrl(caption.url ?: return, query, listener)
    }

    fun
    searchUrl(fileUrl: String, query: String?, listener: SubtitleSearchListener) {
        Thread {
            val cueList: MutableList<SubtitleCue> = ArrayList()

            if (!cache.containsKey(fileUrl)) {
                val subtitleCueList: SubtitleCueList
                try {
                    var url: URL? = null
                    // urls without an http(s) scheme are treated as local file paths
                    if (fileUrl.contains("https://") || fileUrl.contains("http://")) {
                        url = URL(fileUrl)
                    } else {
                        url = URL("file://" + fileUrl)
                    }
                    // Any exception from building the URL, opening the stream or parsing lands in
                    // the catch below.
                    subtitleCueList = SubtitleParser().parse(url.openStream())
                } catch (e: Exception) {
                    VdoUtils.logDebug(tag, "Subtitle parser failed with msg:" + e.message)
                    // The listener is notified on the main thread, like the results below, and the
                    // search thread then ends.
                    Handler(Looper.getMainLooper()).post { notifyError(e, listener) }
                    return@Thread
                }
                cueList.addAll(subtitleCueList.cues)
                cache[fileUrl] = subtitleCueList
            } else {
                if (null != cache[fileUrl]) {
                    cueList.addAll(cache[fileUrl]!!.cues)
                }
            }

            val searchList: MutableList<SubtitleCue> = ArrayList()
            for (cue in cueList) {
                // Example: query "Hello" matches a cue reading "say hello there", since both sides
                // are lowercased before the substring test.
                if (cue.text != null && cue.text.lowercase(Locale.getDefault()).contains(query?.lowercase(Locale.getDefault()).toString())) {
                    searchList.add(cue)
                }
            }

            Handler(Looper.getMainLooper()).post { notifyResults(listener, searchList) }
        }.start()

    }

    companion
    object {

        private
        fun notifyResults(listener: SubtitleSearchListener, searchResults: List<SubtitleCue>) {
            listener.onSubtitlesFound(searchResults)
        }

        private
        fun notifyError(e: Exception, listener: SubtitleSearchListener) {
            if (e is UnknownHostException) {
                listener.onError(SubtitleSearchListener.Error.NETWORK_ERROR)
            } else if (e is MalformedURLException) {
                listener.onError(SubtitleSearchListener.Error.INVALID_FILE_URL)
            } else {
                listener.onError(SubtitleSearchListener.Error.UNABLE_TO_PARSE_CAPTION_FILE)
            }
        }
    }


}
