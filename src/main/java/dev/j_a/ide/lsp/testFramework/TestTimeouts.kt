package dev.j_a.ide.lsp.testFramework

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

object TestTimeouts {
    /** How long a wait lasts unless it is given a timeout. */
    val DEFAULT: Duration = 10.seconds
}
