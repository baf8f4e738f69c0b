/*
 * Adapts TextWatcher to a single String callback. The before and during hooks are empty, so the
 * listener sees only finished edits, including edits made by setText.
 */
package ru.zenrenix.taxophone.ui.auth

import android.text.Editable
import android.text.TextWatcher

/**
 * Hands the field's whole text to the listener after each change.
 */
class ValidatorWatcher(private val listener: (String) -> Unit) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable) {
        listener(s.toString())
    }
}
