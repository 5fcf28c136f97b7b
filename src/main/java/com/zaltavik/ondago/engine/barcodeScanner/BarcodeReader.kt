/*
 * Turns camera frames into PDF417 barcode results and hands the decoded text to navigation. Frames
 * arrive as NV21 buffers through processByteBuffer, which keeps only the newest one in the latest
 * slots. A frame moves into the processing slots when nothing is being detected, or when the
 * previous detection completes. Detection runs through ML Kit, and its success, failure and
 * completion listeners all run on the ScopedExecutor. The first non-empty result joins the raw
 * values, calls navigateBack and then stop, which blocks any further detection. The Parcelable
 * part carries no scanner or frame state, so unparcelling yields a new reader.
 */
package com.zaltavik.ondago.engine.barcodeScanner

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskExecutors
import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import com.zaltavik.ondago.OndagoApplication
import com.zaltavik.ondago.engine.camera.FrameMetadata
import com.zaltavik.ondago.engine.camera.ImageProcessor
import com.zaltavik.ondago.engine.camera.ScopedExecutor
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

class BarcodeReader<T> : ImageProcessor, Parcelable {

    /**
     * Frame currently in detection; while this pair is non-null, incoming frames only wait in the
     * latest slots.
     */
    private var processingImage: ByteBuffer? = null
    private var processingMetaData: FrameMetadata? = null

    /**
     * Newest frame waiting for detection; each new frame overwrites it, so frames that arrive
     * during one detection are dropped except the last.
     */
    private var latestImage: ByteBuffer? = null
    private var latestImageMetaData: FrameMetadata? = null
    /**
     * Every task listener is posted here; stop calls shutdown on it.
     */
    private var executor = ScopedExecutor(TaskExecutors.MAIN_THREAD)
    /**
     * Read in processLatestImage, so once stop has run no new detection starts even if frames keep
     * coming.
     */
    private var isShutdown: Boolean = false

    /**
     * Only PDF417 codes are reported; other symbologies in view are ignored.
     */
    val options = BarcodeScannerOptions.Builder()
        .setBarcodeFormats(
            Barcode.FORMAT_PDF417,
        )
        .build()

    private val barcodeScanner = BarcodeScanning.getClient(options)

    private fun detectInImage(image: InputImage): Task<List<Barcode>> {
        return barcodeScanner.process(image)
    }

    override fun stop() {
        executor.shutdown()
        isShutdown = true
        barcodeScanner.close()
    }

    /**
     * Joins each barcode's rawValue in list order, so "AB" and "CD" give "ABCD". An empty list
     * only logs, and scanning continues with the next frame.
     */
    fun onSuccess(barcodes: List<Barcode>) {
        var content = ""
        if (barcodes.isEmpty()) {
            Log.v("","No barcode has been detected")
        } else {
            for (barcode in barcodes) {
                content += barcode.rawValue
            }
            OndagoApplication.sharedInstance().getEngine().navigationManager().navigateBack(content)
            // Runs after navigateBack, so the completion listener's call to processLatestImage no
            // longer starts detection.
            stop()
        }
    }

    fun onFailure(e: Exception) {
        Log.e("", "Barcode detection failed $e")
    }

    /**
     * Synchronized on the same instance as processLatestImage, so the busy check here and the slot
     * swap there cannot interleave.
     */
    @Synchronized
    override fun processByteBuffer(data: ByteBuffer, frameMetadata: FrameMetadata) {
        latestImage = data
        latestImageMetaData = frameMetadata
        // Both slots are null only when nothing is in detection; otherwise the completion listener in
        // processImage pulls this frame later.
        if (processingImage == null && processingMetaData == null) {
            processLatestImage()
        }
    }

    @Synchronized
    private fun processLatestImage() {
        // When no frame is waiting, this copies nulls into the processing slots and marks the
        // reader idle, so the next processByteBuffer starts detection directly.
        processingImage = latestImage
        processingMetaData = latestImageMetaData
        latestImage = null
        latestImageMetaData = null
        if (processingImage != null && processingMetaData != null && !isShutdown) {
            processImage(processingImage!!, processingMetaData!!)
        }
    }

    private fun processImage(data: ByteBuffer, frameMetadata: FrameMetadata) {
        val bitmap = getBitmap(data, frameMetadata)
        // Wraps the same buffer with the frame's size and rotation; ML Kit applies the rotation
        // itself.
        val image = InputImage.fromByteBuffer(
            data,
            frameMetadata.width,
            frameMetadata.height,
            frameMetadata.rotation,
            ImageFormat.NV21
        )
        // This listener fires on success or failure, after the result listeners set up in setUpListener.
        val barcodeResults = requestDetectInImage(image)
        // Pick up the next queued frame once this one has been handled
        barcodeResults.addOnCompleteListener(executor) { processLatestImage() }

    }

    /**
     * Copies the whole buffer, JPEG-encodes it at quality 80, decodes it back and rotates it by
     * metadata.rotation. Returns null if any step throws.
     */
    private fun getBitmap(data: ByteBuffer, metadata: FrameMetadata): Bitmap? {
        // Resets the position to 0, so the copy takes bytes 0 up to the limit even if the buffer
        // was already read.
        data.rewind()
        val bytes = ByteArray(data.limit());
        data.get(bytes, 0, bytes.size);

        try {
            val yuvImage = YuvImage(
                bytes,
                ImageFormat.NV21,
                metadata.width,
                metadata.height,
                null
            )
            val stream = ByteArrayOutputStream()
            yuvImage.compressToJpeg(
                Rect(0, 0, metadata.width, metadata.height),
                80,
                stream
            )
            var bmp = BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.size())
            stream.close()
            return rotateBitmap(bmp, metadata.rotation, false, false)
        } catch (e: Exception) {
            Log.e("VisionProcessorBase", "Error: " + e.message)
        }
        return null
    }

    private fun rotateBitmap(
        bitmap: Bitmap, rotationDegrees: Int, flipX: Boolean, flipY: Boolean
    ): Bitmap {
        val matrix = Matrix()

        // Rotate the image back to straight.
        matrix.postRotate(rotationDegrees.toFloat())

        // Mirror the image along the X or Y axis.
        matrix.postScale(if (flipX) -1.0f else 1.0f, if (flipY) -1.0f else 1.0f)
        val rotatedBitmap =
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)

        // Recycle the old bitmap if it has changed.
        if (rotatedBitmap != bitmap) {
            bitmap.recycle()
        }
        return rotatedBitmap
    }

    /**
     * Starts detection and attaches the result listeners before the caller adds its completion
     * listener.
     */
    private fun requestDetectInImage(image: InputImage): Task<List<Barcode>> {
        return setUpListener(detectInImage(image))
    }

    /**
     * Success goes to onSuccess and failure to onFailure, both on the executor; the same task is
     * returned for further chaining.
     */
    private fun setUpListener(task: Task<List<Barcode>>): Task<List<Barcode>> {
        return task.addOnSuccessListener(executor) { results ->
            onSuccess(
                results
            )
        }
            .addOnFailureListener(executor) { e ->
                Log.d("TAG","Failed to process. Error: " + e.localizedMessage)
                e.printStackTrace()
                onFailure(e)
            }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes one int that createFromParcel reads and discards.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    /**
     * Rebuilds a reader from a parcel as a new BarcodeReader<Any>; nothing from the sender's
     * frames or scanner is restored.
     */
    companion object CREATOR : Parcelable.Creator<BarcodeReader<*>> {
        override fun createFromParcel(parcel: Parcel): BarcodeReader<*> {
            parcel.readInt()
            return BarcodeReader<Any>()
        }

        override fun newArray(size: Int): Array<BarcodeReader<*>?> {
            return arrayOfNulls(size)
        }
    }
}
