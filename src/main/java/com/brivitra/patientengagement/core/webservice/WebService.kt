/*
 * Carries one HTTP call from setup to callback. The setters fill the URL, headers, parameters,
 * processors and listeners; run then executes the call on a shared cached thread pool and posts
 * the outcome to the main looper. execute sends headers and an optional body, checks the status
 * and hands the bytes to the response processor, turning failures into WebServiceFailedException.
 * Setup must be finished before run, since the worker thread reads these fields.
 */
package com.brivitra.patientengagement.core.webservice

import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.brivitra.patientengagement.core.webservice.processor.IWebRequestProcessor
import com.brivitra.patientengagement.core.webservice.processor.IWebResponseProcessor
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * A web service call over HttpURLConnection. A POST writes the parameters as the body through the
 * request processor; otherwise (or without a processor) they go in the query string.
 */
class WebService<T>(private val isPost: Boolean) : IWebService<T> {
    private var url: String? = null
    /**
     * Both maps keep insertion order, so headers and parameters go out in the order added; adding
     * a name again replaces its value in place.
     */
    private val headers = LinkedHashMap<String, String>()
    private val parameters = LinkedHashMap<String, Any?>()
    private var requestProcessor: IWebRequestProcessor? = null
    private var responseProcessor: IWebResponseProcessor<T>? = null
    private var completeListener: OnWebServiceCompleteListener<T>? = null
    private var errorListener: OnWebServiceErrorListener? = null

    override fun setUrl(url: String?) {
        this.url = url
    }

    override fun setUserAgent(userAgent: String?) = addHeader("User-Agent", userAgent)

    override fun setAuthorization(authorization: String?) = addHeader("Authorization", authorization)

    override fun addHeader(name: String, value: String?) {
        // A header without a value is not sent.
        if (value != null) headers[name] = value
    }

    override fun addParameter(name: String, value: Any?) {
        // Unlike headers, a null value is kept here: in a body it is left to the request
        // processor, while buildUrl drops it from the query string.
        parameters[name] = value
    }

    override fun setRequestProcessor(requestProcessor: IWebRequestProcessor?) {
        this.requestProcessor = requestProcessor
    }

    override fun setResponseProcessor(responseProcessor: IWebResponseProcessor<T>?) {
        this.responseProcessor = responseProcessor
    }

    override fun setCompleteListener(listener: OnWebServiceCompleteListener<T>?): IWebService<T> {
        completeListener = listener
        return this
    }

    override fun setErrorListener(listener: OnWebServiceErrorListener?): IWebService<T> {
        errorListener = listener
        return this
    }

    override fun run() {
        executor.execute {
            // Only WebServiceFailedException, IOException and RuntimeException are caught; IO
            // failures become WebNetworkError and runtime failures WebUnknownError, both with
            // status -1.
            val result = try {
                Result.success(execute())
            } catch (e: WebServiceFailedException) {
                Result.failure(e)
            } catch (e: IOException) {
                Result.failure(WebServiceFailedException(WebServiceExceptionType.WebNetworkError, e.message, -1, e))
            } catch (e: RuntimeException) {
                Result.failure(WebServiceFailedException(WebServiceExceptionType.WebUnknownError, e.message, -1, e))
            }
            // Both outcomes are delivered on the main thread; if no listener is set for an
            // outcome, that outcome is dropped.
            mainHandler.post {
                result.fold(
                    { completeListener?.onWebServiceComplete(it) },
                    { errorListener?.onWebServiceError(it as WebServiceFailedException) }
                )
            }
        }
    }

    private fun execute(): T {
        // Parameters go in the body only for a POST that has a request processor; a POST without
        // one sends no body and puts the parameters in the query string.
        val inBody = isPost && requestProcessor != null
        val connection = URL(buildUrl(inBody)).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = TIMEOUT_MILLIS
            connection.readTimeout = TIMEOUT_MILLIS
            connection.requestMethod = if (isPost) "POST" else "GET"
            // Headers are set before any output is written, because HttpURLConnection rejects
            // request properties once it is connected.
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            if (inBody) {
                val processor = requestProcessor!!
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", processor.contentType)
                connection.outputStream.use { it.write(processor.process(parameters)) }
            }
            val status = connection.responseCode
            // Any status outside 200 to 299, for example 404, throws WebServerError carrying the
            // code and the error body as UTF-8 text, which is null when the server sent none.
            if (status !in 200..299) {
                val message = connection.errorStream?.let(::readAll)?.toString(Charsets.UTF_8)
                throw WebServiceFailedException(WebServiceExceptionType.WebServerError, message, status, null)
            }
            val body = connection.inputStream.use(::readAll)
            val processor = responseProcessor
            // Without a response processor the raw bytes are returned unchecked, so T must then be
            // ByteArray or the caller gets a ClassCastException.
            @Suppress("UNCHECKED_CAST")
            return if (processor != null) processor.process(body, headerFields(connection)) else body as T
        } finally {
            connection.disconnect()
        }
    }

    private fun buildUrl(parametersInBody: Boolean): String {
        val base = url ?: throw WebServiceFailedException(WebServiceExceptionType.WebUnknownError, "No URL")
        // When the parameters go in the body, or there are none, the URL is left untouched.
        // Otherwise a base of .../LogFeatureUse with Metric=x becomes .../LogFeatureUse?Metric=x,
        // appended after any query already in the base.
        if (parametersInBody || parameters.isEmpty()) return base
        val builder = Uri.parse(base).buildUpon()
        parameters.forEach { (name, value) -> if (value != null) builder.appendQueryParameter(name, value.toString()) }
        return builder.build().toString()
    }

    /** Header names are case-insensitive in HTTP, so the map handed to processors is too. */
    private fun headerFields(connection: HttpURLConnection): Map<String, List<String>> =
        connection.headerFields.filterKeys { it != null }.toSortedMap(String.CASE_INSENSITIVE_ORDER)

    private fun readAll(stream: InputStream): ByteArray = stream.use { it.readBytes() }

    private companion object {
        const val TIMEOUT_MILLIS = 30_000
        val executor = Executors.newCachedThreadPool()
        val mainHandler = Handler(Looper.getMainLooper())
    }
}
