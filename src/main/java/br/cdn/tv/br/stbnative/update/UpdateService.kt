/*
 * Downloads the update descriptor XML from the configured base URL and reads it into an Update
 * with Simple XML. getXml makes a blocking call. It returns success with the parsed object, or
 * error with a message and null data. Network failures, HTTP errors and empty or unparsable bodies
 * all come back as errors, not exceptions.
 */
package br.cdn.tv.br.stbnative.update

import android.content.Context

import br.cdn.tv.br.stbnative.utils.Resource
import br.cdn.tv.br.stbnative.utils.config.Config
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum

import java.io.IOException
import java.io.StringReader

import okhttp3.OkHttpClient
import okhttp3.Request

import org.simpleframework.xml.core.Persister

class UpdateService  constructor(
    context: Context,
) {
    private val config = Config(context)
    /**
     * Read once when the object is built, so each later call uses the same base URL.
     */
    private val baseUrl = config.get(PropertiesEnum.BASE_URL)
    fun getXml(): Resource<Update> {
        val xmlUrl = this.baseUrl + "/apks/update-stb.xml";
        // A new client per call, without the app module's interceptor, so the User-Agent is set on
        // the request itself.
        val client = OkHttpClient()

        val request = Request.Builder()
            .url(xmlUrl)
            .removeHeader("user-agent")
            .addHeader("User-Agent", "cdntv-stb/1.2.19")
            .build()

        return try {
            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                val responseBody = response.body
                // An empty or unparsable body is an error, like a failed request.
                val update = parseUpdateFromResponse(responseBody?.string())
                    ?: return Resource.error("Erro na requisição: XML inválido", null)

                Resource.success(update)
            } else {
                // Closes the response to free its connection; on the success path, reading the
                // body with string() closes it.
                response.close()
                Resource.error("Erro na requisição", null)
            }
        } catch (e: IOException) {
            // Only I/O failures reach here, because parsing catches its own exceptions.
            Resource.error("Erro na requisição: ${e.message}", null)
        }
    }

    private fun parseUpdateFromResponse(responseBody: String?): Update? {
        return responseBody?.let {
            try {
                val serializer = Persister()
                // By default the read is strict, so unknown elements throw and also end up as
                // null.
                serializer.read(Update::class.java, StringReader(responseBody))
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }

}
