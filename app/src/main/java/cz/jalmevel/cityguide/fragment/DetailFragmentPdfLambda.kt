package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.utils.PdfUtils
import kotlin.jvm.internal.Lambda

internal class DetailFragmentPdfLambda constructor(
    private val attr: Attribute
): Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        // All PDF handling for the attribute is left to PdfUtils.showPdf.
        PdfUtils.showPdf(attr)
    }

}
