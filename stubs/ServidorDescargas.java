// Stand-in for the vendor's download server, which is not part of this project.
// Serves the files of a folder on 127.0.0.1 over plain HTTP (404 for a missing one). A client that reaches
// https://vendor.example/ through -Dhttps.proxyHost/-Dhttps.proxyPort gets its CONNECT answered, and the request
// inside is served the same way over TLS, with the certificate of the key store it is given.
// Use: java stubs/ServidorDescargas.java <folder> <port> <key store> <password>   (stubs/start runs it)

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class ServidorDescargas {

    static Path raiz;
    static SSLContext tls;

    public static void main(String[] args) throws Exception {
        raiz = Paths.get(args[0]).toAbsolutePath().normalize();
        char[] clave = args[3].toCharArray();
        KeyManagerFactory claves = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        claves.init(KeyStore.getInstance(new File(args[2]), clave), clave);
        tls = SSLContext.getInstance("TLS");
        tls.init(claves.getKeyManagers(), null, null);
        ServerSocket servidor = new ServerSocket(Integer.parseInt(args[1]), 50, InetAddress.getLoopbackAddress());
        System.out.println("Servidor de descargas escuchando en 127.0.0.1:" + args[1] + ", sirve " + raiz);
        while (true) {
            Socket conexion = servidor.accept();
            new Thread(() -> {
                try (conexion) {
                    atender(conexion);
                } catch (IOException e) {
                    System.out.println(e);
                }
            }).start();
        }
    }

    static void atender(Socket conexion) throws IOException {
        String[] peticion = leerCabecera(conexion.getInputStream()).split(" ");
        OutputStream out = conexion.getOutputStream();
        if (peticion[0].equals("CONNECT")) {
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            try (SSLSocket tunel = (SSLSocket) tls.getSocketFactory().createSocket(conexion, peticion[1], 443, true)) {
                tunel.setUseClientMode(false);
                atender(tunel);
            }
            return;
        }
        String ruta = URLDecoder.decode(peticion[1].replaceFirst("[?#].*", ""), StandardCharsets.UTF_8);
        Path fichero = raiz.resolve(ruta.substring(1)).normalize();
        byte[] datos = new byte[0];
        String estado = "404 Not Found";
        if (fichero.startsWith(raiz) && Files.isRegularFile(fichero)) {
            datos = Files.readAllBytes(fichero);
            estado = "200 OK";
        }
        System.out.println(peticion[0] + " " + peticion[1] + " -> " + estado);
        out.write(("HTTP/1.1 " + estado + "\r\nContent-Length: " + datos.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(datos);
        out.flush();
    }

    // Reads the request's header byte by byte, so that nothing after it (a TLS handshake) is taken; gives its first line
    static String leerCabecera(InputStream in) throws IOException {
        ByteArrayOutputStream cabecera = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            cabecera.write(b);
            if (cabecera.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n")) {
                break;
            }
        }
        return cabecera.toString(StandardCharsets.US_ASCII).split("\r\n")[0];
    }
}
