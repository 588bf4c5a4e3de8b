// Stand-in for the IntelliJ Platform: only what the framework and the LSP-library replacement call.
package com.intellij.codeInsight.lookup

object Lookup {
    const val NORMAL_SELECT_CHAR: Char = '\n'
    const val REPLACE_SELECT_CHAR: Char = '\t'
}
