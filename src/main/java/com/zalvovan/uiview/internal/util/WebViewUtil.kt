/*
 * Provides Android helpers: a dimension lookup with a zero fallback, and a context whose resources
 * follow the JVM default locale. It also offers a plain-text share chooser and a blocking bridge
 * that turns a callback-style call into a return value. The functions keep no shared state beyond
 * TAG.
 */
package com.zalvovan.uiview.internal.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.LocaleList
import com.zalvovan.Log
import java.util.ArrayDeque
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

internal object WebViewUtil {
    private val TAG = WebViewUtil::class.java.name

    fun getDimensionPx(context: Context, resId: Int): Int {
        return try {
            // A missing resource yields 0 after the stack trace is printed, so callers cannot tell
            // an absent dimension from a real 0.
            context.resources?.getDimensionPixelSize(resId) ?: 0
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
            0
        }
    }

    fun getLocaleContext(activity: Activity): Context {
        val defaultLocale = Locale.getDefault()

        if (defaultLocale == null) {
            Log.w(TAG, "Locale.getDefault() is null")
            return activity.baseContext
        }

        // The locale change below is written into this same configuration object.
        val configuration: Configuration? = activity.applicationContext.resources?.configuration

        if (configuration == null) {
            Log.w(TAG, "android.contents.res.Configuration is null")
            return activity.baseContext
        }

        // An empty locale list or a null legacy locale becomes "", which differs from the
        // default's string unless the default is the root locale, so the default is then written
        // in.
        val currentLocale = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.locales.let { locales ->
                if (locales.size() > 0) {
                    locales[0]
                } else {
                    null
                }
            }
        } else {
            configuration.locale
        }) ?: ""

        Log.d(TAG, "Locale.getDefault(): $defaultLocale, Configuration.locale: $currentLocale")

        // Compares string forms; for example, a default of ko_KR against a configuration locale of
        // en_US triggers the update, while equal tags skip it.
        if (defaultLocale.toString() != currentLocale.toString()) {
            Log.d(TAG, "Set Default Locale.")

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                configuration.setLocales(LocaleList(defaultLocale))
            } else {
                configuration.locale = defaultLocale
            }

            activity.baseContext.resources.updateConfiguration(configuration, activity.resources.displayMetrics)
        }

        // Only API 25 and later get a context built from the updated configuration; older versions
        // rely on the updateConfiguration call above.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            activity.baseContext.createConfigurationContext(configuration)
        } else {
            activity.baseContext
        }
    }

    fun share(context: Context, text: String) {
        try {
            val intent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, text)
                type = "text/plain"
            }

            val chooser = Intent.createChooser(intent, null)
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK. If no
            // app handles the chooser, the exception is only printed.
            if (context !is Activity) {
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(chooser)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * Blocks the calling thread until the latch opens or timeoutInSeconds passes, then returns the
     * deque's head. Whether the wait timed out is not checked; an empty deque or an interrupt
     * gives null.
     */
    fun <T> toSync(asyncMethod: (Continuation<T>) -> Unit, timeoutInSeconds: Long): T? {
        val deque = ArrayDeque<T>()
        val latch = CountDownLatch(1)

        asyncMethod(
            Continuation(
                deque,
                latch
            )
        )

        return try {
            latch.await(timeoutInSeconds, TimeUnit.SECONDS)
            deque.peek()
        } catch (e: InterruptedException) {
            null
        }
    }

    fun <T> toSync(asyncMethod: (Continuation<T>) -> Unit): T? {
        // The default wait is 15 seconds.
        return toSync(asyncMethod, 15)
    }
}
