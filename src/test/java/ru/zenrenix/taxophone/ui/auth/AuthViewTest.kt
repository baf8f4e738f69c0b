/*
 * Robolectric tests that start the real launcher activity and drive its AuthView through the
 * AuthScreen methods, checking visibility, text, enabled state, callbacks and the emitted code.
 * Each test gets a fresh activity from start(), which takes the top bar and the auth view out of
 * the content layout by position, so they rely on the child order set in MainActivity. Most checks
 * first run the main looper with idle(), so that fades and delayed tasks finish before the
 * asserts.
 */
package ru.zenrenix.taxophone.ui.auth

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.zenrenix.taxophone.MainActivity
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.presentation.fragments.PrivacyPolicyFragment
import ru.zenrenix.taxophone.ui.auth.AuthView.DisplayState
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import java.time.Duration

/**
 * Each job of the auth screen, run from the launcher activity as the app joins its classes.
 */
@RunWith(RobolectricTestRunner::class)
class AuthViewTest {

    /**
     * The same '#'-slot form as the app's masks; ten typed digits fill it to "+7 (916) 123-45-67".
     */
    private val mask = "+7 (###) ###-##-##"
    private lateinit var activity: MainActivity
    private lateinit var topBar: TopBarView
    private lateinit var view: AuthView

    @Before
    fun start() {
        // setup() takes the activity through create, start, resume and visible, so onCreate has
        // built the screen.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // android.R.id.content holds the LinearLayout from setContentView; child 0 is the top bar
        // and child 1 the auth view, in the order they were added.
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        topBar = content.getChildAt(0) as TopBarView
        view = content.getChildAt(1) as AuthView
        // Lets the fades and posted work from start-up finish before any test runs.
        idle()
    }

    /**
     * Advances the paused main looper by the given time, 2 s by default, well past the 200 ms
     * fades.
     */
    private fun idle(millis: Long = 2000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Switches screens the way a presenter would: set the state, apply it, then let the fades
     * finish.
     */
    private fun show(state: DisplayState) {
        view.displayState = state
        view.updateViewForState()
        idle()
    }

    /**
     * A TextInputLayout wraps its input in an inner frame, so the row that shows and hides as one
     * is two parents up.
     */
    private fun row(input: View) = input.parent.parent as View

    private fun visible(vararg views: View) = views.forEach { assertEquals(View.VISIBLE, it.visibility) }

    private fun gone(vararg views: View) = views.forEach { assertEquals(View.GONE, it.visibility) }

    private fun text(textView: TextView) = textView.text.toString()

    private fun dimen(id: Int) = activity.resources.getDimension(id)

    /**
     * Reads the shadow input-method manager's record of whether the soft keyboard is showing.
     */
    private val keyboardShown
        get() = shadowOf(activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).isSoftInputVisible

    /**
     * An empty box reads as a space, so three typed digits join to "123 ".
     */
    private fun codeBoxes() = listOf(view.codeInput0, view.codeInput1, view.codeInput2, view.codeInput3).joinToString("") { text(it) }

    /**
     * The fragment's root view is the WebView, because onCreateView returns it directly.
     */
    private fun webView() =
        activity.supportFragmentManager.findFragmentById(R.id.auth_view_privacy_content)!!.view as WebView

    /** Sets the view's height as a soft keyboard would, then lets the layout listeners run. */
    private fun layoutHeight(height: Int) {
        view.layout(0, 0, view.width, height)
        // The global layout event is sent by hand, so the layout listeners see the new height at
        // once.
        view.viewTreeObserver.dispatchOnGlobalLayout()
    }

    @Test
    fun startShowsTopBarAndContactScreenWithPolicy() {
        // At start the contact rows, the policy with its checkbox, the start button and the back
        // button show; the code, profile, mail and progress parts are gone, and the bar has no
        // action button.
        visible(row(view.nameTextInput), row(view.phoneTextInput), row(view.mailTextInput),
            view.acceptCheckBox, view.webViewFrame, view.startAuthButton, topBar.backButton)
        gone(view.button0, view.codeInput3, view.codeInputHeader, view.profileImage, view.mailConfirmedTitle,
            view.updateProfile, view.actionInProgress, topBar.actionButton)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.auth_view_privacy_content) is PrivacyPolicyFragment)
        // The fragment's WebView was asked to load the policy address.
        assertEquals(activity.getString(R.string.privacy_policy_url), shadowOf(webView()).lastLoadedUrl)
    }

    @Test
    fun contactFieldsFillAndReportEdits() {
        val names = mutableListOf<String>()
        val phones = mutableListOf<String>()
        val mails = mutableListOf<String>()
        // Each handler appends to a list, so every reported edit can be checked in order.
        view.showNameInput("Ivan") { names += it }
        view.showPhoneInput(null, EditorInfo.IME_ACTION_NEXT, mask, { phones += it }, "+7 ")
        view.showMailInput("ivan@example.com", false) { mails += it }
        assertEquals("Ivan", text(view.nameTextInput))
        assertEquals("ivan@example.com", text(view.mailTextInput))
        assertEquals(EditorInfo.IME_ACTION_NEXT, view.phoneTextInput.imeOptions)
        assertEquals(activity.getString(R.string.auth_view_phone_hint), (row(view.phoneTextInput) as TextInputLayout).hint)

        // setText reports through the handlers, while the prefilled values from the show calls did
        // not, since the lists hold only the new text.
        view.nameTextInput.setText("Petr")
        view.mailTextInput.setText("petr@example.com")
        assertEquals(listOf("Petr"), names)
        assertEquals(listOf("petr@example.com"), mails)

        // Focusing the empty phone field puts the user format prefix into it.
        view.phoneTextInput.requestFocus()
        assertTrue(text(view.phoneTextInput).startsWith("+7"))
        "9161234567".forEach { view.phoneTextInput.text!!.append(it.toString()) }
        // Digits appended one at a time land in the mask slots, and the handler gets the formatted
        // text.
        assertEquals("+7 (916) 123-45-67", text(view.phoneTextInput))
        assertEquals("+7 (916) 123-45-67", phones.last())

        // With visible passed as false to showMailInput, the mail row is gone once the state is
        // applied.
        show(DisplayState.INPUT_INFO)
        gone(row(view.mailTextInput))
        visible(row(view.nameTextInput), row(view.phoneTextInput))
    }

    @Test
    fun privacyPolicyLoadEnablesCheckboxAndErrorDisablesStart() {
        val webView = webView()
        // The test plays the WebView's client by hand rather than loading a page.
        val client = shadowOf(webView).webViewClient
        val url = activity.getString(R.string.privacy_policy_url)
        val checks = mutableListOf<Boolean>()
        view.showPrivacyPolicyCheckbox { checks += it }
        assertEquals(activity.getString(R.string.privacy_policy_title), text(view.acceptCheckBox))

        // Disabled first, so the test can see whether a finished page turns the checkbox on.
        view.acceptCheckBox.isEnabled = false
        // In the code-check state a finished page leaves the checkbox disabled; back in the input
        // state, the same event enables it.
        view.displayState = DisplayState.CHECK_CODE
        client.onPageFinished(webView, url)
        assertFalse(view.acceptCheckBox.isEnabled)
        view.displayState = DisplayState.INPUT_INFO
        client.onPageFinished(webView, url)
        assertTrue(view.acceptCheckBox.isEnabled)
        // A click on the unchecked box reports true.
        view.acceptCheckBox.performClick()
        assertEquals(listOf(true), checks)

        // A main-frame request, so the fragment's client records the failure.
        val request = object : WebResourceRequest {
            override fun getUrl() = android.net.Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        client.onReceivedError(webView, request, object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "host not found"
        })
        // The page still finishes after the error, and the client's failure flag keeps it from
        // enabling the checkbox.
        client.onPageFinished(webView, url)
        // The load error reaches the user as a toast with the error string.
        assertEquals(activity.getString(R.string.auth_view_privacy_policy_load_error), ShadowToast.getTextOfLatestToast())
        // After the error the checkbox is visible but unchecked and disabled, and start is
        // disabled, so the user cannot go on.
        visible(view.acceptCheckBox)
        assertFalse(view.acceptCheckBox.isChecked)
        assertFalse(view.acceptCheckBox.isEnabled)
        assertFalse(view.startAuthButton.isEnabled)
    }

    @Test
    fun startButtonAndProgress() {
        var starts = 0
        // Any string resource serves as the button text here.
        view.showStartAuthButton(R.string.auth_view_name_hint) { starts++ }
        assertEquals(activity.getString(R.string.auth_view_name_hint), text(view.startAuthButton))
        view.startAuthButton.performClick()
        assertEquals(1, starts)
        view.setStartAuthEnabled(false)
        assertFalse(view.startAuthButton.isEnabled)
        // In progress the button is INVISIBLE rather than GONE, and disabled; ending progress
        // shows and enables it again, overriding the earlier setStartAuthEnabled(false).
        view.setStartAuthProgressState(true)
        assertEquals(View.INVISIBLE, view.startAuthButton.visibility)
        assertFalse(view.startAuthButton.isEnabled)
        view.setStartAuthProgressState(false)
        visible(view.startAuthButton)
        assertTrue(view.startAuthButton.isEnabled)

        // Each mode centres the spinner on its control by tying all four sides to it; CLIENT_INFO
        // ties it to the root.
        mapOf(AuthView.ProgressBarMode.START_AUTH to R.id.auth_view_start_auth,
            AuthView.ProgressBarMode.NEXT_REQUEST to R.id.auth_view_end_auth,
            AuthView.ProgressBarMode.PROFILE_UPDATE to R.id.auth_view_update_profile,
            AuthView.ProgressBarMode.MAIL_CONFIRMED to R.id.auth_view_mail_confirmed_button,
            AuthView.ProgressBarMode.CLIENT_INFO to R.id.root
        ).forEach { (mode, anchor) ->
            view.showProgress(true, mode)
            visible(view.actionInProgress)
            val params = view.actionInProgress.layoutParams as ConstraintLayout.LayoutParams
            assertEquals(listOf(anchor, anchor, anchor, anchor),
                listOf(params.topToTop, params.bottomToBottom, params.startToStart, params.endToEnd))
        }
        view.showProgress(false, AuthView.ProgressBarMode.NONE)
        gone(view.actionInProgress)
    }

    @Test
    fun codeEntryFillsBoxesAndEmitsCode() {
        // The code state shows the four boxes, their underlines, the keypad and its shadow, and
        // hides the contact parts and the error.
        show(DisplayState.CHECK_CODE)
        visible(view.codeInput0, view.codeInput3, view.codeInputUnderline3, view.button0, view.button9,
            view.buttonBackSpace, view.buttonEnter, view.keyboardShadowView)
        gone(row(view.nameTextInput), view.startAuthButton, view.webViewFrame, view.codeInputError)
        view.setCodeSendMessage("Code sent")
        assertEquals("Code sent", text(view.codeInputHeader))
        visible(view.codeInputHeader)
        // A null message leaves the header INVISIBLE, so the space it takes stays in the layout.
        view.setCodeSendMessage(null)
        assertEquals(View.INVISIBLE, view.codeInputHeader.visibility)

        val emitted = mutableListOf<String>()
        val entered = mutableListOf<String>()
        // Subscribed before typing, since a PublishSubject hands out only later items.
        view.getCodeSubject().subscribe { emitted += it }
        view.showEnterButton({ entered += it }, ColorDrawable())
        // Three digits fill the first three boxes; Enter stays disabled until all four boxes are
        // filled.
        listOf(view.button1, view.button2, view.button3).forEach { it.performClick() }
        assertEquals("123 ", codeBoxes())
        assertFalse(view.buttonEnter.isEnabled)
        // The fifth press is dropped because all boxes are full, and the complete code is emitted
        // without pressing Enter.
        view.button4.performClick()
        view.button5.performClick()
        assertEquals("1234", codeBoxes())
        assertEquals(listOf("1234"), emitted)
        assertTrue(view.buttonEnter.isEnabled)
        // Backspace clears the last box and disables Enter again.
        view.buttonBackSpace.performClick()
        assertEquals("123 ", codeBoxes())
        assertFalse(view.buttonEnter.isEnabled)
        view.button0.performClick()
        view.buttonEnter.performClick()
        // "1230" is emitted once, although the box was filled and Enter pressed; Enter also hands
        // it to its own handler.
        assertEquals(listOf("1234", "1230"), emitted)
        assertEquals(listOf("1230"), entered)

        view.setConfirmationCode("5678")
        assertEquals("5678", codeBoxes())
        // false disables the digits, backspace and Enter together.
        view.setCodeInputButtonsState(false)
        assertFalse(view.button7.isEnabled || view.buttonBackSpace.isEnabled || view.buttonEnter.isEnabled)
    }

    @Test
    fun codeErrorBlinksAndResendShows() {
        show(DisplayState.CHECK_CODE)
        var resends = 0
        view.showNextRequestButton(R.string.auth_view_name_hint, false) { resends++ }
        // A resend button shown as inactive is INVISIBLE.
        assertEquals(View.INVISIBLE, view.nextRequestButton.visibility)
        // The error shows its text next to the enabled resend button; after idle the error text
        // has hidden itself again.
        view.updateCodeErrorState(true, true)
        visible(view.codeInputError, view.nextRequestButton)
        assertEquals(activity.getString(R.string.auth_view_code_input_error), text(view.codeInputError))
        assertTrue(view.nextRequestButton.isEnabled)
        idle()
        assertEquals(View.INVISIBLE, view.codeInputError.visibility)
        view.nextRequestButton.performClick()
        assertEquals(1, resends)
        // Unlike the start button, ending next-request progress does not enable the button again.
        view.setNextRequestProgressState(false)
        assertFalse(view.nextRequestButton.isEnabled)

        view.setTimeToNextRequest("0:30")
        assertEquals("0:30", text(view.codeNextRequest))
        visible(view.codeNextRequest)
        // An empty time leaves the countdown INVISIBLE.
        view.setTimeToNextRequest("")
        assertEquals(View.INVISIBLE, view.codeNextRequest.visibility)

        // Outside the code state these calls keep the resend button and the countdown gone and the
        // error hidden, although updateViewForState is never called; displayState alone decides.
        view.displayState = DisplayState.INPUT_INFO
        view.updateCodeErrorState(true, true)
        view.setTimeToNextRequest("0:10")
        gone(view.nextRequestButton, view.codeNextRequest)
        assertEquals(View.INVISIBLE, view.codeInputError.visibility)
    }

    @Test
    fun mailConfirmationStates() {
        var confirms = 0
        // Texts and handlers can be set before either mail state is shown.
        view.showMailConfirmedTitleText("Check your mail")
        view.showMailConfirmedButton(R.string.auth_view_email_hint, false) { confirms++ }
        assertEquals("Check your mail", text(view.mailConfirmedTitle))
        assertEquals(activity.getString(R.string.auth_view_email_hint), text(view.mailConfirmedButton))
        assertFalse(view.mailConfirmedButton.isEnabled)
        view.setMailConfirmedButtonState(true)
        // performClick calls the listener even on a disabled view, so this checks the handler
        // rather than the enabled state.
        view.mailConfirmedButton.performClick()
        assertEquals(1, confirms)

        // CHECK_MAIL shows the title and the button without the confirmed mark, MAIL_CONFIRMED
        // adds the mark, and INPUT_INFO hides all three.
        show(DisplayState.CHECK_MAIL)
        visible(view.mailConfirmedTitle, view.mailConfirmedButton)
        gone(view.mailConfirmed, row(view.nameTextInput), view.startAuthButton, view.acceptCheckBox)
        show(DisplayState.MAIL_CONFIRMED)
        visible(view.mailConfirmedTitle, view.mailConfirmedButton, view.mailConfirmed)
        show(DisplayState.INPUT_INFO)
        visible(row(view.nameTextInput), view.startAuthButton)
        gone(view.mailConfirmedTitle, view.mailConfirmed, view.mailConfirmedButton)
    }

    @Test
    fun profileShowsFieldsImageRatingAndUpdateButton() {
        val edits = mutableListOf<String>()
        var clicks = 0
        view.showProfileNameInput("Ivan") { edits += "name $it" }
        view.showProfilePhoneInput("9161234567", EditorInfo.IME_ACTION_DONE, mask) { edits += "phone $it" }
        // Called twice: the field shows the second number, but edits keep going to the first
        // handler, as the checks below show.
        view.showProfilePhoneInput("9031112233", EditorInfo.IME_ACTION_DONE, mask) { edits += "again $it" }
        view.showProfileMailInput("ivan@example.com", false) { edits += "mail $it" }
        view.showBirthdayInput("01.01.1990") { clicks++ }
        view.showRating("4.9")
        view.showUpdateProfileButton(R.string.auth_view_name_hint, true) { clicks += 10 }
        // Bare digits come out formatted by the mask.
        assertEquals("+7 (903) 111-22-33", text(view.profilePhoneTextInput))
        assertEquals("4.9", text(view.ratingView))
        // A non-empty rating puts a drawable on the left side; an empty one removes it.
        assertTrue(view.ratingView.compoundDrawables[0] != null)

        // Digits are typed in the code state so that PROFILE can be seen hiding the code boxes and
        // the keypad afterwards.
        show(DisplayState.CHECK_CODE)
        listOf(view.button1, view.button2, view.button3, view.button4).forEach { it.performClick() }
        show(DisplayState.PROFILE)
        visible(view.profileImage, view.ratingView, view.nameImageView, view.phoneImageView, view.bDayImageView,
            row(view.profileNameTextInput), row(view.profilePhoneTextInput), row(view.profileBDayTextInput))
        gone(view.mailImageView, row(view.profileMailTextInput), view.codeInput0, view.codeInput3, view.button0,
            view.codeInputHeader)
        // The mail row follows the visible flag of the latest showProfileMailInput, applied on the
        // next state change.
        view.showProfileMailInput("ivan@example.com", true) { edits += "mail $it" }
        show(DisplayState.PROFILE)
        visible(view.mailImageView, row(view.profileMailTextInput))

        edits.clear()
        view.profileNameTextInput.setText("Petr")
        // Cleared first so the typed digits fill an empty mask.
        view.profilePhoneTextInput.setText("")
        "9261234567".forEach { view.profilePhoneTextInput.text!!.append(it.toString()) }
        view.profileMailTextInput.setText("petr@example.com")
        assertEquals("name Petr", edits.first())
        assertEquals("phone +7 (926) 123-45-67", edits.last { it.startsWith("phone") })
        assertTrue(edits.none { it.startsWith("again") })
        assertEquals("mail petr@example.com", edits.last())

        // A touch down alone calls the birthday handler and does not bring up the keyboard.
        view.profileBDayTextInput.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        assertEquals(1, clicks)
        assertFalse(keyboardShown)
        view.showRating("")
        assertNull(view.ratingView.compoundDrawables[0])
        assertEquals("", text(view.ratingView))

        val bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        view.showProfileBitmap(bitmap) { clicks += 100 }
        // getProfileImage returns the very bitmap that was handed in.
        assertSame(bitmap, view.getProfileImage())
        view.profileImage.performClick()
        val drawable = ColorDrawable()
        view.showProfileDrawable(drawable) { clicks += 1000 }
        assertSame(drawable, view.profileImage.drawable)
        view.profileImage.performClick()
        view.showDefaultProfileImage()
        assertEquals(R.drawable.ic_user_profile, shadowOf(view.profileImage.drawable).createdFromResId)

        assertEquals(activity.getString(R.string.auth_view_name_hint), text(view.updateProfile))
        view.updateProfile.performClick()
        // 1 from the birthday touch, 100 and 1000 from the two image handlers and 10 from this
        // click make 1111, so each handler ran exactly once.
        assertEquals(1111, clicks)
        view.setUpdateProfileButtonState(false)
        assertFalse(view.updateProfile.isEnabled)
        // Half the height stands in for an open keyboard.
        val height = view.height
        view.setProfileUpdateProgressState(true)
        layoutHeight(height / 2)
        // In progress, the button is INVISIBLE and disabled even with the keyboard up.
        assertEquals(View.INVISIBLE, view.updateProfile.visibility)
        assertFalse(view.updateProfile.isEnabled)
        view.setProfileUpdateProgressState(false)
        layoutHeight(height / 2)
        // Out of progress at half height the button is GONE; at full height it comes back enabled.
        gone(view.updateProfile)
        layoutHeight(height)
        visible(view.updateProfile)
        assertTrue(view.updateProfile.isEnabled)
    }

    @Test
    fun topBarTitleBackAndRemoveAction() {
        // At start the title is empty.
        assertEquals("", text(topBar.titleView))
        // A non-zero title id sets the title; the 0 in the next call keeps the current one.
        view.setupTopBar(topBar, R.string.auth_view_name_hint, null)
        assertEquals(activity.getString(R.string.auth_view_name_hint), text(topBar.titleView))
        var removes = 0
        // The lambda becomes the action listener, and the action button shows beside back.
        view.setupTopBarWithAction(topBar, 0, null) { removes++ }
        visible(topBar.backButton, topBar.actionButton)
        assertEquals(activity.getString(R.string.auth_view_name_hint), text(topBar.titleView))
        topBar.actionButton.performClick()
        assertEquals(1, removes)
        view.setTopBarTitle("Profile")
        assertEquals("Profile", text(topBar.titleView))

        // Plain setupTopBar removes the action button, and back runs the callback, here finishing
        // the activity.
        view.setupTopBar(topBar, 0) { activity.finish() }
        gone(topBar.actionButton)
        topBar.backButton.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun keyboardAndSmallScreenSizes() {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        view.phoneTextInput.requestFocus()
        // The keyboard is opened through the manager, so hideKeyboard has something to close.
        imm.showSoftInput(view.phoneTextInput, 0)
        view.hideKeyboard()
        assertFalse(keyboardShown)

        view.showProfileMailInput(null, true) {}
        show(DisplayState.PROFILE)
        val paddingTop = view.profileMailTextInput.paddingTop
        // Focusing the mail field opens the keyboard and shrinks its bottom padding to
        // smallest_margin; moving focus restores small_margin, and the top padding never changes.
        view.profileMailTextInput.requestFocus()
        assertTrue(keyboardShown)
        assertEquals(dimen(R.dimen.smallest_margin).toInt(), view.profileMailTextInput.paddingBottom)
        view.profileNameTextInput.requestFocus()
        assertEquals(dimen(R.dimen.small_margin).toInt(), view.profileMailTextInput.paddingBottom)
        assertEquals(paddingTop, view.profileMailTextInput.paddingTop)
        view.hideKeyboard()
        assertFalse(keyboardShown)

        // With a screen 800 dp tall, each underline is 40 dp wide.
        RuntimeEnvironment.setQualifiers("h800dp")
        show(DisplayState.CHECK_CODE)
        assertEquals(40 * activity.resources.displayMetrics.density, view.codeInputUnderline3.layoutParams.width.toFloat())
        // At 470 dp tall the small-device sizes apply: smaller keypad text, narrower underlines
        // and small top margins on the boxes.
        RuntimeEnvironment.setQualifiers("h470dp")
        // Both states are applied again after the change, so the code screen is set up under the
        // new size.
        show(DisplayState.INPUT_INFO)
        show(DisplayState.CHECK_CODE)
        assertEquals(dimen(R.dimen.auth_code_keyboard_text_size_for_small_dev), view.button0.textSize)
        assertEquals(dimen(R.dimen.auth_code_input_underline_width_small_dev).toInt(), view.codeInputUnderline3.layoutParams.width)
        listOf(view.codeInput0, view.codeInput1, view.codeInput2, view.codeInput3).forEach {
            assertEquals(dimen(R.dimen.small_margin).toInt(), (it.layoutParams as ViewGroup.MarginLayoutParams).topMargin)
        }
    }
}
