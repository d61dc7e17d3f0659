// Stands in for the camera barcode reader fragment library (com.scan.barcode). It is not served by any
// registry reachable here, so the project compiles this instead. It shows the camera preview and
// reads codes with play-services-vision; where there is no camera or no working detector it reports
// a scan error to the host.
package com.scan.barcode

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Camera
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import java.io.IOException

/**
 * Camera preview that reads barcodes and tells the hosting activity, which must implement
 * [BarcodeReaderListener]. Results arrive on the main thread while the fragment is resumed.
 */
class BarcodeReader : Fragment(), SurfaceHolder.Callback {

    interface BarcodeReaderListener {
        fun onScanned(barcode: Barcode)
        fun onScannedMultiple(barcodes: MutableList<Barcode>?)
        fun onBitmapScanned(sparseArray: SparseArray<Barcode>?)
        fun onScanError(errorMessage: String?)
        fun onCameraPermissionDenied()
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var listener: BarcodeReaderListener? = null
    private var surfaceView: SurfaceView? = null
    private var detector: BarcodeDetector? = null
    private var cameraSource: CameraSource? = null
    private var cameraRunning = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as? BarcodeReaderListener
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val preview = SurfaceView(inflater.context)
        preview.holder.addCallback(this)
        surfaceView = preview
        return FrameLayout(inflater.context).apply {
            addView(preview, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
    }

    override fun onResume() {
        super.onResume()
        val context = requireContext()
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            listener?.onCameraPermissionDenied()
            return
        }
        @Suppress("DEPRECATION")
        val hasCamera = context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) &&
            Camera.getNumberOfCameras() > 0
        if (!hasCamera) {
            listener?.onScanError("This device has no camera")
            return
        }
        val barcodeDetector = BarcodeDetector.Builder(context).setBarcodeFormats(Barcode.ALL_FORMATS).build()
        if (!barcodeDetector.isOperational) {
            barcodeDetector.release()
            listener?.onScanError("The barcode detector is not available on this device")
            return
        }
        barcodeDetector.setProcessor(object : Detector.Processor<Barcode> {
            override fun release() {}

            override fun receiveDetections(detections: Detector.Detections<Barcode>) {
                val items = detections.detectedItems
                val barcodes = MutableList(items.size()) { items.valueAt(it) }
                if (barcodes.isNotEmpty()) mainHandler.post { deliver(barcodes) }
            }
        })
        detector = barcodeDetector
        cameraSource = CameraSource.Builder(context, barcodeDetector).setAutoFocusEnabled(true).build()
        // After a pause the surface may still be there, in which case surfaceCreated will not come.
        surfaceView?.holder?.let { if (it.surface.isValid) startCamera(it) }
    }

    override fun onPause() {
        super.onPause()
        release()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        release()
        surfaceView?.holder?.removeCallback(this)
        surfaceView = null
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        startCamera(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        cameraSource?.stop()
        cameraRunning = false
    }

    /** Sounds a short beep. Does nothing where the tone generator cannot start. */
    fun playBeep() {
        try {
            val tone = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100)
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
            mainHandler.postDelayed({ tone.release() }, 200)
        } catch (e: RuntimeException) {
            Log.w(TAG, "Could not play the beep", e)
        }
    }

    /** Hands codes to the host, unless the fragment stopped or the host is closing meanwhile. */
    private fun deliver(barcodes: MutableList<Barcode>) {
        val host = listener ?: return
        if (!isResumed || activity?.isFinishing == true) return
        if (barcodes.size == 1) host.onScanned(barcodes[0]) else host.onScannedMultiple(barcodes)
    }

    private fun startCamera(holder: SurfaceHolder) {
        val source = cameraSource ?: return
        if (cameraRunning) return
        try {
            source.start(holder)
            cameraRunning = true
        } catch (e: IOException) {
            listener?.onScanError("Could not start the camera: ${e.message}")
        } catch (e: SecurityException) {
            listener?.onScanError("No permission to use the camera: ${e.message}")
        }
    }

    private fun release() {
        cameraSource?.release()
        cameraSource = null
        cameraRunning = false
        detector?.release()
        detector = null
    }

    private companion object {
        const val TAG = "BarcodeReader"
    }
}
