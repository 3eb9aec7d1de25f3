/*
 * Serves folders under fRoot over a local HTTP server. A request for name.ver answers with the
 * Version text from fRoot/name/Settings.json, and a request for name.zip answers with a zip of
 * every file under that folder plus aExtraEntries. A folder without Settings.json gets a 404.
 */
package ru.draneren.ipccontrol

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject

/** The interface site served from the JVM on 127.0.0.1: <name>.zip of fRoot/<name>/, <name>.ver. */
class TestSite(private val fRoot: File) : AutoCloseable {
    /**
     * Port 0 lets the system choose a free port, which sUrl reads back.
     */
    private val oServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val sUrl get() = "http://127.0.0.1:${oServer.address.port}/"
    var aExtraEntries = mapOf<String, String>()   // entries added to every zip, name to text
    var iDelayMillis = 0L                          // wait before each answer

    init {
        oServer.createContext("/") { oExchange ->
            Thread.sleep(iDelayMillis)
            // Only the last path segment counts, so "/x/Door.zip" maps to folder Door.
            val sFile = oExchange.requestURI.path.substringAfterLast("/")
            val fFolder = File(fRoot, sFile.substringBeforeLast("."))
            val aBody = when {
                !File(fFolder, "Settings.json").isFile -> null
                // A missing Version gives an empty 200 body, not a 404.
                sFile.endsWith(".ver") -> JSONObject(File(fFolder, "Settings.json").readText()).optString("Version").toByteArray()
                sFile.endsWith(".zip") -> fnZip(fFolder)
                else -> null
            }
            if (aBody == null) oExchange.sendResponseHeaders(404, -1)
            else {
                oExchange.sendResponseHeaders(200, aBody.size.toLong())
                oExchange.responseBody.write(aBody)
            }
            oExchange.close()
        }
        oServer.start()
    }

    private fun fnZip(fFolder: File): ByteArray {
        val oBytes = ByteArrayOutputStream()
        // use closes the stream, which writes the zip's directory before the bytes are read.
        ZipOutputStream(oBytes).use { oZip ->
            fFolder.walkTopDown().filter { it.isFile }.forEach {
                oZip.putNextEntry(ZipEntry(it.relativeTo(fFolder).path))
                oZip.write(it.readBytes())
            }
            // An extra name equal to a file's path makes putNextEntry throw ZipException.
            for ((sName, sText) in aExtraEntries) {
                oZip.putNextEntry(ZipEntry(sName))
                oZip.write(sText.toByteArray())
            }
        }
        return oBytes.toByteArray()
    }

    override fun close() = oServer.stop(0)
}
