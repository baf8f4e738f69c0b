/*
 * Drives a multi-step sign-in and profile screen built from one inflated layout: data entry, mail
 * check, mail confirmed, a four-digit code pad and a profile view. A caller uses the AuthScreen
 * methods to fill fields and buttons with texts and click handlers, then sets displayState and
 * calls updateViewForState. Each state method fades widget groups out and in with
 * setVisibleAnimated, and often starts the reveal from the callback of the last hide. Digits
 * pressed on the on-screen pad build up in code, which is pushed to codeSubject once four digits
 * are entered. A global layout listener tracks the soft keyboard so the profile update button can
 * step aside while the keyboard is open.
 */
package ru.zenrenix.taxophone.ui.auth

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Animatable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.Keep
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import butterknife.BindView
import butterknife.ButterKnife
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import io.reactivex.subjects.PublishSubject
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.common.callbacks.Callback
import ru.zenrenix.taxophone.core.common.helpers.PhoneNumbersHelper
import ru.zenrenix.taxophone.presentation.fragments.PrivacyPolicyFragment
import ru.zenrenix.taxophone.utils.DeviceUtils
import ru.zenrenix.taxophone.utils.DrawableUtils
import ru.zenrenix.taxophone.utils.views.setVisibleAnimated
import ru.zenrenix.taxophone.view.view.base.BaseView
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import ru.zenrenix.taxophone.view.view.select_crew.ChatView
import ru.zenrenix.taxophone.view.view.topbar.TopBarColor
import ru.tinkoff.decoro.MaskImpl
import ru.tinkoff.decoro.parser.PhoneNumberUnderscoreSlotsParser
import ru.tinkoff.decoro.slots.PredefinedSlots
import ru.tinkoff.decoro.watchers.MaskFormatWatcher

class AuthView(context: Context) : BaseView(context), AuthScreen, PrivacyPolicyFragment.PrivacyPolicyListener {

    private var profileInfoReceived = false

    companion object {
        /**
         * Upper bound for the blink loop in animateCodeError, which keeps animating while
         * codeErrorCount is at most this value. Counts 0 through 4 therefore give five alpha steps
         * before the error text is set INVISIBLE.
         */
        private const val MAX_CODE_ERROR_COUNT = 4
        /**
         * Number of digits in a confirmation code. It must match the four codeInput views and the
         * four branches in updateCodeInputViews. Reaching it enables buttonEnter and emits the
         * code on codeSubject.
         */
        private const val CODE_SIZE = 4
    }

    /**
     * Each lateinit field below is filled by ButterKnife.bind in initViews from layout_auth_view.
     * Reading one before that throws UninitializedPropertyAccessException.
     */
    @BindView(R.id.auth_view_accept)
    lateinit var acceptCheckBox: AppCompatCheckBox
    @BindView(R.id.auth_view_user_info_load_progress)
    lateinit var actionInProgress: ProgressBar
    @BindView(R.id.auth_view_b_day_image)
    lateinit var bDayImageView: ImageView
    @BindView(R.id.auth_view_button0)
    lateinit var button0: Button
    @BindView(R.id.auth_view_button1)
    lateinit var button1: Button
    @BindView(R.id.auth_view_button2)
    lateinit var button2: Button
    @BindView(R.id.auth_view_button3)
    lateinit var button3: Button
    @BindView(R.id.auth_view_button4)
    lateinit var button4: Button
    @BindView(R.id.auth_view_button5)
    lateinit var button5: Button
    @BindView(R.id.auth_view_button6)
    lateinit var button6: Button
    @BindView(R.id.auth_view_button7)
    lateinit var button7: Button
    @BindView(R.id.auth_view_button8)
    lateinit var button8: Button
    @BindView(R.id.auth_view_button9)
    lateinit var button9: Button
    @BindView(R.id.auth_view_button_back_space)
    lateinit var buttonBackSpace: ImageButton
    @BindView(R.id.auth_view_button_enter)
    lateinit var buttonEnter: ImageButton
    /**
     * The four cells show the code one character each: updateCodeInputViews writes them and
     * clearCode empties them.
     */
    @BindView(R.id.auth_view_code_input0)
    lateinit var codeInput0: TextView
    @BindView(R.id.auth_view_code_input1)
    lateinit var codeInput1: TextView
    @BindView(R.id.auth_view_code_input2)
    lateinit var codeInput2: TextView
    @BindView(R.id.auth_view_code_input3)
    lateinit var codeInput3: TextView
    /**
     * animateCodeError blinks this view through alpha and leaves it INVISIBLE at the end. Its
     * message text is set once, by showCodeError during init.
     */
    @BindView(R.id.auth_view_code_error)
    lateinit var codeInputError: TextView
    /**
     * Besides holding the send message, this header's visibility tells showProfileState whether
     * the code screen must be faded out first.
     */
    @BindView(R.id.auth_view_code_header)
    lateinit var codeInputHeader: TextView
    /**
     * The underlines also act as markers: showInputInfoState checks codeInputUnderline0 to tell
     * that the code screen was showing.
     */
    @BindView(R.id.auth_view_code_underline0)
    lateinit var codeInputUnderline0: View
    @BindView(R.id.auth_view_code_underline1)
    lateinit var codeInputUnderline1: View
    @BindView(R.id.auth_view_code_underline2)
    lateinit var codeInputUnderline2: View
    @BindView(R.id.auth_view_code_underline3)
    lateinit var codeInputUnderline3: View
    @BindView(R.id.auth_view_code_next_request)
    lateinit var codeNextRequest: TextView
    @BindView(R.id.auth_view_keyboard_shadow)
    lateinit var keyboardShadowView: View
    @BindView(R.id.auth_view_mail_confirmed)
    lateinit var mailConfirmed: ImageView
    @BindView(R.id.auth_view_mail_confirmed_button)
    lateinit var mailConfirmedButton: Button
    /**
     * showInputInfoState tests this title's visibility to detect that a mail screen was on show.
     */
    @BindView(R.id.auth_view_mail_confirmed_title)
    lateinit var mailConfirmedTitle: TextView
    @BindView(R.id.auth_view_mail_image)
    lateinit var mailImageView: ImageView
    /**
     * The edit text's own visibility, set by showMailInput, decides whether showInputInfoState
     * reveals the whole mail row.
     */
    @BindView(R.id.auth_view_mail)
    lateinit var mailTextInput: TextInputEditText
    @BindView(R.id.auth_view_name_image)
    lateinit var nameImageView: ImageView
    @BindView(R.id.auth_view_name)
    lateinit var nameTextInput: TextInputEditText
    /**
     * Bound to auth_view_end_auth, the view the NEXT_REQUEST progress mode centers the progress
     * bar over.
     */
    @BindView(R.id.auth_view_end_auth)
    lateinit var nextRequestButton: Button
    @BindView(R.id.auth_view_phone_image)
    lateinit var phoneImageView: ImageView
    @BindView(R.id.auth_view_phone)
    lateinit var phoneTextInput: TextInputEditText
    @BindView(R.id.auth_view_profile_b_day)
    lateinit var profileBDayTextInput: TextInputEditText
    @BindView(R.id.auth_view_profile_image)
    lateinit var profileImage: ImageView
    /**
     * When showProfileMailInput makes this field GONE, showProfileState leaves the mail row and
     * its icon out.
     */
    @BindView(R.id.auth_view_profile_mail)
    lateinit var profileMailTextInput: TextInputEditText
    @BindView(R.id.auth_view_profile_name)
    lateinit var profileNameTextInput: TextInputEditText
    @BindView(R.id.auth_view_profile_phone)
    lateinit var profilePhoneTextInput: TextInputEditText
    @BindView(R.id.auth_view_rating)
    lateinit var ratingView: TextView
    /**
     * setProgressAnchor clones and rewrites this layout's constraints to move the progress bar.
     */
    @BindView(R.id.root)
    lateinit var rootLayout: ConstraintLayout
    @BindView(R.id.auth_view_shadow)
    lateinit var shadowView: View
    @BindView(R.id.auth_view_start_auth)
    lateinit var startAuthButton: Button
    @BindView(R.id.auth_view_update_profile)
    lateinit var updateProfile: Button
    /**
     * Container with id auth_view_privacy_content; showPrivacyPolicy places PrivacyPolicyFragment
     * into it.
     */
    @BindView(R.id.auth_view_privacy_content)
    lateinit var webViewFrame: FrameLayout

    /**
     * Digits typed so far; null means nothing was typed or the code was cleared. appendDigit keeps
     * it at CODE_SIZE characters or fewer, but setConfirmationCode stores whatever string it is
     * given.
     */
    var code: String? = null

    /**
     * Set by the caller; a change has no visible effect until updateViewForState runs.
     * showAcceptCheckBox, updateCodeErrorState, setTimeToNextRequest and
     * setUpdateProfileVisibility read it to limit their work to one state.
     */
    override var displayState = DisplayState.INPUT_INFO
    /**
     * Target of the next blink step: false fades to alpha 0, true to alpha 1. It flips after every
     * finished step.
     */
    private var codeErrorShown = false
    /**
     * Blink steps done in the current error animation; updateCodeErrorState resets it to 0 before
     * starting a new one.
     */
    private var codeErrorCount = 0
    /**
     * A PublishSubject has no replay, so a subscriber gets only the codes completed after it
     * subscribed.
     */
    private val codeSubject: PublishSubject<String> = PublishSubject.create<String>()
    /**
     * Last keyboard state measured by the global layout listener while the view was shown.
     * setupProfileMailFocus reads it before asking for the keyboard.
     */
    private var keyboardVisible = false
    /**
     * Makes showProfilePhoneInput install the mask and validator on profilePhoneTextInput only
     * once. The sign-in phone field has no such guard.
     */
    private var phoneMaskApplied = false
    /**
     * Stored by setupTopBar and setupTopBarWithAction so setTopBarTitle can retitle the bar later;
     * it stays null until one of them runs.
     */
    private var topBar: TopBarView? = null
    /**
     * False while a profile update request runs. It is read by setUpdateProfileVisibility.
     */
    private var updateProfileAvailable = true


    init {
        // Any code that touches bound views has to come after this call, because initViews
        // performs the binding.
        initViews()
    }

    /**
     * This applies only in PROFILE state. When
     * updateProfileAvailable is false, a request is in progress, and the current visibility is
     * kept. This keeps the INVISIBLE set by setProfileUpdateProgressState from being overridden by
     * keyboard changes.
     */
    private fun setUpdateProfileVisibility(keyboardOpen: Boolean) {
        // Outside PROFILE the button is left as it is, so keyboard changes on other screens never
        // reveal it.
        if (displayState == DisplayState.PROFILE) {
            updateProfile.visibility =
                    if (keyboardOpen) {
                        // Example: with no request running, opening the keyboard gives GONE, which
                        // also frees the button's space, and closing it gives VISIBLE.
                        if (updateProfileAvailable) GONE else updateProfile.visibility
                    } else {
                        if (updateProfileAvailable) VISIBLE else updateProfile.visibility
                    }
        }
    }

    private fun showCodeError() {
        // Only the message text is set here. Visibility and alpha are driven later by
        // updateCodeErrorState and animateCodeError.
        codeInputError.text = context.getString(R.string.auth_view_code_input_error)
        // Reached only from init through showCodeError, so the mail focus listener is installed
        // once, at construction.
        setupProfileMailFocus()
    }

    private fun setupProfileMailFocus() {

        // Bottom padding follows focus and content: an unfocused empty field gets small_margin,
        // while an unfocused field with text or a focused field gets smallest_margin. Example:
        // tapping an empty field switches to smallest_margin, and leaving it still empty switches
        // back.
        profileMailTextInput.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                if (profileMailTextInput.text.toString() == "") {
                    profileMailTextInput.setPadding(profileMailTextInput.paddingLeft,
                        profileMailTextInput.paddingTop,
                        profileMailTextInput.paddingRight,
                        context.resources.getDimension(R.dimen.small_margin).toInt())
                } else {
                    profileMailTextInput.setPadding(profileMailTextInput.paddingLeft,
                        profileMailTextInput.paddingTop,
                        profileMailTextInput.paddingRight,
                        context.resources.getDimension(R.dimen.smallest_margin).toInt())
                }
            } else {
                profileMailTextInput.setPadding(profileMailTextInput.paddingLeft,
                    profileMailTextInput.paddingTop,
                    profileMailTextInput.paddingRight,
                    context.resources.getDimension(R.dimen.smallest_margin).toInt())
                // keyboardVisible comes from the layout listener, so the keyboard is requested
                // only when the last measured layout showed it closed.
                if (!keyboardVisible) {
                    showKeyboard()
                }
            }
        }
    }

    private fun deleteLastDigit() {
        // The local copy lets the compiler smart-cast the mutable property after the emptiness
        // check.
        val code = code
        if (!code.isNullOrEmpty()) {
            // Example: "123" becomes "12", and buttonEnter is disabled because the length is no
            // longer CODE_SIZE. Deleting from "1" leaves an empty string, not null.
            this.code = code.substring(0, code.length - 1)
            buttonEnter.isEnabled = this.code!!.length == CODE_SIZE
            updateCodeInputViews()
        } else {
            // With a null or empty code there is nothing to remove: the enter button is disabled
            // and the cells are left untouched.
            buttonEnter.isEnabled = false
        }
    }

    private fun resetProfileNameMargin() {
        // Small devices only: zeroes the profile name field's top margin. The cast expects
        // MarginLayoutParams from the parent and throws on any other type.
        if (DeviceUtils.isSmallDevice()) {
            val layoutParams = profileNameTextInput.layoutParams
            if (layoutParams != null) {
                (layoutParams as ViewGroup.MarginLayoutParams).topMargin = 0
                profileNameTextInput.layoutParams = layoutParams
                profileNameTextInput.requestLayout()
            }
        }
    }

    private fun setupLayoutListener() {
        // The casts in this class treat the edit text's grandparent as its TextInputLayout; this
        // check only guards the cast to View.
        if (nameTextInput.parent.parent is View) {
            val textInputLayout = nameTextInput.parent.parent as View
            // The listener is registered on the name field's surrounding layout, not on this view.
            // This method runs from both showProfileDrawable and showProfileBitmap.
            textInputLayout.viewTreeObserver.addOnGlobalLayoutListener(GlobalLayoutListener(textInputLayout, this))
        }
    }

    /**
     * Entered for CHECK_MAIL. It drops the typed code, closes the keyboard and fades out every
     * input, profile and keypad view. The title and button then come in from the mailConfirmed
     * callback, while the check-mark image itself stays hidden in this state.
     */
    private fun showCheckMailState() {
        clearCode()
        hideKeyboard()
        actionInProgress.setVisibleAnimated(false)
        profileImage.setVisibleAnimated(false)
        ratingView.setVisibleAnimated(false)
        shadowView.setVisibleAnimated(false)
        nameImageView.setVisibleAnimated(false)
        phoneImageView.setVisibleAnimated(false)
        mailImageView.setVisibleAnimated(false)
        bDayImageView.setVisibleAnimated(false)
        (profileNameTextInput.parent.parent as View).setVisibleAnimated(false)
        (profilePhoneTextInput.parent.parent as View).setVisibleAnimated(false)
        (profileMailTextInput.parent.parent as View).setVisibleAnimated(false)
        (profileBDayTextInput.parent.parent as View).setVisibleAnimated(false)
        (nameTextInput.parent.parent as View).setVisibleAnimated(false)
        (phoneTextInput.parent.parent as View).setVisibleAnimated(false)
        (mailTextInput.parent.parent as View).setVisibleAnimated(false)
        startAuthButton.setVisibleAnimated(false)
        acceptCheckBox.setVisibleAnimated(false)
        webViewFrame.setVisibleAnimated(false)
        button0.setVisibleAnimated(false)
        button1.setVisibleAnimated(false)
        button2.setVisibleAnimated(false)
        button3.setVisibleAnimated(false)
        button4.setVisibleAnimated(false)
        button5.setVisibleAnimated(false)
        button6.setVisibleAnimated(false)
        button7.setVisibleAnimated(false)
        button8.setVisibleAnimated(false)
        button9.setVisibleAnimated(false)
        buttonEnter.setVisibleAnimated(false)
        buttonBackSpace.setVisibleAnimated(false)
        codeInput0.setVisibleAnimated(false)
        codeInput1.setVisibleAnimated(false)
        codeInput2.setVisibleAnimated(false)
        codeInput3.setVisibleAnimated(false)
        codeInputError.setVisibleAnimated(false)
        nextRequestButton.setVisibleAnimated(false)
        codeNextRequest.setVisibleAnimated(false)
        updateProfile.setVisibleAnimated(false)
        codeInputUnderline0.setVisibleAnimated(false)
        codeInputUnderline1.setVisibleAnimated(false)
        codeInputUnderline2.setVisibleAnimated(false)
        codeInputUnderline3.setVisibleAnimated(false)

        // The title and button are revealed from the callback passed with the mailConfirmed hide,
        // not together with the hides above.
        mailConfirmed.setVisibleAnimated(false) {
            mailConfirmedTitle.setVisibleAnimated(true)
            mailConfirmedButton.setVisibleAnimated(true)
        }
    }

    /**
     * Entered for CHECK_CODE. Unlike the mail states, it keeps code and the keyboard as they are.
     * The error text and next-request views are hidden inside the callback and shown later by
     * updateCodeErrorState and setTimeToNextRequest.
     */
    private fun showCheckCodeState() {
        actionInProgress.setVisibleAnimated(false)
        profileImage.setVisibleAnimated(false)
        ratingView.setVisibleAnimated(false)
        shadowView.setVisibleAnimated(false)
        mailConfirmedTitle.setVisibleAnimated(false)
        nameImageView.setVisibleAnimated(false)
        phoneImageView.setVisibleAnimated(false)
        mailImageView.setVisibleAnimated(false)
        bDayImageView.setVisibleAnimated(false)
        (profileNameTextInput.parent.parent as View).setVisibleAnimated(false)
        (profilePhoneTextInput.parent.parent as View).setVisibleAnimated(false)
        (profileMailTextInput.parent.parent as View).setVisibleAnimated(false)
        (profileBDayTextInput.parent.parent as View).setVisibleAnimated(false)
        (nameTextInput.parent.parent as View).setVisibleAnimated(false)
        (phoneTextInput.parent.parent as View).setVisibleAnimated(false)
        (mailTextInput.parent.parent as View).setVisibleAnimated(false)

        updateProfile.setVisibleAnimated(false)
        webViewFrame.setVisibleAnimated(false)
        mailConfirmedButton.setVisibleAnimated(false)
        startAuthButton.setVisibleAnimated(false)
        acceptCheckBox.setVisibleAnimated(false)

        mailConfirmed.setVisibleAnimated(false) {
            codeInputHeader.setVisibleAnimated(true)
            codeInput0.setVisibleAnimated(true)
            codeInput1.setVisibleAnimated(true)
            codeInput2.setVisibleAnimated(true)
            codeInput3.setVisibleAnimated(true)
            codeInputError.setVisibleAnimated(false)
            codeInputUnderline0.setVisibleAnimated(true)
            codeInputUnderline1.setVisibleAnimated(true)
            codeInputUnderline2.setVisibleAnimated(true)
            codeInputUnderline3.setVisibleAnimated(true)
            nextRequestButton.setVisibleAnimated(false)
            codeNextRequest.setVisibleAnimated(false)
            keyboardShadowView.setVisibleAnimated(true)
            button0.setVisibleAnimated(true)
            button1.setVisibleAnimated(true)
            button2.setVisibleAnimated(true)
            button3.setVisibleAnimated(true)
            button4.setVisibleAnimated(true)
            button5.setVisibleAnimated(true)
            button6.setVisibleAnimated(true)
            button7.setVisibleAnimated(true)
            button8.setVisibleAnimated(true)
            button9.setVisibleAnimated(true)
            buttonEnter.setVisibleAnimated(true)
            // applySmallDeviceSizes runs from the last keypad button's callback, so the small text
            // sizes and margins land on views already being shown. On other devices it does
            // nothing.
            buttonBackSpace.setVisibleAnimated(true) {
                applySmallDeviceSizes()
            }
        }
    }

    /**
     * Entered for MAIL_CONFIRMED. It does the same sweep as showCheckMailState, but the reveal
     * waits for the last underline's callback and also brings in mailConfirmed itself.
     */
    private fun showMailConfirmedState() {
        clearCode()
        hideKeyboard()
        actionInProgress.setVisibleAnimated(false)
        profileImage.setVisibleAnimated(false)
        ratingView.setVisibleAnimated(false)
        shadowView.setVisibleAnimated(false)
        nameImageView.setVisibleAnimated(false)
        phoneImageView.setVisibleAnimated(false)
        mailImageView.setVisibleAnimated(false)
        bDayImageView.setVisibleAnimated(false)
        (profileNameTextInput.parent.parent as View).setVisibleAnimated(false)
        (profilePhoneTextInput.parent.parent as View).setVisibleAnimated(false)
        (profileMailTextInput.parent.parent as View).setVisibleAnimated(false)
        (profileBDayTextInput.parent.parent as View).setVisibleAnimated(false)
        (nameTextInput.parent.parent as View).setVisibleAnimated(false)
        (phoneTextInput.parent.parent as View).setVisibleAnimated(false)
        (mailTextInput.parent.parent as View).setVisibleAnimated(false)
        startAuthButton.setVisibleAnimated(false)
        acceptCheckBox.setVisibleAnimated(false)
        webViewFrame.setVisibleAnimated(false)
        button0.setVisibleAnimated(false)
        button1.setVisibleAnimated(false)
        button2.setVisibleAnimated(false)
        button3.setVisibleAnimated(false)
        button4.setVisibleAnimated(false)
        button5.setVisibleAnimated(false)
        button6.setVisibleAnimated(false)
        button7.setVisibleAnimated(false)
        button8.setVisibleAnimated(false)
        button9.setVisibleAnimated(false)
        buttonEnter.setVisibleAnimated(false)
        buttonBackSpace.setVisibleAnimated(false)
        codeInput0.setVisibleAnimated(false)
        codeInput1.setVisibleAnimated(false)
        codeInput2.setVisibleAnimated(false)
        codeInput3.setVisibleAnimated(false)
        codeInputError.setVisibleAnimated(false)
        nextRequestButton.setVisibleAnimated(false)
        codeNextRequest.setVisibleAnimated(false)
        updateProfile.setVisibleAnimated(false)
        codeInputUnderline0.setVisibleAnimated(false)
        codeInputUnderline1.setVisibleAnimated(false)
        codeInputUnderline2.setVisibleAnimated(false)
        codeInputUnderline3.setVisibleAnimated(false) {
            mailConfirmedTitle.setVisibleAnimated(true)
            mailConfirmedButton.setVisibleAnimated(true)

            mailConfirmed.setVisibleAnimated(true) {
                // The drawable's own animation starts only when it implements Animatable; any
                // other drawable is simply shown.
                if (mailConfirmed.drawable is Animatable) {
                    (mailConfirmed.drawable as Animatable).start()
                }
            }
        }
    }

    /**
     * Recursive blink: each finished step flips codeErrorShown, adds one to the count and starts
     * the next step. Trace from updateCodeErrorState (count 0, shown false, alpha 0): the targets
     * are 0, 1, 0, 1, 0 for counts 0 to 4, 150 ms each. Count 5 then fails the check and the text
     * goes INVISIBLE, about 750 ms in all.
     */
    private fun animateCodeError() {
        if (codeErrorCount <= MAX_CODE_ERROR_COUNT) { //5 раз моргнёт
            codeInputError.animate()
                .alpha(if (codeErrorShown) 1f else 0f)
                .setDuration(150)
                .setInterpolator(AccelerateInterpolator())
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // The flip and the count happen only after a step ends, so the next
                        // recursive call targets the opposite alpha.
                        codeErrorShown = !codeErrorShown
                        codeErrorCount++
                        animateCodeError()
                    }
                })
                .start()
        } else {
            codeInputError.visibility = INVISIBLE //Убираем после моргания
        }
    }

    /**
     * Entered for PROFILE. A visible codeInputHeader means the code screen is showing: the code
     * views fade out first and the profile comes in from the keyboardShadowView callback.
     * Otherwise the profile is shown at once. In both paths the mail row appears only when
     * profileMailTextInput is not GONE.
     */
    private fun showProfileState() {
        when {
            codeInputHeader.visibility == VISIBLE -> {
                codeInputHeader.setVisibleAnimated(false)
                codeInputUnderline0.setVisibleAnimated(false)
                codeInputUnderline1.setVisibleAnimated(false)
                codeInputUnderline2.setVisibleAnimated(false)
                codeInputUnderline3.setVisibleAnimated(false)
                codeInput0.setVisibleAnimated(false)
                codeInput1.setVisibleAnimated(false)
                codeInput2.setVisibleAnimated(false)
                codeInput3.setVisibleAnimated(false)

                button0.setVisibleAnimated(false)
                button1.setVisibleAnimated(false)
                button2.setVisibleAnimated(false)
                button3.setVisibleAnimated(false)
                button4.setVisibleAnimated(false)
                button5.setVisibleAnimated(false)
                button6.setVisibleAnimated(false)
                button7.setVisibleAnimated(false)
                button8.setVisibleAnimated(false)
                button9.setVisibleAnimated(false)
                buttonEnter.setVisibleAnimated(false)
                buttonBackSpace.setVisibleAnimated(false)

                codeNextRequest.setVisibleAnimated(false)
                nextRequestButton.setVisibleAnimated(false)

                mailConfirmed.setVisibleAnimated(false)
                mailConfirmedTitle.setVisibleAnimated(false)
                keyboardShadowView.setVisibleAnimated(false) {
                    actionInProgress.setVisibleAnimated(false)
                    profileImage.setVisibleAnimated(true)
                    ratingView.setVisibleAnimated(true)
                    shadowView.setVisibleAnimated(true)
                    nameImageView.setVisibleAnimated(true)
                    phoneImageView.setVisibleAnimated(true)
                    if (profileMailTextInput.visibility != GONE) {
                        mailImageView.setVisibleAnimated(true)
                    }
                    bDayImageView.setVisibleAnimated(true)
                    (profileNameTextInput.parent.parent as View).setVisibleAnimated(true)
                    (profilePhoneTextInput.parent.parent as View).setVisibleAnimated(true)
                    if (profileMailTextInput.visibility != GONE) {
                        (profileMailTextInput.parent.parent as View).setVisibleAnimated(true)
                    }
                    (profileBDayTextInput.parent.parent as View).setVisibleAnimated(true) {
                        // resetProfileNameMargin runs at the end of the chain, from the birthday
                        // row's reveal callback.
                        resetProfileNameMargin()
                    }
                }
            }
            else -> {

                actionInProgress.setVisibleAnimated(false)

                profileImage.setVisibleAnimated(true)
                ratingView.setVisibleAnimated(true)
                shadowView.setVisibleAnimated(true)
                nameImageView.setVisibleAnimated(true)
                phoneImageView.setVisibleAnimated(true)
                if (profileMailTextInput.visibility != GONE) {
                    mailImageView.setVisibleAnimated(true)
                    (profileMailTextInput.parent.parent as View).setVisibleAnimated(true)
                } else {
                    // This direct path actively hides the mail row when the field is GONE, whereas
                    // the delayed path above only skips showing it.
                    mailImageView.setVisibleAnimated(false)
                    (profileMailTextInput.parent.parent as View).setVisibleAnimated(false)
                }
                bDayImageView.setVisibleAnimated(true)
                (profileNameTextInput.parent.parent as View).setVisibleAnimated(true)
                (profilePhoneTextInput.parent.parent as View).setVisibleAnimated(true)
                (profileBDayTextInput.parent.parent as View).setVisibleAnimated(true) {
                    resetProfileNameMargin()
                }
                mailConfirmed.setVisibleAnimated(false)

                mailConfirmedTitle.setVisibleAnimated(false)
            }
        }
    }

    private fun addValidatorWatcher(editText: TextInputEditText, listener: (String) -> Unit) {
        // A repeated call replaces the field's earlier watcher, so handlers do not pile up.
        (editText.tag as? ValidatorWatcher)?.let { editText.removeTextChangedListener(it) }
        // The view's tag is the only record of the current watcher. Any other value kept in this
        // tag is overwritten, and a watcher added some other way is not found and stays attached.
        editText.tag = ValidatorWatcher(listener).also { editText.addTextChangedListener(it) }
    }

    /**
     * Entered for INPUT_INFO. It drops the typed code and fades out the keypad, code, profile and
     * mail views, then brings back the sign-in fields, start button, checkbox and privacy frame.
     * When that return happens depends on which screen was showing, judged from view visibility.
     */
    private fun showInputInfoState() {
        clearCode()

        mailConfirmedButton.setVisibleAnimated(false)
        codeInputHeader.setVisibleAnimated(false)
        actionInProgress.setVisibleAnimated(false)

        button0.setVisibleAnimated(false)
        button1.setVisibleAnimated(false)
        button2.setVisibleAnimated(false)
        button3.setVisibleAnimated(false)
        button4.setVisibleAnimated(false)
        button5.setVisibleAnimated(false)
        button6.setVisibleAnimated(false)
        button7.setVisibleAnimated(false)
        button8.setVisibleAnimated(false)
        button9.setVisibleAnimated(false)
        buttonEnter.setVisibleAnimated(false)
        buttonBackSpace.setVisibleAnimated(false)

        codeInput0.setVisibleAnimated(false)
        codeInput1.setVisibleAnimated(false)
        codeInput2.setVisibleAnimated(false)
        codeInput3.setVisibleAnimated(false)

        codeInputError.setVisibleAnimated(false)
        nextRequestButton.setVisibleAnimated(false)
        codeNextRequest.setVisibleAnimated(false)

        profileImage.setVisibleAnimated(false)
        ratingView.setVisibleAnimated(false)
        shadowView.setVisibleAnimated(false)
        nameImageView.setVisibleAnimated(false)
        phoneImageView.setVisibleAnimated(false)
        mailImageView.setVisibleAnimated(false)
        bDayImageView.setVisibleAnimated(false)
        (profileNameTextInput.parent.parent as View).setVisibleAnimated(false)
        (profilePhoneTextInput.parent.parent as View).setVisibleAnimated(false)
        (profileMailTextInput.parent.parent as View).setVisibleAnimated(false)
        (profileBDayTextInput.parent.parent as View).setVisibleAnimated(false)
        updateProfile.setVisibleAnimated(false)

        when {
            // Coming from a mail screen: the sign-in views return only from the title's hide
            // callback.
            mailConfirmedTitle.visibility == VISIBLE -> {
                codeInputUnderline0.setVisibleAnimated(false)
                codeInputUnderline1.setVisibleAnimated(false)
                codeInputUnderline2.setVisibleAnimated(false)
                codeInputUnderline3.setVisibleAnimated(false)

                mailConfirmed.setVisibleAnimated(false)
                mailConfirmedTitle.setVisibleAnimated(false) {
                    (nameTextInput.parent.parent as View).setVisibleAnimated(true)
                    (phoneTextInput.parent.parent as View).setVisibleAnimated(true)
                    // mailTextInput's own visibility, set by showMailInput, decides whether its
                    // surrounding layout is shown or hidden.
                    if (mailTextInput.visibility == VISIBLE)
                        (mailTextInput.parent.parent as View).setVisibleAnimated(true)
                    else (mailTextInput.parent.parent as View).setVisibleAnimated(false)
                    startAuthButton.setVisibleAnimated(true)
                    acceptCheckBox.setVisibleAnimated(true)
                    webViewFrame.setVisibleAnimated(true)
                }
            }
            // Coming from the code screen: the sign-in views return from the last underline's hide
            // callback.
            codeInputUnderline0.visibility == VISIBLE -> {
                codeInputUnderline0.setVisibleAnimated(false)
                codeInputUnderline1.setVisibleAnimated(false)
                codeInputUnderline2.setVisibleAnimated(false)
                codeInputUnderline3.setVisibleAnimated(false) {
                    (nameTextInput.parent.parent as View).setVisibleAnimated(true)
                    (phoneTextInput.parent.parent as View).setVisibleAnimated(true)
                    if (mailTextInput.visibility == VISIBLE)
                        (mailTextInput.parent.parent as View).setVisibleAnimated(true)
                    else (mailTextInput.parent.parent as View).setVisibleAnimated(false)
                    startAuthButton.setVisibleAnimated(true)
                    acceptCheckBox.setVisibleAnimated(true)
                    webViewFrame.setVisibleAnimated(true)
                }
            }
            else -> {
                (nameTextInput.parent.parent as View).setVisibleAnimated(true)
                (phoneTextInput.parent.parent as View).setVisibleAnimated(true)
                if (mailTextInput.visibility == VISIBLE)
                    (mailTextInput.parent.parent as View).setVisibleAnimated(true)
                else (mailTextInput.parent.parent as View).setVisibleAnimated(false)
                startAuthButton.setVisibleAnimated(true)
                acceptCheckBox.setVisibleAnimated(true)
                webViewFrame.setVisibleAnimated(true)

                // No earlier screen detected: the fields appear at once and the underlines are
                // hidden at the same time.
                codeInputUnderline0.setVisibleAnimated(false)
                codeInputUnderline1.setVisibleAnimated(false)
                codeInputUnderline2.setVisibleAnimated(false)
                codeInputUnderline3.setVisibleAnimated(false)
            }
        }
    }

    /**
     * Small devices only: sets the view's top margin to small_margin. getDimension returns pixels,
     * truncated here by toInt.
     */
    private fun setSmallTopMargin(view: View) {
        if (DeviceUtils.isSmallDevice()) {
            val layoutParams = view.layoutParams
            val topMargin = resources.getDimension(R.dimen.small_margin).toInt()
            if (layoutParams != null) {
                (layoutParams as ViewGroup.MarginLayoutParams).topMargin = topMargin
                view.layoutParams = layoutParams
                view.requestLayout()
            }
        }
    }

    /**
     * Pads the code with spaces to CODE_SIZE so every cell gets written. Example: "27" becomes
     * '2', '7', ' ', ' ', so cells 2 and 3 show a blank. Characters past index 3 fall through the
     * when and are ignored. A null or empty code clears all four cells.
     */
    private fun updateCodeInputViews() {
        val currentCode = code
        if (currentCode != null && currentCode.isNotEmpty()) {
            val digits = currentCode.toCharArray().toMutableList()

            while (digits.size < CODE_SIZE) {
                digits.add(' ')
            }
            digits.forEachIndexed { index, c ->
                when (index) {
                    0 -> codeInput0.text = c.toString()
                    1 -> codeInput1.text = c.toString()
                    2 -> codeInput2.text = c.toString()
                    3 -> codeInput3.text = c.toString()
                }
            }
        } else {
            codeInput0.text = null
            codeInput1.text = null
            codeInput2.text = null
            codeInput3.text = null
        }
    }

    /**
     * Small devices only: zeroes the next-request button's top margin. The root is asked to
     * relayout even when the layoutParams are null.
     */
    private fun resetNextRequestMargin() {
        if (DeviceUtils.isSmallDevice()) {
            val layoutParams = nextRequestButton.layoutParams
            if (layoutParams != null) {
                (layoutParams as ViewGroup.MarginLayoutParams).topMargin = 0
                nextRequestButton.layoutParams = layoutParams
            }
            rootLayout.requestLayout()
        }
    }

    /**
     * Pins all four sides of the progress bar to the same sides of viewId with zero margins, which
     * centers the bar over that view.
     */
    private fun applyProgressConstraints(constraintSet: ConstraintSet, viewId: Int) {
        with(constraintSet) {
            connect(R.id.auth_view_user_info_load_progress, ConstraintSet.START, viewId, ConstraintSet.START, 0)
            connect(R.id.auth_view_user_info_load_progress, ConstraintSet.TOP, viewId, ConstraintSet.TOP, 0)
            connect(R.id.auth_view_user_info_load_progress, ConstraintSet.END, viewId, ConstraintSet.END, 0)
            connect(R.id.auth_view_user_info_load_progress, ConstraintSet.BOTTOM, viewId, ConstraintSet.BOTTOM, 0)
        }
    }

    /**
     * On larger devices takeIf returns null and run skips the whole block; the return value is not
     * used.
     */
    private fun applySmallDeviceSizes() = takeIf { DeviceUtils.isSmallDevice() }?.run {
        // Keypad text sizes are set in COMPLEX_UNIT_PX because getDimension has already converted
        // the dimension to pixels.
        val textSize = resources.getDimension(R.dimen.auth_code_keyboard_text_size_for_small_dev)

        button0.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        button1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        button2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        button3.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        button4.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        button5.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        button6.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        button7.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        button8.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        button9.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)

        // Each helper below checks isSmallDevice again on its own.
        setSmallUnderlineWidth(codeInputUnderline0)
        setSmallUnderlineWidth(codeInputUnderline1)
        setSmallUnderlineWidth(codeInputUnderline2)
        setSmallUnderlineWidth(codeInputUnderline3)
        setSmallTopMargin(codeInput0)
        setSmallTopMargin(codeInput1)
        setSmallTopMargin(codeInput2)
        setSmallTopMargin(codeInput3)
        resetNextRequestMargin()
    }

    /**
     * Unlike deleteLastDigit, this leaves buttonEnter in whatever state it was last given.
     */
    private fun clearCode() {
        code = null
        codeInput0.text = null
        codeInput1.text = null
        codeInput2.text = null
        codeInput3.text = null
    }

    /**
     * Builds the icon used only by setupTopBarWithAction, from one drawable and two color
     * resources passed to DrawableUtils.
     */
    private fun getActionIcon() = DrawableUtils.createActionIcon(
        R.drawable.ic_remove_user_data,
        R.color.auth_view_toolbar_action_color,
        R.color.track_item_disable_text_color
    )

    /**
     * Small devices only: narrows an underline to the small-device width in pixels.
     */
    private fun setSmallUnderlineWidth(view: View) {
        if (DeviceUtils.isSmallDevice()) {
            val width = resources.getDimension(R.dimen.auth_code_input_underline_width_small_dev).toInt()
            val layoutParams = view.layoutParams

            if (layoutParams != null) {
                layoutParams.width = width
                view.layoutParams = layoutParams
                view.requestLayout()
            }
        }
    }

    /**
     * The single entry point for screen changes: the caller sets displayState first, then calls
     * this. Several state methods choose their animation path from current view visibility, so the
     * result also depends on which screen was showing.
     */
    override fun updateViewForState() {
        when (displayState) {
            DisplayState.INPUT_INFO -> showInputInfoState()
            DisplayState.CHECK_MAIL -> showCheckMailState()
            DisplayState.MAIL_CONFIRMED -> showMailConfirmedState()
            DisplayState.PROFILE -> showProfileState()
            DisplayState.CHECK_CODE -> showCheckCodeState()
        }
    }

    /**
     * Builds the code one digit at a time. Example: with code "123", pressing 4 passes the length
     * check (3 < 4), makes code "1234", enables buttonEnter, updates the cells and emits "1234" on
     * codeSubject. A fifth press finds length 4 and is ignored.
     */
    private fun appendDigit(digit: String) {
        if (code == null) {
            code = ""
        }

        if (code!!.length < CODE_SIZE) {
            code += digit
            buttonEnter.isEnabled = code!!.length == CODE_SIZE
            updateCodeInputViews()

            if (code!!.length == CODE_SIZE) {
                // A code is emitted only when the length reaches CODE_SIZE here;
                // setConfirmationCode never emits.
                codeSubject.onNext(code ?: "")
            }
        }
    }

    private fun setupGlobalLayoutListener() {
        viewTreeObserver.addOnGlobalLayoutListener {
            // the keyboard counts as open when this view is much shorter than the screen
            val keypadVisible = ChatView.screenHeight - height > ChatView.keypadDetectionThreshold
            // While the view is not shown, the result is thrown away, so keyboardVisible keeps its
            // last value and the update button is left alone.
            if (!isShown) {
                return@addOnGlobalLayoutListener
            }

            setUpdateProfileVisibility(keypadVisible)
            keyboardVisible = keypadVisible
        }
    }

    /**
     * Each digit button passes its own digit to appendDigit, and backspace calls deleteLastDigit.
     * The enter button's click is installed separately by showEnterButton.
     */
    private fun setupKeyboardListeners() {
        button0.setOnClickListener { appendDigit("0") }
        button1.setOnClickListener { appendDigit("1") }
        button2.setOnClickListener { appendDigit("2") }
        button3.setOnClickListener { appendDigit("3") }
        button4.setOnClickListener { appendDigit("4") }
        button5.setOnClickListener { appendDigit("5") }
        button6.setOnClickListener { appendDigit("6") }
        button7.setOnClickListener { appendDigit("7") }
        button8.setOnClickListener { appendDigit("8") }
        button9.setOnClickListener { appendDigit("9") }
        buttonBackSpace.setOnClickListener { deleteLastDigit() }
    }

    /**
     * Copies the root's current constraints, re-anchors only the progress bar for the mode and
     * applies the set back, so other views keep their constraints. CLIENT_INFO and NONE center the
     * bar on the root; every other mode centers it over the button tied to that action.
     */
    private fun setProgressAnchor(mode: ProgressBarMode) {
        val constraintSet = ConstraintSet()
        with(constraintSet) {
            clone(rootLayout)

            when (mode) {
                ProgressBarMode.CLIENT_INFO, ProgressBarMode.NONE -> applyProgressConstraints(this, R.id.root)
                ProgressBarMode.START_AUTH -> applyProgressConstraints(this, R.id.auth_view_start_auth)
                ProgressBarMode.NEXT_REQUEST -> applyProgressConstraints(this, R.id.auth_view_end_auth)
                ProgressBarMode.PROFILE_UPDATE -> applyProgressConstraints(this, R.id.auth_view_update_profile)
                ProgressBarMode.MAIL_CONFIRMED -> applyProgressConstraints(this, R.id.auth_view_mail_confirmed_button)
            }

            applyTo(rootLayout)
            rootLayout.requestLayout()
        }
    }

    /**
     * Without a mask, input goes into a single slot. With a mask, the helper's target character is
     * swapped for its replacement before the string is parsed into phone slots. createTerminated
     * builds a mask that stops taking input once its slots are full.
     */
    private fun applyPhoneMask(
        editText: TextInputEditText,
        mask: String?
    ) {
        val slots = if (mask == null) {
            PredefinedSlots.SINGLE_SLOT
        } else {
            val finalMask = mask.replace(
                PhoneNumbersHelper.PHONE_MASK_SLOT_TARGET.toString(),
                PhoneNumbersHelper.PHONE_MASK_SLOT_REPLACEMENT.toString())
            PhoneNumberUnderscoreSlotsParser().parseSlots(finalMask)
        }

        // A new MaskFormatWatcher is attached to the edit text on every call.
        MaskFormatWatcher(MaskImpl.createTerminated(slots)).installOn(editText)
    }

    private fun initViews() {
        // The layout is inflated without attaching and then added, so its root becomes a child of
        // this view.
        val view = LayoutInflater.from(context).inflate(R.layout.layout_auth_view, this, false)
        addView(view)

        // Binding has to follow addView, because ButterKnife looks the ids up inside this view's
        // hierarchy. The listener setup below needs the bound fields.
        ButterKnife.bind(this)

        setupKeyboardListeners()
        setupGlobalLayoutListener()
        showCodeError()
    }

    override fun setStartAuthEnabled(active: Boolean) {
        startAuthButton.isEnabled = active
    }

    /**
     * Shows the caller's drawable and click handler, then loads the field icons and registers the
     * layout listener.
     */
    override fun showProfileDrawable(drawable: Drawable?, clickHandler: () -> Unit) {
        profileImage.setImageDrawable(drawable)

        profileImage.setOnClickListener {
            clickHandler()
        }

        setFieldIcons()
        setupLayoutListener()
    }

    /**
     * Ignored outside INPUT_INFO, so a late call does not show the checkbox on another screen. It
     * also re-enables a checkbox disabled by showPrivacyPolicyLoadError.
     */
    override fun showAcceptCheckBox() {
        if (displayState == DisplayState.INPUT_INFO) {
            acceptCheckBox.visibility = VISIBLE
            acceptCheckBox.isEnabled = true
        }
    }

    override fun showProfileNameInput(name: String?, clickHandler: (String) -> Unit) {
        (profileNameTextInput.parent.parent as TextInputLayout).hint = context.getString(R.string.auth_view_name_hint)
        // The text is set before the validator is installed. On the first call the new watcher
        // does not see this text; on later calls the previous call's watcher is still attached
        // during setText. showNameInput, showMailInput, showProfileMailInput and showPhoneInput
        // follow the same order.
        profileNameTextInput.setText(name)
        addValidatorWatcher(profileNameTextInput, clickHandler)
    }

    override fun showNextRequestButton(
        textResourceId: Int,
        activate: Boolean,
        clickHandler: () -> Unit
    ) {
        // The button is left INVISIBLE with its label, enabled state and handler ready. In the
        // code state, updateCodeErrorState later sets its visibility and enabled state.
        nextRequestButton.setText(textResourceId)
        nextRequestButton.visibility = INVISIBLE
        nextRequestButton.isEnabled = activate
        nextRequestButton.setOnClickListener { clickHandler() }
    }

    /**
     * Passing visible as false makes the field GONE, which showProfileState reads to leave out the
     * whole mail row and its icon.
     */
    override fun showProfileMailInput(mail: String?, visible: Boolean, clickHandler: (String) -> Unit) {
        (profileMailTextInput.parent.parent as TextInputLayout).hint = context.getString(R.string.auth_view_email_hint)
        profileMailTextInput.setText(mail)
        profileMailTextInput.visibility = if (visible) VISIBLE else GONE
        addValidatorWatcher(profileMailTextInput, clickHandler)
    }

    /**
     * Codes reach this subject only from appendDigit, when the fourth digit is typed.
     */
    override fun getCodeSubject() = codeSubject

    /**
     * The enter button starts disabled, and appendDigit and deleteLastDigit enable it only at
     * CODE_SIZE digits. A click passes the current code, or an empty string when none was typed.
     */
    override fun showEnterButton(clickHandler: (String) -> Unit, image: Drawable) {
        buttonEnter.setImageDrawable(image)
        buttonEnter.isEnabled = false

        buttonEnter.setOnClickListener {
            clickHandler(code ?: "")
        }
    }

    /**
     * If the checkbox was checked, unchecking fires its change listener, so the handler from
     * showPrivacyPolicyCheckbox receives false. The checkbox stays disabled until
     * showAcceptCheckBox runs in INPUT_INFO, and the start button until setStartAuthEnabled or
     * setStartAuthProgressState enables it.
     */
    override fun showPrivacyPolicyLoadError() {
        Toast.makeText(context, R.string.auth_view_privacy_policy_load_error, Toast.LENGTH_SHORT).show()
        acceptCheckBox.visibility = VISIBLE
        acceptCheckBox.isChecked = false
        acceptCheckBox.isEnabled = false
        startAuthButton.isEnabled = false
    }

    /**
     * Sets only the label, enabled state and handler. Visibility is handled by the state methods,
     * setUpdateProfileVisibility and setProfileUpdateProgressState.
     */
    override fun showUpdateProfileButton(textResourceId: Int, activate: Boolean, clickHandler: () -> Unit) {
        updateProfile.text = context.getText(textResourceId)
        updateProfile.isEnabled = activate
        updateProfile.setOnClickListener { clickHandler() }
    }

    /**
     * A null or empty rating clears both the text and the leading icon, so no bare icon is left.
     */
    override fun showRating(rating: String?) {
        if (rating != null && rating.isNotEmpty()) {
            ratingView.text = rating
            ratingView.setCompoundDrawablesWithIntrinsicBounds(DrawableUtils.getIconDrawable(R.drawable.icon_rating_empty), null, null, null)
        } else {
            ratingView.text = null
            ratingView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        }
    }

    /**
     * Keeps the bar for setTopBarTitle. A titleResourceId of 0 leaves the title unchanged, and
     * refresh runs last, after every setting.
     */
    override fun setupTopBar(topBar: TopBarView, titleResourceId: Int, backAction: Callback?) {
        this.topBar = topBar
        topBar.setShouldShowTitle(true)
        if (titleResourceId != 0) {
            topBar.setTitle(topBar.context.getString(titleResourceId))
        }
        topBar.reset()
        topBar.setBackgroundType(TopBarColor.WHITE)
        topBar.setBackBackgroundType(TopBarColor.WHITE)
        topBar.setClickListener { backAction?.call() }
        topBar.setButtonsVisible(true, false)

        topBar.refresh()
    }

    /**
     * Same setup as setupTopBar, plus an action button built by getActionIcon and wired to
     * actionListener.
     */
    override fun setupTopBarWithAction(
        topBar: TopBarView,
        titleResourceId: Int,
        backAction: Callback?,
        actionListener: TopBarView.TopBarActionListener?
    ) {
        this.topBar = topBar
        topBar.setShouldShowTitle(true)

        if (titleResourceId != 0) {
            topBar.setTitle(topBar.context.getString(titleResourceId))
        }

        topBar.reset()
        topBar.setBackgroundType(TopBarColor.WHITE)
        topBar.setBackBackgroundType(TopBarColor.WHITE)
        topBar.setClickListener { backAction?.call() }
        topBar.setButtonsVisible(true, false)
        topBar.setActionButton(getActionIcon(), actionListener)

        topBar.refresh()
    }

    /**
     * When the field is empty and gains focus, it is filled with userPhoneFormat, and that text
     * also passes through the mask. The mask is installed before setText, so the initial phone is
     * formatted by it. Each call replaces the focus listener.
     */
    override fun showPhoneInput(
        phone: String?,
        imeOptions: Int,
        mask: String,
        clickHandler: (String) -> Unit,
        userPhoneFormat: String
    ) {
        (phoneTextInput.parent.parent as TextInputLayout).hint = context.getString(R.string.auth_view_phone_hint)
        phoneTextInput.imeOptions = imeOptions

        phoneTextInput.setOnFocusChangeListener { _, hasFocus ->
            val text = phoneTextInput.text
            if (text != null && text.isEmpty() && hasFocus) {
                phoneTextInput.setText(userPhoneFormat)
            }
        }

        applyPhoneMask(phoneTextInput, mask)
        phoneTextInput.setText(phone)
        addValidatorWatcher(phoneTextInput, clickHandler)
    }

    override fun showMailInput(mail: String?, visible: Boolean, clickHandler: (String) -> Unit) {
        (mailTextInput.parent.parent as TextInputLayout).hint = context.getString(R.string.auth_view_email_hint)
        mailTextInput.setText(mail)
        mailTextInput.visibility = if (visible) VISIBLE else GONE
        addValidatorWatcher(mailTextInput, clickHandler)
    }

    override fun showPrivacyPolicyCheckbox(clickHandler: (Boolean) -> Unit) {
        acceptCheckBox.text = context.getText(R.string.privacy_policy_title)

        acceptCheckBox.setOnCheckedChangeListener { _, isChecked ->
            clickHandler(isChecked)
        }
    }

    override fun showStartAuthButton(textResourceId: Int, clickHandler: () -> Unit) {
        startAuthButton.setText(textResourceId)
        startAuthButton.setOnClickListener { clickHandler() }
    }

    /**
     * For the profile phone, the mask and validator are installed only on the first call, tracked
     * by phoneMaskApplied. Later calls update just the hint, ime options and text, and the first
     * call's clickHandler stays in use.
     */
    override fun showProfilePhoneInput(
        phone: String?,
        imeOptions: Int,
        mask: String,
        clickHandler: (String) -> Unit
    ) {
        (profilePhoneTextInput.parent.parent as TextInputLayout).hint = context.getString(R.string.auth_view_phone_hint)
        profilePhoneTextInput.imeOptions = imeOptions

        if (!phoneMaskApplied) {
            applyPhoneMask(profilePhoneTextInput, mask)
        }

        profilePhoneTextInput.setText(phone)

        if (!phoneMaskApplied) {
            phoneMaskApplied = true
            addValidatorWatcher(profilePhoneTextInput, clickHandler)
        }
    }

    override fun markProfileInfoReceived() {
        profileInfoReceived = true
    }

    /**
     * Focus no longer opens the soft keyboard. Instead each ACTION_DOWN calls clickHandler, and
     * the touch listener calls performClick on every event and returns its result.
     */
    override fun showBirthdayInput(text: String?, clickHandler: () -> Unit) {
        (profileBDayTextInput.parent.parent as TextInputLayout).hint = context.getString(R.string.auth_view_b_day_hint)
        profileBDayTextInput.setText(text)
        profileBDayTextInput.showSoftInputOnFocus = false
        profileBDayTextInput.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                clickHandler()
            }
            v.performClick()
        }

        val paddingLeft = profileBDayTextInput.paddingLeft
        val paddingTop = profileBDayTextInput.compoundPaddingTop
        val paddingRight = profileBDayTextInput.paddingRight
        // Bottom padding is smallest_margin when a date is shown, and normal_margin when the text
        // is null or empty.
        val resourceId = if ((text ?: "").isNotEmpty()) R.dimen.smallest_margin else R.dimen.normal_margin
        profileBDayTextInput.setPadding(paddingLeft, paddingTop, paddingRight, resources.getDimension(resourceId).toInt())
    }

    /**
     * Unlike showProfileDrawable, this leaves the field icons alone.
     */
    override fun showProfileBitmap(bitmap: Bitmap?, clickHandler: () -> Unit) {
        profileImage.setImageBitmap(bitmap)
        profileImage.setOnClickListener { clickHandler() }
        setupLayoutListener()
    }

    /**
     * Works only while the image holds a BitmapDrawable, as setImageBitmap in showProfileBitmap
     * produces. With any other drawable type, or none, the cast throws.
     */
    override fun getProfileImage(): Bitmap {
        profileImage.invalidate()
        val drawable = profileImage.drawable
        return (drawable as BitmapDrawable).bitmap
    }

    override fun showDefaultProfileImage() {
        val tintedDrawable = DrawableUtils.getTintedDrawable(
            R.drawable.ic_user_profile,
            R.color.auth_view_user_profile_icon_color
        )
        profileImage.setImageDrawable(tintedDrawable)
    }

    /**
     * The fragment goes into the auth_view_privacy_content frame. With a context that is not an
     * AppCompatActivity, nothing is shown and no error is raised. commit is asynchronous, so the
     * fragment attaches on a later pass.
     */
    override fun showPrivacyPolicy() {
        val privacyPolicyFragment = PrivacyPolicyFragment()
        privacyPolicyFragment.setListener(this)

        if (context is AppCompatActivity) {
            val supportFragmentManager = (context as AppCompatActivity).supportFragmentManager
            supportFragmentManager.beginTransaction().apply {
                replace(R.id.auth_view_privacy_content, privacyPolicyFragment)
                commit()
            }
        }
    }

    /**
     * The anchor is applied before the visibility change, so the bar appears already in place.
     * Passing visible as false makes it GONE rather than INVISIBLE.
     */
    override fun showProgress(visible: Boolean, mode: ProgressBarMode) {
        setProgressAnchor(mode)
        actionInProgress.visibility = if (visible) VISIBLE else GONE
    }

    /**
     * Empty because all layout work happens in initViews during construction.
     */
    override fun setupLayout() {}

    override fun showNameInput(name: String?, clickHandler: (String) -> Unit) {
        (nameTextInput.parent.parent as TextInputLayout).hint = context.getString(R.string.auth_view_name_hint)
        nameTextInput.setText(name)
        addValidatorWatcher(nameTextInput, clickHandler)
    }

    /**
     * Called only from showProfileDrawable, so these icons are not loaded at construction.
     */
    private fun setFieldIcons() {
        nameImageView.setImageResource(R.drawable.ic_auth_view_user_name)
        phoneImageView.setImageResource(R.drawable.ic_auth_view_user_phone)
        mailImageView.setImageResource(R.drawable.ic_auth_view_user_mail)
        bDayImageView.setImageResource(R.drawable.ic_auth_view_user_b_day)
    }

    /**
     * Hides the soft input from whichever of the three sign-in fields has focus. If none of them
     * has it, which includes a focused profile field, it hides from this view instead.
     */
    override fun hideKeyboard() {
        val editText = when {
            nameTextInput.hasFocus() -> nameTextInput
            phoneTextInput.hasFocus() -> phoneTextInput
            mailTextInput.hasFocus() -> mailTextInput
            else -> {
                hideSoftInput(this)
                return
            }
        }

        hideSoftInput(editText)
    }

    /**
     * Enabling does not turn buttonEnter back on, since that stays tied to the code length;
     * disabling also disables it. Example: with enabled false, backspace and enter drop to alpha
     * 0.65, while the digit buttons only change their enabled state.
     */
    override fun setCodeInputButtonsState(enabled: Boolean) {
        button0.isEnabled = enabled
        button1.isEnabled = enabled
        button2.isEnabled = enabled
        button3.isEnabled = enabled
        button4.isEnabled = enabled
        button5.isEnabled = enabled
        button6.isEnabled = enabled
        button7.isEnabled = enabled
        button8.isEnabled = enabled
        button9.isEnabled = enabled
        buttonBackSpace.isEnabled = enabled

        if (!enabled) {
            buttonEnter.isEnabled = false
        }

        buttonBackSpace.alpha = if (enabled) 1f else 0.65f
        buttonEnter.alpha = if (enabled) 1f else 0.65f
    }

    /**
     * Acts only in CHECK_CODE. showError restarts the blink from count 0 with the text fully
     * transparent, and false hides the text at once. Outside CHECK_CODE the next-request button is
     * removed from layout with GONE.
     */
    override fun updateCodeErrorState(showError: Boolean, activateButton: Boolean) {
        if (displayState == DisplayState.CHECK_CODE) {
            if (showError) {
                codeErrorShown = false
                codeErrorCount = 0
                codeInputError.alpha = 0f
                codeInputError.visibility = VISIBLE
                animateCodeError()
                nextRequestButton.visibility = visibility
                nextRequestButton.isEnabled = activateButton
            } else {
                codeInputError.visibility = INVISIBLE
            }
        } else {
            nextRequestButton.visibility = GONE
        }
    }

    /**
     * Writes the code straight into the cells. It does not update buttonEnter or emit on
     * codeSubject.
     */
    override fun setConfirmationCode(code: String?) {
        this.code = code
        updateCodeInputViews()
    }

    /**
     * A null message hides the header but keeps its space, while any non-null text, even an empty
     * one, makes it VISIBLE. This visibility also steers showProfileState.
     */
    override fun setCodeSendMessage(message: String?) {
        codeInputHeader.text = message
        codeInputHeader.visibility = if (message != null) VISIBLE else INVISIBLE
    }

    override fun setNextRequestProgressState(inProgres: Boolean) {
        nextRequestButton.isEnabled = inProgres
    }

    override fun setProfileUpdateProgressState(inProgres: Boolean) {
        hideKeyboard()

        if (inProgres) {
            // updateProfileAvailable is read by setUpdateProfileVisibility, so opening or closing
            // the keyboard cannot reveal the button while the update runs. INVISIBLE keeps the
            // button's space in the layout, unlike GONE.
            updateProfileAvailable = false
            updateProfile.visibility = INVISIBLE
            updateProfile.isEnabled = false
        } else {
            // Ending the request restores availability and shows the button even while the
            // keyboard is open. A later layout callback in PROFILE can then set it to GONE through
            // setUpdateProfileVisibility.
            updateProfileAvailable = true
            updateProfile.visibility = VISIBLE
            updateProfile.isEnabled = true
        }
    }

    /**
     * Same pattern as the profile update without the availability flag: INVISIBLE keeps the start
     * button's slot, where the START_AUTH progress bar is centered.
     */
    override fun setStartAuthProgressState(inProgres: Boolean) {
        hideKeyboard()

        if (inProgres) {
            startAuthButton.visibility = INVISIBLE
            startAuthButton.isEnabled = false
        } else {
            startAuthButton.visibility = VISIBLE
            startAuthButton.isEnabled = true
        }
    }

    override fun setMailConfirmedButtonState(inProgress: Boolean) {
        mailConfirmedButton.isEnabled = inProgress
    }

    override fun setUpdateProfileButtonState(inProgres: Boolean) {
        updateProfile.isEnabled = inProgres
    }

    override fun showMailConfirmedButton(textResourceId: Int, activate: Boolean, clickHandler: () -> Unit) {
        mailConfirmedButton.setText(textResourceId)
        mailConfirmedButton.isEnabled = activate
        mailConfirmedButton.setOnClickListener { clickHandler() }
    }

    override fun showMailConfirmedTitleText(text: String?) {
        mailConfirmedTitle.text = text
    }

    /**
     * Acts only in CHECK_CODE, where null or empty text leaves the label INVISIBLE and keeps its
     * place. In every other state the label is GONE.
     */
    override fun setTimeToNextRequest(timeToNextRequest: String?) {
        if (displayState == DisplayState.CHECK_CODE) {
            codeNextRequest.text = timeToNextRequest
            codeNextRequest.visibility = if (timeToNextRequest.isNullOrEmpty()) INVISIBLE else VISIBLE
        } else {
            codeNextRequest.visibility = GONE
        }
    }

    /**
     * Does nothing until setupTopBar or setupTopBarWithAction has stored a bar.
     */
    override fun setTopBarTitle(title: String) {
        topBar?.let { topBar ->
            topBar.setTitle(title)
            topBar.refresh()
        }
    }

    @Keep
    enum class ProgressBarMode {
        CLIENT_INFO, START_AUTH, NEXT_REQUEST, PROFILE_UPDATE, MAIL_CONFIRMED, NONE
    }

    /**
     * The five screens updateViewForState can show, each mapped to one show*State method.
     */
    @Keep
    enum class DisplayState {
        INPUT_INFO, CHECK_MAIL, MAIL_CONFIRMED, CHECK_CODE, PROFILE
    }

}
