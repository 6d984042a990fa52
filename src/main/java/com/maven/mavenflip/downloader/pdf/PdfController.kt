/*
 * Downloads an edition for offline reading. addIssueForDownload queues it on a single-thread
 * executor; download fetches the page list, saves each image under files/issues/<dbId>, stores
 * each page's text, and then writes pages, indexes and status 100. The active map acts as the
 * cancel signal: cancelDownloadIssue removes the entry, and the next page step sees the mismatch
 * and throws. Every failure, a cancel included, is cleaned up through the app's deleteIssue.
 */
package com.maven.mavenflip.downloader.pdf

import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.events.EventDownloadUpdated
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.service.ContentService
import com.maven.mavenflip.viewmodel.IssueViewModel
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import java.io.File
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/** Stores issues (page images, texts, indexes) locally, one at a time on its own thread. */
class PdfController(private val app: MavenFlipApp) {
    private val executor = Executors.newSingleThreadExecutor()
    /** dbId to the issue queued or downloading; a cancelled download's issue is gone or replaced. */
    private val active = ConcurrentHashMap<Int, Issue>()

    fun isDownloading(ed: String) = active.values.any { it.ed == ed }

    fun addIssueForDownload(dbId: Int) {
        // Runs on the caller's thread; first throws if no stored edition has this dbId.
        val issue = app.datasourceReadonly.getAllIssue().first { it.dbId == dbId }
        active[dbId] = issue
        executor.execute { download(issue) }
    }

    fun cancelDownloadIssue(dbId: Int) {
        active.remove(dbId)
    }

    private fun download(issue: Issue) {
        val id = issue.dbId
        val ds = app.datasourceReadonly
        try {
            val issuePages = IssueViewModel.pages(JSONObject(ContentService.get(app, "issue", "cd" to issue.cd, "ed" to issue.ed)))
            val dir = File(app.filesDir, "issues/$id").apply { mkdirs() }
            // Before each page the identity check (===) runs, so a cancel, or a new queue entry
            // for the same dbId, stops this run with IllegalStateException.
            val pages = issuePages.pages.mapIndexed { i, page ->
                check(active[id] === issue)
                val file = File(dir, "${page.pageId}.png")
                URL(page.image).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
                ds.savePageText(page.pageId, URL(page.textURL).readText())
                // The percentage leaves room for the last step: with 4 pages it posts 20, 40, 60
                // and 80, and posts 100 only after the database writes.
                EventBus.getDefault().postSticky(EventDownloadUpdated((i + 1) * 100 / (issuePages.pages.size + 1), issue.ed))
                Page(page.pageId, file.absolutePath, page.textURL)
            }
            // remove(id, issue) succeeds only while this issue is still the mapped one, so a
            // cancel after the last page still stops the run before anything is saved.
            check(active.remove(id, issue))
            ds.savePages(id, pages, issuePages.indexes)
            ds.setDownloadStatus(id, 100)
            EventBus.getDefault().postSticky(EventDownloadUpdated(100, issue.ed))
        } catch (e: Exception) {
            // Removes only this run's entry and leaves a newer entry for the same dbId in place.
            // deleteIssue then deletes the files and page rows and sets the status back to 0.
            active.remove(id, issue)
            app.deleteIssue(id)
        }
    }
}
