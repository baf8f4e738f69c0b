/*
 * Builds the launcher layout in code, then hands the top bar to the auth view, whose back action
 * closes the activity.
 */
package ru.zenrenix.taxophone

import android.os.Bundle
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import ru.zenrenix.taxophone.common.callbacks.Callback
import ru.zenrenix.taxophone.ui.auth.AuthView
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * The launcher: the top bar above the auth screen, which starts on its contact details.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val topBar = TopBarView(this)
        val authView = AuthView(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(topBar)
            // Height 0 with weight 1 gives the auth view all the height that the top bar leaves.
            addView(authView, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        })
        // Title id 0 leaves the bar's title empty at start, as the tests check.
        authView.setupTopBar(topBar, 0, Callback { finish() })
        authView.showPrivacyPolicy()
        authView.updateViewForState()
    }
}
