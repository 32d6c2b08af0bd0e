// Stand-in for the main application that the updater starts (openApp runs `java -jar` on its jar in the program
// folder); it is not part of this project. It only records that it was started, in arrancada.txt of its working folder.

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class Aplicacion {

    public static void main(String[] args) throws Exception {
        Files.writeString(Paths.get("arrancada.txt"), "Aplicación arrancada\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
