package com.ralronia.aegis.core.dash

import android.content.Context
import android.net.Uri
import com.ralronia.aegis.core.fetch.MediaMetadata2
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.StringReader
import java.io.StringWriter
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import javax.xml.transform.TransformerException
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.json.JSONException
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.NodeList
import org.xml.sax.InputSource
import org.xml.sax.SAXException

/**
 * Provides utils for creating, caching and deleting manifests.
 *
 */
abstract class DashManifests {

    companion object {
        /**
         * Create manifest from metadata and write it to the app files directory
         *
         * @param meta metadata the manifest is read from
         * @param token optional token appended to the base urls when required
         * @return [Uri] of the written manifest, or null if the metadata has no manifest
         */
        @JvmStatic
        @Throws(
            IOException::class,
            ParserConfigurationException::class,
            TransformerException::class,
            JSONException::class,
            SAXException::class
        )
        fun createManifest(
            context: Context,
            mediaId: String,
            meta: String,
            token: String?
        ): Uri? {
            val fileName  = "$mediaId.mpd"
            val metadata = MediaMetadata2(meta)
            var manifest = metadata.getManifest("dash")
            // A null or empty dash manifest writes no file and returns null.
            if (manifest.isNullOrEmpty()) {
                return null
            }
            // The token is only added when it is a JWT and the metadata says dash needs a token.
            val isJwt: Boolean =
                VdoUtils.isJwt(token) && metadata.isTokenRequired("dash")
            // Save manifest
            saveFile(context, fileName, manifest)
            val altHosts: ArrayList<String> = metadata.altHosts
            // Add required attributes
            addAltHosts(context, fileName, altHosts, token, isJwt)
            // The returned Uri points at the rewritten file, since addAltHosts saves over the same
            // name.
            return  Uri.fromFile(File(context.filesDir, fileName))
        }

        @Throws(FileNotFoundException::class)
        fun openManifest(fileName: String, context: Context): InputStreamReader {
            // Reads from filesDir, where saveFile writes, so names must match.
            val localFile = File(context.filesDir, fileName)
            val inputStream = FileInputStream(localFile)
            return InputStreamReader(inputStream)
        }

        /**
         * Serializes [org.w3c.dom.Document] to string
         */
        @Throws(TransformerException::class)
        fun serializeDocument(document: Document): String {
            val stringWriter = StringWriter()
            return stringWriter.use {
                val transformerFactory: TransformerFactory = TransformerFactory.newInstance()
                val transformer = transformerFactory.newTransformer()
                transformer.transform(DOMSource(document), StreamResult(stringWriter))
                stringWriter.toString()
            }
        }

        /** Clears manifests from app directory  */
        @JvmStatic
        fun clearManifests(context: Context?) {
            // A null context or an unreadable files directory leaves nothing to delete.
            val manifests = context?.filesDir?.listFiles() ?: return
            for (manifest in manifests) {
                // Only files ending in .mpd are removed; other files in filesDir are kept.
                if (manifest.name.endsWith(".mpd")) manifest.delete()
            }
        }

        @Throws(IOException::class)
        fun saveFile(context: Context, fileName: String, data: String?) {
            val localFile = File(context.filesDir, fileName)
            val outputStream = FileOutputStream(localFile)
            // Overwrites any existing file; a null data throws before the write.
            outputStream.write(data!!.toByteArray())
            outputStream.close()
        }

        /**
         * Adds alternate host base urls and appends the token to the representation
         * base urls when required
         *
         * @param fileName name of the saved manifest file
         * @param altHosts alternate hosts, in priority order
         * @param token optional token
         * @param isJwt whether the token is to be appended
         */
        @Throws(
            ParserConfigurationException::class,
            IOException::class,
            SAXException::class,
            TransformerException::class
        )
        fun addAltHosts(
            context: Context,
            fileName: String,
            altHosts: ArrayList<String>,
            token: String?,
            isJwt: Boolean
        ) {
            val docFactory: DocumentBuilderFactory = DocumentBuilderFactory.newInstance()
            val docBuilder: DocumentBuilder = docFactory.newDocumentBuilder()
            // Do not resolve external entities
            docBuilder.setEntityResolver { _, _ -> InputSource(StringReader("")) }
            // The manifest is read back from the file saveFile just wrote, so the save step must
            // run before this one.
            val doc: Document = docBuilder.parse(InputSource(openManifest(fileName, context)))
            val mpdList: NodeList = doc.getElementsByTagName("MPD")
            if (mpdList.length > 0) {
                val mpd: Element = mpdList.item(0) as Element
                //Add dvb profile to required profiles
                val requiredProfiles = mpd.getAttribute("profiles") +
                        ",urn:dvb:dash:profile:dvb-dash:2014"
                mpd.setAttribute("profiles", requiredProfiles)
                // declares the prefix of the dvb:priority attributes added below
                mpd.setAttribute("xmlns:dvb", "urn:dvb:dash:dash-extensions:2014-1")
            }
            // Elements are inserted at the front in reverse order, so they end up first in the MPD
            // and in ascending priority, e.g. hosts [a, b] give BaseURL a with priority 1, then b
            // with priority 2.
            for (i in altHosts.size - 1 downTo 0) {
                val baseUrl: Element = doc.createElement("BaseURL")
                baseUrl.textContent = "https://" + altHosts[i]
                // Priority is the 1-based list position, so altHosts[0] always gets the lowest
                // number.
                baseUrl.setAttribute("dvb:priority", (i + 1).toString())
                doc.documentElement.insertBefore(baseUrl, doc.documentElement.childNodes.item(0))
            }
            val representationList = doc.getElementsByTagName("Representation")
            for (i in 0 until representationList.length) {
                val representation: Element = representationList.item(i) as Element
                val elements: NodeList = representation.getElementsByTagName("BaseURL")
                // Assumes every Representation has at least one BaseURL; a Representation without
                // one makes this cast fail on null.
                val baseUrl = elements.item(0) as Element
                var baseUrlText = baseUrl.textContent
                // The token is only added when it is non-null and the JWT check passed; otherwise
                // the text is written back unchanged.
                if (isJwt && token != null) {
                    baseUrl.textContent = "$baseUrlText?token=$token"
                } else {
                    baseUrl.textContent = baseUrlText
                }
            }
            saveFile(context, fileName, serializeDocument(doc))
        }
    }


}
