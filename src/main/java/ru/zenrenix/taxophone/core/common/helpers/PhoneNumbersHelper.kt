/*
 * Holds two characters for phone masks: the slot symbol that the app's masks use and the one the
 * mask parser expects in its place.
 */
package ru.zenrenix.taxophone.core.common.helpers

object PhoneNumbersHelper {
    /**
     * Marks each digit in the phone masks that the app is given, as in "+7 (###) ###-##-##".
     */
    const val PHONE_MASK_SLOT_TARGET = '#'
    /**
     * The slot symbol of decoro's PhoneNumberUnderscoreSlotsParser.
     */
    const val PHONE_MASK_SLOT_REPLACEMENT = '_'
}
