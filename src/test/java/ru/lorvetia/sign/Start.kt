/*
 * The app's start: Robolectric hosts the app here. It launches MainActivity as the phone's launcher
 * does (App.onCreate runs first, from the manifest) and prints the address that the cabinet opened,
 * what the bridge's version() returns and App.tokenStartupError. It is not one of the tests: the
 * README's start command runs it alone.
 */
package ru.lorvetia.sign

import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val web = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        println("cabinet: ${shadowOf(web).lastLoadedUrl}")
        println("version: ${(shadowOf(web).getJavascriptInterface("sign") as Bridge).version()}")
        println("tokenStartupError: ${(activity.application as App).tokenStartupError}")
    }
}
