package ru.selrenia.s281140.taxiliusi

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): the stand-in server and MainActivity under Robolectric, left on the
 * screen it reaches once the cities have loaded, drawn into target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp : AppTest() {
    @Test
    fun start() {
        launchToNewOrder()
        settle(2000)
        val root = activity.window.decorView
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        val file = File("target/start-screen.png").absoluteFile
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("The screen after start: $file")
    }
}
