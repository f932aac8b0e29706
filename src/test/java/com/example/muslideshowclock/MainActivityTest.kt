/*
 * Robolectric tests drive MainActivity through its lifecycle and timers by writing PNG files of
 * distinct widths into Pictures/Slideshow, so the width of the shown bitmap tells which file is on
 * screen. The helpers work together: picture writes a file, start can grant the image permission
 * and then builds and sets up the activity, idle advances the paused main looper so posted clock
 * and slideshow tasks run, and the dialog helpers reach the latest AlertDialog. The tests cover
 * the clock tick, the permission flow, name order with wrap-around, the default and saved
 * intervals, downsampling, the interval menu and stopping on destroy.
 */
package com.example.muslideshowclock

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The tests read the activity's saved interval from this preferences file under the key
     * interval_ms, in milliseconds.
     */
    private val prefs = app.getSharedPreferences("slideshow_prefs", Context.MODE_PRIVATE)

    // Pictures/Slideshow/name, a picture of width w, so that what is shown tells which it is
    private fun picture(name: String, w: Int, h: Int = 10) {
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Slideshow")
        dir.mkdirs()
        File(dir, name).outputStream().use {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }

    private fun start(granted: Boolean = true): ActivityController<MainActivity> {
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * Only tasks that fall due within ms of virtual time run, so idle(4000) and then idle(1000)
     * can test a 5000 ms boundary.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun MainActivity.shownWidth() =
        (findViewById<ImageView>(R.id.imageView).drawable as BitmapDrawable?)?.bitmap?.width

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * The index is the position in the dialog's single-choice list, so these tests depend on the
     * order of the menu items.
     */
    private fun choose(item: Int) = dialog().listView.performItemClick(null, item, 0)

    /**
     * This depends on the dialog's custom view being a ViewGroup whose first child is the
     * EditText, and breaks if that layout changes.
     */
    private fun customField() =
        (dialog().findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as ViewGroup).getChildAt(0) as EditText

    private fun ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // idle(0) runs the work the click posted, so the toast and preferences can be checked
        // right afterwards.
        idle(0)
    }

    @Test
    fun startAndClock() {
        val activity = start().get()
        val clock = activity.findViewById<TextView>(R.id.tvClock)
        val time = Regex("\\d\\d:\\d\\d:\\d\\d")
        // The clock must be the second child of the root FrameLayout, which draws it over the
        // child before it.
        assertEquals(1, activity.findViewById<FrameLayout>(R.id.rootLayout).indexOfChild(clock))
        assertTrue(clock.text.matches(time))
        // Clearing the text shows that the next tick, about one second later, writes the time
        // again.
        clock.text = ""
        idle(1000)
        assertTrue(clock.text.matches(time))
    }

    @Test
    fun pictureQuestion() {
        picture("a.jpg", 10)
        val activity = start(granted = false).get()
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        assertNull(activity.shownWidth())
        val asked = arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
        // A denial must leave the image empty, while a grant sent later with the same request code
        // loads the first picture.
        activity.onRequestPermissionsResult(100, asked, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertNull(activity.shownWidth())
        activity.onRequestPermissionsResult(100, asked, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(10, activity.shownWidth())
    }

    @Test
    fun slideshow() {
        picture("b.jpg", 20)
        picture("c.PNG", 30)
        picture("a.jpg", 10)
        // A text file is skipped, but the upper-case .PNG extension is accepted.
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Slideshow/d.txt").writeText("x")
        val activity = start().get()
        assertEquals(10, activity.shownWidth())
        // With the default interval of 5000 ms, the first picture is still shown at 4000 ms and
        // the second appears at 5000 ms.
        idle(4000)
        assertEquals(10, activity.shownWidth())
        idle(1000)
        assertEquals(20, activity.shownWidth())
        // At 10000 ms the third picture (width 30) is shown, and at 15000 ms the show wraps back
        // to a.jpg (width 10).
        for (width in listOf(30, 10)) {
            idle(5000)
            assertEquals(width, activity.shownWidth())
        }
    }

    @Test
    fun largePictureIsSampled() {
        picture("big.jpg", 5000, 2500)
        val bitmap = (start().get().findViewById<ImageView>(R.id.imageView).drawable as BitmapDrawable).bitmap
        // The 5000 by 2500 source is decoded at half size on each side, as 2500 by 1250.
        assertEquals(2500 to 1250, bitmap.width to bitmap.height)
    }

    @Test
    fun intervalMenu() {
        picture("a.jpg", 10)
        picture("b.jpg", 20)
        val activity = start().get()
        for (id in listOf(R.id.imageView, R.id.rootLayout)) {
            activity.findViewById<View>(id).performLongClick()
            assertTrue(dialog().isShowing)
            dialog().dismiss()
        }
        activity.findViewById<TextView>(R.id.tvClock).performClick()
        assertTrue(dialog().isShowing)
        // Item 2 is checked while the 5 s default holds, and choosing item 0 stores 2000 ms.
        assertEquals(2, dialog().listView.checkedItemPosition)
        choose(0)
        assertEquals(2000L, prefs.getLong("interval_ms", 0))
        assertEquals("Interval set to 2s", ShadowToast.getTextOfLatestToast())
        // The slideshow restarts with the new interval, so the next picture appears after 2000 ms.
        idle(2000)
        assertEquals(20, activity.shownWidth())
    }

    @Test
    fun customInterval() {
        val activity = start().get()
        activity.findViewById<TextView>(R.id.tvClock).performClick()
        choose(7)
        // Item 7 opens a field prefilled with the current interval in seconds.
        assertEquals("5", customField().text.toString())
        // An empty entry and a zero are both rejected, and the preference stays unset, so the menu
        // is opened again before the next try.
        for (wrong in listOf("", "0")) {
            customField().setText(wrong)
            ok()
            assertEquals("Invalid interval. Please enter a number > 0.", ShadowToast.getTextOfLatestToast())
            assertFalse(prefs.contains("interval_ms"))
            activity.findViewById<TextView>(R.id.tvClock).performClick()
            choose(7)
        }
        customField().setText("8")
        ok()
        // The entry is in seconds, so 8 is stored as 8000 ms.
        assertEquals(8000L, prefs.getLong("interval_ms", 0))
    }

    @Test
    fun savedInterval() {
        prefs.edit().putLong("interval_ms", 8000L).commit()
        picture("a.jpg", 10)
        picture("b.jpg", 20)
        val activity = start().get()
        // The saved 8000 ms is used from the start: the first picture is still shown at 7000 ms
        // and the second appears at 8000 ms.
        idle(7000)
        assertEquals(10, activity.shownWidth())
        idle(1000)
        assertEquals(20, activity.shownWidth())
        activity.findViewById<TextView>(R.id.tvClock).performClick()
        // Because 8 s is not a preset, the menu marks the custom item 7 as checked.
        assertEquals(7, dialog().listView.checkedItemPosition)
    }

    @Test
    fun leaving() {
        picture("a.jpg", 10)
        picture("b.jpg", 20)
        val controller = start()
        val clock = controller.get().findViewById<TextView>(R.id.tvClock)
        controller.destroy()
        clock.text = ""
        // After destroy, neither the clock nor the slideshow advances, even over 10000 ms.
        idle(10000)
        assertEquals("", clock.text.toString())
        assertEquals(10, controller.get().shownWidth())
    }
}
