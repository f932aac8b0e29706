/*
 * Shows a slideshow of JPG and PNG files from a "Slideshow" folder under the public Pictures
 * directory, with a clock that updates every second. The clock and slide timers share one
 * main-looper Handler, so ticks, slide changes and view updates all run on the main thread, and
 * onDestroy clears both at once. onCreate restores the saved interval, wires the tap and
 * long-press settings dialogs, starts the clock, then checks the media permission; images load
 * either at once or from the permission callback. Both settings dialogs finish in updateInterval,
 * which saves the value and restarts the slide loop.
 */
package com.example.muslideshowclock

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : AppCompatActivity() {

    private lateinit var rootLayout: FrameLayout
    private lateinit var imageView: ImageView
    private lateinit var tvClock: TextView

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Filled sorted by name, and replaced only when the folder holds at least one matching file.
     */
    private val imageList = mutableListOf<File>()

    // Default interval is 5000ms (5 seconds)
    private var slideshowIntervalMs = DEFAULT_INTERVAL_MS

    /**
     * Not reset when images reload, which is why startSlideshow reduces it modulo the list size
     * before showing an image.
     */
    private var currentIndex = 0

    /**
     * Kept so that startSlideshow can remove the pending slide before posting a new one; without
     * this, each restart would add another loop advancing in parallel.
     */
    private var slideRunnable: Runnable? = null

    companion object {
        private const val DEFAULT_INTERVAL_MS = 5000L
        private const val KEY_INTERVAL_MS = "interval_ms"
        private const val PERMISSION_REQUEST_CODE = 100
        private const val PREFS_NAME = "slideshow_prefs"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Load saved custom interval if exists
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // Falls back to 5000 ms when nothing has been saved yet.
        slideshowIntervalMs = prefs.getLong(KEY_INTERVAL_MS, DEFAULT_INTERVAL_MS)

        rootLayout = findViewById(R.id.rootLayout)
        imageView = findViewById(R.id.imageView)
        tvClock = findViewById(R.id.tvClock)

        // Open the interval settings when the clock is tapped
        tvClock.setOnClickListener {
            showIntervalOptionsDialog()
        }

        // Add long press support on the screen/layout to open settings
        rootLayout.setOnLongClickListener {
            showIntervalOptionsDialog()
            true
        }

        // Add long press support on the image view as well
        imageView.setOnLongClickListener {
            showIntervalOptionsDialog()
            true
        }

        // Start clock ticker
        startClockTicker()

        // Check permission and load images
        checkStoragePermissionAndLoad()
    }

    private fun startClockTicker() {
        val clockRunnable = object : Runnable {
            override fun run() {
                try {
                    val sdf = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                    val currentTime = sdf.format(Date())
                    tvClock.text = currentTime
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Sits outside the try block, so a formatting failure still schedules the next
                // tick; each tick is queued 1000 ms after the previous one ran.
                handler.postDelayed(this, 1000L)
            }
        }
        handler.post(clockRunnable)
    }

    private fun checkStoragePermissionAndLoad() {
        // Below API 23, permissions are granted at install time, so images load directly; from API
        // 33 on, the image-specific permission is checked instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permissionToCheck = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Manifest.permission.READ_MEDIA_IMAGES
            } else {
                Manifest.permission.READ_EXTERNAL_STORAGE
            }

            if (ContextCompat.checkSelfPermission(this, permissionToCheck)
                != PackageManager.PERMISSION_GRANTED) {
                // The answer arrives later in onRequestPermissionsResult, which does the loading.
                ActivityCompat.requestPermissions(this, arrayOf(permissionToCheck), PERMISSION_REQUEST_CODE)
            } else {
                loadImagesFromFolder()
            }
        } else {
            loadImagesFromFolder()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // If the permission is denied, no images load, and this code makes no further request.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadImagesFromFolder()
            }
        }
    }

    private fun loadImagesFromFolder() {
        try {
            // Stops quietly when no public Pictures directory is returned.
            val picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) ?: return
            val targetFolder = File(picturesDir, "Slideshow")

            if (targetFolder.exists() && targetFolder.isDirectory) {
                // The suffix match ignores case, so "A.JPG" is accepted, while ".jpeg" files are
                // not.
                val files = targetFolder.listFiles { file ->
                    file.isFile && (file.name.endsWith(".jpg", true) || file.name.endsWith(".png", true))
                }

                // listFiles returns null on an I/O error, which this check treats the same as an
                // empty folder.
                if (files != null && files.isNotEmpty()) {
                    imageList.clear()
                    // Sorting is by plain string order, so "img10.jpg" comes before "img2.jpg".
                    imageList.addAll(files.sortedBy { it.name })
                    startSlideshow()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun startSlideshow() {
        if (imageList.isEmpty()) return

        // Cancel any pending slide timer
        slideRunnable?.let { handler.removeCallbacks(it) }
        
        // The current image is shown immediately, and the first advance comes one full interval
        // later. For example, currentIndex 7 with 5 files shows index 2.
        displayImage(imageList[currentIndex % imageList.size])

        slideRunnable = object : Runnable {
            override fun run() {
                if (imageList.isNotEmpty()) {
                    // Advances before displaying and wraps to 0 after the last file. Continuing
                    // the example, index 7 becomes (7+1)%5 = 3.
                    currentIndex = (currentIndex + 1) % imageList.size
                    displayImage(imageList[currentIndex])
                    // Reposts itself only while images exist; otherwise the loop ends.
                    handler.postDelayed(this, slideshowIntervalMs)
                }
            }
        }
        handler.postDelayed(slideRunnable!!, slideshowIntervalMs)
    }

    // Dialog with preset intervals and a custom option
    private fun showIntervalOptionsDialog() {
        val customOptionLabel = getString(R.string.custom_interval)

        val optionsList = arrayOf(
            "2 seconds",
            "3 seconds",
            "5 seconds (Default)",
            "10 seconds",
            "15 seconds",
            "30 seconds",
            "60 seconds (1 minute)",
            customOptionLabel
        )

        val optionsMsValues = longArrayOf(
            2000L, 3000L, 5000L, 10000L, 15000L, 30000L, 60000L, -1L // -1L is a flag for 'Custom'
        )

        // Any non-preset value, such as 8000 ms, returns -1 here and preselects the Custom row. A
        // saved interval never equals the -1L flag, because custom input must be greater than 0.
        var selectedIndex = optionsMsValues.indexOf(slideshowIntervalMs)
        if (selectedIndex == -1) {
            // Probably a custom value, map it to Custom (position index = length - 1)
            selectedIndex = optionsList.size - 1
        }

        AlertDialog.Builder(this)
            .setTitle(R.string.settings_title)
            .setSingleChoiceItems(optionsList, selectedIndex) { dialog, which ->
                dialog.dismiss()
                // The last row is Custom, so the -1L flag is never passed to updateInterval.
                if (which == optionsList.size - 1) {
                    // Opt for Custom interval field
                    showCustomIntervalDialog()
                } else {
                    // Adjust preset millis
                    updateInterval(optionsMsValues[which])
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    // Custom interval input dialog for precise user-desired seconds
    private fun showCustomIntervalDialog() {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            hint = "Seconds (e.g., 8)"
            
            // Set current slide length in seconds
            val currentSeconds = (slideshowIntervalMs / 1000L).toString()
            setText(currentSeconds)
            setSelection(text.length)
        }

        val container = FrameLayout(this)
        // Converts 16 dp to pixels; at density 2.0, this gives 32 px of side padding and 16 px of
        // top and bottom padding.
        val padding = (16 * container.resources.displayMetrics.density).toInt()
        container.setPadding(padding, padding / 2, padding, padding / 2)
        container.addView(input)

        AlertDialog.Builder(this)
            .setTitle(R.string.custom_interval)
            .setMessage("Enter slideshow interval in seconds:")
            .setView(container)
            .setPositiveButton(R.string.ok) { _, _ ->
                val secondsStr = input.text.toString().trim()
                // Returns null for empty input or a number too large for a Long, and the number
                // input type offers no minus sign.
                val secondsVal = secondsStr.toLongOrNull()
                if (secondsVal != null && secondsVal > 0) {
                    updateInterval(secondsVal * 1000L)
                } else {
                    Toast.makeText(this, "Invalid interval. Please enter a number > 0.", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun updateInterval(newIntervalMs: Long) {
        // Set before startSlideshow runs, so the new runnable picks up the new delay; apply writes
        // the preference in the background.
        slideshowIntervalMs = newIntervalMs
        // Persist settings across runs
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        prefs.edit().putLong(KEY_INTERVAL_MS, newIntervalMs).apply()

        val seconds = newIntervalMs / 1000L
        Toast.makeText(this, "Interval set to " + seconds + "s", Toast.LENGTH_SHORT).show()
        
        // Re-run slideshow loop instantly with new delay
        if (imageList.isNotEmpty()) {
            // The restart cancels the pending slide, shows the current image again at once, and
            // starts a full new interval.
            startSlideshow()
        }
    }

    private fun displayImage(file: File) {
        try {
            // These bounds only select the sample size, so the decoded bitmap can still be larger
            // than 1920x1080.
            val reqWidth = 1920
            val reqHeight = 1080

            val scaledBitmap = decodeSampledBitmapFromFile(file, reqWidth, reqHeight)
            // A null result, for example from an unreadable file, leaves the previous image on
            // screen.
            if (scaledBitmap != null) {
                imageView.setImageBitmap(scaledBitmap)
            }
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
            System.gc()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun decodeSampledBitmapFromFile(file: File, reqWidth: Int, reqHeight: Int): Bitmap? {
        return try {
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            // With inJustDecodeBounds set, this pass fills in outWidth and outHeight without
            // allocating pixels.
            BitmapFactory.decodeFile(file.absolutePath, options)

            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)
            options.inJustDecodeBounds = false

            // This second pass decodes the actual pixels, shrunk by inSampleSize in each
            // dimension.
            BitmapFactory.decodeFile(file.absolutePath, options)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        // Picks the largest power of two that keeps both halved dimensions at or above the
        // request. For 4000x3000 against 1920x1080, the halves are 2000x1500, which passes at 1
        // (so the size becomes 2) but fails at 2 (750 < 1080), giving 2 and a 2000x1500 bitmap.
        val (height, width) = options.outHeight to options.outWidth
        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    override fun onDestroy() {
        super.onDestroy()
        // The null token removes every pending callback, stopping both the clock and the slide
        // runnables.
        handler.removeCallbacksAndMessages(null)
    }
}
