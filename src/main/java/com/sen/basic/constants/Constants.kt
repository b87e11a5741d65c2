/*
 * A process-wide flag that decides whether log entries get marked as first.
 */
package com.sen.basic.constants

object Constants {
    /**
     * While false, every log entry carries "first": 1 in its data.
     */
    var notFirst = false
}
