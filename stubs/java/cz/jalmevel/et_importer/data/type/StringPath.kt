// Stand-in for the maker's et_importer library, which is not available: a stored file path.
package cz.jalmevel.et_importer.data.type

import java.io.Serializable

data class StringPath(val value: String) : Serializable
