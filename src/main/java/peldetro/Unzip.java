/*
 * Extracts a zip archive into a destination folder, refusing any entry whose path resolves outside
 * that folder. The constructor performs the whole extraction. UnzipFile creates intermediate
 * directories from backslash-separated entry names, then writes each entry through
 * dentroDeDestino. On an I/O failure it waits six seconds and restarts once from the first entry;
 * a second failure throws UncheckedIOException.
 */
package peldetro;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class Unzip {

    private String zipFileName;
    private String destFileName;
    /**
     * Limits UnzipFile to one retry after the first failure.
     */
    private boolean reintentado = false;

    protected Unzip(String origen, String destFileName) {
        System.out.println("Descomprimiendo Package...");
        this.zipFileName = origen;
        this.destFileName = destFileName;
        UnzipFile();
    }

    //Copies the input stream to the output stream and closes both
    protected static final void copyInputStream(InputStream in, OutputStream out)
            throws IOException {
        byte[] buffer = new byte[1024];
        int len;

        // Both streams are closed when copying ends or fails.
        try (in; out) {
            while ((len = in.read(buffer)) >= 0) {
                out.write(buffer, 0, len);
            }
        }
    }

    //Gives the file of a path, which must stay inside the destination folder
    private File dentroDeDestino(String ruta) throws IOException {
        File f = new File(ruta);
        // The canonical path must lie strictly below the destination, e.g. with destination
        // "/opt/app", "/opt/app/lib/a.dll" passes while "/opt/app/../x" resolves to "/opt/x" and
        // is rejected, as is the destination folder itself.
        if (!f.getCanonicalPath().startsWith(new File(destFileName).getCanonicalPath() + File.separator)) {
            throw new IOException("La entrada queda fuera de la carpeta de destino: " + ruta);
        }
        return f;
    }

    protected void UnzipFile() {
        try (ZipFile zipFile = new ZipFile(zipFileName)) {

            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            ZipEntry entry;
            File folderName = new File(destFileName);
                        folderName.setReadable(true,false);
                        folderName.setExecutable(true,false);
                        folderName.setWritable(true,false);
            // Only the last path level is created; the parent folder must already exist.
            folderName.getAbsoluteFile().mkdir();
            String[] entryNames;
            while (entries.hasMoreElements()) {
                entry = entries.nextElement();
                // The pattern matches one literal backslash, e.g. "pkg\lib\a.dll" splits into
                // ["pkg", "lib", "a.dll"].
                entryNames = entry.getName().split("\\\\");
                if (entryNames.length > 2) {
                    String newDirName = destFileName;
                    // Starts at index 1 and stops before the last part, so for ["pkg", "lib",
                    // "a.dll"] only destination/lib is created.
                    for (int k = 1; k < entryNames.length - 1; k++) {
                        File f = dentroDeDestino(newDirName + File.separator + entryNames[k]);
                        f.setReadable(true,false);
                        f.setExecutable(true,false);
                        f.setWritable(true,false);
                        if (!f.exists()) {
                            f.mkdirs();
                        }
                        System.err.println("\n Createing new directory\t" + newDirName + File.separator + entryNames[k]);
                        newDirName = newDirName + File.separator + entryNames[k];
                        System.err.println("\n Next directory\t" + newDirName);
                    }
                }
                // Plain concatenation with the raw entry name, so destFileName needs a trailing
                // separator, as Actualizador's program path has.
                String destino = destFileName + entry.getName();

                if (entry.isDirectory()) {
                    File f = dentroDeDestino(destino);
                        f.setReadable(true,false);
                        f.setExecutable(true,false);
                        f.setWritable(true,false);
                    f.mkdir();
                } else {
                    try {
                        copyInputStream(zipFile.getInputStream(entry),
                                new FileOutputStream(dentroDeDestino(destino)));
                    } catch (Exception e) {
                        System.out.println("ALERTA: No se ha podido copiar el fichero: " + destino);
                        System.out.println(e.getMessage());
                        // Rethrown so the outer catch handles the retry.
                        throw e;
                    }
                }
            }

        } catch (IOException ioe) {
            // The second failure escapes as an unchecked exception; the retry rewrites entries
            // that the first attempt had already extracted.
            if (reintentado) {
                throw new UncheckedIOException(ioe);
            }
            System.out.println("ERROR al descomprimir los ficheros, Volvemos a intentarlo");
            ioe.printStackTrace();
            try {
                Thread.sleep(6000);
            } catch (InterruptedException ex) {}
            reintentado = true;
            UnzipFile();
        }
    }

}
