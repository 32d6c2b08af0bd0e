/*
 * Integration tests that launch the built jar against what stubs/start runs and check the files
 * the jar leaves in its folder. Setup starts stubs/start once, takes the JVM options it prints and
 * waits until it reports listening. Every test then runs the program with those options, and the
 * update tests add a url: argument on the same port. After each test the program is destroyed.
 */
package peldetro;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Los trabajos de reparación y actualización contra los sustitutos de stubs/, arrancados como dice el README. */
class TrabajosIT {

    static Process servidor;
    static int puerto;
    static List<String> opciones;
    /**
     * The program's downloads are compared against these files, and the zip tests write their
     * packages here before requesting them.
     */
    static Path servido = Paths.get("target", "stubs", "servidor", "Software", "Java");
    Process programa;

    @BeforeAll
    static void arrancarSustitutos() throws Exception {
        puerto = Programa.puertoLibre();
        servidor = new ProcessBuilder("stubs/start", "target/stubs", String.valueOf(puerto)).start();
        BufferedReader salida = new BufferedReader(new InputStreamReader(servidor.getInputStream()));
        // The first line stubs/start prints holds the JVM options, separated by single spaces,
        // that every launch below passes before -jar.
        opciones = List.of(salida.readLine().split(" "));
        // readLine blocks until this second line comes, so no test starts before the download
        // server has bound its port.
        assertTrue(salida.readLine().contains("escuchando"));
    }

    @AfterAll
    static void pararSustitutos() {
        servidor.destroy();
    }

    @AfterEach
    void terminarPrograma() throws Exception {
        // Every test must set programa, or destroy would throw on null. waitFor makes sure the
        // process is gone before the next test starts.
        programa.destroy();
        programa.waitFor();
    }

    @Test
    void reparacionDescargaLaAplicacionYAceptarLaArranca() throws Exception {
        Path carpeta = Programa.carpeta();
        programa = Programa.arrancar(carpeta, opciones);

        // With no arguments the program repairs: it fetches Avirato.jar, shows the notice and must
        // not start the application until Aceptar is pressed.
        assertTrue(Programa.esperar(Programa::avisoVisible), "no se mostró el aviso");
        assertArrayEquals(Files.readAllBytes(servido.resolve("Avirato.jar")),
                Files.readAllBytes(carpeta.resolve("Avirato.jar")));
        assertFalse(Files.exists(carpeta.resolve("arrancada.txt")), "la aplicación arrancó antes de Aceptar");

        Programa.pulsarAceptar();
        assertTrue(programa.waitFor(30, TimeUnit.SECONDS), "Aceptar no terminó el programa");
        // The started application writes arrancada.txt from its own process, so the file may
        // appear only after the updater has exited; hence the polling.
        assertTrue(Programa.esperar(() -> Files.exists(carpeta.resolve("arrancada.txt"))));
    }

    @Test
    void actualizacionDesdeUnJarLoCopiaYArrancaLaAplicacion() throws Exception {
        Path carpeta = Programa.carpeta();
        programa = Programa.arrancar(carpeta, opciones, "url:http://127.0.0.1:" + puerto + "/Software/Avirato.jar");

        assertTrue(programa.waitFor(30, TimeUnit.SECONDS), "el programa no terminó solo");
        byte[] jar = Files.readAllBytes(servido.resolve("Avirato.jar"));
        // A jar package is kept in Updates and also copied over the application jar in the folder.
        assertArrayEquals(jar, Files.readAllBytes(carpeta.resolve("Updates").resolve("Avirato.jar")));
        assertArrayEquals(jar, Files.readAllBytes(carpeta.resolve("Avirato.jar")));
        assertTrue(Programa.esperar(() -> Files.exists(carpeta.resolve("arrancada.txt"))));
    }

    @Test
    void actualizacionDesdeUnZipLoDescomprimeEnLaCarpeta() throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(servido.resolve("paquete.zip")))) {
            // The package holds a directory entry and a file inside it, and the file must land at
            // carpeta/datos/leeme.txt.
            zip.putNextEntry(new ZipEntry("datos/"));
            zip.putNextEntry(new ZipEntry("datos/leeme.txt"));
            zip.write("nueva version".getBytes());
        }
        Path carpeta = Programa.carpeta();
        programa = Programa.arrancar(carpeta, opciones, "url:http://127.0.0.1:" + puerto + "/Software/paquete.zip");

        // Aquí el .exe no puede arrancar, así que queda el aviso de reiniciar
        assertTrue(Programa.esperar(Programa::avisoVisible), "no se mostró el aviso");
        assertEquals("nueva version", Files.readString(carpeta.resolve("datos").resolve("leeme.txt")));
    }

    // Un paquete roto o con una entrada que no se puede escribir hace fallar la actualización, que termina sin arrancar nada
    @Test
    void actualizacionDesdeUnZipQueNoSePuedeDescomprimirTermina() throws Exception {
        Files.write(servido.resolve("roto.zip"), "no es un zip".getBytes());
        // This package has a file under falta/ but no entry for the folder itself.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(servido.resolve("sin-carpeta.zip")))) {
            zip.putNextEntry(new ZipEntry("falta/leeme.txt"));
            zip.write("nueva version".getBytes());
        }
        for (String paquete : List.of("roto.zip", "sin-carpeta.zip")) {
            // Each package gets a new folder. Only the last process is left for terminarPrograma,
            // since the first has already exited within the wait.
            programa = Programa.arrancar(Programa.carpeta(), opciones, "url:http://127.0.0.1:" + puerto + "/Software/" + paquete);
            assertTrue(programa.waitFor(30, TimeUnit.SECONDS), "el programa no terminó con " + paquete);
        }
    }

    @Test
    void reparacionSinServidorMuestraElAvisoDeErrorYConservaLaAplicacion() throws Exception {
        Path carpeta = Programa.carpeta();
        byte[] anterior = "version anterior".getBytes();
        Files.write(carpeta.resolve("Avirato.jar"), anterior);
        // These options replace the stubs' ones and send HTTPS through a port where nothing
        // listens, so the repair download fails.
        programa = Programa.arrancar(carpeta,
                List.of("-Dhttps.proxyHost=127.0.0.1", "-Dhttps.proxyPort=" + Programa.puertoLibre()));

        assertTrue(Programa.esperar(Programa::avisoVisible), "no se mostró el aviso");
        assertTrue(Files.readString(carpeta.resolve("salida.txt")).contains("No se a podido descargar"));
        assertArrayEquals(anterior, Files.readAllBytes(carpeta.resolve("Avirato.jar")));
    }
}
