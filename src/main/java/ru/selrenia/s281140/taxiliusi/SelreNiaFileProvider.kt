/*
 * Subclasses FileProvider and adds no members, so it behaves exactly as FileProvider.
 */
package ru.selrenia.s281140.taxiliusi

import androidx.core.content.FileProvider

class SelreNiaFileProvider : FileProvider() {
}
