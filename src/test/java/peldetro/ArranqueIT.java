/*
 * Starts the packaged jar from its own temporary folder with an update URL on a local port where
 * nothing listens, and checks that it gives up by itself, logs the refused connection to
 * salida.txt and leaves nothing else in the folder.
 */
package peldetro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ArranqueIT {

    @Test
    void arrancaEnSuCarpetaYEjecutaElActualizador() throws Exception {
        Path carpeta = Programa.carpeta();
        // puertoLibre closes its socket before returning, so a connection to this port is refused.
        Process programa = Programa.arrancar(carpeta, List.of(),
                "url:http://127.0.0.1:" + Programa.puertoLibre() + "/Software/Avirato.jar");

        assertTrue(programa.waitFor(60, TimeUnit.SECONDS), "el programa no terminó solo");
        assertTrue(Files.readString(carpeta.resolve("salida.txt")).contains("java.net.ConnectException"));
        try (var ficheros = Files.list(carpeta)) {
            assertEquals(Set.of("peldetro.jar", "salida.txt"),
                    ficheros.map(f -> f.getFileName().toString()).collect(Collectors.toSet()));
        }
    }
}
