package expo.modules.haeifinopus

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import java.io.File
import java.util.Base64

import kotlin.math.min

/** The app's part, run as the README says: a PCM16 mono file, 100 ms a call, into FILE.opus-packets. */
@RunWith(RobolectricTestRunner::class)
class HaeifinOpusExample {
    @Test
    fun run() {
        val file = File(System.getProperty("pcm") ?: error("Give the PCM file as -Dpcm=FILE"))
        val rate = System.getProperty("rate", "16000").toInt()
        val bitrate = System.getProperty("bitrate", "24000").toInt()
        OpusDevice.install()
        val module = HaeifinOpusModule().definition()

        println("isAvailable: ${module.call("isAvailable")}")
        val started = module.call("start", rate, bitrate)
        println("start($rate, $bitrate): $started")
        if (started == true) {
            val pcm = file.readBytes()
            val chunk = rate / 10 * 2
            val parts = pcm.indices.step(chunk).map { pcm.copyOfRange(it, min(it + chunk, pcm.size)) }
            // stop ends the stream and gives the packets that the encoder still held.
            val answers = parts.map { module.call("encode", Base64.getEncoder().encodeToString(it)) }
            val streams = (answers + module.call("stop")).map { Base64.getDecoder().decode(it as String) }
            File("$file.opus-packets").writeBytes(streams.reduce(ByteArray::plus))
            println("packets: ${streams.sumOf { packetSizes(it).size }}, written to $file.opus-packets")
        }
        module.destroy()
    }
}

/** The sizes of the length-prefixed packets in an answer. */
fun packetSizes(stream: ByteArray): List<Int> {
    val sizes = mutableListOf<Int>()
    var at = 0
    while (at + 2 <= stream.size) {
        val size = (stream[at].toInt() and 0xFF) or ((stream[at + 1].toInt() and 0xFF) shl 8)
        sizes += size
        at += 2 + size
    }
    return sizes
}
