/*
 * Fetches JSON arrays from the "menu", "news" and "media" resources through ContentService.async.
 * It maps each array into model objects with IssueViewModel.list.
 */
package com.maven.mavenflip.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.maven.mavenflip.model.Media
import com.maven.mavenflip.model.News
import com.maven.mavenflip.model.NewsMenu
import com.maven.mavenflip.service.ContentService
import org.json.JSONArray

/**
 * News categories, news and media from the content service.
 */
class NewsViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The first read of menu starts the request, and every later read gets the same LiveData.
     * getNews and getMedia, by contrast, start a new request on each call.
     */
    val menu: LiveData<List<NewsMenu>?> by lazy {
        ContentService.async(getApplication()) {
            IssueViewModel.list(JSONArray(ContentService.get(getApplication(), "menu"))) { NewsMenu(it.getInt("id"), it.getString("name")) }
        }
    }

    fun getNews(menuId: Int?): LiveData<List<News>?> = ContentService.async(getApplication()) {
        // A null menuId is still handed over as a pair.
        IssueViewModel.list(JSONArray(ContentService.get(getApplication(), "news", "menuId" to menuId))) {
            News(it.getInt("id"), it.getInt("menuId"), it.getString("title"), it.getString("text"))
        }
    }

    fun getMedia(): LiveData<List<Media>?> = ContentService.async(getApplication()) {
        IssueViewModel.list(JSONArray(ContentService.get(getApplication(), "media"))) {
            Media(it.getString("type"), it.getString("title"), it.getString("url"))
        }
    }
}
