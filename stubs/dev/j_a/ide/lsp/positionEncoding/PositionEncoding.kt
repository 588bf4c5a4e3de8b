// Small working replacement of the LSP client library that the framework tests: only what the framework calls.
package dev.j_a.ide.lsp.positionEncoding

/** How a server counts the characters of a position. */
enum class PositionEncoding { Utf8, Utf16, Utf32 }
