/*
 * Finds the publication whose cd matches the "cd" argument in the read-only datasource. It titles
 * the list with that publication's titulo and shows its editions by titulo and capaedicao.
 */
package com.maven.mavenflip.view.fragment.neoflipHarpers

import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersEditionActivity

/** The editions stored for the publication "cd"; a tap opens the reader. */
class NeoFlipHarpersListEditionFragment : NeoFlipHarpersListFragment() {
    override fun load() {
        val cd = requireArguments().getSerializable("cd") as String
        val ds = app.datasourceReadonly
        // first throws when no stored publication has this cd.
        val publish = ds.allPublish.first { it.cd == cd }
        title(publish.titulo)
        show(ds.getIssuesByPublish(publish.dbId), { it.titulo }, { it.capaedicao }) {
            NeoFlipHarpersEditionActivity.openEdition(requireContext(), cd, it.ed, null)
        }
    }
}
