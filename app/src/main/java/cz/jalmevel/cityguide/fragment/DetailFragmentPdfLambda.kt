/*
 * Opens the PDF referenced by an attribute through PdfUtils.showPdf when invoked.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.utils.PdfUtils

internal class DetailFragmentPdfLambda constructor(
    private val attr: Attribute
): () -> Unit {
    override fun invoke() {
        PdfUtils.showPdf(attr)
    }

}
