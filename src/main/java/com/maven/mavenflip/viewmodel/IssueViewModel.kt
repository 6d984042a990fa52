/*
 * Each method hands its work to ContentService.async and returns the LiveData it gives back. The
 * work fetches JSON with ContentService.get, or reads a URL directly for page text, and maps it
 * into model objects. The companion helpers list and pages do that mapping, and LibraryViewModel
 * and NewsViewModel reuse list.
 */
package com.maven.mavenflip.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.maven.mavenflip.model.Banner
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.IssueIndex
import com.maven.mavenflip.model.IssuePages
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.model.Subject
import com.maven.mavenflip.service.ContentService
import org.json.JSONArray
import org.json.JSONObject

/**
 * An edition's pages, indexes, banners, page texts and articles from the content service.
 */
class IssueViewModel(application: Application) : AndroidViewModel(application) {

    fun getPages(cd: String, ed: String): LiveData<IssuePages?> = ContentService.async(getApplication()) {
        pages(JSONObject(ContentService.get(getApplication(), "issue", "cd" to cd, "ed" to ed)))
    }

    /**
     * Asks for the same "issue" resource as getPages. It builds the Issue header from that JSON
     * and then copies its pages and indexes onto it.
     */
    fun getIssueFull(cd: String, ed: String): LiveData<Issue?> = ContentService.async(getApplication()) {
        val json = JSONObject(ContentService.get(getApplication(), "issue", "cd" to cd, "ed" to ed))
        val pages = pages(json)
        ContentService.issue(json).apply {
            this.pages = pages.pages
            indexes = pages.indexes
        }
    }

    fun getPageText(textURL: String): LiveData<String?> = ContentService.async(getApplication()) {
        ContentService.read(textURL)
    }

    fun getSubjects(idEdition: String): LiveData<List<Subject>?> = ContentService.async(getApplication()) {
        list(JSONArray(ContentService.get(getApplication(), "subjects", "idEdition" to idEdition))) {
            Subject(it.getString("title"), it.getString("text"), it.getInt("indexEdition"))
        }
    }

    companion object {
        /**
         * Maps indexes 0 until length in order. An empty array gives an empty list, and a
         * non-object element makes getJSONObject throw JSONException.
         */
        fun <T> list(array: JSONArray, item: (JSONObject) -> T) = (0 until array.length()).map { item(array.getJSONObject(it)) }

        /**
         * Needs the arrays "pages", "indexes" and "banners" and every named field in them; any
         * missing one throws JSONException. Example: two pages, no indexes and one banner give
         * lists of sizes 2, 0 and 1.
         */
        fun pages(json: JSONObject) = IssuePages(
            list(json.getJSONArray("pages")) { Page(it.getInt("pageId"), it.getString("image"), it.getString("textURL")) },
            list(json.getJSONArray("indexes")) { IssueIndex(it.getString("title"), it.getInt("pageId")) },
            list(json.getJSONArray("banners")) { Banner(it.getString("type"), it.getString("src")) }
        )
    }
}
