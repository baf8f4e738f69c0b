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

    private val mask = "+7 (###) ###-##-##"
    private lateinit var activity: MainActivity
    private lateinit var topBar: TopBarView
    private lateinit var view: AuthView

    @Before
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        topBar = content.getChildAt(0) as TopBarView
        view = content.getChildAt(1) as AuthView
        idle()
    }

    private fun idle(millis: Long = 2000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun show(state: DisplayState) {
        view.displayState = state
        view.updateViewForState()
        idle()
    }

    private fun row(input: View) = input.parent.parent as View

    private fun visible(vararg views: View) = views.forEach { assertEquals(View.VISIBLE, it.visibility) }

    private fun gone(vararg views: View) = views.forEach { assertEquals(View.GONE, it.visibility) }

    private fun text(textView: TextView) = textView.text.toString()

    private fun dimen(id: Int) = activity.resources.getDimension(id)

    private val keyboardShown
        get() = shadowOf(activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).isSoftInputVisible

    private fun codeBoxes() = listOf(view.codeInput0, view.codeInput1, view.codeInput2, view.codeInput3).joinToString("") { text(it) }

    private fun webView() =
        activity.supportFragmentManager.findFragmentById(R.id.auth_view_privacy_content)!!.view as WebView

    /** Sets the view's height as a soft keyboard would, then lets the layout listeners run. */
    private fun layoutHeight(height: Int) {
        view.layout(0, 0, view.width, height)
        view.viewTreeObserver.dispatchOnGlobalLayout()
    }

    @Test
    fun startShowsTopBarAndContactScreenWithPolicy() {
        visible(row(view.nameTextInput), row(view.phoneTextInput), row(view.mailTextInput),
            view.acceptCheckBox, view.webViewFrame, view.startAuthButton, topBar.backButton)
        gone(view.button0, view.codeInput3, view.codeInputHeader, view.profileImage, view.mailConfirmedTitle,
            view.updateProfile, view.actionInProgress, topBar.actionButton)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.auth_view_privacy_content) is PrivacyPolicyFragment)
        assertEquals(activity.getString(R.string.privacy_policy_url), shadowOf(webView()).lastLoadedUrl)
    }

    @Test
    fun contactFieldsFillAndReportEdits() {
        val names = mutableListOf<String>()
        val phones = mutableListOf<String>()
        val mails = mutableListOf<String>()
        view.showNameInput("Ivan") { names += it }
        view.showPhoneInput(null, EditorInfo.IME_ACTION_NEXT, mask, { phones += it }, "+7 ")
        view.showMailInput("ivan@example.com", false) { mails += it }
        assertEquals("Ivan", text(view.nameTextInput))
        assertEquals("ivan@example.com", text(view.mailTextInput))
        assertEquals(EditorInfo.IME_ACTION_NEXT, view.phoneTextInput.imeOptions)
        assertEquals(activity.getString(R.string.auth_view_phone_hint), (row(view.phoneTextInput) as com.google.android.material.textfield.TextInputLayout).hint)

        view.nameTextInput.setText("Petr")
        view.mailTextInput.setText("petr@example.com")
        assertEquals(listOf("Petr"), names)
        assertEquals(listOf("petr@example.com"), mails)

        view.phoneTextInput.requestFocus()
        assertTrue(text(view.phoneTextInput).startsWith("+7"))
        "9161234567".forEach { view.phoneTextInput.text!!.append(it.toString()) }
        assertEquals("+7 (916) 123-45-67", text(view.phoneTextInput))
        assertEquals("+7 (916) 123-45-67", phones.last())

        show(DisplayState.INPUT_INFO)
        gone(row(view.mailTextInput))
        visible(row(view.nameTextInput), row(view.phoneTextInput))
    }
}
