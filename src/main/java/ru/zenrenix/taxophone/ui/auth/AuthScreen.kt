/*
 * Lists what a presenter can do with the auth screen in its states: contact input with the policy,
 * code entry on a keypad, mail confirmation and the profile. The show methods fill a part and take
 * the handler that part calls back. displayState together with updateViewForState decides which
 * parts are visible.
 */
package ru.zenrenix.taxophone.ui.auth

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import io.reactivex.subjects.PublishSubject
import ru.zenrenix.taxophone.common.callbacks.Callback
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * The auth screen's contract with its presenter.
 */
interface AuthScreen {
    /**
     * Other calls read it as well: the tests show the policy checkbox and the resend controls
     * reacting to it before updateViewForState runs.
     */
    var displayState: AuthView.DisplayState

    /**
     * Carries each complete four-digit code typed on the keypad; subscribe before typing, because
     * a PublishSubject replays nothing.
     */
    fun getCodeSubject(): PublishSubject<String>
    fun updateViewForState()

    fun setupTopBar(topBar: TopBarView, titleResourceId: Int, backAction: Callback?)
    fun setupTopBarWithAction(
        topBar: TopBarView,
        titleResourceId: Int,
        backAction: Callback?,
        actionListener: TopBarView.TopBarActionListener?
    )
    fun setTopBarTitle(title: String)

    fun showNameInput(name: String?, clickHandler: (String) -> Unit)
    /**
     * mask marks the digit slots with '#'; userPhoneFormat is the prefix an empty field gets on
     * focus, such as "+7 ".
     */
    fun showPhoneInput(phone: String?, imeOptions: Int, mask: String, clickHandler: (String) -> Unit, userPhoneFormat: String)
    fun showMailInput(mail: String?, visible: Boolean, clickHandler: (String) -> Unit)
    fun showPrivacyPolicy()
    fun showPrivacyPolicyCheckbox(clickHandler: (Boolean) -> Unit)
    fun showStartAuthButton(textResourceId: Int, clickHandler: () -> Unit)
    fun setStartAuthEnabled(active: Boolean)
    fun setStartAuthProgressState(inProgres: Boolean)
    /**
     * mode picks the control that the spinner is centred on.
     */
    fun showProgress(visible: Boolean, mode: AuthView.ProgressBarMode)

    fun setCodeSendMessage(message: String?)
    fun showEnterButton(clickHandler: (String) -> Unit, image: Drawable)
    fun setConfirmationCode(code: String?)
    fun setCodeInputButtonsState(enabled: Boolean)
    /**
     * showError flashes the error text, which hides again by itself; activateButton enables the
     * resend button.
     */
    fun updateCodeErrorState(showError: Boolean, activateButton: Boolean)
    fun showNextRequestButton(textResourceId: Int, activate: Boolean, clickHandler: () -> Unit)
    fun setNextRequestProgressState(inProgres: Boolean)
    fun setTimeToNextRequest(timeToNextRequest: String?)

    fun showMailConfirmedTitleText(text: String?)
    fun showMailConfirmedButton(textResourceId: Int, activate: Boolean, clickHandler: () -> Unit)
    fun setMailConfirmedButtonState(inProgress: Boolean)

    fun markProfileInfoReceived()
    fun showProfileBitmap(bitmap: Bitmap?, clickHandler: () -> Unit)
    fun showProfileDrawable(drawable: Drawable?, clickHandler: () -> Unit)
    fun showDefaultProfileImage()
    fun getProfileImage(): Bitmap
    fun showRating(rating: String?)
    fun showProfileNameInput(name: String?, clickHandler: (String) -> Unit)
    fun showProfilePhoneInput(phone: String?, imeOptions: Int, mask: String, clickHandler: (String) -> Unit)
    fun showProfileMailInput(mail: String?, visible: Boolean, clickHandler: (String) -> Unit)
    /**
     * The field is not typed in: a touch calls clickHandler and the keyboard stays down.
     */
    fun showBirthdayInput(text: String?, clickHandler: () -> Unit)
    fun showUpdateProfileButton(textResourceId: Int, activate: Boolean, clickHandler: () -> Unit)
    fun setUpdateProfileButtonState(inProgres: Boolean)
    fun setProfileUpdateProgressState(inProgres: Boolean)
}
