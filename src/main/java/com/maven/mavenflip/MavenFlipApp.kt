package com.maven.mavenflip

import android.app.Application
import com.maven.mavenflip.database.DataSource
import com.maven.mavenflip.downloader.pdf.PdfController
import com.maven.mavenflip.service.ContentService
import org.json.JSONArray
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Holds the local database, the login state and the downloader, and syncs the catalogue from the
 * content service at start, ahead of every other service call.
 */
class MavenFlipApp : Application() {
    lateinit var datasourceReadonly: DataSource
    lateinit var downloaderController: PdfController

    /** The content service's base address: the "mavenflip.service" system property, else R.string.service_url. */
    lateinit var baseUrl: String
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    var isLogin: Boolean
        get() = getSharedPreferences("mavenflip", MODE_PRIVATE).getBoolean("isLogin", false)
        set(value) = getSharedPreferences("mavenflip", MODE_PRIVATE).edit().putBoolean("isLogin", value).apply()

    override fun onCreate() {
        super.onCreate()
        baseUrl = System.getProperty("mavenflip.service") ?: getString(R.string.service_url)
        datasourceReadonly = DataSource(this, "mavenflip.db")
        downloaderController = PdfController(this)
        executor.execute {
            try {
                syncCatalog()
            } catch (e: Exception) {
                // Offline: the app opens with what is stored.
            }
        }
    }

    private fun syncCatalog() {
        val publishes = JSONArray(ContentService.get(this, "catalog"))
        for (i in 0 until publishes.length()) {
            val publish = publishes.getJSONObject(i)
            val publishId = datasourceReadonly.savePublish(publish.getString("cd"), publish.getString("titulo"))
            val issues = publish.getJSONArray("issues")
            for (j in 0 until issues.length()) {
                datasourceReadonly.saveIssue(ContentService.issue(issues.getJSONObject(j)).apply { idPublish = publishId })
            }
        }
    }

    fun deleteIssue(dbId: Int) {
        File(filesDir, "issues/$dbId").deleteRecursively()
        datasourceReadonly.deletePages(dbId)
        datasourceReadonly.setDownloadStatus(dbId, 0)
    }
}
