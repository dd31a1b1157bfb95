package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute

fun ItemFull.extractAttrs(vararg types: AttributeType): List<Attribute> = extractAttrs(this, *types)
