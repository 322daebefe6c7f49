/*
 * Implemented by a kit to report its name and version as two strings.
 */
package com.zalvovan.logger

/**
 * The kit that a log context names.
 */
interface LogContextInterface {
    fun kitName(): String

    fun kitVersion(): String
}
