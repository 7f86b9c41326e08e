package ru.cynovex.app.push

import java.io.ByteArrayOutputStream
import java.io.InputStream

object BoundedByteRead {
    /** A missing length (-1) is not too large; the bounded read catches an oversized body then. */
    fun isDeclaredSizeTooLarge(declared: Long, max: Long): Boolean = declared > max

    /** Reads the whole stream, or returns null as soon as it holds more than max bytes. */
    fun readAtMost(stream: InputStream, max: Int): ByteArray? {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val read = stream.read(buffer)
            if (read < 0) return out.toByteArray()
            if (out.size() + read > max) return null
            out.write(buffer, 0, read)
        }
    }
}
