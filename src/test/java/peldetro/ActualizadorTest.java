/*
 * Checks that Actualizador.copy replaces every byte of an existing destination file with the
 * source's bytes.
 */
package peldetro;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ActualizadorTest {

    // La actualización del .exe en Windows copia el descargado sobre el de la carpeta
    @Test
    void copySustituyeElFicheroDestinoEntero(@TempDir Path tmp) throws Exception {
        Path nuevo = Files.write(tmp.resolve("nuevo.exe"), "nueva".getBytes());
        // The old file is longer than "nueva", so a copy that did not truncate would leave its
        // tail behind and fail the comparison.
        Path viejo = Files.write(tmp.resolve("viejo.exe"), "version anterior y mas larga".getBytes());

        Actualizador.copy(nuevo.toFile(), viejo.toFile());

        assertArrayEquals("nueva".getBytes(), Files.readAllBytes(viejo));
    }
}
