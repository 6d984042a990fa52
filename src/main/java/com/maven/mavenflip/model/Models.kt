/*
 * Plain value types shared by the database, the content service and the screens. Issue is mutable
 * and is filled step by step by ContentService.issue and DataSource; the others are immutable data
 * classes, some of them Serializable.
 */
package com.maven.mavenflip.model

import java.io.Serializable

/**
 * An edition: the service's [id], its local [dbId], and once loaded its [pages] and [indexes].
 * A [downloadStatus] of 100 means it is stored locally.
 */
class Issue : Serializable {
    var id = ""
    var ed = ""
    /**
     * Nullable because ContentService.issue leaves it null when the service omits cd; DataSource
     * reads it from the joined publish row.
     */
    var cd: String? = null
    var titulo = ""
    var data = 0L
    var capaedicao = ""
    var linkshare = ""
    /**
     * Stays 0 until saveIssue or a DataSource read sets the local row id.
     */
    var dbId = 0
    var idPublish = 0
    var downloadStatus = 0
    var pages: List<Page> = emptyList()
    var indexes: List<IssueIndex> = emptyList()
}

data class Page(val pageId: Int, val image: String, val textURL: String) : Serializable

data class IssueIndex(val title: String, val pageId: Int) : Serializable

data class Publish(val dbId: Int, val cd: String, val titulo: String)

data class Banner(val type: String, val src: String)

data class IssuePages(val pages: List<Page>, val indexes: List<IssueIndex>, val banners: List<Banner>)

data class PageText(val textContent: String?)

/**
 * A pageId of -1 stands for the whole edition, matching DataSource's favourite queries.
 */
data class Favorite(val cd: String, val ed: String, val pageId: Int, val image: String?, val data: Long, val titulo: String)

data class SearchItem(val cd: String, val ed: String, val titulo: String, val pageId: Int, val text: String) : Serializable

data class SearchResult(val listIssue: List<SearchItem>)

data class Subject(val title: String, val text: String, val indexEdition: Int)

data class NewsMenu(val id: Int, val name: String)

data class News(val id: Int, val menuId: Int, val title: String, val text: String) : Serializable

data class Media(val type: String, val title: String, val url: String) : Serializable
