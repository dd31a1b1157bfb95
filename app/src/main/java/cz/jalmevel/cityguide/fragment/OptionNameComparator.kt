/*
 * Orders filter options by name using Czech collation rules, so accented letters sort in Czech
 * alphabet order.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.preparator.Option

import java.text.Collator
import java.util.Comparator
import java.util.Locale

internal object OptionNameComparator : Comparator<Option> {
    override fun compare(option: Option, option1: Option): Int =
        Collator.getInstance(Locale("cs", "CZ")).compare(option.name, option1.name)
}
