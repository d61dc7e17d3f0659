// Stands in for the androidmads QR generator library (encoder, constants and saver). It is not served
// by any registry reachable here, so the project compiles this instead; it draws with ZXing core.
package androidmads.library.qrgenearator

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object QRGContents {
    object ImageType {
        const val IMAGE_JPEG = 1
    }

    object Type {
        const val TEXT = "TEXT_TYPE"
    }
}

/**
 * Encodes [data] as a QR code of [dimension] x [dimension] pixels. Only [QRGContents.Type.TEXT] is
 * supported, which encodes [data] as it is; [bundle] is for other types and is not read.
 */
class QRGEncoder(
    private val data: String,
    private val bundle: Bundle?,
    private val type: String,
    private val dimension: Int
) {
    /** Black modules on white, with a one-module quiet zone, UTF-8 text. */
    @Throws(WriterException::class)
    fun encodeAsBitmap(): Bitmap {
        if (type != QRGContents.Type.TEXT) throw WriterException("Unsupported content type: $type")
        if (data.isEmpty()) throw WriterException("Nothing to encode")
        val hints = mapOf(EncodeHintType.CHARACTER_SET to "UTF-8", EncodeHintType.MARGIN to 1)
        val matrix = QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, dimension, dimension, hints)
        val width = matrix.width
        val height = matrix.height
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            val row = y * width
            for (x in 0 until width) {
                pixels[row + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
            }
        }
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        return bitmap
    }
}

object QRGSaver {
    /**
     * Writes [bitmap] as a JPEG to saveLocation + imageName + ".jpg", at quality 100, creating the
     * folder if missing. [saveLocation] must end with a separator. Returns false for a null bitmap,
     * another format or a failed write.
     */
    fun save(saveLocation: String, imageName: String, bitmap: Bitmap?, imageFormat: Int): Boolean {
        if (bitmap == null || imageFormat != QRGContents.ImageType.IMAGE_JPEG) return false
        return try {
            val folder = File(saveLocation)
            if (!folder.isDirectory && !folder.mkdirs()) return false
            FileOutputStream("$saveLocation$imageName.jpg").use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
            }
        } catch (e: IOException) {
            false
        }
    }
}
