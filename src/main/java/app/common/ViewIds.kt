package app.common

import com.dralanor.lazyboard.R

/** Views that app.intro and app.preview look up in the activity. */
object ViewIds {
    val progressBar = R.id.progressBar5
}
