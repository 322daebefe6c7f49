package com.zalvovan.logger

import android.content.Context
import android.os.Build
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object LoggerUtil {
    fun getCurrentLocale(context: Context?): Locale {
        if (context != null) {
            // Build.VERSION_CODES.N and later hold a locale list, and the first entry is the
            // primary one; older releases expose only the single locale.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                context.resources.configuration.locales.get(0)
            } else {
                context.resources.configuration.locale
            }
        }
        return Locale.getDefault()
    }

    fun calculateDateAddingDate(context: Context, currentTime: Long, adding: Int): Long {
        val calculateDateSDF = SimpleDateFormat("yyyyMMdd", getCurrentLocale(context))
        // 하루 = 86400000ms
        val date = Date(currentTime - (adding * 86400000L))
        // Formatting to yyyyMMdd and parsing back drops the time of day, so the result is local
        // midnight of that day; a negative adding moves forward.
        return calculateDateSDF.parse(calculateDateSDF.format(date)).time
    }

    fun convertLogLevel(logLevel: LogLevel): String {
        return when (logLevel) {
            LogLevel.Debug -> "DEBUG"
            LogLevel.Info -> "INFO"
            LogLevel.Verbose -> "VERBOSE"
            LogLevel.Warning -> "WARNING"
            LogLevel.Error -> "ERROR"
        }
    }

    // 기기 이름을 가져오는 함수
    fun deviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // Avoids repeating the maker when the model string already holds it.
        return if (model.contains(manufacturer)) {
            model
        } else {
            String.format("%s %s", manufacturer, model)
        }
    }
}
