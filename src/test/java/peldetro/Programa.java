/*
 * Test helpers that run the built jar as a separate process and watch the screen for its notice
 * window. carpeta and arrancar set up and launch the program, and esperar polls a condition.
 * avisoVisible and pulsarAceptar work out where the notice is from the screen size and use Robot,
 * so they need a real display.
 */
package peldetro;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** Arranca el jar empaquetado como lo hace un usuario: copiado en una carpeta de programa propia y lanzado desde ella. */
class Programa {

    static Path carpeta() throws IOException {
        Path carpeta = Files.createTempDirectory("peldetro");
        // The path is relative to the working folder, so target/peldetro.jar must already be built
        // when a test runs.
        Files.copy(Paths.get("target", "peldetro.jar"), carpeta.resolve("peldetro.jar"));
        return carpeta;
    }

    static Process arrancar(Path carpeta, List<String> opciones, String... argumentos) throws IOException {
        List<String> orden = new ArrayList<>(List.of("java"));
        orden.addAll(opciones);
        orden.addAll(List.of("-jar", "peldetro.jar"));
        orden.addAll(Arrays.asList(argumentos));
        // Options come before -jar so the JVM takes them as its own settings. Output is thrown
        // away, so tests look at files the program writes, such as salida.txt.
        return new ProcessBuilder(orden).directory(carpeta.toFile()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }

    static int puertoLibre() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static boolean esperar(Callable<Boolean> condicion) throws Exception {
        // 150 tries 200 ms apart give about 30 seconds before false. An exception thrown by the
        // condition ends the wait.
        for (int i = 0; i < 150; i++) {
            if (condicion.call()) {
                return true;
            }
            Thread.sleep(200);
        }
        return false;
    }

    // El aviso (380x341) sale centrado en la pantalla; su esquina muestra el fondo de /Imagenes/avirato_repair_aviso.png
    static boolean avisoVisible() throws Exception {
        int fondo = ImageIO.read(Programa.class.getResource("/Imagenes/avirato_repair_aviso.png")).getRGB(10, 10);
        Point esquina = esquinaAviso();
        return new Robot().getPixelColor(esquina.x + 10, esquina.y + 10).getRGB() == fondo;
    }

    static void pulsarAceptar() throws Exception {
        Point esquina = esquinaAviso();
        Robot robot = new Robot();
        robot.mouseMove(esquina.x + 190, esquina.y + 275);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    }

    private static Point esquinaAviso() {
        Dimension pantalla = Toolkit.getDefaultToolkit().getScreenSize();
        // With integer division, a 1920x1080 screen gives the corner (960 - 190, 540 - 170) =
        // (770, 370).
        return new Point(pantalla.width / 2 - 380 / 2, pantalla.height / 2 - 341 / 2);
    }
}
