package peldetro;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Arranca el jar empaquetado como lo hace un usuario: copiado en una carpeta de programa propia y lanzado desde ella. */
class Programa {

    static Path carpeta() throws IOException {
        Path carpeta = Files.createTempDirectory("peldetro");
        Files.copy(Paths.get("target", "peldetro.jar"), carpeta.resolve("peldetro.jar"));
        return carpeta;
    }

    static Process arrancar(Path carpeta, List<String> opciones, String... argumentos) throws IOException {
        List<String> orden = new ArrayList<>(List.of("java"));
        orden.addAll(opciones);
        orden.addAll(List.of("-jar", "peldetro.jar"));
        orden.addAll(Arrays.asList(argumentos));
        return new ProcessBuilder(orden).directory(carpeta.toFile()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }

    static int puertoLibre() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
