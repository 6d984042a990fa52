/*
 * Shows the edition's date and its subjects, which IssueViewModel loads by idEdition. Rows are
 * sized and coloured as they attach, using the host's sizePlus. changeSize restyles the rows on
 * screen. After loading, the list scrolls to jumpTo. A tap puts a NeoFlipSubjectFragment into the
 * host activity's container. The host must be a NeoFlipSubjectActivity.
 */
package com.maven.mavenflip.view.fragment.neoflip

import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Subject
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.view.activity.neoflip.NeoFlipSubjectActivity
import com.maven.mavenflip.view.adapter.SimpleAdapter
import com.maven.mavenflip.viewmodel.IssueViewModel
import java.text.DateFormat
import java.util.Date
import java.util.TimeZone

/** The edition's articles under its date; a tap shows the article. */
class NeoFlipSubjectListFragment : Fragment(R.layout.fragment_neo_flip_subject_list) {

    /**
     * -1 means no jump. It is read from the arguments in onViewCreated and is public, so it can be
     * changed before scrollToPosition is called.
     */
    var jumpTo = -1

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val args = requireArguments()
        jumpTo = args.getInt("jumpTo", -1)
        // The service gives the edition's day as UTC midnight.
        val date = view.findViewById<TextView>(R.id.layoutData)
        // Formatting in UTC keeps the day right. Example: 00:00 UTC shown in a UTC-3 zone would
        // fall on 21:00 of the day before. The LONG style follows the device locale.
        date.text = DateFormat.getDateInstance(DateFormat.LONG).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(args.getLong("date")))
        val list = view.findViewById<RecyclerView>(R.id.recyclerSubject)
        // The date lies on the activity's background, which its dark-mode toggle recolours with it;
        // the list keeps the colours of its rows until it is shown again.
        DarkModeUtil.setDarkMode(requireContext(), listOf(date), root = list)
        // The date view is coloured once here, before the list is set up.
        list.layoutManager = LinearLayoutManager(context)
        // Every row that attaches, including recycled ones, gets the current sizePlus and the
        // mode's colour.
        list.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) = style(view, (activity as NeoFlipSubjectActivity).sizePlus)
            override fun onChildViewDetachedFromWindow(view: View) {}
        })
        // idEdition must be present, or the !! throws.
        ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)
            .create(IssueViewModel::class.java).getSubjects(args.getString("idEdition")!!)
            .observe(viewLifecycleOwner) { subjects ->
                if (subjects == null) {
                    // On failure the list stays without an adapter.
                    Toast.makeText(context, R.string.neoflip2_error_service, Toast.LENGTH_LONG).show()
                } else {
                    list.adapter = SimpleAdapter(subjects, { it.title }) { open(it) }
                    // Runs after the adapter is set, so the position exists to scroll to.
                    scrollToPosition()
                }
            }
    }

    private fun open(subject: Subject) {
        val fragment = NeoFlipSubjectFragment()
        fragment.arguments = Bundle().apply {
            putString("title", subject.title)
            putString("text", subject.text)
            // Carried so that NeoFlipSubjectFragment.indexEdition can report which article is
            // shown.
            putInt("indexEdition", subject.indexEdition)
        }
        (activity as NeoFlipSubjectActivity).setContainer(fragment)
    }

    private fun style(row: View, plus: Int) {
        val text = row.findViewById<TextView>(R.id.txtRow)
        // Example: plus 4 gives 20sp, the same as the article body at that offset.
        text.textSize = 16f + plus
        text.setTextColor(DarkModeUtil.textColor(row.context))
    }

    fun scrollToPosition() {
        val list = view?.findViewById<RecyclerView>(R.id.recyclerSubject) ?: return
        // An offset of 0 puts the row at the top of the list.
        if (jumpTo >= 0) (list.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(jumpTo, 0)
    }

    fun changeSize(plus: Int) {
        val list = view?.findViewById<RecyclerView>(R.id.recyclerSubject) ?: return
        // Reaches only the rows attached now; the others get the host's sizePlus when they attach.
        for (i in 0 until list.childCount) style(list.getChildAt(i), plus)
    }
}
