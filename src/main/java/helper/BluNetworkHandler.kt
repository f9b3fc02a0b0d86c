package helper

import java.io.File
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object BluNetworkHandler {
    private val client = OkHttpClient()

    /**
     * Blocking: call it off the main thread. Writes the response body into file, and throws
     * IOException when the request fails or the answer is not a 2xx.
     */
    fun downloadFile(url: String, file: File, method: String, headers: JSONObject?) {
        val builder = Request.Builder().url(url)
        headers?.keys()?.forEach { name -> builder.header(name, headers.getString(name)) }
        // OkHttp refuses a body on GET and HEAD, and a POST or PUT without one.
        val noBody = method.equals("GET", ignoreCase = true) || method.equals("HEAD", ignoreCase = true)
        builder.method(method, if (noBody) null else ByteArray(0).toRequestBody())
        client.newCall(builder.build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Download of $url failed: HTTP ${response.code}")
            file.outputStream().use { output -> response.body!!.byteStream().copyTo(output) }
        }
    }
}
