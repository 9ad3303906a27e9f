/*
 * Runs main on a fresh temporary file with standard output captured, then expects the non-blank
 * printed lines to be version 1 and an empty difference list.
 */
package example

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files

class ExampleTest {

    @Test
    fun `the example upgrades its file to version 1 without differences`() {
        val file = Files.createTempFile("example", ".db").toFile().apply { deleteOnExit() }
        val out = ByteArrayOutputStream()
        val console = System.out
        // Autoflush sends each println to the buffer at once.
        System.setOut(PrintStream(out, true))
        try {
            main(arrayOf(file.path))
        } finally {
            // Restored in finally, so a failing main does not leave later output going into the
            // buffer.
            System.setOut(console)
        }
        assertEquals(listOf("Datenbankversion: 1", "Abweichungen: []"), out.toString().lines().filter { it.isNotBlank() })
    }
}
