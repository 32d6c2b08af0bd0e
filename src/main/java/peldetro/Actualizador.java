/*
 * Repairs or updates an installed desktop application, then relaunches it and ends the process.
 * Actualizar finds the install folder, sends all console output to a log file, and takes one of
 * two paths. With urlDescarga empty it re-downloads the executable and/or jar from fixed URLs.
 * Otherwise it downloads the given file into an Updates folder and copies or unzips it into place.
 * viewModal reports the outcome through the static dialog labels of PeldeTro, so a PeldeTro must
 * already be built. openApp starts the installed program according to extension.
 */
package peldetro;

import java.awt.Cursor;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.ImageIcon;

class Actualizador {

    boolean equipoNuevo = false;
    static boolean bloqueado = false;
    /**
     * Decides how openApp launches: "exe" runs the executable, anything else the jar route; starts
     * as "jar" and is switched to "exe" whenever an executable is fetched or a zip is extracted.
     */
    static String extension = "jar";
    static ImageIcon icon;
    /**
     * Derived from rutaPrograma as its "Updates" subfolder; only the update-from-URL path writes
     * there.
     */
    protected static String rutaTemporal;
    protected static boolean PrimeraComprovacionActualizacion = true;
    protected static String VersionPcSP;
    protected static String rutaPrograma;
    /**
     * An empty or blank value selects repair mode (fixed URLs plus the repair message); any other
     * value is the file to fetch in update mode.
     */
    protected static String urlDescarga = "";
    protected static boolean actualizadoConExito = false;
    static String mensajeFail;
    static String mensajeOk;
    static String mensajeOk2;
    static String mensajeReboot;

    /**
     * Runs the whole repair or update and ends by calling openApp, which exits the VM, so this
     * method does not return normally; every failure branch also exits.
     */
    protected static void Actualizar() {
        String sFichero;
        FileOutputStream fos = null;
        InputStream is = null;

        // Built before any download because any failure branch below may show them; the HTML
        // markup lets the JLabel wrap lines and show the link.
        mensajeFail = "<html>Es posible que su antivirus est\u00e9 bloqueando la conexi\u00f3n.<br>"
                + "Desactive el mismo y reinicie la aplicaci\u00f3n para completar la actualizaci\u00f3n.<br><br>"
                + "En caso de que el problema persista, reinstale el programa desde <a href='https://vendor.example/'>https://vendor.example/</a></html>";
        mensajeOk = "<html>Avirato ha sido reparado.<br>"
                + "Si su problema persiste descargue de nuevo el programa y vuelva a instalarlo<br><br>"
                + "Puede ponerse en contacto con nosotros en cualquiera de nuestras lineas y un t\u00e9cnico de avirato le ayudara.</html>";
        mensajeOk2 = "<html><b>Avirato se ha actualizado.</b><br>"
                + "Por favor Reinicie el programa</html>";

        mensajeReboot = "<html>Por favor Reinicie el programa</html>";

        try {
            // Location of the running code (a jar, an executable or a classes folder), URL-decoded
            // so that "%20" becomes a space; failures are ignored and the fallbacks below take
            // over.
            rutaPrograma = URLDecoder.decode(Actualizador.class.getProtectionDomain().getCodeSource().getLocation().getPath(), "UTF-8");
            icon = new javax.swing.ImageIcon(Actualizador.class.getResource("/Imagenes/AviratoRepair.png"));
        } catch (Exception e) {
            // No Hacemos nada
        }
        // When running from a build output folder, the fixed install folder for the OS is used
        // instead.
        if (rutaPrograma.contains("aviratorepair/build/classes")) {
            rutaPrograma = "C:/Avirato/";
            if (System.getProperty("os.name").toLowerCase().indexOf("mac") >= 0) {
                rutaPrograma = "/Applications/Avirato.app/Contents/Java/";
            }
        }

        // Drops the file name but keeps the trailing slash, e.g. "/opt/app/tool.jar" becomes
        // "/opt/app/".
        if (rutaPrograma.contains(".jar") || rutaPrograma.contains(".exe")) {
            rutaPrograma = rutaPrograma.substring(0, rutaPrograma.lastIndexOf("/") + 1);
        }

        rutaPrograma = rutaPrograma == null ? "" : rutaPrograma;
        // An empty path falls back to the working directory plus a separator, so later
        // concatenations still form paths inside a folder.
        rutaPrograma = rutaPrograma.isEmpty() ? System.getProperty("user.dir") + File.separator : rutaPrograma;

        // E.g. "/opt/app/" gives "/opt/app/Updates/".
        rutaTemporal = rutaPrograma + "Updates" + File.separator;

        String SistemaOperativo = System.getProperty("os.name").toLowerCase();
        boolean bajarJar = false;
        // bajarJar ends up false only on Windows; every other OS, including unrecognised ones, is
        // treated as needing the jar.
        if (SistemaOperativo.indexOf("win") >= 0) {
            bajarJar = false;
        } else if (SistemaOperativo.indexOf("mac") >= 0) {
            bajarJar = true;
        } else if (SistemaOperativo.indexOf("nix") >= 0 || SistemaOperativo.indexOf("nux") >= 0 || SistemaOperativo.indexOf("aix") > 0) {
            bajarJar = true;
        } else if (SistemaOperativo.indexOf("sunos") >= 0) {
            bajarJar = true;
        } else {
            bajarJar = true;
        }
        try {
            // Appends with autoflush to salida.txt in the install folder; every later println and
            // printStackTrace lands there; if opening fails the message goes to the original
            // stdout.
            PrintStream ps = new PrintStream(new BufferedOutputStream(new FileOutputStream(new File(rutaPrograma + "salida.txt"), true)), true);
            System.setOut(ps);
            System.setErr(ps);
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }

        sFichero = rutaPrograma + "Avirato.exe";
        File fichero = new File(sFichero);
        // The executable is refreshed when it already exists or when running on Windows.
        if (fichero.exists() || bajarJar == false) {
            extension = "exe";
            // Downloads into a sibling ".descarga" file and moves it over the target only after
            // the whole stream is written, so an interrupted transfer leaves the existing
            // executable untouched.
            File descarga = new File(sFichero + ".descarga");
            try {
                URL url = new URL("https://vendor.example/Software/Avirato.exe");
                URLConnection urlCon = url.openConnection();
                is = urlCon.getInputStream();
                fos = new FileOutputStream(descarga);
                byte[] array = new byte[10000];
                int leido = is.read(array);
                // read returns -1 at end of stream, which ends the loop.
                while (leido > 0) {
                    fos.write(array, 0, leido);
                    leido = is.read(array);
                }
                is.close();
                fos.close();
                Files.move(descarga.toPath(), fichero.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                System.out.println("No se a podido descargar la ultima versi\u00f3n");
                viewModal(mensajeFail, true, true);
                e.printStackTrace();
                System.exit(0);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception ex) {
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception ex) {
                    }
                }
            }
        }

        if (urlDescarga.trim().isEmpty()) {
            sFichero = rutaPrograma + "Avirato.jar";
            fichero = new File(sFichero);
            // The jar is refreshed when it already exists or on any non-Windows OS, so a machine
            // with both files gets both.
            if (fichero.exists() || bajarJar == true) {
                File descarga = new File(sFichero + ".descarga");
                try {
                    // Only this local is rewritten, so the field stays empty and the repair
                    // message below is still shown.
                    String urlDescarga = "https://vendor.example/Software/Avirato.jar";
                        // Off Windows the jar comes from a "Java" subfolder, e.g.
                        // ".../Software/X.jar" becomes ".../Software/Java/X.jar".
                        if(SistemaOperativo.indexOf("win") < 0) {
                            if(urlDescarga.contains("Java") == false)
                                urlDescarga = urlDescarga.replace("Software", "Software/Java");
                            urlDescarga = urlDescarga.replace(".exe", ".jar");
                        }
                    
                    URL url = new URL(urlDescarga);
                    URLConnection urlCon = url.openConnection();
                    is = urlCon.getInputStream();
                    fos = new FileOutputStream(descarga);
                    byte[] array = new byte[10000];
                    int leido = is.read(array);
                    while (leido > 0) {
                        fos.write(array, 0, leido);
                        leido = is.read(array);
                    }
                    is.close();
                    fos.close();
                    Files.move(descarga.toPath(), fichero.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception e) {
                    System.out.println("No se a podido descargar la ultima versi\u00f3n");
                    viewModal(mensajeFail, true, true);
                    e.printStackTrace();
                    System.exit(0);
                }

            }
        } else {
            try {
                // Same rewrite as in repair mode, applied to the field; off Windows an ".exe" URL
                // also becomes ".jar", so the executable branch below is only reachable on
                // Windows.
                if(SistemaOperativo.indexOf("win") < 0) {
                    if(urlDescarga.contains("Java") == false)
                        urlDescarga = urlDescarga.replace("Software", "Software/Java");
                    urlDescarga = urlDescarga.replace(".exe", ".jar");
                }
                URL url = new URL(urlDescarga);
                // The whole URL is tested, with "jar" taking precedence over "exe"; e.g.
                // ".../pkg.zip" keeps Avirato.zip, while a URL containing both substrings counts
                // as a jar.
                String FicheroTemp = "Avirato.zip";

                if (urlDescarga.contains("jar")) {
                    FicheroTemp = "Avirato.jar";
                } else if (urlDescarga.contains("exe")) {
                    FicheroTemp = "Avirato.exe";
                }

                URLConnection urlCon = url.openConnection();
                is = urlCon.getInputStream();
                File folder = new File(rutaTemporal);
                folder.setReadable(true, false);
                folder.setExecutable(true, false);
                folder.setWritable(true, false);

                if (folder.exists() == false) {
                    folder.mkdirs();
                }

                // Written straight into Updates without a temporary name; the install step below
                // copies from here.
                fos = new FileOutputStream(rutaTemporal + FicheroTemp);
                byte[] array = new byte[10000];
                int leido = is.read(array);
                while (leido > 0) {
                    fos.write(array, 0, leido);
                    leido = is.read(array);
                }
                is.close();
                fos.close();

                // Uses the same order of substring tests as the file name choice, so the install
                // branch matches the file just written.
                if (urlDescarga.contains("jar")) {
                    extension = "jar";
                    try {
                            File destino = new File(rutaPrograma + "Avirato.jar");
                            destino.setReadable(true, false);
                            destino.setExecutable(true, false);
                            destino.setWritable(true, false);
                        // Copied rather than moved, so the downloaded jar stays in Updates after
                        // installation.
                        Files.copy(new File(rutaTemporal + FicheroTemp).toPath(), destino.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        System.out.println("Version Java actualizada con exito");
                    } catch (Exception e) {
                        System.out.println("ALERTA!! No se a podido Copiar la ultima version");
                        System.out.println(e);
                        actualizadoConExito = false;
                        System.exit(0);
                    }
                } else if (urlDescarga.contains("exe") && bajarJar == false ) {
                    extension = "exe";
                    try {
                        copy(new File(rutaTemporal + FicheroTemp), new File(rutaPrograma + "Avirato.exe"));
                        System.out.println("Version windows actualizada con exito");
                    } catch (Exception e) {
                        System.out.println("ALERTA!! No se a podido Copiar la ultima version");
                        System.out.println(e);
                        actualizadoConExito = false;
                        System.exit(0);
                    }
                } else if (urlDescarga.contains("zip")) {
                    extension = "exe";
                    // Extraction happens inside the Unzip constructor; if its single retry also
                    // fails it throws UncheckedIOException, which the outer catch turns into an
                    // exit.
                    new Unzip(rutaTemporal + FicheroTemp, rutaPrograma);
                }
            } catch (Exception e) {
                e.printStackTrace();
                System.exit(0);
            }
        }
        // The repair message appears only in repair mode; since the dialog is modal, openApp runs
        // after it closes or its Aceptar label has already called openApp.
        if (urlDescarga.trim().isEmpty()) {
            viewModal(mensajeOk, false);
        }
        openApp();
    }

    /**
     * Starts the installed program according to extension and always ends the VM in the finally
     * block, even after a successful launch; it does not wait for the started process.
     */
    protected static void openApp() {
        try {
            Runtime aplicacion = Runtime.getRuntime();
            String SistemaOperativo = System.getProperty("os.name").toLowerCase();

            if (extension.equals("jar")) {
                if (SistemaOperativo.indexOf("mac") >= 0) {
                    try {

                        // Three levels up from the bundle's Contents/Java folder, e.g.
                        // "/Applications/X.app/Contents/Java/../../../X.app" resolves to
                        // "/Applications/X.app".
                        Process p = aplicacion.exec(new String[]{"open", rutaPrograma + "../../../Avirato.app"});
                        BufferedReader stdout2
                                = new BufferedReader(new InputStreamReader(p.getErrorStream()));

                        String linea = null;
                        // Reads the launcher's error output until it closes; a "does not exist"
                        // line means the bundle was not at the expected path, so the user is asked
                        // to restart and the process exits.
                        while ((linea = stdout2.readLine()) != null) {
                            System.out.println(linea);
                            if (linea.contains("does not exist")) {
                                if (urlDescarga.trim().isEmpty()) {
                                    viewModal(mensajeOk2, false);
                                } else {
                                    viewModal(mensajeReboot, true);
                                }

                                System.exit(0);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (urlDescarga.trim().isEmpty()) {
                            viewModal(mensajeOk2, false);
                        } else {
                            viewModal(mensajeReboot, false);
                        }
                        System.exit(0);
                    }

                } else {
                    // Outside macOS the jar is started with the "java" found on the system path.
                    aplicacion.exec(new String[]{"java", "-jar", rutaPrograma + System.getProperty("file.separator") + "Avirato.jar"});
                }

            } else if (extension.equals("exe")) {
                System.out.println(rutaPrograma + System.getProperty("file.separator") + "Avirato.exe");
                aplicacion.exec(new String[]{rutaPrograma + System.getProperty("file.separator") + "Avirato.exe"});
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (urlDescarga.trim().isEmpty()) {
                viewModal(mensajeOk2, false);
            } else {
                viewModal(mensajeReboot, false);
            }
            e.printStackTrace();
            System.exit(0);
        } finally {
            System.exit(0);
        }
    }

    /**
     * Overwrites dst with the bytes of src; both streams are closed by try-with-resources even
     * when a read or write fails.
     */
    protected static void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * Shows the message with the link disabled.
     */
    protected static void viewModal(String mensaje, boolean isFail) {
        viewModal(mensaje, isFail, false);
    }

    /**
     * Fills the static labels created by PeldeTro.initComponents, so it throws if no PeldeTro
     * exists yet; the dialog is shown in finally even when setup fails, and setVisible on a modal
     * dialog blocks the caller until the dialog is hidden.
     */
    protected static void viewModal(String mensaje, boolean isFail, boolean isMyLink) {
        try {

            PeldeTro.jLabelTitulo.setText(isFail ? "Error al realizar la actualización" : "Reparación efectuada");
            PeldeTro.jLabelTextoAviso.setText(mensaje);
            // Read by the click handler of the message label, which opens the web page only while
            // this is true.
            PeldeTro.isLink = isMyLink;
            if (PeldeTro.isLink) {
                PeldeTro.jLabelTextoAviso.setCursor(new Cursor(Cursor.HAND_CURSOR));
            }
            Thread.sleep(250);

        } catch (Exception e) {
            e.printStackTrace();
            e.printStackTrace(System.out);
        } finally {
            try {
                PeldeTro.jDialogAviso.setLocationRelativeTo(null);
                PeldeTro.jDialogAviso.setVisible(true);
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }
    }
}
