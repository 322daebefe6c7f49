/*
 * Base class for contents built with a fixed integer location.
 */
package com.zalvovan.uiview.contents

abstract class LocationContents internal constructor(val location: Int) : Contents() {
}
