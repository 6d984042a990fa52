/*
 * Sends twelve search parameters as name-value pairs to the "search" resource through
 * ContentService. It turns the "listIssue" array into SearchItems with IssueViewModel.list.
 */
package com.maven.mavenflip.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.maven.mavenflip.model.SearchItem
import com.maven.mavenflip.model.SearchResult
import com.maven.mavenflip.service.ContentService
import org.json.JSONObject

/**
 * Full-text search over the editions' pages; every non-null filter goes to the service.
 */
class LibraryViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * page is a plain Int, so unlike every other parameter it can't be null.
     */
    fun getLibraryFreeSearch(
        id: String?, cd: String?, word: String?, dateFrom: String?, dateTo: String?, titulo: String?, page: Int,
        order: String?, year: String?, month: String?, idPublish: String?, ed: String?
    ): LiveData<SearchResult> = ContentService.async(getApplication()) {
        val json = JSONObject(ContentService.get(getApplication(), "search", "id" to id, "cd" to cd, "word" to word,
            "dateFrom" to dateFrom, "dateTo" to dateTo, "titulo" to titulo, "page" to page, "order" to order,
            "year" to year, "month" to month, "idPublish" to idPublish, "ed" to ed))
        // Each element needs cd, ed, titulo, text and an int pageId; any missing one throws
        // JSONException.
        SearchResult(IssueViewModel.list(json.getJSONArray("listIssue")) {
            SearchItem(it.getString("cd"), it.getString("ed"), it.getString("titulo"), it.getInt("pageId"), it.getString("text"))
        })
    }
}
