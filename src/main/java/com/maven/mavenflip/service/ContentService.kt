/*
 * Builds service addresses from the app's baseUrl, reads answers as UTF-8 text and turns catalogue
 * JSON into Issue objects. get and read throw on any network error or non-2xx answer, while post
 * returns the status code. async runs work on the app's single executor, the same one that runs
 * the start-up catalogue sync, and reports a failure as null.
 */
package com.maven.mavenflip.service

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.model.Issue
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Client of the publisher's content service (HTTP + JSON) at the app's base address.
 */
object ContentService {

    fun url(context: Context, path: String, vararg params: Pair<String, Any?>): String {
        // Pairs with a null value are dropped, and values are URL-encoded but names are not. For
        // example, path "issue" with cd to "a b" and ed to null gives baseUrl + "issue?cd=a+b".
        val query = params.filter { it.second != null }
            .joinToString("&") { "${it.first}=${URLEncoder.encode(it.second.toString(), "UTF-8")}" }
        return (context.applicationContext as MavenFlipApp).baseUrl + path + if (query.isEmpty()) "" else "?$query"
    }

    fun get(context: Context, path: String, vararg params: Pair<String, Any?>): String = read(url(context, path, *params))

    /** Reads a whole answer as text; an answer other than 2xx is an error. */
    fun read(address: String): String {
        val connection = open(address)
        if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode} $address")
        return connection.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
    }

    fun post(context: Context, path: String, vararg params: Pair<String, Any?>): Int {
        val connection = open(url(context, path))
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        // Reuses url's encoding to build a form body: with an empty path only the text after '?'
        // is kept, so no params gives an empty body.
        val body = url(context, "", *params).substringAfter('?', "")
        connection.outputStream.use { it.write(body.toByteArray()) }
        // The status is returned as it is; a non-2xx answer does not throw and the answer body is
        // not read.
        return connection.responseCode
    }

    private fun open(address: String) = (URL(address).openConnection() as HttpURLConnection).apply {
        connectTimeout = 5000
        readTimeout = 15000
    }

    /** Runs [block] behind the app's other service calls and posts its result, or null when it fails. */
    fun <T> async(context: Context, block: () -> T): LiveData<T> {
        val data = MutableLiveData<T>()
        (context.applicationContext as MavenFlipApp).executor.execute {
            // postValue hands the result to the main thread; any exception becomes null, which is
            // how observers see a failure.
            data.postValue(try { block() } catch (e: Exception) { null })
        }
        return data
    }

    fun issue(json: JSONObject) = Issue().apply {
        id = json.getString("id")
        ed = json.getString("ed")
        // optString with a null fallback leaves cd null when the key is missing, while the
        // getString and getLong fields throw JSONException when missing.
        cd = json.optString("cd", null)
        titulo = json.getString("titulo")
        data = json.getLong("data")
        capaedicao = json.optString("capaedicao")
        linkshare = json.optString("linkshare")
    }
}
