package com.example.muslideshowclock

import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startAndClock() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val clock = activity.findViewById<TextView>(R.id.tvClock)
        assertTrue(clock.text.toString().matches(Regex("\\d\\d:\\d\\d:\\d\\d")))
    }
}
