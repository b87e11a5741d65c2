package com.sen.basic.util

import org.junit.Assert.assertEquals
import org.junit.Test

class StringUtilsTest {
    @Test
    fun sizeTakesTheLargestUnitBelow1024() {
        val sizes = listOf(0L, 1023L, 1024L, 1572864L, 3L shl 30, 5L shl 40, 2048L shl 40)
        assertEquals(listOf("0B", "1023B", "1.00KB", "1.50MB", "3.00GB", "5.00TB", "2048.00TB"), sizes.map { StringUtils.size(it) })
    }
}
