/*
 * Shows the camera preview for PDF417 scanning with an animated scan line, feeding frames to a
 * BarcodeReader through a CameraSource. onCreate builds the reader and the camera source and
 * starts the preview. onResume builds a camera source only if none exists, then starts the preview
 * again. onPause only stops the preview, and onDestroy releases the camera source, so one source
 * serves the activity across pause and resume.
 */
package com.zaltavik.ondago.engine.barcodeScanner

import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import com.google.mlkit.vision.barcode.Barcode
import com.zaltavik.ondago.R
import com.zaltavik.ondago.engine.activity.OndagoActivity
import com.zaltavik.ondago.engine.camera.CameraSource
import com.zaltavik.ondago.engine.camera.CameraSourcePreview

class BarcodeScannerActivity() : OndagoActivity() {

    private var cameraSource: CameraSource? = null
    private var preview: CameraSourcePreview? = null
    /**
     * Assigned in onCreate before any CameraSource is built, so both CameraSource constructions
     * see it set.
     */
    private lateinit var barcodeReader: BarcodeReader<List<Barcode>>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_barcode_scanner)
        barcodeReader = BarcodeReader()
        preview = findViewById(R.id.preview_view)
        // A missing preview is only logged here.
        if (preview == null) {
            Log.d(" ", "Preview is null")
        }
        if (cameraSource == null) {
            cameraSource =
                CameraSource(
                    this,
                    this.barcodeReader,
                )
        }
        var fadeIn_out =
            findViewById<View>(R.id.line_fade_in_out)
        fadeIn_out.startAnimation(
            AnimationUtils.loadAnimation(
                getApplicationContext(),
                R.anim.fade_in_out
            )
        )
        this.preview!!.start(
            this.cameraSource,
        )
    }

    override fun onResume() {
        super.onResume()
        // After onCreate this field is already set, so this branch builds nothing and the existing
        // source is reused.
        if (cameraSource == null) {
            cameraSource = CameraSource(
                this,
                this.barcodeReader,
            )
        }
        this.preview!!.start(this.cameraSource
        )

    }

    override fun onPause() {
        super.onPause()
        // Stops the preview without releasing the camera source, so onResume can restart it.
        preview?.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs only when a camera source was built.
        cameraSource?.let {
            cameraSource!!.release()
        }
    }

}
