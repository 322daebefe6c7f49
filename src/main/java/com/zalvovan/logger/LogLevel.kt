/*
 * Five levels, each with an Int code rising from Verbose to Error.
 */
package com.zalvovan.logger

enum class LogLevel(val value:Int){
    Verbose(100),
    Debug(101),
    Info(102),
    Warning(103),
    Error(104)
}
