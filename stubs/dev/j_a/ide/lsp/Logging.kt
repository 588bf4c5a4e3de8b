// Small working replacement of the LSP client library that the framework tests: only what the framework calls.
package dev.j_a.ide.lsp

import com.intellij.openapi.diagnostic.Logger

val lspCoreLogger: Logger = Logger.getInstance("dev.j_a.ide.lsp")
