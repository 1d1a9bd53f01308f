/*
 * Shows a BufferedImage scaled by a zoom ratio inside a parent JViewport, and lets the user pan by
 * dragging and zoom with the wheel, clicks, a dragged rectangle, keys, a right-click popup menu
 * and a magnification gesture. Two shared values drive everything: _displayArea, the scrollable
 * region in image pixels, and _zoomRatio, screen pixels per image pixel. Each zoom operation sizes
 * the panel to the area times the ratio, then scrolls by setting the viewport's view position. A
 * panel point maps to an image point as p / _zoomRatio plus the area origin, and painting uses the
 * inverse. Mouse and key handlers act on an effective mode in which a held space bar forces
 * panning and a held Alt swaps zoom in and zoom out. Each zoom method does nothing unless the
 * direct parent is a JViewport.
 */
package cz.quanenor.virtualrig.ui;

import cz.quanenor.virtualrig.core.Config;
import cz.quanenor.virtualrig.core.Project;
import cz.quanenor.virtualrig.tools.ImageUtils;
import cz.quanenor.virtualrig.tools.Utils;
import cz.quanenor.virtualrig.ui.vrlook.VRLook;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JViewport;

/**
 * Scrollable image view whose coordinate state (_displayArea, _zoomRatio) is changed only through
 * the zoom methods, updateLimits and the drag handler's viewport scrolling.
 */
public class ImagePanel extends javax.swing.JPanel {

    public ImagePanel() {
        // Menu and listeners are built first; the constructor then adds quality rendering hints
        // and starts in move mode, while _zoomRatio starts at 1.0 from its field initializer.
        initComponents();

        _renderingHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        _renderingHints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        // Bilinear interpolation governs how the scaled drawImage in paintComponent smooths the
        // image at zoom ratios other than 1.
        _renderingHints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        _renderingHints.put(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        _mode = MODE_MOVE;
    }

    public void setVirtualRigFrame(VirtualRigFrame frame) {
        // The frame is read only in paintComponent, to take the project's selection colour for the
        // zoom rectangle; with no frame or project the rectangle is drawn in translucent light
        // grey.
        _virtualRigFrame = frame;
    }

    private void initComponents() {
        // Builds the right-click zoom popup, whose four items delegate to zoomToActualSize,
        // zoomToFullExtent, zoomInCenter and zoomOutCenter, then registers the wheel, mouse,
        // motion and key listeners that feed the form handlers below.
        _popupMenuZoom = new JPopupMenu();
        _menuItemActualSize = new JMenuItem();
        _menuItemFitOnScreen = new JMenuItem();
        _menuSeparatorZoom = new JPopupMenu.Separator();
        _menuItemZoomIn = new JMenuItem();
        _menuItemZoomOut = new JMenuItem();

        _popupMenuZoom.setName("_popupMenuZoom"); // NOI18N
        // getBundle throws MissingResourceException if the bundle or any of the four item keys is
        // missing, so the panel cannot be constructed without them.
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("cz/quanenor/virtualrig/ui/resources/ImagePanel"); // NOI18N
        _menuItemActualSize.setText(bundle.getString("_menuItemActualSize.text")); // NOI18N
        _menuItemActualSize.setName("_menuItemActualSize"); // NOI18N
        _menuItemActualSize.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                _menuItemActualSize_ActionPerformed(evt);
            }
        });
        _popupMenuZoom.add(_menuItemActualSize);

        _menuItemFitOnScreen.setText(bundle.getString("_menuItemFitOnScreen.text")); // NOI18N
        _menuItemFitOnScreen.setName("_menuItemFitOnScreen"); // NOI18N
        _menuItemFitOnScreen.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                _menuItemFitOnScreenActionPerformed(evt);
            }
        });
        _popupMenuZoom.add(_menuItemFitOnScreen);

        _menuSeparatorZoom.setName("_menuSeparatorZoom"); // NOI18N
        _popupMenuZoom.add(_menuSeparatorZoom);

        _menuItemZoomIn.setText(bundle.getString("_menuItemZoomIn.text")); // NOI18N
        _menuItemZoomIn.setName("_menuItemZoomIn"); // NOI18N
        _menuItemZoomIn.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                _menuItemZoomInActionPerformed(evt);
            }
        });
        _popupMenuZoom.add(_menuItemZoomIn);

        _menuItemZoomOut.setText(bundle.getString("_menuItemZoomOut.text")); // NOI18N
        _menuItemZoomOut.setName("_menuItemZoomOut"); // NOI18N
        _menuItemZoomOut.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                _menuItemZoomOutActionPerformed(evt);
            }
        });
        _popupMenuZoom.add(_menuItemZoomOut);

        setBackground(new java.awt.Color(59, 62, 65));
        setForeground(new java.awt.Color(59, 62, 65));
        setName("Form"); // NOI18N
        addMouseWheelListener(new java.awt.event.MouseWheelListener() {
            @Override
            public void mouseWheelMoved(java.awt.event.MouseWheelEvent evt) {
                formMouseWheelMoved(evt);
            }
        });
        addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mousePressed(java.awt.event.MouseEvent evt) {
                formMousePressed(evt);
            }
            @Override
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                formMouseReleased(evt);
            }
        });
        addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
            @Override
            public void mouseDragged(java.awt.event.MouseEvent evt) {
                formMouseDragged(evt);
            }
            @Override
            public void mouseMoved(java.awt.event.MouseEvent evt) {
                formMouseMoved(evt);
            }
        });
        // Swing delivers key events only to the focused component, so space, Alt and the macOS
        // zoom shortcuts take effect only while this panel has focus.
        addKeyListener(new java.awt.event.KeyAdapter() {
            @Override
            public void keyPressed(java.awt.event.KeyEvent evt) {
                formKeyPressed(evt);
            }
            @Override
            public void keyReleased(java.awt.event.KeyEvent evt) {
                formKeyReleased(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // No child components are added; the gaps only give the panel a 400×300 preferred size
        // before any zoom method calls setPreferredSize.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 400, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 300, Short.MAX_VALUE)
        );
    }

    private void formKeyReleased(java.awt.event.KeyEvent evt) {
        // Key releases end the temporary overrides that getEffectiveMode reads.
        switch (evt.getKeyCode()) {
            case KeyEvent.VK_ALT:
                _altKeyPressed = false;
                // The Alt release is consumed only when Alt served as a modifier for a panel
                // action during this press; the mouse press, drag and popup paths set
                // _altKeyConsumed.
                if (_altKeyConsumed) {
                    evt.consume();
                }
                break;
            case KeyEvent.VK_SPACE:
                _spaceKeyPressed = false;
                // Dropping the pan anchor means that if space is pressed again mid-drag, the drag
                // handler re-anchors at the current pointer instead of jumping by the distance
                // moved in the meantime.
                _moveStartedMouseScreenPosition = null;
                _moveStartedMouseViewportPosition = null;
                break;
            default:
                break;
        }
        // The effective mode may have changed, so the cursor is re-evaluated, and the repaint
        // refreshes the view.
        repaint();
        resetMouseCursor(evt);
    }

    private void formKeyPressed(java.awt.event.KeyEvent evt) {
        int code = evt.getKeyCode();
        boolean consumed = false;
        double toMoveX = 0.0;
        double toMoveY = 0.0;
        switch (code) {
            case KeyEvent.VK_ALT:
                // Key auto-repeat sends repeated presses while Alt is held; the guard keeps a
                // repeat from clearing _altKeyConsumed after a mouse action has already set it.
                if (!_altKeyPressed) {
                    _altKeyPressed = true;
                    _altKeyConsumed = false;
                }
                break;
            case KeyEvent.VK_SPACE:
                _spaceKeyPressed = true;
                break;
            case KeyEvent.VK_UP:
                toMoveY = -1.0 / _zoomRatio;
                break;
            case KeyEvent.VK_RIGHT:
                toMoveX = 1.0 / _zoomRatio;
                break;
            case KeyEvent.VK_DOWN:
                toMoveY = 1.0 / _zoomRatio;
                break;
            case KeyEvent.VK_LEFT:
                toMoveX = -1.0 / _zoomRatio;
                break;
            case KeyEvent.VK_EQUALS:
                // On macOS only, Cmd+Alt+= and Cmd+Alt+- zoom by ten percent around the viewport
                // centre, and the event is consumed so it goes no further.
                if (Utils.isMacOs() && evt.isMetaDown() && evt.isAltDown()) {
                    consumed = true;
                    zoomInCenter();
                }
                break;
            case KeyEvent.VK_MINUS:
                if (Utils.isMacOs() && evt.isMetaDown() && evt.isAltDown()) {
                    consumed = true;
                    zoomOutCenter();
                }
                break;
            default:
                break;
        }
        if (consumed) {
            evt.consume();
        }
        repaint();
        resetMouseCursor(evt);
    }

    private void formMouseMoved(java.awt.event.MouseEvent evt) {
        // Records the pointer in image coordinates so handleMagnificationGesture can anchor its
        // zoom there.
        Point p = evt.getPoint();
        announceMousePosition(p);
    }

    private void formMouseDragged(java.awt.event.MouseEvent evt) {
        Point currentMouseScreenPosition;
        Point newViewportPosition;
        Point p = evt.getPoint();
        announceMousePosition(p);
        // Nothing but the position record happens unless the left button is held during the drag.
        if ((evt.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) != 0) {
            currentMouseScreenPosition = evt.getLocationOnScreen();
            JViewport vp = getViewport();
            // Panning works in screen coordinates because scrolling the viewport moves this panel
            // under the pointer, so panel-relative points would shift with every scroll step.
            switch (getEffectiveMode()) {
                case MODE_MOVE:
                    if (vp != null) {
                        // The anchors can be null here when the drag did not start with a
                        // move-mode press, for example when space was pressed mid-drag, so the
                        // first drag event captures them instead.
                        if (_moveStartedMouseScreenPosition == null || _moveStartedMouseViewportPosition == null) {
                            _moveStartedMouseScreenPosition = evt.getLocationOnScreen();
                            _moveStartedMouseViewportPosition = vp.getViewPosition();
                        }
                        Dimension d = vp.getExtentSize();
                        // Content follows the pointer: dragging 30 pixels to the right sets the
                        // view position 30 pixels left of where it was at the anchor.
                        newViewportPosition = new Point(_moveStartedMouseViewportPosition.x + _moveStartedMouseScreenPosition.x - currentMouseScreenPosition.x, _moveStartedMouseViewportPosition.y + _moveStartedMouseScreenPosition.y - currentMouseScreenPosition.y);
                        // Clamps to the panel: with a 500-pixel extent on a 1200-pixel panel, a
                        // proposed x of 900 becomes min(1400, 1200) − 500 = 700.
                        newViewportPosition.x = Math.max(newViewportPosition.x, 0);
                        newViewportPosition.x = Math.min(newViewportPosition.x + d.width, getWidth()) - d.width;
                        newViewportPosition.y = Math.max(newViewportPosition.y, 0);
                        newViewportPosition.y = Math.min(newViewportPosition.y + d.height, getHeight()) - d.height;

                        // Nastavit nový viewport
                        vp.setViewPosition(newViewportPosition);
                    }
                    break;
                case MODE_ZOOM_IN:
                    if (_zoomRectangleEnd == null) {
                        _zoomRectangleEnd = new Point2D.Double();
                    }
                    // The rectangle end is kept in image coordinates, so it stays on the same
                    // image pixels if the view scrolls.
                    _zoomRectangleEnd.x = p.x / _zoomRatio + _displayArea.x;
                    _zoomRectangleEnd.y = p.y / _zoomRatio + _displayArea.y;
                    repaint();
                    break;
                default:
                    break;
            }
            // Any left-button drag marks Alt as used, so its release will be consumed.
            _altKeyConsumed = true;
            resetMouseCursor(evt);
        }
    }

    private void formMouseWheelMoved(java.awt.event.MouseWheelEvent evt) {
        // Each wheel notch changes the ratio by eight percent around the pointer: rotation +1
        // gives ×0.92 and −1 gives ×1.08. Thirteen or more notches in one event give a negative
        // product, which zoom clamps to MIN_ZOOM_RATIO.
        zoom(evt.getPoint(), _zoomRatio * (1.0 - 0.08 * evt.getWheelRotation()));
    }

    private void formMousePressed(java.awt.event.MouseEvent evt) {
        double newZoomRatio;
        Point p = evt.getPoint();
        // The right button opens the zoom popup and returns before any mode action, so it neither
        // pans nor zooms.
        if (evt.getButton() == MouseEvent.BUTTON3) {
            _popupMenuZoom.show(this, p.x, p.y);
            _altKeyConsumed = true;
            repaint();
            resetMouseCursor(evt);
            return;
        }
        switch (getEffectiveMode()) {
            case MODE_MOVE:
                // Stores both anchors; the drag handler offsets the anchored view position by the
                // pointer's screen movement.
                _moveStartedMouseScreenPosition = evt.getLocationOnScreen();
                _moveStartedMouseViewportPosition = getViewport().getViewPosition();
                break;
            case MODE_ZOOM_IN:
                // The start is stored in image coordinates and the end cleared, so the release
                // handler can tell a plain click (no end) from a drag.
                _zoomRectangleStart = new Point2D.Double();
                _zoomRectangleStart.x = p.x / _zoomRatio + _displayArea.x;
                _zoomRectangleStart.y = p.y / _zoomRatio + _displayArea.y;
                _zoomRectangleEnd = null;
                break;
            case MODE_ZOOM_OUT:
                // Each press divides by 0.95 per click in its click count: a double click applies
                // ×0.95 on the first press and ×0.9025 on the second, about ×0.857 in total.
                newZoomRatio = _zoomRatio * Math.pow(.95, evt.getClickCount());
                zoom(p, newZoomRatio);
                break;
            default:
                break;
        }
        _altKeyConsumed = true;
        repaint();
        resetMouseCursor(evt);
    }

    private void formMouseReleased(java.awt.event.MouseEvent evt) {
        double newZoomRatio;
        Point p = evt.getPoint();
        Rectangle2D.Double r;
        switch (getEffectiveMode()) {
            case MODE_ZOOM_IN:
                // A drag zooms to fit its rectangle. A drag that ends where it began gives zero
                // width and height; the divisions in zoomToRectangle then yield infinity, clamped
                // to MAX_ZOOM_RATIO.
                if (_zoomRectangleStart != null && _zoomRectangleEnd != null) {
                    // Určit nové měřítko podle velikosti obdélníka
                    r = getZoomRectangle();
                    zoomToRectangle(r);
                } else if (_zoomRectangleStart != null) {
                    // Zvětšit měřítko
                    newZoomRatio = _zoomRatio * Math.pow(1.06, evt.getClickCount());
                    zoom(p, newZoomRatio);
                }
                break;
            default:
                break;
        }
        // Anchors and the rectangle are cleared in every mode, so the next press starts a fresh
        // gesture and paintComponent stops drawing the rectangle.
        _moveStartedMouseScreenPosition = null;
        _moveStartedMouseViewportPosition = null;
        _zoomRectangleStart = null;
        _zoomRectangleEnd = null;
        repaint();
        resetMouseCursor(evt);
    }

    private void _menuItemFitOnScreenActionPerformed(java.awt.event.ActionEvent evt) {
        zoomToFullExtent();
    }

    private void _menuItemZoomInActionPerformed(java.awt.event.ActionEvent evt) {
        zoomInCenter();
    }

    private void _menuItemActualSize_ActionPerformed(java.awt.event.ActionEvent evt) {
        zoomToActualSize();
    }

    private void _menuItemZoomOutActionPerformed(java.awt.event.ActionEvent evt) {
        zoomOutCenter();
    }

    // <editor-fold defaultstate="collapsed" desc="Getters and setters">

    public BufferedImage getImage() {
        // Returns the image last passed to setImage, or null if none has been set.
        return _image;
    }

    public void setImage(BufferedImage sprite, boolean scaledToSize) {
        // Switching images also returns the panel to move mode, though the key flags and drag
        // state that setMode clears are left as they are.
        _image = sprite;
        _scaleToSize = scaledToSize;
        _mode = MODE_MOVE;
        resetMouseCursor(null);
        // The non-resetting update grows _displayArea to cover the new image but never shrinks it,
        // so a smaller replacement keeps the old scroll extent unless zoomToFullExtent, which
        // resets the limits, runs next.
        updateLimits(false);
        if (scaledToSize) {
            zoomToFullExtent();
        }
        repaint();
    }
    // </editor-fold>

    @Override
    protected void paintComponent(Graphics g) {
        // Painting maps image pixel (ix, iy) to panel point ((ix − area.x) × zoom, (iy − area.y) ×
        // zoom). For example, a 640×480 image at zoom 0.5 with origin (0,0) is drawn as 320×240 at
        // (0,0).
        super.paintComponent(g);
        if (_image == null) {
            return;
        }
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHints(_renderingHints);
        // Parametry pro vykreslování
        BufferedImage sprite = _image;
        int spriteWidth = _image.getWidth();
        int spriteHeight = _image.getHeight();
        int spritePositionX = (int) (-_displayArea.x * _zoomRatio);
        int spritePositionY = (int) (-_displayArea.y * _zoomRatio);
        int xOnScreen = 0;
        int yOnScreen = 0;
        // Rounding the scaled size up keeps a fractional last pixel column or row from being cut
        // off.
        int spriteDisplayWidth = (int) Math.ceil(spriteWidth * _zoomRatio);
        int spriteDisplayHeight = (int) Math.ceil(spriteHeight * _zoomRatio);

        // Vybarvení pozadí
        g2d.setColor(_backgroundColor);
        // The whole panel is filled with the look's panel colour before the image, so any area
        // outside the image shows that colour.
        g2d.fillRect(0, 0, getWidth(), getHeight());

        // Alfa kanál
        BufferedImage alphaBackground = Config.getAlphaBackgroundImage();
        int width = alphaBackground.getWidth(null);
        int height = alphaBackground.getHeight(null);
        // The transparency texture covers only the part of the clip that the image occupies, so
        // transparent image pixels show it and the area around the image keeps the plain
        // background.
        Rectangle removingShape = g2d.getClipBounds().intersection(new Rectangle(spritePositionX, spritePositionY, spriteDisplayWidth, spriteDisplayHeight));
        // The texture tile has its own size and is anchored at the clip's top-left corner.
        Rectangle rectangle = new Rectangle(g2d.getClipBounds().x, g2d.getClipBounds().y, width, height);
        g2d.setPaint(new TexturePaint(alphaBackground, rectangle));
        g2d.fill(removingShape);

        // Vykreslit obrázek
        if (sprite != null) {
            g2d.drawImage(sprite, spritePositionX, spritePositionY, spriteDisplayWidth, spriteDisplayHeight, null);
        }

        // Vykreslit zvětšovací obdélník
        Rectangle2D.Double zoomRectangle = getZoomRectangle();
        if (zoomRectangle != null) {
            // The rectangle is converted from image coordinates back to panel coordinates with the
            // same mapping used for the image.
            double x = (zoomRectangle.x - _displayArea.x) * _zoomRatio;
            double y = (zoomRectangle.y - _displayArea.y) * _zoomRatio;
            double width2 = zoomRectangle.width * _zoomRatio;
            double height2 = zoomRectangle.height * _zoomRatio;
            _tempRectangle.setFrame(x, y, width2, height2);
            Color rectangleColor = null;
            if (_virtualRigFrame != null) {
                Project project = _virtualRigFrame.getProject();
                if (project != null) {
                    // The selection colour gets alpha 150 so the image stays visible through the
                    // outline; the grey fallback uses the same alpha.
                    rectangleColor = ImageUtils.updateAlpha(project.getSettings().getSelectionColor(), 150);
                }
            }
            if (rectangleColor == null) {
                rectangleColor = ImageUtils.updateAlpha(new Color(200, 200, 200), 150);
            }
            g2d.setColor(rectangleColor);
            // The two-pixel round stroke set here stays on the Graphics for the rest of this paint
            // call.
            g2d.setStroke(_strokeZoomRectangle);
            g2d.draw(_tempRectangle);
        }

    }

    // <editor-fold defaultstate="collapsed" desc="Vlastní kód">
    /**
     * Pro vykreslování.
     */
    private final Rectangle2D.Double _tempRectangle = new Rectangle2D.Double();
    /**
     * Stroke pro vykreslování obdélníka.
     */
    private final Stroke _strokeZoomRectangle = new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    /**
     * Nastavení pro vykreslování obrázku.
     */
    RenderingHints _renderingHints;
    /**
     * Barva pozadí
     */
    private Color _backgroundColor = VRLook.panelBgColor;
    /**
     * Kurzor s dlaní
     */
    Cursor _cursorHandOpen = Utils.readCursor("/cz/quanenor/virtualrig/ui/resources/cursors/handOpen.png", Config.DEFAULT_CURSOR_HOT_SPOT, "Move view");
    /**
     * Kurzor se zavřenou dlaní
     */
    Cursor _cursorHandClosed = Utils.readCursor("/cz/quanenor/virtualrig/ui/resources/cursors/handClosed.png", Config.DEFAULT_CURSOR_HOT_SPOT, "Move view");
    /**
     * Kurzor s lupou pro zvětšení
     */
    Cursor _cursorZoomIn = Utils.readCursor("/cz/quanenor/virtualrig/ui/resources/cursors/zoomIn.png", Config.DEFAULT_CURSOR_HOT_SPOT, "Zoom in");
    /**
     * Kurzor s lupou pro zmenšení
     */
    Cursor _cursorZoomOut = Utils.readCursor("/cz/quanenor/virtualrig/ui/resources/cursors/zoomOut.png", Config.DEFAULT_CURSOR_HOT_SPOT, "Zoom out");
    /**
     * Výchozí kurzor
     */
    Cursor _cursorDefault = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    /**
     * Bod, kde začíná zvětšovací obdélník.
     */
    private Point2D.Double _zoomRectangleStart;
    /**
     * Aktuální bod, kde končí zvětšovací obdélník.
     */
    private Point2D.Double _zoomRectangleEnd;
    /**
     * Aktuální režim
     */
    private int _mode;
    /**
     * Aktuální zoom
     */
    private double _zoomRatio = 1.0;
    /**
     * Minimální zoom
     */
    static final double MIN_ZOOM_RATIO = .03;
    /**
     * Maximální zoom
     */
    static final double MAX_ZOOM_RATIO = 20.0;
    /**
     * Mód zvolený pro posunování. Pro označení je použit metoda MouseDraged a pro zrušení označení metoda MouseReleased.
     */
    public static final int MODE_MOVE = 1;
    /**
     * Mód zvětšení přibližováním. Pro označení je použit metoda MousePressed, MouseDraged a MouseReleased.
     */
    public static final int MODE_ZOOM_IN = 2;
    /**
     * Mód zmenšení kliknutím.
     */
    public static final int MODE_ZOOM_OUT = 3;
    /**
     * Pomocná proměnná určující bod, kde začlo táhnutí myší k přesunutí zobrazení. Bod souřadnic je na obrazovce (tj. screen)
     */
    private Point _moveStartedMouseScreenPosition;
    /**
     * Pomocná proměnná určující bod, kde začlo táhnutí myší k přesunutí zobrazení. Bod souřadnic je ve viewportu.
     */
    private Point _moveStartedMouseViewportPosition;
    /**
     * Naposledy zaznamenaná pozice myši v obrázku
     */
    int _lastMouseImagePositionX;
    /**
     * Naposledy zaznamenaná pozice myši v obrázku
     */
    int _lastMouseImagePositionY;
    /**
     * Určuje, zda je aktuálně stlačená mezerník.
     */
    private boolean _spaceKeyPressed;
    /**
     * Určuje, zda je aktuálně stlačený alt.
     */
    private boolean _altKeyPressed;
    /**
     * Určuje, zda byl alt během stlačení již použit k práci s panelem.
     */
    private boolean _altKeyConsumed;
    /**
     * Zobrazená oblast (v jednotkách, kde 1 jednotka = 1 pixel obrázku, nikoliv pixel obrazovky).
     */
    private final Rectangle2D.Double _displayArea = new Rectangle2D.Double();
    /*
     * Aktuální obrázek
     */
    BufferedImage _image;
    /**
     * Určuje, zda se má obrázek přizpůsobit velikosti zobrazení.
     */
    boolean _scaleToSize;
    /**
     * Odkaz na okno
     */
    VirtualRigFrame _virtualRigFrame;
    /**
     * Popup menu components, created and wired in initComponents.
     */
    private javax.swing.JMenuItem _menuItemActualSize;
    private javax.swing.JMenuItem _menuItemFitOnScreen;
    private javax.swing.JMenuItem _menuItemZoomIn;
    private javax.swing.JMenuItem _menuItemZoomOut;
    private javax.swing.JPopupMenu.Separator _menuSeparatorZoom;
    private javax.swing.JPopupMenu _popupMenuZoom;
    // End of variables declaration

    /**
     * Vrátí zvětšovací obdélník nebo {@code null}, není-li vybrán.
     *
     * @return
     */
    private Rectangle2D.Double getZoomRectangle() {
        // Normalises the two corners so width and height are non-negative in any drag direction.
        // Start (50, 80) with end (20, 100) gives x 20, y 80, width 30, height 20. Returns null
        // until both corners exist.
        Rectangle2D.Double r = null;
        if (_zoomRectangleStart != null && _zoomRectangleEnd != null) {
            r = new Rectangle2D.Double();
            r.x = Math.min(_zoomRectangleStart.x, _zoomRectangleEnd.x);
            r.y = Math.min(_zoomRectangleStart.y, _zoomRectangleEnd.y);
            r.width = Math.max(_zoomRectangleStart.x, _zoomRectangleEnd.x) - r.x;
            r.height = Math.max(_zoomRectangleStart.y, _zoomRectangleEnd.y) - r.y;
        }
        return r;
    }

    /**
     * Vrátí aktuální efektivní mód. Vypočítá se z {@link #_mode}, případně kláves.
     *
     * @return
     */
    private int getEffectiveMode() {
        // A held space bar outranks everything and forces panning; a held Alt swaps zoom in and
        // zoom out, and has no effect in move mode.
        if (_spaceKeyPressed) {
            return MODE_MOVE;
        } else if (_mode == MODE_ZOOM_IN && _altKeyPressed) {
            return MODE_ZOOM_OUT;
        } else if (_mode == MODE_ZOOM_OUT && _altKeyPressed) {
            return MODE_ZOOM_IN;
        } else {
            return _mode;
        }
    }

    /**
     * Nastaví režim panelu.
     *
     * @param mode
     */
    public void setMode(int mode) {
        // Besides storing the mode, clears the key flags, pan anchors and zoom rectangle, so no
        // gesture or override carries over into the new mode.
        _mode = mode;
        resetMouseCursor(null);
        _spaceKeyPressed = false;
        _altKeyPressed = false;
        _altKeyConsumed = false;
        _moveStartedMouseScreenPosition = null;
        _moveStartedMouseViewportPosition = null;
        _zoomRectangleStart = null;
        _zoomRectangleEnd = null;
    }

    /**
     * Nastaví kurzor myši podle aktuálního režimu.
     *
     * @param evt
     */
    private void resetMouseCursor(InputEvent evt) {
        Cursor desiredCursor = null;
        // With no event, the modifiers count as zero, so move mode gets the open hand.
        int modifiers = evt != null ? evt.getModifiersEx() : 0;
        switch (getEffectiveMode()) {
            case MODE_MOVE:
                // The closed hand is shown only while the event reports the left button held.
                if ((modifiers & MouseEvent.BUTTON1_DOWN_MASK) != 0) {
                    desiredCursor = _cursorHandClosed;
                } else {
                    desiredCursor = _cursorHandOpen;
                }
                break;
            case MODE_ZOOM_IN:
                desiredCursor = _cursorZoomIn;
                break;
            case MODE_ZOOM_OUT:
                desiredCursor = _cursorZoomOut;
                break;
            default:
                break;
        }
        if (desiredCursor == null) {
            desiredCursor = _cursorDefault;
        }
        // Cursors are compared by reference, so setCursor runs only when the wanted cursor object
        // differs from the current one.
        if (getCursor() != desiredCursor) {
            setCursor(desiredCursor);
        }
    }

    /**
     * Nastaví scale panelu tak, aby se celý obrázek vešel do viewportu.
     */
    public void zoomToFullExtent() {
        // Fits the whole image into the viewport with a two percent margin and centres it. For a
        // 2000×1000 image in an 800×600 extent, the fit is min(0.4, 0.6) = 0.4, and the margin
        // makes it 0.392.
        double x1, y1, x2, y2;
        double w, h;
        double delta = .0001; // V jednotkách mapy
        Dimension dim;
        double centerScreenX, centerScreenY;
        Dimension d;
        JViewport vp = getViewport();
        if (vp == null || _image == null) {
            return;
        }
        // Resetting the limits sets _displayArea to exactly the image bounds, discarding any area
        // kept from larger earlier images.
        updateLimits(true);
        // Ohraničit
        x1 = 0;
        y1 = 0;
        x2 = _image.getWidth();
        y2 = _image.getHeight();
        // The bounds are pulled 0.0001 image pixels inside the area, which keeps x1 < x2 and y1 <
        // y2 as the assertions expect.
        if (x1 < _displayArea.x + delta) {
            x1 = _displayArea.x + delta;
        }
        if (x2 > _displayArea.getMaxX() - delta) {
            x2 = _displayArea.getMaxX() - delta;
        }
        if (y1 < _displayArea.y + delta) {
            y1 = _displayArea.y + delta;
        }
        if (y2 > _displayArea.getMaxY() - delta) {
            y2 = _displayArea.getMaxY() - delta;
        }
        assert x1 < x2;
        assert y1 < y2;
        w = x2 - x1;
        h = y2 - y1;
        d = vp.getExtentSize();
        // A viewport that is not yet laid out reports a zero extent; the 800×600 substitute keeps
        // the ratio finite.
        if (d.width <= 0 || d.height <= 0) {
            d.width = 800;
            d.height = 600;
        }
        _zoomRatio = Math.min(d.getWidth() / w, d.getHeight() / h);
        _zoomRatio = Math.min(Math.max(_zoomRatio, MIN_ZOOM_RATIO), MAX_ZOOM_RATIO);
        // Odečíst 2 %
        _zoomRatio *= .98;
        // Změnit preferred size
        centerScreenX = (x1 + x2) / 2;
        centerScreenY = (y1 + y2) / 2;
        dim = new Dimension((int) Math.ceil(_displayArea.width * _zoomRatio), (int) Math.ceil(_displayArea.height * _zoomRatio));
        // Setting both the preferred size and the actual size lets the viewport see the new size
        // at once, before the next layout pass.
        setPreferredSize(dim);
        setSize(dim);
        // Umístnit na střed plátna
        x1 = (centerScreenX - _displayArea.x) * _zoomRatio - d.getWidth() / 2;
        y1 = (centerScreenY - _displayArea.y) * _zoomRatio - d.getHeight() / 2;
        if (x1 + d.getWidth() >= dim.width) {
            x1 = dim.width - d.getWidth();
        }
        if (y1 + d.getHeight() >= dim.height) {
            y1 = dim.height - d.getHeight();
        }
        vp.setViewPosition(new Point((int) x1, (int) y1));
        // The pan anchors are cleared so a drag already in progress re-anchors at the new scale
        // instead of jumping.
        _moveStartedMouseScreenPosition = null;
        _moveStartedMouseViewportPosition = null;

    }

    /**
     * Nastaví měřítko na aktuální velikost.
     */
    public void zoomToActualSize() {
        // Shows the image at one screen pixel per image pixel, centred in the viewport.
        double centerImageX, centerImageY;
        double toX1, toY1;
        Dimension d;
        JViewport vp = getViewport();
        if (vp == null || _image == null) {
            return;
        }
        centerImageX = _image.getWidth();
        centerImageY = _image.getHeight();
        d = vp.getExtentSize();
        if (d.width <= 0 || d.height <= 0) {
            d.width = 800;
            d.height = 600;
        }
        // Změnit zoom
        zoom(new Point(), 1.0);
        // The names centerImageX and centerImageY hold the full image width and height, and the
        // halving happens here.
        toX1 = centerImageX / 2 - _displayArea.x - d.getWidth() / 2;
        toY1 = centerImageY / 2 - _displayArea.y - d.getHeight() / 2;
        vp.setViewPosition(new Point((int) toX1, (int) toY1));
    }

    /**
     * Zveličí zobrazení z prostřed zobrazované oblasti.
     */
    public void zoomInCenter() {
        // Ten percent larger: a ratio of 1.0 becomes 1.1.
        zoomCenter(+.1);
    }

    /**
     * Zmenší zobrazení z prostřed zobrazované oblasti.
     */
    public void zoomOutCenter() {
        // Ten percent smaller: a ratio of 1.0 becomes 0.9, down to MIN_ZOOM_RATIO.
        zoomCenter(-.1);
    }

    /**
     * Zvětší nebo zmenší měřítko z prostředka zobrazovací oblasti s danou relativní změnou
     *
     * @param zoomFactor relativní přírůstek zoomu (např. 0.1 zvětší měřítko o 10 %)
     */
    public void zoomCenter(double zoomFactor) {
        // The anchor is the viewport centre in panel coordinates. A view position of (200, 100)
        // with an 800×600 extent gives anchor (600, 400), which stays put on screen while the
        // ratio becomes _zoomRatio × (1 + zoomFactor).
        JViewport vp = getViewport();
        if (vp == null) {
            return;
        }
        Dimension d = vp.getExtentSize();
        Point p = vp.getViewPosition();
        double zoomRatioLimit = _zoomRatio * (1.0 + zoomFactor);
        zoom(new Point(p.x + d.width / 2, p.y + d.height / 2), zoomRatioLimit);
    }

    public void handleMagnificationGesture(double zoomValue) {
        // Converts the last recorded image position back to panel coordinates, adding 0.5 before
        // truncation to round, and zooms there by 1 + zoomValue. At zoom 2 with origin 0, image
        // point (100, 50) becomes anchor (200, 100); a zoomValue of −1 gives 0, clamped to
        // MIN_ZOOM_RATIO.
        zoom(new Point((int) ((_lastMouseImagePositionX - _displayArea.x) * _zoomRatio + 0.5), (int) ((_lastMouseImagePositionY - _displayArea.y) * _zoomRatio + 0.5)), _zoomRatio * (1.0 + zoomValue));
    }

    public int getMode() {
        // Returns the mode chosen through setMode or setImage, not the effective mode that the
        // space and Alt keys can override.
        return _mode;
    }

    /**
     * Vrátí viewport, který je parentem tohoto prvku nebo {@code null}, pokud není nastaven.
     *
     * @return
     */
    private JViewport getViewport() {
        JViewport vp;
        // Only a direct JViewport parent counts; anywhere else this returns null, and each zoom
        // method then does nothing.
        Container c = getParent();
        if (c == null) {
            return null;
        }
        if (!(c instanceof JViewport)) {
            return null;
        }
        vp = (JViewport) c;
        return vp;
    }

    /**
     * Provede přepočítání limitů pro maximální zobrazení. Měla by se volat vždy, když se změní zobrazovaný obrázek.
     *
     * @param resetLimits změní limity ve tvaru obrázku. Není-li true, pak se pouze spočte rozšíří současné limity.
     */
    public void updateLimits(boolean resetLimits) {
        // Without reset, the new limits are the union of the current area and the image bounds.
        // Area (0, 0, 800, 600) with a 500×700 image becomes (0, 0, 800, 700). The initial empty
        // area makes the first union just the image bounds.
        if (_image == null) {
            return;
        }
        int spriteWidth = _image.getWidth();
        int spriteHeight = _image.getHeight();
        double minX = 0;
        double minY = 0;
        double maxX = spriteWidth;
        double maxY = spriteHeight;
        if (!resetLimits) {
            minX = Math.min(_displayArea.getMinX(), minX);
            maxX = Math.max(_displayArea.getMaxX(), maxX);
            minY = Math.min(_displayArea.getMinY(), minY);
            maxY = Math.max(_displayArea.getMaxY(), maxY);
        }
        assert maxX - minX > 0;
        assert maxY - minY > 0;
        _displayArea.x = minX;
        _displayArea.y = minY;
        _displayArea.width = maxX - minX;
        _displayArea.height = maxY - minY;

        // Update dimension acording preferred size
        if (!resetLimits) {
            Dimension dim = new Dimension((int) Math.ceil(_displayArea.width * _zoomRatio), (int) Math.ceil(_displayArea.height * _zoomRatio));
            if (!dim.equals(getPreferredSize())) {
                setPreferredSize(dim);
            }
            if (!dim.equals(getSize())) {
                setSize(dim);
            }
        }
    }

    /**
     * Nastaví měřítko mapy na danou hodnotu. Source point definuje, který bod zůstane při změně velikosti na stejné pozici.
     *
     * @param sourcePoint
     * @param zoom
     */
    public void zoom(Point sourcePoint, double zoom) {
        JViewport vp = getViewport();
        if (vp == null) {
            return;
        }
        Dimension d;
        Point p;
        double oldZoom = _zoomRatio;

        p = vp.getViewPosition();

        // The requested ratio is clamped to the 0.03 to 20 range before the panel is resized.
        _zoomRatio = Math.min(Math.max(zoom, MIN_ZOOM_RATIO), MAX_ZOOM_RATIO);
        Dimension dim = new Dimension((int) Math.ceil(_displayArea.width * _zoomRatio), (int) Math.ceil(_displayArea.height * _zoomRatio));
        setPreferredSize(dim);
        setSize(dim);
        // The extent is read after setSize, so the clamping below uses the viewport size that
        // follows the resize.
        d = vp.getExtentSize();
        // Keeps the image point under sourcePoint fixed on screen. The expression reduces to
        // sourcePoint × new/old − (sourcePoint − viewPosition). With view x 100, source x 500 and
        // zoom 1 going to 2, it gives (100 + 400 × 0.5) × 2 = 600, so the point moves to 1000 and
        // stays 400 pixels from the view's left edge.
        Point newViewportPosition = new Point(
                (int) ((p.x + (sourcePoint.x - p.x) * (1 - oldZoom / _zoomRatio)) / oldZoom * _zoomRatio),
                (int) ((p.y + (sourcePoint.y - p.y) * (1 - oldZoom / _zoomRatio)) / oldZoom * _zoomRatio));

        // Clamps the view into the resized panel, the same way the drag handler does.
        newViewportPosition.x = Math.max(newViewportPosition.x, 0);
        newViewportPosition.x = Math.min(newViewportPosition.x + d.width, dim.width) - d.width;
        newViewportPosition.y = Math.max(newViewportPosition.y, 0);
        newViewportPosition.y = Math.min(newViewportPosition.y + d.height, dim.height) - d.height;
        vp.setViewPosition(newViewportPosition);
        // Any drag in progress re-anchors at the new scale instead of jumping.
        _moveStartedMouseScreenPosition = null;
        _moveStartedMouseViewportPosition = null;
    }

    /**
     * Zvětší a umístí zobrazení na daný obdélník.
     *
     * @param r
     */
    public void zoomToRectangle(Rectangle2D.Double r) {
        double newZoomRatio;
        Point p;
        JViewport vp = getViewport();
        if (vp == null) {
            return;
        }
        Dimension d = vp.getExtentSize();
        // The ratio fits the rectangle (in image pixels) into the extent on its tighter axis: a
        // 200×100 rectangle in an 800×600 extent gives min(4, 6) = 4, and the result is clamped to
        // the allowed range.
        newZoomRatio = Math.min(d.width / r.width, d.height / r.height);
        newZoomRatio = Math.min(Math.max(newZoomRatio, MIN_ZOOM_RATIO), MAX_ZOOM_RATIO);
        _zoomRatio = newZoomRatio;
        Dimension dim = new Dimension((int) Math.ceil(_displayArea.width * _zoomRatio), (int) Math.ceil(_displayArea.height * _zoomRatio));
        setPreferredSize(dim);
        setSize(dim);
        // The rectangle's top-left corner becomes the view's top-left corner, not its centre,
        // before the usual clamping into the panel.
        p = new Point((int) ((r.x - _displayArea.x) * _zoomRatio),
                (int) ((r.y - _displayArea.y) * _zoomRatio));
        p.x = Math.max(p.x, 0);
        p.x = Math.min(p.x + d.width, dim.width) - d.width;
        p.y = Math.max(p.y, 0);
        p.y = Math.min(p.y + d.height, dim.height) - d.height;
        vp.setViewPosition(p);
        _moveStartedMouseScreenPosition = null;
        _moveStartedMouseViewportPosition = null;
    }

    public Point2D.Double panelPositionToImagePosition(Point p) {
        // Exact inverse of the paint mapping: at zoom 2 with origin (0, 0), panel point (7, 9)
        // becomes image point (3.5, 4.5).
        Point2D.Double result = new Point2D.Double(p.x / _zoomRatio + _displayArea.x, p.y / _zoomRatio + _displayArea.y);
        return result;
    }

    /**
     * Uloží aktuální pozici myši v souřadnicích obrázku.
     *
     * @param p
     */
    private void announceMousePosition(Point p) {
        // Same mapping as panelPositionToImagePosition, but the cast truncates toward zero, so
        // panel point (7, 9) at zoom 2 is stored as (3, 4).
        int x = (int) (p.x / _zoomRatio + _displayArea.x);
        int y = (int) (p.y / _zoomRatio + _displayArea.y);
        _lastMouseImagePositionX = x;
        _lastMouseImagePositionY = y;
    }
    // </editor-fold>

}
