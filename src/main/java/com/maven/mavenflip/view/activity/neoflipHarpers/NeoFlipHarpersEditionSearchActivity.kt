/*
 * Runs a free-text search inside one edition, named by the "cd" and "ed" intent extras, lists the
 * matching pages and hands the chosen page back to the caller through setResult. onCreate binds
 * the views, wires the listeners, sets the title and reruns an earlier search if "searchWord" was
 * passed in, then applies dark-mode styling. A query can come from the search button, the keyboard
 * action or speech recognition, and each goes through search(). search() observes LiveData from
 * LibraryViewModel and rebuilds the adapter. The search button's tag toggles it between searching
 * and clearing, and a picked result returns the same keys that reloadLastSearch reads.
 */
package com.maven.mavenflip.view.activity.neoflipHarpers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.view.adapter.neoflipHarpers.NeoFlipHarpersEditionSearchAdapter
import com.maven.mavenflip.viewmodel.LibraryViewModel


class NeoFlipHarpersEditionSearchActivity : AppCompatActivity() {
    private var txtSearch: EditText? = null
    private var imgSearch: ImageView? = null
    private var imgVoice: ImageView? = null
    private var recycler: RecyclerView? = null
    private var txtMessage: TextView? = null
    private var progressBar: RelativeLayout? = null
    private var txtTitle: TextView? = null
    private var imgBack: ImageView? = null
    private var layoutSearch: ViewGroup? = null
    private var imgClose: ImageView? = null
    private var layoutSearchGroup: ViewGroup? = null
    private var layoutToolbar: ViewGroup? = null
    private var layoutLineDivisorHeader: View? = null

    /**
     * Pixel offset the result list scrolls to after a search. It is restored from the "searchY"
     * extra and reset to 0 for each newly typed search.
     */
    private var scrollY = 0
    /**
     * Read from the "isOnline" extra in setListeners and passed to the result adapter. It defaults
     * to false when the extra is absent.
     */
    private var isOnline = false
    /**
     * Registered in setListeners during onCreate and launched by the voice button. It is
     * unregistered in onDestroy.
     */
    private var startForResult: ActivityResultLauncher<Intent>? = null

    /**
     * Drops the view references and the launcher. The search observer is bound to this activity's
     * lifecycle, so it needs no explicit removal here.
     */
    override fun onDestroy() {
        super.onDestroy()
        txtSearch = null

        imgSearch = null
        imgVoice = null
        recycler = null
        txtMessage = null
        progressBar = null
        txtTitle = null
        imgBack = null
        startForResult?.unregister()
        startForResult = null
        layoutSearch = null
        imgClose = null

        layoutSearchGroup = null
        layoutToolbar = null
        layoutLineDivisorHeader = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_neo_flip_harpers_editon_search)

        // loadObjects must run first because every later step reads the view fields. setListeners
        // runs before reloadLastSearch so isOnline and the button tag are set before any result
        // arrives.
        loadObjects()
        setListeners()
        loadToolbar()
        reloadLastSearch()
        setDarkMode()
    }

    private fun setDarkMode() {
        // Tints the listed icons, toolbar and window tree for the current mode. The two layout ids
        // are handed over as extra targets for DarkModeUtil.
        DarkModeUtil.setDarkMode(
            this,
            listOf(imgVoice, imgBack, imgSearch, imgClose),
            null,
            null,
            findViewById<Toolbar>(R.id.toolbar),
            window.decorView as ViewGroup,
            null,
            null,
            listOf(R.id.layoutSearchGroup, R.id.layoutItemEditionSearch)
        )

        DarkModeUtil.setDarkModeEditText(this, listOf(txtSearch))

        layoutSearch?.background = ContextCompat.getDrawable(
            this,
            if (DarkModeUtil.isDarkMode(this))
                R.drawable.bg_neoflip_harpers_edition_search_dark
            else
                R.drawable.bg_neoflip_harpers_edition_search
        )

        // In neoFlip builds the group gets a flat fill. Otherwise it reuses the same rounded
        // search background as layoutSearch.
        layoutSearchGroup?.let {
            it.background = if (resources.getBoolean(R.bool.neoFlip)) {
                val color = if (DarkModeUtil.isDarkMode(this)) Color.parseColor("#2e2e2e") else ContextCompat.getColor(this, android.R.color.white)
                ColorDrawable(color)
            } else {
                ContextCompat.getDrawable(
                    this,
                    if (DarkModeUtil.isDarkMode(this))
                        R.drawable.bg_neoflip_harpers_edition_search_dark
                    else
                        R.drawable.bg_neoflip_harpers_edition_search
                )
            }
        }

        // The toolbar is recoloured only in neoFlip builds; other builds keep the layout's own
        // background.
        if (resources.getBoolean(R.bool.neoFlip)) {
            layoutToolbar?.let {
                val color = ContextCompat.getColor(this, if (DarkModeUtil.isDarkMode(this)) R.color.neoFlipBackColorDarkToolbar else R.color.neoFlipBackColorToolbar)
                it.background = ColorDrawable(color)
            }
        }
        layoutLineDivisorHeader?.background = ColorDrawable(Color.parseColor(if (DarkModeUtil.isDarkMode(this)) "#3d3d3d" else "#eeeeee"))
    }

    private fun loadToolbar() {
        // The title comes from the stored issue for "ed". If the extra or the issue is missing,
        // the layout's default title stays.
        intent.extras?.getString("ed")?.let { ed ->
            val issue = (application as MavenFlipApp).datasourceReadonly.getIssueByEd(ed)
            issue?.run {
                txtTitle?.text = titulo
            }
        }
    }

    /**
     * Runs only when the caller passed back "searchWord". The saved scroll offset is restored
     * before search() so the rebuilt list can scroll to it.
     */
    private fun reloadLastSearch() {
        intent.extras?.getString("searchWord")?.let { word ->
            val extras = intent.extras
            if (extras != null) {
                scrollY = extras.getInt("searchY", 0)
                search(word)
                txtSearch?.setText(word)
            }
        }
    }

    private fun setListeners() {
        intent.extras?.let {
            isOnline = it.getBoolean("isOnline")
        }

        // A cancelled recognition or an empty result list does nothing. Otherwise the first
        // recognized phrase fills the field and is searched at once, without the two-character
        // check.
        startForResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                val results = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                if (results?.isNotEmpty() == true) {
                    txtSearch?.let {
                        it.setText(results[0])
                        search(results[0])
                    }
                }
            }
        }

        // Any editor action is routed through the search button's click logic. Returning false
        // lets the default action handling run as well.
        txtSearch?.setOnEditorActionListener { _, _, _ ->
            imgSearch?.performClick()
            false
        }

        imgSearch?.run {
            // Tag 1: results are shown and the button clears the search; tag 0: the button searches
            tag = 0
            setOnClickListener {
                txtSearch?.let { editText ->
                    if (tag == 1) {
                        editText.text.clear()
                        setImageResource(R.drawable.neoflip_search)
                        DarkModeUtil.setDarkMode(this@NeoFlipHarpersEditionSearchActivity, listOf(this))
                        tag = 0
                        return@setOnClickListener
                    }
                    val searchText = editText.text.toString().trim()
                    // The trimmed text needs at least two characters. For example, "a " trims to
                    // "a" (length 1) and only shows the toast.
                    if (searchText.length > 1) {
                        // A new typed search starts at the top rather than at a restored offset.
                        this@NeoFlipHarpersEditionSearchActivity.scrollY = 0
                        search(searchText)
                        editText.clearFocus()
                    } else {
                        Toast.makeText(
                            this@NeoFlipHarpersEditionSearchActivity,
                            getString(R.string.neoflip2_at_least_search_letters),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }

        imgBack?.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        imgVoice?.setOnClickListener {
            // The recognizer is asked for free-form speech in Brazilian Portuguese, with a
            // Portuguese prompt.
            val speechIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "pt-BR")
            speechIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Por favor, fale o que deseja buscar")
            startForResult?.launch(speechIntent)
        }
    }


    private fun loadObjects() {
        txtSearch = findViewById(R.id.txtSearch)
        imgSearch = findViewById(R.id.imgSearch)
        imgVoice = findViewById(R.id.imgVoice)
        recycler = findViewById(R.id.recyclerSearch)
        txtMessage = findViewById(R.id.txtMessage)
        progressBar = findViewById(R.id.progressBar)
        txtTitle = findViewById(R.id.txtTitle)
        imgBack = findViewById(R.id.imgBack)
        layoutSearch = findViewById(R.id.layoutSearch)
        imgClose = findViewById(R.id.imgClose)
        layoutSearchGroup = findViewById(R.id.layoutSearchGroup)
        layoutToolbar = findViewById(R.id.layoutToolbar)
        layoutLineDivisorHeader = findViewById(R.id.layoutLineDivisorHeader)
    }

    private fun search(searchWord: String) {
        // Both "cd" and "ed" extras must be present. If either is missing, no spinner appears and
        // nothing is searched.
        intent.extras?.getString("cd")?.let { cd ->
            intent.extras?.getString("ed")?.let { ed ->
                val viewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(application).create(
                    LibraryViewModel::class.java
                )
                progressBar?.visibility = View.VISIBLE
                val objLiveData = viewModel.getLibraryFreeSearch(null, cd, searchWord, null, null, null, 1, null, null, null, null, ed)
                objLiveData.observe(this) {
                    // A null result and an empty listIssue both count as 0 matches. Either case
                    // shows the message and hides the list.
                    val nmatches = if (it != null && it.listIssue.isNotEmpty()) it.listIssue.size else 0
                    txtMessage?.visibility = if (nmatches == 0) View.VISIBLE else View.GONE
                    recycler?.visibility = if (nmatches > 0) View.VISIBLE else View.GONE

                    if (nmatches > 0) {
                        val issue = (application as MavenFlipApp).datasourceReadonly.getIssueByEd(ed)
                        // The stored issue, if any, gets the "cd" from the extras before it is
                        // handed to the adapter.
                        issue?.cd = cd
                        recycler?.run {
                            // The adapter highlights searchWord in the results. A tapped item ends
                            // the activity with its pageId, the query and the list's current
                            // scroll offset.
                            adapter = NeoFlipHarpersEditionSearchAdapter(
                                boldMultipleContent = searchWord,
                                isOnline = isOnline,
                                edition = issue,
                                listIssue = it.listIssue
                            ) { item ->
                                val intent = Intent().apply {
                                    putExtra("pageId", item.pageId)
                                    putExtra("searchWord", searchWord)
                                    // Inside run, this is the RecyclerView, so the offset saved is
                                    // the list's own vertical scroll position.
                                    putExtra("searchY", computeVerticalScrollOffset())
                                }
                                setResult(Activity.RESULT_OK, intent)
                                finish()
                            }

                            layoutManager = LinearLayoutManager(this@NeoFlipHarpersEditionSearchActivity)
                            // Scrolls by the stored offset after the list is rebuilt. For a fresh
                            // typed search the offset is 0, so the list stays at the top.
                            smoothScrollBy(0, this@NeoFlipHarpersEditionSearchActivity.scrollY)
                        }

                        // The button switches to clear mode only when there are matches. With no
                        // results its tag keeps its previous value.
                        imgSearch?.run {
                            tag = 1
                            setImageResource(R.drawable.ic_neoflip_harpers_close)
                            DarkModeUtil.setDarkMode(this@NeoFlipHarpersEditionSearchActivity, listOf(this))
                        }
                    }
                    // The spinner is hidden on every delivery, whether or not anything matched.
                    progressBar?.visibility = View.GONE
                }
                // The keyboard is hidden as soon as the search starts, without waiting for the
                // results.
                currentFocus?.let {
                    val imm: InputMethodManager =
                            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(it.windowToken, 0)
                }
            }
        }
    }
}
