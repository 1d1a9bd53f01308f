/*
 * Shows a loading animation as an animated GIF label stacked over a static background image label
 * inside a JLayeredPane. Both labels are centred and stretched over the same area by parallel
 * groups, so they overlap exactly, and their layers decide which one paints on top. The panel
 * itself is not opaque, and its layout holds the layered pane at its preferred size.
 */
package cz.quanenor.virtualrig.ui;

/**
 * A layered panel showing the loading animation
 */
public class LoadingAnimationPanel extends javax.swing.JPanel {

	// Controls
	private javax.swing.JLayeredPane _layeredPane;
	/**
	 * The foreground label holds the animated image and the background label the static one
	 * beneath it.
	 */
	private javax.swing.JLabel _labelForeground;
	private javax.swing.JLabel _labelBackground;
	
    /**
     * Initializes the new panel
     */
    public LoadingAnimationPanel() {
        initComponents();
    }
    
    // Initializes the controls
    @SuppressWarnings("unchecked")
    private void initComponents() {
        _layeredPane = new javax.swing.JLayeredPane();
        _labelForeground = new javax.swing.JLabel();
        _labelBackground = new javax.swing.JLabel();

        // A non-opaque panel lets the container behind it show through around the images.
        setOpaque(false);

        _labelForeground.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        // Both images are loaded from the classpath by absolute resource path.
        _labelForeground.setIcon(new javax.swing.ImageIcon(getClass().getResource("/cz/quanenor/virtualrig/ui/resources/loading_animation.gif"))); // NOI18N
        _labelBackground.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        _labelBackground.setIcon(new javax.swing.ImageIcon(getClass().getResource("/cz/quanenor/virtualrig/ui/resources/loading_animation_bg.png"))); // NOI18N
        _labelBackground.setToolTipText("");
        
        javax.swing.GroupLayout cameraPreviewLayeredLayout =
        		new javax.swing.GroupLayout(_layeredPane);
        _layeredPane.setLayout(cameraPreviewLayeredLayout);
        
        // Both labels share a parallel group with a preferred 256 by 213 pixels and may grow up to
        // Short.MAX_VALUE, so they cover the same rectangle.
        cameraPreviewLayeredLayout.setHorizontalGroup(
            cameraPreviewLayeredLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(_labelForeground, javax.swing.GroupLayout.DEFAULT_SIZE, 256, Short.MAX_VALUE)
            .addGroup(cameraPreviewLayeredLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(_labelBackground, javax.swing.GroupLayout.DEFAULT_SIZE, 256, Short.MAX_VALUE))
        );
        cameraPreviewLayeredLayout.setVerticalGroup(
            cameraPreviewLayeredLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(_labelForeground, javax.swing.GroupLayout.DEFAULT_SIZE, 213, Short.MAX_VALUE)
            .addGroup(cameraPreviewLayeredLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(_labelBackground, javax.swing.GroupLayout.DEFAULT_SIZE, 213, Short.MAX_VALUE))
        );

        // MODAL_LAYER lies above DEFAULT_LAYER, so the animation paints over the background.
        _layeredPane.setLayer(_labelForeground, javax.swing.JLayeredPane.MODAL_LAYER);
        _layeredPane.setLayer(_labelBackground, javax.swing.JLayeredPane.DEFAULT_LAYER);

        javax.swing.GroupLayout currentPanelLayout = new javax.swing.GroupLayout(this);
        this.setLayout(currentPanelLayout);
        // With minimum and maximum both PREFERRED_SIZE and -1 as the default preferred size, the
        // layered pane keeps its preferred size in both directions.
        currentPanelLayout.setHorizontalGroup(
            currentPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(_layeredPane, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)
        );
        currentPanelLayout.setVerticalGroup(
            currentPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(_layeredPane, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)
        );
    }

}
