// Stand-in for the maker's et_kutils library, which is not available: the application context it keeps.
package cz.jalmevel.et_kutils

import android.content.Context

/** Set by the application in onCreate. */
lateinit var appContext: Context
