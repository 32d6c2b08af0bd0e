/*
 * Checks that Unzip, given an entry named with backslashes and a leading one, creates the matching
 * folders under the destination.
 */
package peldetro;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UnzipTest {

    @Test
    void creaLasCarpetasQueNombranLasEntradasConBarrasInvertidas(@TempDir Path tmp) throws Exception {
        Path paquete = tmp.resolve("paquete.zip");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(paquete))) {
            zip.putNextEntry(new ZipEntry("\\lib\\ext\\modulo.jar"));
            zip.write(1);
        }
        Path destino = Files.createDirectory(tmp.resolve("programa"));

        // The destination is passed as a string ending in "/". The extraction happens in the
        // constructor, with nothing else called.
        new Unzip(paquete.toString(), destino + "/");

        assertTrue(Files.isDirectory(destino.resolve("lib").resolve("ext")));
    }
}
