/*
 * Mutable logger settings whose defaults are: disabled, console output at Info, writing at Warning
 * and sending at Error.
 */
package com.zalvovan.logger

data class LoggerConfig(
    var enable: Boolean = false,
    var debug:Boolean = false,
    var consoleLogLevel:LogLevel = LogLevel.Info,
    var writeLogLevel:LogLevel = LogLevel.Warning,
    var sendLogLevel:LogLevel = LogLevel.Error,
    var bufferCount:Int = 50,
    var validationDay:Int = 3,
    var periodSeconds :Long = 30L,
    var loggerTotalSize:Int = 5

)
