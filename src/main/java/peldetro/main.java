/*
 * Prepares the desktop environment and then launches the updater window hidden. It tries to switch
 * Swing to the Nimbus look and feel and registers three bundled Roboto fonts. On macOS it sets
 * application-name properties, replaces the taskbar icon and starts a background worker that
 * animates a badge. It copies any "url:" argument into Actualizador.urlDescarga, and only after
 * that creates PeldeTro on the event dispatch thread.
 */
package peldetro;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Taskbar;

import javax.swing.ImageIcon;
import javax.swing.SwingWorker;

public class main {
    
    /**
     * Each setup step sits in its own try block, so one that fails is reported and the next step
     * still runs.
     */
    public static void main(String[] args) {
        
        //PERSONALIZACIÓN DE LOS WIDGETS PERSONALIZADOS
        try {
            // Scans the installed look-and-feels by display name; if Nimbus is absent, none is set
            // and Swing keeps its default.
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            // Each look-and-feel failure is only logged at SEVERE, and startup continues with the
            // current look and feel.
            java.util.logging.Logger.getLogger(PeldeTro.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(PeldeTro.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(PeldeTro.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(PeldeTro.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }

        //Agregamos las tipografías necesarias al entorno  
        try {
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment(); 
            // All three fonts share one try block, so if the Bold file cannot be loaded, Medium
            // and Regular are not registered either.
            ge.registerFont(Font.createFont(Font.TRUETYPE_FONT, PeldeTro.class.getResourceAsStream("/FontsPMS/Roboto-Bold.ttf")));
            ge.registerFont(Font.createFont(Font.TRUETYPE_FONT, PeldeTro.class.getResourceAsStream("/FontsPMS/Roboto-Medium.ttf")));
            ge.registerFont(Font.createFont(Font.TRUETYPE_FONT, PeldeTro.class.getResourceAsStream("/FontsPMS/Roboto-Regular.ttf")));
        } catch(Exception e) {
            e.printStackTrace(System.err);
        }

        String SistemaOperativo = System.getProperty("os.name").toLowerCase();
        // The lowercased os.name is matched on the substring "mac", so the whole block is skipped
        // on any other system.
        if(SistemaOperativo.indexOf("mac") >= 0){
            try{
                //Cargamos el nombre de la aplicación
                System.setProperty("com.apple.eawt.Application.name", "Avirato_Updater");
                System.setProperty("apple.awt.application.name", "Avirato_Updater");
                System.setProperty("com.apple.mrj.application.apple.menu.about.name", "Avirato_Updater");
                System.setProperty("-Xdock:name", "Avirato_Updater");
            }catch(Exception exVersion){
                //OPERACIÓN OPCIONAL
            }
                            
            try{
                //Configuramos el icono y la insignia animada de la barra de tareas
                if(SistemaOperativo.indexOf("mac") >= 0){
                    final Taskbar taskbar = Taskbar.getTaskbar();
                    if(taskbar.isSupported(Taskbar.Feature.ICON_IMAGE)){
                        // The icon bytes are read from the classpath into memory and wrapped by
                        // ImageIcon before being handed to the taskbar.
                        Image image = new ImageIcon(PeldeTro.class.getResourceAsStream("/Imagenes/AviratoRepair.png").readAllBytes()).getImage();
                        taskbar.setIconImage(image);                                    
                        try{                                                                        
                            // The badge animation runs in a SwingWorker, so main keeps going and
                            // the event thread is never blocked by the sleeps.
                            SwingWorker worker = new SwingWorker<Void, Void>(){
                                @Override
                                protected Void doInBackground(){
                                    try{
                                        int _sleep = 500;                                                
                                    // Cycles four badge texts with 500 ms between each, so one
                                    // full "Updating" to "Updating..." cycle takes 2 seconds. The
                                    // texts are padded with spaces to the same length of 11
                                    // characters.
                                    while(true){
                                        Thread.sleep(_sleep);
                                        taskbar.setIconBadge("Updating   ");
                                        Thread.sleep(_sleep);
                                        taskbar.setIconBadge("Updating.  ");
                                        Thread.sleep(_sleep);
                                        taskbar.setIconBadge("Updating.. ");
                                        Thread.sleep(_sleep);
                                        taskbar.setIconBadge("Updating...");                                                
                                    }                                            
                                    }catch(Exception ex){
                                        ex.printStackTrace(System.out);
                                        return null;
                                    }                                          
                                }
                            };
                            worker.execute();                                                                        
                        }catch(Exception classException){
                            //No hace nada
                        }                                                                
                    }
                }
            }catch(Exception exTaskBar){
                exTaskBar.printStackTrace();
            }
        }
        
        //Establecemos la URL de descarga a partir de los argumentos
        for(int i = 0;i < args.length;i++){            
            // Echoes every argument to standard output.
            System.out.println("--> " + args[i]);
            // A later "url:" argument overwrites an earlier one, so the last such argument wins.
            if(args[i].contains( "url:" )){
                try{
                    Actualizador.urlDescarga = args[i].substring( 4 );
                }catch(Exception exUrl){
                    exUrl.printStackTrace( System.out );
                    Actualizador.urlDescarga = "";
                }
            }
        }
        
        //Lanzamos el actualizador con la ventana oculta
        java.awt.EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The frame is built on the event dispatch thread after the URL has been stored,
                // and is kept invisible with setVisible(false).
                new PeldeTro().setVisible(false);
            }
        });

    }
    
}
