/*
 * Builds the window shown while files download and the undecorated notice dialog with a title, an
 * HTML message and an Aceptar button. The constructor lays out both, then runs
 * Actualizador.Actualizar. That method drives the dialog through the static fields declared at the
 * bottom. Clicking Aceptar calls Actualizador.openApp, which relaunches the program and ends the
 * process. Clicking the message opens the web page only when Actualizador has set isLink.
 */
package peldetro;

class PeldeTro extends javax.swing.JFrame {

    PeldeTro() {
        initComponents();
        try {
            // Drops any look-and-feel border and makes the window fully transparent (alpha 0) so
            // only the background image is visible; if the platform refuses a translucent window
            // the exception is ignored and the background stays opaque.
            jDialogAviso.getRootPane().setWindowDecorationStyle(javax.swing.JRootPane.NONE);
            jDialogAviso.setBackground(new java.awt.Color(0, 0, 0, 0));
        } catch (Exception e) {
        }
        setLocationRelativeTo(null);
        // Runs the update while the constructor is still executing; it normally never returns
        // here, because Actualizar ends in openApp, whose finally block exits the VM.
        Actualizador.Actualizar();
    }

    /**
     * Static so Actualizador.viewModal can set it without a PeldeTro reference; every viewModal
     * call overwrites it.
     */
    protected static boolean isLink = false;

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jDialogAviso = new javax.swing.JDialog();
        jLayeredPane1 = new javax.swing.JLayeredPane();
        jLabelTextoAviso = new javax.swing.JLabel();
        jLabelTitulo = new javax.swing.JLabel();
        jLabelAceptar = new javax.swing.JLabel();
        jLabelBackground = new javax.swing.JLabel();
        jLabel1 = new javax.swing.JLabel();

        jDialogAviso.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        jDialogAviso.setTitle("Avirato Repair");
        jDialogAviso.setIconImage(new javax.swing.ImageIcon(getClass().getResource("/Imagenes/AviratoRepair.png")).getImage());
        // A modal type means setVisible(true) in viewModal blocks until the dialog is hidden.
        jDialogAviso.setModalityType(java.awt.Dialog.ModalityType.DOCUMENT_MODAL);
        jDialogAviso.setUndecorated(true);
        // 380 by 341 matches the layered pane's preferred size and the layout's base gaps.
        jDialogAviso.setSize(new java.awt.Dimension(380, 341));

        jLayeredPane1.setPreferredSize(new java.awt.Dimension(380, 341));

        jLabelTextoAviso.setFont(new java.awt.Font("Roboto", 0, 13)); // NOI18N
        jLabelTextoAviso.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                jLabelTextoAvisoMousePressed(evt);
            }
        });

        jLabelTitulo.setFont(new java.awt.Font("Roboto", 1, 16));

        jLabelTitulo.setText("Reparación efectuada");

        jLabelAceptar.setFont(new java.awt.Font("Roboto", 1, 16));
        jLabelAceptar.setForeground(new java.awt.Color(255, 255, 255));
        jLabelAceptar.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabelAceptar.setText("Aceptar");
        jLabelAceptar.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
        jLabelAceptar.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                jLabelAceptarMousePressed(evt);
            }
        });

        jLabelBackground.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabelBackground.setIcon(new javax.swing.ImageIcon(getClass().getResource("/Imagenes/avirato_repair_aviso.png"))); // NOI18N
        jLabelBackground.setText(" ");
        jLabelBackground.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);

        // Labels sit on PALETTE_LAYER above the background on DEFAULT_LAYER, so text and button
        // paint over the image.
        jLayeredPane1.setLayer(jLabelTextoAviso, javax.swing.JLayeredPane.PALETTE_LAYER);
        jLayeredPane1.setLayer(jLabelTitulo, javax.swing.JLayeredPane.PALETTE_LAYER);
        jLayeredPane1.setLayer(jLabelAceptar, javax.swing.JLayeredPane.PALETTE_LAYER);
        jLayeredPane1.setLayer(jLabelBackground, javax.swing.JLayeredPane.DEFAULT_LAYER);

        javax.swing.GroupLayout jLayeredPane1Layout = new javax.swing.GroupLayout(jLayeredPane1);
        jLayeredPane1.setLayout(jLayeredPane1Layout);
        // Background and a column indented 35 px overlap in one parallel group; the message is
        // fixed at 302 px and the button at 310 px wide, so the button ends at 35 + 310 = 345 px,
        // inside the 380 px width.
        jLayeredPane1Layout.setHorizontalGroup(
            jLayeredPane1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 380, Short.MAX_VALUE)
            .addGroup(jLayeredPane1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jLayeredPane1Layout.createSequentialGroup()
                    .addGap(0, 0, 0)
                    .addGroup(jLayeredPane1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(jLabelBackground)
                        .addGroup(jLayeredPane1Layout.createSequentialGroup()
                            .addGap(35, 35, 35)
                            .addGroup(jLayeredPane1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                .addComponent(jLabelTitulo)
                                .addComponent(jLabelTextoAviso, javax.swing.GroupLayout.PREFERRED_SIZE, 302, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addComponent(jLabelAceptar, javax.swing.GroupLayout.PREFERRED_SIZE, 310, javax.swing.GroupLayout.PREFERRED_SIZE))))
                    .addGap(0, 0, 0))
            )
        );
        // Top to bottom: a 95 px gap, the title, 3 px, the 125 px message, 13 px, the 39 px
        // button; that is 275 px plus the title's height, which must stay under 341 to keep the
        // button inside the image.
        jLayeredPane1Layout.setVerticalGroup(
            jLayeredPane1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 341, Short.MAX_VALUE)
            .addGroup(jLayeredPane1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jLayeredPane1Layout.createSequentialGroup()
                    .addGap(0, 0, 0)
                    .addGroup(jLayeredPane1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(jLayeredPane1Layout.createSequentialGroup()
                            .addGap(95, 95, 95)
                            .addComponent(jLabelTitulo)
                            .addGap(3, 3, 3)
                            .addComponent(jLabelTextoAviso, javax.swing.GroupLayout.PREFERRED_SIZE, 125, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addGap(13, 13, 13)
                            .addComponent(jLabelAceptar, javax.swing.GroupLayout.PREFERRED_SIZE, 39, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addComponent(jLabelBackground))
                    .addGap(0, 0, 0))
            )
        );

        jDialogAviso.getContentPane().add(jLayeredPane1, java.awt.BorderLayout.CENTER);

        // Closing the progress window ends the whole program; the wait cursor stays on for the
        // window's whole life.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Avirato Repair");
        setCursor(new java.awt.Cursor(java.awt.Cursor.WAIT_CURSOR));
        setIconImage(new javax.swing.ImageIcon(getClass().getResource("/Imagenes/AviratoRepair.png")).getImage());

        jLabel1.setBackground(new java.awt.Color(255, 255, 255));
        jLabel1.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
        jLabel1.setForeground(new java.awt.Color(255, 153, 0));
        jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel1.setText("Avirato esta descargando ficheros, por favor, espere unos instantes.");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The progress message defaults to 577 by 113 px and stretches with the window.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jLabel1, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 577, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jLabel1, javax.swing.GroupLayout.DEFAULT_SIZE, 113, Short.MAX_VALUE)
        );

        pack();
    }

    /**
     * isLink is true only while a failure message with the link is shown, so clicks on other
     * messages do nothing.
     */
    private void jLabelTextoAvisoMousePressed(java.awt.event.MouseEvent evt) {                                              
        try {
            if (isLink) {
                java.awt.Desktop.getDesktop().browse(new java.net.URI("https://vendor.example/"));
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }                                             

    /**
     * The dialog is undecorated, so this label is its visible way out; openApp relaunches the
     * program and always ends the process.
     */
    private void jLabelAceptarMousePressed(java.awt.event.MouseEvent evt) {                                           
        Actualizador.openApp();
    }                                          

    /**
     * Static so Actualizador can reach the dialog and labels; they are only assigned in
     * initComponents, so they stay null until a PeldeTro is constructed.
     */
    protected static javax.swing.JDialog jDialogAviso;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabelAceptar;
    private javax.swing.JLabel jLabelBackground;
    protected static javax.swing.JLabel jLabelTextoAviso;
    protected static javax.swing.JLabel jLabelTitulo;
    private javax.swing.JLayeredPane jLayeredPane1;

}
