package cz.quanenor.virtualrig.ui;

import cz.quanenor.virtualrig.core.BlurObject;
import cz.quanenor.virtualrig.core.BlurVector;
import cz.quanenor.virtualrig.core.Config;
import cz.quanenor.virtualrig.core.CurveBlurrer;
import cz.quanenor.virtualrig.core.Project;
import cz.quanenor.virtualrig.core.ProjectSettings;
import cz.quanenor.virtualrig.tools.ImageUtils;
import cz.quanenor.virtualrig.tools.MathUtils;
import cz.quanenor.virtualrig.tools.Utils;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashSet;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JViewport;
import javax.swing.Timer;

/**
 * Editor panel.
 */
public final class EditorPanel extends JPanel {

    /**
     * Distance in panel pixels, passed negated to MathUtils.getPointOnLine from the start towards
     * the control point; it fixes where a curve blurrer's tail segment ends and where its start
     * dot is drawn, and updateFocusedObject hit-tests the start at the same offset through its
     * CI_MARGIN of 5.
     */
    private static final int CURVE_BLURRER_START_SHIFT = 5; // pixels

    /**
     * Same offset on the end side: the head segment and the arrow head of a curve blurrer are
     * placed this many panel pixels from the end point along the end–control line, matching
     * CI_MARGIN in updateFocusedObject.
     */
    private static final int CURVE_BLURRER_END_SHIFT = 5; // pixels

    /**
     * Dragging scrolls the view by moving the viewport; setProject starts in this mode, and it is
     * the effective mode while space is held.
     */
    public static final int MODE_MOVE = 1;

    /**
     * Click or drag a rectangle to zoom in. Holding alt key switches to zooming out.
     */
    public static final int MODE_ZOOM_IN = 2;

    /**
     * Click to zoom out. Holding alt key switches to zooming in.
     */
    public static final int MODE_ZOOM_OUT = 3;

    /**
     * Adds a new vector by dragging from its start to its end. Holding alt key switches to selecting.
     */
    public static final int MODE_ADD_VECTOR = 4;

    /**
     * Clicking will select a single vector. Dragging will select all vectors situated (completely, including endpoint)
     * in rectangle. It can be also used for moving, shrinking or expanding selected object(s) in all view directions,
     * rotating etc.
     */
    public static final int MODE_SELECT = 5;

    /**
     * Adds a new curve blurrer by dragging from its start to its end. Holding alt key switches to selecting.
     */
    public static final int MODE_ADD_CURVE_BLURRER = 6;

    /**
     * Focus codes for vectors are bit flags: moveObjects moves start, control and end point for
     * each set bit, and paintComponent brightens the handle for each set bit.
     */
    private static final int FOCUS_VECTOR_START = 0x1;

    private static final int FOCUS_VECTOR_MIDDLE = 0x2;

    private static final int FOCUS_VECTOR_END = 0x4;

    /**
     * All three vector bits together, so focusing the curve body moves every point through the
     * same bit tests; paintComponent and resetMouseCursor also compare for equality with this
     * value to tell a whole-object move from a single handle.
     */
    private static final int FOCUS_VECTOR_WHOLE = 0x7;

    /**
     * Curve blurrer flags reuse the vector bit values; the two sets are told apart by the class of
     * _focusedObject, not by the number alone.
     */
    private static final int FOCUS_CURVE_BLURRER_START = 0x1;

    private static final int FOCUS_CURVE_BLURRER_MIDDLE = 0x2;

    private static final int FOCUS_CURVE_BLURRER_END = 0x4;

    /**
     * The coefficient handle flags sit above the point bits, so focusing a coefficient handle
     * leaves start, control and end coordinates untouched in moveObjects, which instead recomputes
     * the coefficient from the mouse.
     */
    private static final int FOCUS_CURVE_BLURRER_START_COEFF = 0x8;

    private static final int FOCUS_CURVE_BLURRER_END_COEFF = 0x10;

    /**
     * All five bits: moveObjects moves the three points for it, while the coefficient branches
     * test for equality with the single handle values, so a whole-object move keeps both
     * coefficients.
     */
    private static final int FOCUS_CURVE_BLURRER_WHOLE = 0x1F;

    /**
     * Manipulation rectangle handle codes start at 101, above the largest bit combination 0x1F,
     * and updateFocusedObject sets them only while _focusedObject is null, which is how
     * resetMouseCursor and mouseDragged tell them apart from object focus.
     */
    private static final int FOCUS_MANIP_RECT_LEFT = 101;

    private static final int FOCUS_MANIP_RECT_LEFT_TOP = 102;

    private static final int FOCUS_MANIP_RECT_LEFT_MIDDLE = 103;

    private static final int FOCUS_MANIP_RECT_LEFT_BOTTOM = 104;

    private static final int FOCUS_MANIP_RECT_RIGHT = 105;

    private static final int FOCUS_MANIP_RECT_RIGHT_TOP = 106;

    private static final int FOCUS_MANIP_RECT_RIGHT_MIDDLE = 107;

    private static final int FOCUS_MANIP_RECT_RIGHT_BOTTOM = 108;

    private static final int FOCUS_MANIP_RECT_TOP = 109;

    private static final int FOCUS_MANIP_RECT_TOP_MIDDLE = 110;

    private static final int FOCUS_MANIP_RECT_BOTTOM = 111;

    private static final int FOCUS_MANIP_RECT_BOTTOM_MIDDLE = 112;

    /**
     * Round handle drawn MANIPULATION_RECT_ROTATOR_DISTANCE pixels above the middle of the top
     * edge; dragging it calls rotateObjects.
     */
    private static final int FOCUS_MANIP_RECT_ROTATOR = 113;

    /**
     * Half the size, in panel pixels, of each corner circle and side-middle square of the
     * manipulation rectangle; the side lines stop this far short of those handles.
     */
    private static final int MANIPULATION_RECT_MOVERS_SIZE = 3; // pixels

    /**
     * Offset in panel pixels from the top edge to the rotator handle; its hit area is a diamond of
     * Manhattan radius one third of this, 10 pixels.
     */
    private static final int MANIPULATION_RECT_ROTATOR_DISTANCE = 30;// pixels, unzoomed

    /**
     * updateManipulationRectangle reports the rectangle unusable unless both its panel-pixel width
     * and height, margins included, exceed this; with two 10 pixel margins the selected objects
     * must span more than 5 panel pixels in each direction.
     */
    private static final int MANIPULATION_RECT_MIN_SIZE = 25; // pixels, unzoomed

    /**
     * Panel pixels added around the selection bounds on each side; stretchObjects converts it back
     * to image units by dividing by the zoom ratio.
     */
    private static final int MANIPULATION_RECT_MARGIN = 10; // pixels, unzoomed

    /**
     * Strict distance in panel pixels within which an edge, corner or side middle of the
     * manipulation rectangle counts as focused.
     */
    private static final int MANIPULATION_RECT_FOCUS_DIST = 5; // pixels

    /**
     * After a selection change or a point edit the manipulation rectangle stays fully transparent
     * this long, then fades in over MANIPULATION_RECT_FADE_IN_MILLISECONDS.
     */
    private static final int MANIPULATION_RECT_DELAY_MILLISECONDS = 500;

    private static final int MANIPULATION_RECT_FADE_IN_MILLISECONDS = 1500;

    /**
     * Final alpha, out of 255, of the manipulation rectangle color once fading has finished.
     */
    private static final int MANIPULATION_RECT_ALPHA = 140;

    /**
     * Digit keys pressed within this many milliseconds of the previous one extend the number being
     * typed; a longer pause starts a new number with its own undo/redo snapshot.
     */
    private static final int NUMBER_KEY_DELAY_MILLISECONDS = 1000;

    /**
     * Fraction of the image width copied into each faded wrap-around stripe in sphere mode 1, and
     * the fraction of the displayed image width each stripe is drawn at.
     */
    private static final double SPHERE_STRIP_WIDTH = 0.1; // from 1

    /**
     * Custom cursors are read once in the constructor; resetMouseCursor picks among them from the
     * effective mode, the focus, and the held buttons and modifiers.
     */
    private final Cursor _cursorHandOpen;

    private final Cursor _cursorHandClosed;

    private final Cursor _cursorZoomIn;

    private final Cursor _cursorZoomOut;

    private final Cursor _cursorPencil;

    private final Cursor _cursorCross;

    private final Cursor _cursorCrossPlus;

    private final Cursor _cursorCrossArrows;

    private final Cursor _cursorRotate;

    private final Cursor _cursorDefault;

    private final Cursor _cursorDoubleArrowTLBR;

    private final Cursor _cursorDoubleArrowTRBL;

    private final Cursor _cursorDoubleArrowLMRM;

    private final Cursor _cursorDoubleArrowTMBM;

    private Project _project; // can be null

    private JLabel _toolTipLabel;

    /**
     * Image-space area covered by the whole panel. Updated by {@link #updateLimits(boolean)}.
     */
    private final Rectangle2D.Double _displayArea = new Rectangle2D.Double();

    /**
     * Mode chosen through setMode; most handlers act on getEffectiveMode, which can override it
     * while space or alt is held.
     */
    private int _mode;

    private double _zoomRatio; // panel pixels per image pixel

    static final double MIN_ZOOM_RATIO = 0.03; // maximum zoom out

    static final double MAX_ZOOM_RATIO = 10; // maximum zoom in

    /**
     * Subset of {@link Project#getBlurObjects()}.
     */
    private HashSet<BlurObject> _selectedObjects;

    /**
     * Objects copied to the clipboard.
     */
    private final HashSet<BlurObject> _clipboardObjects = new HashSet<BlurObject>();

    /**
     * Screen position where the left mouse button was pressed, only when the scroll pane was being moved.
     */
    private Point _moveStartedMouseScreenPosition;

    /**
     * View position where the left mouse button was pressed, only when the scroll pane was being moved.
     */
    private Point _moveStartedMouseViewportPosition;

    /**
     * Image position of the previous press or drag event; select-mode drags compute their delta
     * and rotation angle against it, and it is null between gestures, so a drag without a valid
     * press moves nothing.
     */
    private Point2D.Double _prevMouseImagePosition;

    private boolean _firstObjectMove; // the next move creates an undo/redo snapshot

    /**
     * In image coordinates, fixed once at the first step of a rotation drag, so the pivot does not
     * drift while the rotated bounds change.
     */
    private Point2D.Double _rotationBase; // center of the rotation

    /**
     * Vector or curve blurrer being drawn in an add mode; it is painted but not part of the
     * project until mouseReleased adds it, and Escape or setMode drops it.
     */
    private BlurObject _newObject;

    /**
     * Null if the selection rectangle start/end was not reported yet.
     */
    private Point2D.Double _selectionRectangleStart;

    /**
     * Null if the selection rectangle start/end was not reported yet.
     */
    private Point2D.Double _selectionRectangleEnd;

    /**
     * Null if the zoom rectangle start/end was not reported yet.
     */
    private Point2D.Double _zoomRectangleStart;

    /**
     * Null if the zoom rectangle start/end was not reported yet.
     */
    private Point2D.Double _zoomRectangleEnd;

    /**
     * Automatically updated in the mouseMoved methode.
     */
    private BlurObject _focusedObject;

    /**
     * Automatically updated in the {@link #mouseMoved(MouseEvent)} methode.
     */
    private int _focusedObjectType;

    /**
     * Bounds of the selection in panel pixels, grown by MANIPULATION_RECT_MARGIN;
     * updateManipulationRectangle recomputes it before each paint, hit test, and stretch or
     * rotation step.
     */
    private final Rectangle2D.Double _manipulationRectangle = new Rectangle2D.Double();

    /**
     * Time the fade-in restarts from; zero puts the start far in the past, so the rectangle is
     * drawn at full alpha at once, as after a paste.
     */
    private long _manipulationRectangleFadeInSince; // millisecond

    /**
     * Used for repainting at regular intervals. Handles fading the manipulation rectangle.
     */
    private final Timer _repaintTimer;

    /**
     * Temporary objects reused to avoid allocations. Use only on the event dispatch thread.
     */
    private final Polygon _tempPolygon = new Polygon(new int[4], new int[4], 4);

    private final QuadCurve2D.Double _tempQuadCurve = new QuadCurve2D.Double();

    private final Point2D.Double _tempPoint = new Point2D.Double();

    private final Point2D.Double _tempPoint2 = new Point2D.Double();

    private final Line2D.Double _tempLine = new Line2D.Double();

    private final Ellipse2D.Double _tempEllipse = new Ellipse2D.Double();

    private final Rectangle2D.Double _tempRectangle = new Rectangle2D.Double();

    private final BlurVector _tempVector = new BlurVector();

    private final CurveBlurrer _tempBlurrer = new CurveBlurrer();

    /**
     * Created on first use, then derived with the overlay opacity on each paint, so only its alpha
     * changes.
     */
    private AlphaComposite _tempAlphaComposite = null;

    /**
     * Reused on each paint to hold all objects in drawing order: unselected ones, then selected
     * ones, then the focused one last so it is on top.
     */
    private final ArrayList<BlurObject> _tempDrawList = new ArrayList<BlurObject>();

    /**
     * 3 pixel line for the curve body of both object kinds, also used for the short head and tail
     * segments of curve blurrers.
     */
    private final Stroke _strokeVectorLine = new BasicStroke(3, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND);

    /**
     * One-pixel line dashed 4 on, 4 off, drawn from the start point to the control point.
     */
    private final Stroke _strokeVectorGuideLine = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[] { 4, 4 }, 0);

    private final Stroke _strokeSelectionRectangle = new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

    /**
     * One-pixel line dashed 2 on, 6 off, used by drawMirrorLine.
     */
    private final Stroke _strokeMirrorLine = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[] { 2, 6 }, 0);

    private final Stroke _strokeManipulationRectangle = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);

    private final Stroke _strokeZoomRectangle = new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

    /**
     * Fills the whole panel before the image is drawn; initComponents sets the same RGB value as
     * the component background.
     */
    private final Color _backgroundColor = new Color(59, 62, 65);

    /**
     * While true, getEffectiveMode returns MODE_MOVE whatever the chosen mode; the space key press
     * sets it, and the release or setMode clears it.
     */
    private boolean _spaceKeyPressed;

    /**
     * Reported internally by the key presser and released methods.
     */
    private boolean _altKeyPressed;

    /**
     * Set when a mouse action happens while the alt key is held; reset by pressing the alt key.
     */
    private boolean _altKeyConsumed;

    /**
     * Notified without arguments after edits and many selection changes; while null, no one is
     * notified.
     */
    private ObjectsChangedListener _objectsChangedListener;

    /**
     * Mouse position in image coordinates, truncated to int by announceMousePosition; getInfoLabel
     * shows it and handleMagnificationGesture zooms about it.
     */
    int _lastMouseImagePositionX;

    int _lastMouseImagePositionY;

    RenderingHints _renderingHints;

    /**
     * Image and HDR exposure value the sphere stripes were last built from;
     * createSphereFadedImages rebuilds only when either differs.
     */
    BufferedImage _spherePrevDisplayImage;

    double _spherePrevHdrExposureValue;

    /**
     * ARGB copies of the rightmost and the leftmost columns of the displayed image with an alpha
     * ramp, drawn left and right of the image in sphere mode 1; null until built or when the image
     * is too narrow.
     */
    BufferedImage _sphereLeftStripe;

    BufferedImage _sphereRightStripe;

    /**
     * Time of the last digit that changed a coefficient; Enter sets it to 0, so the next digit
     * starts a new number.
     */
    private long _numberLastKeyPressedTime;

    /**
     * Value built from digits typed in quick succession: 1 then 2 within a second gives 12.
     */
    int _numberBeingTyped;

    /**
     * Reused by getInfoLabel, which returns a String copy, so the builder can be cleared on the
     * next call.
     */
    StringBuilder _tempStringBuilder = new StringBuilder(120);

    /**
     * Realtime preview image; paintComponent draws it instead of the display image only when
     * _previewProjectVersion equals the project version and realtime preview is on.
     */
    BufferedImage _previewImage;

    /**
     * Project version the preview was computed for; setProject sets it to -1 while clearing the
     * image.
     */
    long _previewProjectVersion;

    /**
     * When true, blur objects are not drawn.
     */
    boolean _hideVectors;
    /**
     * Zoom popup menu shown on a right-button press; initComponents builds it.
     */
    private JMenuItem _menuItemActualSize;
    private JMenuItem _menuItemFitOnScreen;
    private JMenuItem _menuItemZoomIn;
    private JMenuItem _menuItemZoomOut;
    private JPopupMenu.Separator _menuSeparatorZoom;
    private JPopupMenu _popupMenuZoom;

    /**
     * Builds the popup menu and input listeners first, then puts the editor into its no-project
     * state, and only then loads rendering hints, cursors and the repaint timer.
     */
    public EditorPanel() {
        initComponents();
        setProject(null);
        // Must be focusable so the key listener receives alt, space, Escape, arrows and digits.
        setFocusable(true);

        // Antialiased, quality-oriented rendering with bilinear interpolation, which smooths the
        // image when drawImage scales it to the zoom ratio.
        _renderingHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        _renderingHints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        _renderingHints.put(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        _renderingHints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        _cursorHandOpen = Utils.readCursor("/cz/quanenor/virtualrig/ui/resources/cursors/handOpen.png",
                Config.DEFAULT_CURSOR_HOT_SPOT, "Move view");
        _cursorHandClosed = Utils.readCursor("/cz/quanenor/virtualrig/ui/resources/cursors/handClosed.png",
                Config.DEFAULT_CURSOR_HOT_SPOT, "Move view");
        _cursorZoomIn = Utils.readCursor("/cz/quanenor/virtualrig/ui/resources/cursors/zoomIn.png",
                Config.DEFAULT_CURSOR_HOT_SPOT, "Zoom in");
        _cursorZoomOut = Utils.readCursor("/cz/quanenor/virtualrig/ui/resources/cursors/zoomOut.png",
                Config.DEFAULT_CURSOR_HOT_SPOT, "Zoom out");
        // The pencil is the only cursor with its own hot spot, at (8, 8); the others use the
        // default hot spot from Config.
        _cursorPencil = Utils.readCursor("/cz/quanenor/virtualrig/ui/resources/cursors/pencil.png", new Point(8, 8),
                "Draw vector");
        _cursorCross = Utils.readCursor("/cz/quanenor/virtualrig/ui/resources/cursors/cross.png",
                Config.DEFAULT_CURSOR_HOT_SPOT, "Select");
        _cursorCrossPlus = Utils.readCursor("/cz/quanenor/virtualrig/ui/resources/cursors/crossPlus.png",
                Config.DEFAULT_CURSOR_HOT_SPOT, "Add to selection");
        _cursorCrossArrows = Utils.readCursor("/cz/quanenor/virtualrig/ui/resources/cursors/crossArrows.png",
                Config.DEFAULT_CURSOR_HOT_SPOT, "Move selection");
        _cursorRotate = Utils.readCursor("/cz/quanenor/virtualrig/ui/resources/cursors/rotate.png",
                Config.DEFAULT_CURSOR_HOT_SPOT, "Rotate selection");
        _cursorDoubleArrowTLBR = Utils.readCursor("/cz/quanenor/virtualrig/ui/resources/cursors/doubleArrowTLBR.png",
                Config.DEFAULT_CURSOR_HOT_SPOT, "Move point");
        _cursorDoubleArrowTRBL = Utils.readCursor("/cz/quanenor/virtualrig/ui/resources/cursors/doubleArrowTRBL.png",
                Config.DEFAULT_CURSOR_HOT_SPOT, "Move point");
        _cursorDoubleArrowLMRM = Utils.readCursor("/cz/quanenor/virtualrig/ui/resources/cursors/doubleArrowLMRM.png",
                Config.DEFAULT_CURSOR_HOT_SPOT, "Move point");
        _cursorDoubleArrowTMBM = Utils.readCursor("/cz/quanenor/virtualrig/ui/resources/cursors/doubleArrowTMBM.png",
                Config.DEFAULT_CURSOR_HOT_SPOT, "Move point");
        // Fallback when there is no project, the panel is disabled, or no mode case picks a
        // cursor.
        _cursorDefault = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

        // Fires every 70 ms, about 14 repaints a second, which animate the manipulation rectangle
        // fade; selection and edit steps start it, and paintComponent stops it once 4 seconds have
        // passed since the fade start.
        _repaintTimer = new Timer(70, new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                repaint();
            }

        });
    }

    /**
     * Sets current project, resets the editor state and zooms so the whole image is visible. Also requests focus and
     * registers itself in the project as the editor panel.
     */
    public void setProject(Project project) {
        _project = project;
        // A new set replaces the old one instead of clearing it, so a set obtained earlier through
        // getSelectedObjects no longer tracks the selection.
        _selectedObjects = new HashSet<BlurObject>();
        _firstObjectMove = true;
        _focusedObject = null;
        _focusedObjectType = 0;
        _previewImage = null;
        _previewProjectVersion = -1;
        // setMode also drops any gesture in progress and the held space and alt state.
        setMode(MODE_MOVE);

        // Returns at once while the panel is not yet inside a JViewport, as during construction.
        zoomToFullExtent();
        resetMouseCursor(null);

        // Registration with the project and the focus requests happen only for a real project; a
        // null project leaves the panel empty.
        if (project != null) {
            project.setEditorPanel(this);
            requestFocusInWindow();
            requestFocus();
        }

        // With no project, getInfoLabel returns null, which clears the label text.
        updateTooltipLabelText();
    }

    public ObjectsChangedListener getObjectsChangedListener() {
        return _objectsChangedListener;
    }

    public void setObjectsChangedListener(ObjectsChangedListener objectsChangedListener) {
        _objectsChangedListener = objectsChangedListener;
    }

    /**
     * Builds the status text: the truncated image position of the mouse and, for the object being
     * drawn or else the focused one, its curve lengths in image pixels; returns null without a
     * project.
     */
    public String getInfoLabel() {
        if (_project == null) {
            return null;
        }

        _tempStringBuilder.setLength(0);
        StringBuilder text = _tempStringBuilder;
        text.append(" [");
        text.append(_lastMouseImagePositionX);
        text.append(", ");
        text.append(_lastMouseImagePositionY);
        text.append("] ");

        // The object being drawn takes priority; a focused object is described only when a handle
        // or its body is focused, since manipulation rectangle focus leaves _focusedObject null.
        BlurObject infoObject = _newObject;
        if (infoObject == null && _focusedObjectType != 0) {
            infoObject = _focusedObject;
        }

        if (infoObject instanceof BlurVector) {
            BlurVector infoObjectVector = (BlurVector) infoObject;
            double midX;
            double midY;
            // An object being drawn has no control point yet, since mouseReleased sets it, so the
            // midpoint of start and end is used, the same choice drawVector makes for a new
            // object.
            if (infoObject == _newObject) {
                midX = (infoObjectVector.startX + infoObjectVector.endX) / 2;
                midY = (infoObjectVector.startY + infoObjectVector.endY) / 2;
            } else {
                midX = infoObjectVector.middleX;
                midY = infoObjectVector.middleY;
            }
            // Length of the whole quadratic curve from start through the control point to the end,
            // computed in float precision.
            double length = MathUtils.computeQuadCurveLengthAnalytical(//
                    (float) infoObjectVector.startX, (float) infoObjectVector.startY, //
                    (float) midX, (float) midY, //
                    (float) infoObjectVector.endX, (float) infoObjectVector.endY);
            // Rounds to one decimal: 37.26 becomes Math.round(372.6) = 373, then 37.3.
            length = Math.round(length * 10) / 10.0;

            int startX = (int) (infoObjectVector.startX + 0.5);
            int startY = (int) (infoObjectVector.startY + 0.5);
            int middleX = (int) (midX + 0.5);
            int middleY = (int) (midY + 0.5);
            int endX = (int) (infoObjectVector.endX + 0.5);
            int endY = (int) (infoObjectVector.endY + 0.5);

            // Pads with spaces up to 17 characters so the description starts in a fixed column; "
            // [120, 45] " has 11 characters, so 6 spaces are added.
            while (text.length() <= 16) {
                text.append(' ');
            }
            text.append(" Vector: length ");
            text.append(length);
            text.append(' ');
        } else if (infoObject instanceof CurveBlurrer) {
            CurveBlurrer infoObjectCurveBlurrer = (CurveBlurrer) infoObject;
            double midX;
            double midY;
            if (infoObject == _newObject) {
                midX = (infoObjectCurveBlurrer.startX + infoObjectCurveBlurrer.endX) / 2;
                midY = (infoObjectCurveBlurrer.startY + infoObjectCurveBlurrer.endY) / 2;
            } else {
                midX = infoObjectCurveBlurrer.middleX;
                midY = infoObjectCurveBlurrer.middleY;
            }

            // The two points written into _tempPoint and _tempPoint2 for startCoefficient serve as
            // control and end point of the curve piece that begins at the start point, whose
            // length is measured next.
            MathUtils.divideQuadCurve(//
                    infoObjectCurveBlurrer.startX, infoObjectCurveBlurrer.startY, //
                    midX, midY, //
                    infoObjectCurveBlurrer.endX, infoObjectCurveBlurrer.endY, //
                    infoObjectCurveBlurrer.startCoefficient, _tempPoint, _tempPoint2);
            double startLength = MathUtils.computeQuadCurveLengthAnalytical(
                    (float) infoObjectCurveBlurrer.startX, (float) infoObjectCurveBlurrer.startY, //
                    (float) _tempPoint.x, (float) _tempPoint.y, //
                    (float) _tempPoint2.x, (float) _tempPoint2.y);
            // The curve is passed reversed, end first, so endCoefficient is measured from the end
            // point, and the piece measured next begins at the end.
            MathUtils.divideQuadCurve(//
                    infoObjectCurveBlurrer.endX, infoObjectCurveBlurrer.endY, //
                    midX, midY, //
                    infoObjectCurveBlurrer.startX, infoObjectCurveBlurrer.startY, //
                    infoObjectCurveBlurrer.endCoefficient, _tempPoint, _tempPoint2);
            double endLength = MathUtils.computeQuadCurveLengthAnalytical((float) infoObjectCurveBlurrer.endX,
                    (float) infoObjectCurveBlurrer.endY, (float) _tempPoint.x, (float) _tempPoint.y,
                    (float) _tempPoint2.x, (float) _tempPoint2.y);

            // Both lengths get the same one-decimal rounding as the vector length.
            startLength = Math.round(startLength * 10) / 10.0;
            endLength = Math.round(endLength * 10) / 10.0;

            int startX = (int) (infoObjectCurveBlurrer.startX + 0.5);
            int startY = (int) (infoObjectCurveBlurrer.startY + 0.5);
            int middleX = (int) (midX + 0.5);
            int middleY = (int) (midY + 0.5);
            int endX = (int) (infoObjectCurveBlurrer.endX + 0.5);
            int endY = (int) (infoObjectCurveBlurrer.endY + 0.5);
            while (text.length() <= 16) {
                text.append(' ');
            }
            text.append(" Blurrer: start length ");
            text.append(startLength);
            text.append(", end length ");
            text.append(endLength);
            text.append(' ');
            // The hint appears only while a coefficient handle is focused, the state in which
            // keyPressed turns digits into a length.
            if (_focusedObjectType == FOCUS_CURVE_BLURRER_START_COEFF || _focusedObjectType == FOCUS_CURVE_BLURRER_END_COEFF) {
                text.append("     HINT: Type a number to set the length exactly. ");
            }
        }
        return text.toString();
    }

    public void setTooltipLabel(JLabel tooltipLabel) {
        _toolTipLabel = tooltipLabel;
    }

    /**
     * Does nothing until setTooltipLabel has supplied a label.
     */
    public void updateTooltipLabelText() {
        if (_toolTipLabel != null) {
            _toolTipLabel.setText(getInfoLabel());
            // Resizes the label to its preferred width for the new text while keeping its current
            // height.
            _toolTipLabel.setSize(_toolTipLabel.getPreferredSize().width, _toolTipLabel.getHeight());
        }
    }

    /**
     * Inverse of the mapping used in painting: image = panel / zoom + display area origin; at zoom
     * 2 with the area starting at x = -3000, panel x 100 maps to image x -2950.
     */
    public Point2D.Double panelPositionToImagePosition(Point position) {
        return new Point2D.Double(position.x / _zoomRatio + _displayArea.x, position.y / _zoomRatio + _displayArea.y);
    }

    /**
     * Sets preview image and repaints the component if the image changed. A null value can be used to clear preview
     * image.
     */
    public void setRealtimePreviewImage(BufferedImage previewImage, long previewProjectVersion) {
        // The version is stored even when the same image is passed again, so a reused image can
        // become valid for a newer project version; only an actual image change triggers the
        // repaint.
        _previewProjectVersion = previewProjectVersion;
        if (_previewImage == previewImage) {
            return;
        }
        _previewImage = previewImage;
        repaint();
    }

    /**
     * Only a direct JViewport parent, as inside a JScrollPane, counts; without it the zoom and
     * scroll methods that need it return without effect.
     */
    private JViewport getViewport() {
        Container parent = getParent();
        if (parent == null) {
            return null;
        }
        if (!(parent instanceof JViewport)) {
            return null;
        }
        return (JViewport) parent;
    }

    /**
     * Updates displayed area. Updates preferred and current size if needed (for scroll pane).
     */
    public void updateLimits(boolean reset) {
        // Grows _displayArea, or with reset true recomputes it, so it covers the image, every
        // object, a 10% margin and a wide clear margin; without reset it also resizes the panel to
        // the display area times the zoom ratio, while after a reset zoomToFullExtent sets the
        // size itself.
        if (_project == null) {
            return;
        }

        final int imageWidth = _project.getOriginalWidth();
        final int imageHeight = _project.getOriginalHeight();

        double minX = 0;
        double minY = 0;
        double maxX = imageWidth;
        double maxY = imageHeight;

        int sphereExtraX = 0;
        // In sphere mode 1 each object is also painted shifted one image width left and right, so
        // the bounds widen by that much on both sides.
        if (_project.getSettings().getSphereMode() == 1) {
            sphereExtraX = imageWidth;
        }

        // extend the rectangle to include all objects
        for (BlurObject o : _project.getBlurObjects()) {
            minX = Math.min(minX, o.getMinX() - sphereExtraX);
            maxX = Math.max(maxX, o.getMaxX() + sphereExtraX);
            minY = Math.min(minY, o.getMinY());
            maxY = Math.max(maxY, o.getMaxY());
        }

        // allow zooming and moving out of original bounds if there is a lot of space
        int clearMarginX = Math.max(imageWidth * 3 / 2, 3000);
        // A 2000 x 1000 image gives clear margins of max(3000, 3000) = 3000 and max(1500, 3000) =
        // 3000.
        int clearMarginY = Math.max(imageHeight * 3 / 2, 3000);

        // extra safe mergin
        double zoomMergin = 0.10; // 10%

        double boundsWidth = maxX - minX;
        double boundsHeight = maxY - minY;

        // Continuing with no objects outside the image: X runs from min(-200, -3000) = -3000 to
        // max(2200, 6000) = 6000 and Y from min(-100, -3000) = -3000 to max(1100, 6000) = 6000, a
        // 9000 x 9000 area.
        double newMinX = Math.min(minX - boundsWidth * zoomMergin, -clearMarginX);
        double newMaxX = Math.max(maxX + boundsWidth * zoomMergin, 2 * clearMarginX);
        double newMinY = Math.min(minY - boundsHeight * zoomMergin, -clearMarginY);
        double newMaxY = Math.max(maxY + boundsHeight * zoomMergin, 2 * clearMarginY);

        if (!reset) { // only grow the area unless a reset is requested
            newMinX = Math.min(_displayArea.getMinX(), newMinX);
            newMaxX = Math.max(_displayArea.getMaxX(), newMaxX);
            newMinY = Math.min(_displayArea.getMinY(), newMinY);
            newMaxY = Math.max(_displayArea.getMaxY(), newMaxY);
        }

        // Holds because the clear margins of at least 3000 put the minimum below 0 and the maximum
        // above it for any non-negative image size.
        assert newMaxX - newMinX > 0;
        assert newMaxY - newMinY > 0;

        _displayArea.x = newMinX;
        _displayArea.y = newMinY;
        _displayArea.width = newMaxX - newMinX;
        _displayArea.height = newMaxY - newMinY;

        // The panel size in pixels is the display area times the zoom ratio, rounded up; at zoom
        // 0.1 the 9000 x 9000 area needs 900 x 900.
        if (!reset) {
            Dimension dim = new Dimension((int) Math.ceil(_displayArea.width * _zoomRatio), (int) Math
                    .ceil(_displayArea.height * _zoomRatio));
            if (!dim.equals(getPreferredSize())) {
                setPreferredSize(dim);
            }
            if (!dim.equals(getSize())) {
                setSize(dim);
            }
        }
    }

    public Project getProject() {
        return _project;
    }

    /**
     * Returns the live set itself, not a copy, so changes through it change the selection
     * directly.
     */
    public HashSet<BlurObject> getSelectedObjects() {
        return _selectedObjects;
    }

    /**
     * Refills the existing set instance with the given objects and drops the focus; it neither
     * repaints nor notifies the listener.
     */
    public void restoreSelectedObjects(HashSet<BlurObject> selectedObjects) {
        _firstObjectMove = true;
        _selectedObjects.clear();
        _focusedObject = null;
        _focusedObjectType = 0;

        if (selectedObjects != null) { // just in case
            _selectedObjects.addAll(selectedObjects);
        }
    }

    public int getMode() {
        return _mode;
    }

    /**
     * Switching mode ends any gesture in progress: drag anchors, the object being drawn, and the
     * selection and zoom rectangles are cleared, so a later drag or release cannot finish a
     * gesture of the previous mode.
     */
    public void setMode(int mode) {
        _mode = mode;
        resetMouseCursor(null);

        // reset all states
        _spaceKeyPressed = false;
        // Held space and alt are forgotten too; the flags are set again only by the next key
        // press.
        _altKeyPressed = false;
        _altKeyConsumed = false;
        _moveStartedMouseScreenPosition = null;
        _moveStartedMouseViewportPosition = null;
        _prevMouseImagePosition = null;
        _newObject = null;
        _selectionRectangleStart = null;
        _selectionRectangleEnd = null;
        _zoomRectangleStart = null;
        _zoomRectangleEnd = null;

        if (_hideVectors && (mode == MODE_ADD_CURVE_BLURRER || mode == MODE_ADD_VECTOR || mode == MODE_SELECT)) {
            // editing modes need the objects to be visible; move and zoom modes keep the visibility
            _hideVectors = false;
        }
    }

    public boolean getHideVectors() {
        return _hideVectors;
    }

    /**
     * Hiding objects while in an editing mode forces move mode, and setMode re-shows the objects
     * when an editing mode is chosen later.
     */
    public void setHideVectors(boolean hideVectors) {
        _hideVectors = hideVectors;
        if (_hideVectors && (_mode == MODE_ADD_CURVE_BLURRER || _mode == MODE_ADD_VECTOR || _mode == MODE_SELECT)) {
            // hidden objects cannot be edited
            setMode(MODE_MOVE);
        }
    }

    /**
     * Space wins over everything and forces move; alt swaps zoom in and zoom out and turns both
     * add modes into select, so with alt held, add-vector mode handles clicks as selection.
     */
    private int getEffectiveMode() {
        if (_spaceKeyPressed) {
            return MODE_MOVE;
        }
        if (_mode == MODE_ZOOM_IN && _altKeyPressed) {
            return MODE_ZOOM_OUT;
        }
        if (_mode == MODE_ZOOM_OUT && _altKeyPressed) {
            return MODE_ZOOM_IN;
        }
        if (_mode == MODE_ADD_VECTOR && _altKeyPressed) {
            return MODE_SELECT;
        }
        if (_mode == MODE_ADD_CURVE_BLURRER && _altKeyPressed) {
            return MODE_SELECT;
        }
        return _mode;
    }

    private void resetMouseCursor(InputEvent e) {
        Cursor cursor = null;
        if (_project != null && isEnabled()) {
            // Without an event, as from setMode or setProject, no buttons or modifiers are
            // assumed.
            int modifiers = e != null ? e.getModifiersEx() : 0;
            switch (getEffectiveMode()) {
                case MODE_MOVE:
                    // The closed hand shows while the left button is down, that is during a view
                    // drag.
                    if ((modifiers & MouseEvent.BUTTON1_DOWN_MASK) != 0) {
                        cursor = _cursorHandClosed;
                    } else {
                        cursor = _cursorHandOpen;
                    }
                    break;
                case MODE_ZOOM_IN:
                    cursor = _cursorZoomIn;
                    break;
                case MODE_ZOOM_OUT:
                    cursor = _cursorZoomOut;
                    break;
                case MODE_ADD_VECTOR:
                case MODE_ADD_CURVE_BLURRER:
                    cursor = _cursorPencil;
                    break;
                case MODE_SELECT:
                    // Object focus is checked first; any single handle, as opposed to the whole
                    // body, shows the diagonal double arrow for both object kinds.
                    if (_focusedObject != null) {
                        if (_focusedObject instanceof BlurVector && _focusedObjectType != FOCUS_VECTOR_WHOLE) {
                            cursor = _cursorDoubleArrowTLBR;
                        } else if (_focusedObject instanceof CurveBlurrer && _focusedObjectType != FOCUS_CURVE_BLURRER_WHOLE) {
                            cursor = _cursorDoubleArrowTLBR;
                        } else {
                            cursor = _cursorCrossArrows;
                        }
                    } else {
                        // Without object focus the focus type is either a manipulation rectangle
                        // code or 0; corners use the diagonal arrow for their direction, side
                        // middles the horizontal or vertical arrow, and plain edges the move
                        // cursor, since dragging an edge moves the selection.
                        switch (_focusedObjectType) {
                            case FOCUS_MANIP_RECT_LEFT_TOP:
                            case FOCUS_MANIP_RECT_RIGHT_BOTTOM:
                                cursor = _cursorDoubleArrowTLBR;
                                break;
                            case FOCUS_MANIP_RECT_LEFT_BOTTOM:
                            case FOCUS_MANIP_RECT_RIGHT_TOP:
                                cursor = _cursorDoubleArrowTRBL;
                                break;
                            case FOCUS_MANIP_RECT_LEFT_MIDDLE:
                            case FOCUS_MANIP_RECT_RIGHT_MIDDLE:
                                cursor = _cursorDoubleArrowLMRM;
                                break;
                            case FOCUS_MANIP_RECT_TOP_MIDDLE:
                            case FOCUS_MANIP_RECT_BOTTOM_MIDDLE:
                                cursor = _cursorDoubleArrowTMBM;
                                break;
                            case FOCUS_MANIP_RECT_ROTATOR:
                                cursor = _cursorRotate;
                                break;
                            case FOCUS_MANIP_RECT_LEFT:
                            case FOCUS_MANIP_RECT_RIGHT:
                            case FOCUS_MANIP_RECT_TOP:
                            case FOCUS_MANIP_RECT_BOTTOM:
                                cursor = _cursorCrossArrows;
                                break;
                            default:
                                // With nothing focused, shift or ctrl shows the add-to-selection
                                // cursor, matching mousePressed and mouseReleased, which keep the
                                // existing selection when either is held.
                                if ((modifiers & MouseEvent.SHIFT_DOWN_MASK) != 0
                                        || (modifiers & MouseEvent.CTRL_DOWN_MASK) != 0) {
                                    cursor = _cursorCrossPlus;
                                } else {
                                    cursor = _cursorCross;
                                }
                                break;
                        }
                    }
                    break;
            }
        }
        if (cursor == null) {
            cursor = _cursorDefault;
        }
        // setCursor runs only when the cursor changes, since this method runs on every mouse move
        // and key event.
        if (getCursor() != cursor) {
            setCursor(cursor);
        }
    }

    /**
     * Adds every project object to the selection and forces a new undo snapshot for the next move;
     * it expects a project, and neither repaints nor notifies the listener.
     */
    public void selectAllObjects() {
        for (BlurObject o : _project.getBlurObjects()) {
            _selectedObjects.add(o);
        }
        _firstObjectMove = true;
    }

    /**
     * Unlike restoreSelectedObjects, this notifies the listener and repaints.
     */
    public void clearSelection() {
        _selectedObjects.clear();
        _focusedObject = null;
        _firstObjectMove = true;
        if (_objectsChangedListener != null) {
            _objectsChangedListener.fire();
        }
        repaint();
    }

    /**
     * Makes selected objects zero. Creates undo/redo snapshot if necessary.
     */
    public boolean makeSelectedVectorsZero() {
        if (_project == null) {
            return false;
        }

        // The snapshot is taken lazily, at most once, just before the first object that actually
        // changes, so a selection that is already all zero yields no undo step and a false result.
        boolean createdUndoRedoSnapshot = false;

        // make selected vectors of zero length
        for (BlurObject o : _selectedObjects) {
            // A curve blurrer counts as zero when both coefficients are 0; for it only the
            // coefficients are reset and its points stay.
            if (o instanceof CurveBlurrer) {
                CurveBlurrer v = (CurveBlurrer) o;
                if (v.startCoefficient == 0.0 && v.endCoefficient == 0.0) {
                    continue;
                }
                if (!createdUndoRedoSnapshot) {
                    createdUndoRedoSnapshot = true;
                    _project.createUndoRedoSnapshot();
                }
                v.startCoefficient = 0.0;
                v.endCoefficient = 0.0;
            } else if (o instanceof BlurVector) {
                BlurVector v = (BlurVector) o;
                if (v.endX == v.startX && v.endY == v.startY) {
                    continue;
                }
                if (!createdUndoRedoSnapshot) {
                    createdUndoRedoSnapshot = true;
                    _project.createUndoRedoSnapshot();
                }
                // A vector collapses onto its start point: end and control point both move there.
                v.endX = v.startX;
                v.endY = v.startY;
                v.middleX = v.startX;
                v.middleY = v.startY;
            }
        }

        // The bookkeeping runs only when something changed; setting _firstObjectMove makes the
        // next drag take its own snapshot instead of relying on this one.
        if (createdUndoRedoSnapshot) {
            _project.setModified(true);
            updateLimits(false);
            if (_objectsChangedListener != null) {
                _objectsChangedListener.fire();
            }
            _firstObjectMove = true;
        }
        return createdUndoRedoSnapshot;
    }

    /**
     * Removes all selected objects under one undo snapshot and returns true, or returns false
     * without a snapshot when nothing is selected or there is no project.
     */
    public boolean removeSelectedObjects() {
        if (_project == null) {
            return false;
        }

        if (_selectedObjects.size() > 0) {
            _project.createUndoRedoSnapshot();
            _project.setModified(true);
            // Focus is cleared too, so no removed object stays focused.
            _project.getBlurObjects().removeAll(_selectedObjects);
            _selectedObjects.clear();
            _focusedObject = null;
            _focusedObjectType = 0;
            updateLimits(false);
            if (_objectsChangedListener != null) {
                _objectsChangedListener.fire();
            }
            _firstObjectMove = true;
            return true;
        }
        return false;
    }

    /**
     * Moves the control point of selected objects to the middle between their start and end points. Undo/redo
     * snapshot is created automatically if necessary.
     */
    public boolean straightenSelectedObjects() {
        if (_project == null) {
            return false;
        }

        // Same lazy single snapshot as makeSelectedVectorsZero; an object whose control point is
        // already within a summed distance of 0.000001 of the chord midpoint is skipped.
        boolean createdUndoRedoSnapshot = false;

        for (BlurObject o : _selectedObjects) {
            if (o instanceof BlurVector) {
                BlurVector v = (BlurVector) o;
                double midX = (v.startX + v.endX) / 2;
                double midY = (v.startY + v.endY) / 2;
                // With start (0,0) and end (10,4) the midpoint is (5,2); a control point at (5,2)
                // is skipped, one at (5,6) moves to (5,2).
                if (Math.abs(midX - v.middleX) + Math.abs(midY - v.middleY) < 0.000001) {
                    continue;
                }
                if (!createdUndoRedoSnapshot) {
                    createdUndoRedoSnapshot = true;
                    _project.createUndoRedoSnapshot();
                }
                v.middleX = midX;
                v.middleY = midY;
            }

            if (o instanceof CurveBlurrer) {
                CurveBlurrer v = (CurveBlurrer) o;
                double midX = (v.startX + v.endX) / 2;
                double midY = (v.startY + v.endY) / 2;
                if (Math.abs(midX - v.middleX) + Math.abs(midY - v.middleY) < 0.000001) {
                    continue;
                }
                if (!createdUndoRedoSnapshot) {
                    createdUndoRedoSnapshot = true;
                    _project.createUndoRedoSnapshot();
                }
                v.middleX = midX;
                v.middleY = midY;
            }
        }

        if (createdUndoRedoSnapshot) {
            _project.setModified(true);
            updateLimits(false);
            if (_objectsChangedListener != null) {
                _objectsChangedListener.fire();
            }
            _firstObjectMove = true;
        }
        return createdUndoRedoSnapshot;
    }

    /**
     * Inverts selected objects. Undo/redo snapshot is created automatically.
     */
    public void invertSelectedObjects() {
        // Needs a project and a non-empty selection; the snapshot is then taken unconditionally,
        // before invert runs on each selected object.
        if (_project == null || _selectedObjects.size() <= 0) {
            return;
        }

        _project.createUndoRedoSnapshot();
        for (BlurObject o : _selectedObjects) {
            o.invert();
        }
        _project.setModified(true);
        updateLimits(false);
        if (_objectsChangedListener != null) {
            _objectsChangedListener.fire();
        }
        _firstObjectMove = true;
    }

    /**
     * True as soon as at least one object is selected.
     */
    public boolean isWholeObjectSelected() {
        return _selectedObjects.size() > 0;
    }

    /**
     * Zooms so all the objects are visible. This method calls {@link #updateLimits(boolean)} with parameter true,
     * limits will be reset!
     */
    public void zoomToFullExtent() {
        // Without a viewport there is nothing to size against; with a viewport but no project, the
        // panel just fills the visible extent.
        JViewport viewport = getViewport();
        if (viewport == null) {
            return;
        }

        if (_project == null) {
            Dimension viewSize = viewport.getExtentSize();
            setPreferredSize(viewSize);
            setSize(viewSize);
            viewport.setViewPosition(new Point(0, 0));
            return;
        }

        // The display area is reset first, so the view is fitted against fresh limits rather than
        // ones grown by earlier edits.
        updateLimits(true);

        // objects bounding rectangle
        double minX = 0;
        double minY = 0;
        double maxX = _project.getOriginalWidth();
        double maxY = _project.getOriginalHeight();

        int sphereExtraX = 0;
        // In sphere mode 1 the fitted bounds widen by half the image width on each side of every
        // object.
        if (_project.getSettings().getSphereMode() == 1) {
            sphereExtraX = _project.getOriginalWidth() / 2;
        }

        // extend the rectangle to include all objects
        for (BlurObject o : _project.getBlurObjects()) {
            minX = Math.min(minX, o.getMinX() - sphereExtraX);
            maxX = Math.max(maxX, o.getMaxX() + sphereExtraX);
            minY = Math.min(minY, o.getMinY());
            maxY = Math.max(maxY, o.getMaxY());
        }

        // extra safe mergin
        double zoomMergin = 0.10; // 10%

        double boundsWidth = maxX - minX;
        double boundsHeight = maxY - minY;

        // The 10% margin on each side: a 2000 x 1000 image with no objects beyond it gives
        // -200..2200 by -100..1100, a 2400 x 1200 rectangle.
        minX = minX - boundsWidth * zoomMergin;
        maxX = maxX + boundsWidth * zoomMergin;
        minY = minY - boundsHeight * zoomMergin;
        maxY = maxY + boundsHeight * zoomMergin;

        // Keeps the fitted rectangle 0.0001 inside the display area on every side.
        if (minX < _displayArea.x + 0.0001) {
            minX = _displayArea.x + 0.0001; // 0.0001 fix for the rounding, maybe useless
        }
        if (maxX > _displayArea.getMaxX() - 0.0001) {
            maxX = _displayArea.getMaxX() - 0.0001;
        }
        if (minY < _displayArea.y + 0.0001) {
            minY = _displayArea.y + 0.0001;
        }
        if (maxY > _displayArea.getMaxY() - 0.0001) {
            maxY = _displayArea.getMaxY() - 0.0001;
        }

        assert minX < maxX;
        assert minY < maxY;

        double rectangleWidth = maxX - minX;
        double rectangleHeight = maxY - minY;

        // Before the viewport is laid out its extent can be empty; 800 x 600 is assumed then, so
        // the ratio stays finite.
        Dimension viewSize = viewport.getExtentSize();
        if (viewSize.width <= 0 || viewSize.height <= 0) { // just in case
            viewSize.width = 800;
            viewSize.height = 600;
        }

        // The smaller ratio makes both dimensions fit: for an 800 x 600 view and the 2400 x 1200
        // rectangle, min(0.333, 0.5) = 0.333, which the next line clamps to [0.03, 10].
        _zoomRatio = Math.min(viewSize.getWidth() / rectangleWidth, viewSize.getHeight() / rectangleHeight);
        _zoomRatio = Math.min(Math.max(_zoomRatio, MIN_ZOOM_RATIO), MAX_ZOOM_RATIO);

        // With the 9000 wide display area and ratio 1/3, the panel becomes 3000 pixels wide.
        Dimension dim = new Dimension((int) Math.ceil(_displayArea.width * _zoomRatio), (int) Math.ceil(_displayArea.height
                * _zoomRatio));
        setPreferredSize(dim);
        setSize(dim);

        // Centers the view on the rectangle: image x 1000 lies 4000 from the area origin -3000,
        // which is 1333 panel pixels; subtracting half the 800 wide view gives 933.
        double newViewPositionX = (minX + maxX) / 2 - _displayArea.x;
        double newViewPositionY = (minY + maxY) / 2 - _displayArea.y;
        newViewPositionX = newViewPositionX * _zoomRatio - viewSize.getWidth() / 2;
        newViewPositionY = newViewPositionY * _zoomRatio - viewSize.getHeight() / 2;

        // The right and bottom limits are applied first and the left and top ones after, so the
        // position never goes below 0.
        if (newViewPositionX + viewSize.getWidth() >= dim.width) {
            newViewPositionX = dim.width - viewSize.getWidth();
        }
        if (newViewPositionY + viewSize.getHeight() >= dim.height) {
            newViewPositionY = dim.height - viewSize.getHeight();
        }
        newViewPositionX = Math.max(0, newViewPositionX);
        newViewPositionY = Math.max(0, newViewPositionY);

        viewport.setViewPosition(new Point((int) newViewPositionX, (int) newViewPositionY));

        // A view drag in progress would continue from anchors taken at the old zoom, so they are
        // dropped and re-taken on the next drag event.
        _moveStartedMouseScreenPosition = null;
        _moveStartedMouseViewportPosition = null;
    }

    /**
     * Sets zoom ratio 1, one image pixel per panel pixel, and centers the view on the image
     * center.
     */
    public void zoomToActualSize() {
        if (_project == null) {
            return;
        }

        JViewport viewport = getViewport();
        if (viewport == null) {
            return;
        }

        double viewCenterX = _project.getOriginalWidth() / 2.0;
        double viewCenterY = _project.getOriginalHeight() / 2.0;
        Dimension viewSize = viewport.getExtentSize();
        if (viewSize.width <= 0 || viewSize.height <= 0) { // just in case
            viewSize.width = 800;
            viewSize.height = 600;
        }

        // The center point does not matter because the view position is set again below; zoom
        // returns early, keeping the size, when the ratio is already 1.
        zoom(new Point(), 1); // set new dimensions

        // new top-left scroll pane corner so the image center is in the middle of the view
        double newViewPositionX = viewCenterX - _displayArea.x - viewSize.getWidth() / 2;
        // At ratio 1 image offsets from the area origin equal panel pixels, so image center minus
        // area origin minus half the view gives the top-left view corner.
        double newViewPositionY = viewCenterY - _displayArea.y - viewSize.getHeight() / 2;

        viewport.setViewPosition(new Point((int) newViewPositionX, (int) newViewPositionY));
    }

    /**
     * Sets a new clamped zoom ratio, resizes the panel and shifts the view so the point center,
     * given in current panel pixels, stays under the same screen position; does nothing without
     * project or viewport, or when the clamped ratio barely changes.
     */
    public void zoom(Point center, double newZoomRatio) {
        if (_project == null) {
            return;
        }

        JViewport viewport = getViewport();
        if (viewport == null) {
            return;
        }

        // Kept to scale the old view position and to detect a change.
        double prevZoomRatio = _zoomRatio;

        // Read before the panel is resized, so it describes the view at the previous ratio.
        Point oldViewPosition = viewport.getViewPosition();

        _zoomRatio = newZoomRatio;
        _zoomRatio = Math.min(Math.max(_zoomRatio, MIN_ZOOM_RATIO), MAX_ZOOM_RATIO);

        // At the maximum of 10, zooming in further clamps back to 10 and returns here without
        // resizing or moving the view.
        if (Math.abs(_zoomRatio - prevZoomRatio) < 0.000001) {
            return;
        }

        Dimension dim = new Dimension((int) Math.ceil(_displayArea.width * _zoomRatio), (int) Math.ceil(_displayArea.height
                * _zoomRatio));
        setPreferredSize(dim);
        setSize(dim);

        Dimension viewSize = viewport.getExtentSize();

        // new top-left scroll pane corner so the point under the center stays in place
        Point newViewPosition = new Point((int) ((oldViewPosition.x + (center.x - oldViewPosition.x) * (1.0 - prevZoomRatio
                / _zoomRatio))
                / prevZoomRatio * _zoomRatio),
                (int) ((oldViewPosition.y + (center.y - oldViewPosition.y) * (1.0 - prevZoomRatio / _zoomRatio))
                        / prevZoomRatio * _zoomRatio));

        // The formula above reduces to old + center × (new / prev - 1): zooming from 1 to 2 with
        // view x 100 and center x 300 gives 400, so the point, now at panel x 600, is still 200
        // pixels from the view edge. The clamp then keeps the view inside the panel, with the
        // right and bottom limits applied last.
        newViewPosition.x = Math.max(newViewPosition.x, 0);
        newViewPosition.x = Math.min(newViewPosition.x + viewSize.width, dim.width) - viewSize.width;
        newViewPosition.y = Math.max(newViewPosition.y, 0);
        newViewPosition.y = Math.min(newViewPosition.y + viewSize.height, dim.height) - viewSize.height;

        viewport.setViewPosition(newViewPosition);

        // Drag anchors are dropped because they were taken at the previous zoom.
        _moveStartedMouseScreenPosition = null;
        _moveStartedMouseViewportPosition = null;
    }

    /**
     * Zooms in by 10% about the view center; zoomOutCenter zooms out by the factor 0.9.
     */
    public void zoomInCenter() {
        zoomCenter(0.1);
    }

    public void zoomOutCenter() {
        zoomCenter(-0.1);
    }

    /**
     * Zooms in the center of displaying area by the given value.
     */
    public void zoomCenter(double diff) {
        if (_project == null) {
            return;
        }
        JViewport viewport = getViewport();
        if (viewport == null) {
            return;
        }

        Dimension viewSize = viewport.getExtentSize();
        Point viewPosition = viewport.getViewPosition();

        // The center passed is the middle of the visible extent in panel pixels; diff 0.1 at ratio
        // 0.5 asks for 0.55.
        zoom(new Point(viewPosition.x + viewSize.width / 2, viewPosition.y + viewSize.height / 2), _zoomRatio
                * (1 + diff));
    }

    public void handleMagnificationGesture(double magnification) {
        if (_displayArea == null || _project == null || !isEnabled()) {
            return;
        }

        // Converts the last mouse image position back to panel pixels, rounded, so the gesture
        // zooms about the mouse; magnification 0.2 multiplies the ratio by 1.2.
        zoom(new Point((int) ((_lastMouseImagePositionX - _displayArea.x) * _zoomRatio + 0.5),
                (int) ((_lastMouseImagePositionY - _displayArea.y) * _zoomRatio + 0.5)), _zoomRatio
                * (1 + magnification));
    }

    /**
     * Fits the given image-space rectangle into the viewport extent and scrolls its top-left
     * corner to the view's top-left, both clamped to the panel.
     */
    public void zoomToRectangle(Rectangle2D.Double rectangle) {
        if (_project == null) {
            return;
        }

        JViewport viewport = getViewport();
        if (viewport == null) {
            return;
        }

        Dimension viewSize = viewport.getExtentSize();
        // The smaller ratio makes the whole rectangle visible; a zero width or height divides to
        // infinity, so the other, finite ratio wins, and if both are zero the clamp yields the
        // maximum of 10.
        _zoomRatio = Math.min(viewSize.width / rectangle.width, viewSize.height / rectangle.height);
        _zoomRatio = Math.min(Math.max(_zoomRatio, MIN_ZOOM_RATIO), MAX_ZOOM_RATIO);

        Dimension dim = new Dimension((int) Math.ceil(_displayArea.width * _zoomRatio), (int) Math.ceil(_displayArea.height
                * _zoomRatio));
        setPreferredSize(dim);
        setSize(dim);

        // Unlike zoom, the rectangle's corner, not a center point, is aligned with the view
        // corner.
        Point newViewPosition = new Point((int) ((rectangle.x - _displayArea.x) * _zoomRatio),
                (int) ((rectangle.y - _displayArea.y) * _zoomRatio));
        newViewPosition.x = Math.max(newViewPosition.x, 0);
        newViewPosition.x = Math.min(newViewPosition.x + viewSize.width, dim.width) - viewSize.width;
        newViewPosition.y = Math.max(newViewPosition.y, 0);
        newViewPosition.y = Math.min(newViewPosition.y + viewSize.height, dim.height) - viewSize.height;

        viewport.setViewPosition(newViewPosition);

        _moveStartedMouseScreenPosition = null;
        _moveStartedMouseViewportPosition = null;
    }

    /**
     * Copy needs a project and a non-empty selection; paste needs a project and a non-empty
     * clipboard.
     */
    public boolean canCopyToClipboard() {
        return _project != null && _selectedObjects.size() > 0;
    }

    public boolean canPasteFromClipboard() {
        return _project != null && _clipboardObjects.size() > 0;
    }

    /**
     * Replaces the clipboard with clones of the selection, each shifted 10 panel pixels right and
     * down in image units at the current zoom, which is 20 image pixels at zoom 0.5.
     */
    public void copyToClipboard() {
        if (!canCopyToClipboard()) {
            return;
        }

        // copy selected objects to the clipboard
        _clipboardObjects.clear();
        for (BlurObject o : _selectedObjects) {
            BlurObject oCopy = o.clone();
            oCopy.move(10 / _zoomRatio, 10 / _zoomRatio);
            _clipboardObjects.add(oCopy);
        }
    }

    public void pasteFromClipboard() {
        if (!canPasteFromClipboard()) {
            return;
        }

        // One snapshot covers the whole paste, and the pasted copies replace the selection.
        _project.createUndoRedoSnapshot();
        _selectedObjects.clear();

        // move clipboard objects a little aside, so repeated pastes do not overlap
        for (BlurObject o : _clipboardObjects) {
            // The clipboard originals keep moving, so at a constant zoom the first paste lands 20
            // panel pixels from the copied objects, the second 30, and so on.
            o.move(10 / _zoomRatio, 10 / _zoomRatio);
            BlurObject oCopy = o.clone(); // clone again as the user can paste several times
            _project.getBlurObjects().add(oCopy);
            _selectedObjects.add(oCopy);
        }
        // Limits grow after the objects are added, so the panel covers them.
        _project.setModified(true);
        updateLimits(false);
        if (_objectsChangedListener != null) {
            _objectsChangedListener.fire();
        }
        _firstObjectMove = true;

        // Zero shows the manipulation rectangle around the pasted objects at full strength instead
        // of fading it in.
        _manipulationRectangleFadeInSince = 0;
    }

    /**
     * Paints in layers: background, transparency texture under the image area, sphere stripes, the
     * image or realtime preview, overlay, manipulation rectangle, shifted sphere copies of
     * objects, the objects, the object being drawn, and the selection and zoom rectangles.
     */
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        Project project = _project; // caching

        // With no project only the default component painting happens.
        if (_project == null) {
            return;
        }

        Graphics2D g2d = (Graphics2D) g;
        // Hints built once in the constructor.
        g2d.setRenderingHints(_renderingHints);

        ProjectSettings settings = project.getSettings();
        int sphereMode = settings.getSphereMode();
        Color selectionColor = settings.getSelectionColor();
        Color vectorColor = settings.getVectorColor();
        Color curveBlurrerColor = settings.getCurveBlurrerColor();

        BufferedImage displayImage = _project.getDisplayImage();
        final int imageWidth = _project.getOriginalWidth();
        final int imageHeight = _project.getOriginalHeight();

        // temporary colors have limited contrast
        Color selectionColorWeak = ImageUtils.updateAlpha(selectionColor, 150);
        // The weak and very weak selection colors use alpha 150 and 65; they outline the selection
        // and zoom rectangles, fill the selection rectangle, and give the manipulation rectangle
        // its base color.
        Color selectionColorVeryWeak = ImageUtils.updateAlpha(selectionColor, 65);
        Color selectedObjectColor = selectionColor;
        Color selectedVectorStartColor = selectionColor;
        Color selectedCurveBlurrerStartColor = selectionColor;
        Color selectedCurveBlurrerEndCoeffColor = selectionColor;
        Color selectedCurveBlurrerStartCoeffColor = selectionColor;
        Color newVectorColor = vectorColor;
        Color selectedVectorMiddleColor = selectionColor;
        Color newCurveBlurrerColor = curveBlurrerColor;
        Color selectedVectorEndColor = selectionColor;
        Color selectedCurveBlurrerMiddleColor = selectionColor;
        Color selectedCurveBlurrerEndColor = selectionColor;

        // In sphere mode 1 the shifted copies of objects use a mix of the object color and the
        // panel background from ImageUtils.combineColors; otherwise these stay null and go unused.
        Color sphereVectorColor = sphereMode == 1 ? ImageUtils.combineColors(
                vectorColor, getBackground(), 6, 10) : null;
        Color sphereCurveBlurrerColor = sphereMode == 1 ? ImageUtils
                .combineColors(curveBlurrerColor, getBackground(), 6, 10) : null;

        // Panel position of the image's top-left corner: with the area origin at -3000 and zoom
        // 1/3, the image starts 1000 panel pixels in.
        final int imageX = (int) (-_displayArea.x * _zoomRatio);
        final int imageY = (int) (-_displayArea.y * _zoomRatio);
        // Displayed image size, rounded up; the preview, the main image and a scaled-to-fit
        // overlay all use it, so they line up.
        final int imageWidthDisplay = (int) Math.ceil(imageWidth * _zoomRatio);
        final int imageHeightDisplay = (int) Math.ceil(imageHeight * _zoomRatio);

        // draw background
        g2d.setColor(_backgroundColor);
        g2d.fillRect(0, 0, getWidth(), getHeight());

        // draw transparent image indication
        BufferedImage image = Config.getAlphaBackgroundImage();
        // Tile size of the transparency background image from Config.
        int tileWidth = image.getWidth(null);
        int tileHeight = image.getHeight(null);

        // Only the part of the image area inside the clip is filled, with the texture anchored at
        // the clip's top-left corner.
        Rectangle imageRectangle = g2d.getClipBounds().intersection(
                new Rectangle(imageX, imageY, imageWidthDisplay, imageHeightDisplay));
        Rectangle textureRectangle = new Rectangle(g2d.getClipBounds().x, g2d.getClipBounds().y, tileWidth, tileHeight);
        TexturePaint paint = new TexturePaint(image, textureRectangle);
        g2d.setPaint(paint);
        g2d.fill(imageRectangle);

        if (sphereMode == 1) {
            // Rebuilds the stripes only when the source image or the HDR exposure changed.
            createSphereFadedImages();
            // draw faded stripes of the opposite image edges beside the image
            if (_sphereLeftStripe != null && _sphereRightStripe != null) {
                // Each stripe is drawn 10% of the displayed image width wide, left and right of
                // the image, so each side shows the opposite edge of the image.
                int stripeWidthDisplay = (int) (imageWidthDisplay * SPHERE_STRIP_WIDTH);
                drawImage(g2d, _sphereLeftStripe, imageX - stripeWidthDisplay, imageY, stripeWidthDisplay,
                        imageHeightDisplay);
                drawImage(g2d, _sphereRightStripe, imageX + imageWidthDisplay, imageY, stripeWidthDisplay,
                        imageHeightDisplay);
            }
        }

        // draw the main displayed image
        if (_previewImage != null && _previewProjectVersion == project.getVersion() && settings.getRealtimePreview()) {
            // A valid preview wins; otherwise the display image is drawn; with neither, only the
            // background and transparency texture remain.
            drawImage(g2d, _previewImage, imageX, imageY, imageWidthDisplay, imageHeightDisplay);
        } else if (displayImage != null) {
            drawImage(g2d, displayImage, imageX, imageY, imageWidthDisplay, imageHeightDisplay);
        }

        // draw transparent overlay image
        if (settings.isOverlayImageEnabled()) {
            BufferedImage overlayImage = project.getOverlayImage();
            if (overlayImage != null) {
                // Opacity from the settings becomes the float alpha of SRC_OVER blending.
                float extraAlpha = (float) settings.getOverlayImageOpacity();
                if (_tempAlphaComposite == null) {
                    _tempAlphaComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, extraAlpha);
                } else {
                    _tempAlphaComposite = _tempAlphaComposite.derive(extraAlpha);
                }
                int overlayImageWidthDisplay;
                int overlayImageHeightDisplay;
                // Scale-to-fit stretches the overlay to the displayed image size; otherwise it
                // keeps its own size at the current zoom; both start at the image's top-left
                // corner.
                if (settings.getOverlayImageScaleToFit()) {
                    overlayImageWidthDisplay = imageWidthDisplay;
                    overlayImageHeightDisplay = imageHeightDisplay;
                } else {
                    overlayImageWidthDisplay = (int) Math.ceil(project.getOverlayImageWidth() * _zoomRatio);
                    overlayImageHeightDisplay = (int) Math.ceil(project.getOverlayImageHeight() * _zoomRatio);
                }
                // The previous composite is restored afterwards, so later drawing is opaque again.
                Composite oldComposite = g2d.getComposite();
                g2d.setComposite(_tempAlphaComposite);
                drawImage(g2d, overlayImage, imageX, imageY, overlayImageWidthDisplay, overlayImageHeightDisplay);
                g2d.setComposite(oldComposite);
            }
        }

        // Computed once per paint in image coordinates; null unless a rectangle selection is being
        // dragged.
        Rectangle2D.Double selectionRectangle = getSelectionRectangle();
        {
            long elapsed = System.currentTimeMillis() - _manipulationRectangleFadeInSince;
            // Stops the timer 4 seconds after the fade start; the next fade start restarts it.
            if (elapsed > 4000) {
                _repaintTimer.stop(); // save CPU usage
            }
            // The rectangle appears only with a selection and visible objects.
            if (_selectedObjects.size() > 0 && !_hideVectors) {
                Color manipulationRectangleColor = new Color(selectionColorWeak.getRed(), selectionColorWeak.getGreen(),
                        selectionColorWeak.getBlue(), MANIPULATION_RECT_ALPHA);
                // hidden during the delay, then fading in
                if (elapsed >= 0 && elapsed < MANIPULATION_RECT_DELAY_MILLISECONDS + MANIPULATION_RECT_FADE_IN_MILLISECONDS) {
                    // 1250 ms after the fade start gives 140 × 750 / 1500 = 70, half the final
                    // alpha; before 500 ms the alpha is 0, and from 2000 ms on the full color with
                    // alpha 140 is used.
                    int manipulationRectangleAlpha;
                    if (elapsed < MANIPULATION_RECT_DELAY_MILLISECONDS) {
                        manipulationRectangleAlpha = 0;
                    } else {
                        manipulationRectangleAlpha = (int) (MANIPULATION_RECT_ALPHA
                                * (elapsed - MANIPULATION_RECT_DELAY_MILLISECONDS) / MANIPULATION_RECT_FADE_IN_MILLISECONDS);
                    }
                    manipulationRectangleColor = ImageUtils.updateAlpha(manipulationRectangleColor,
                            manipulationRectangleAlpha);
                }

                // False means the selection spans too few panel pixels, and no rectangle is drawn.
                if (updateManipulationRectangle()) {
                    g2d.setColor(manipulationRectangleColor);
                    g2d.setStroke(_strokeManipulationRectangle);
                    paintManipulationRectange(g2d, _manipulationRectangle);
                }
            }
        }

        // order objects so that selected ones and then the focused one are drawn on top
        _tempDrawList.clear();
        for (BlurObject o : project.getBlurObjects()) {
            // paint layer by layer
            if (!_selectedObjects.contains(o) && o != _focusedObject) {
                _tempDrawList.add(o);
            }
        }
        // Selected objects come from a HashSet, so their order among themselves is unspecified.
        for (BlurObject o : _selectedObjects) {
            if (o != _focusedObject) {
                _tempDrawList.add(o);
            }
        }
        if (_focusedObject != null) {
            _tempDrawList.add(_focusedObject);
        }

        // Holds when the selected and focused objects are all members of the project list.
        assert _tempDrawList.size() == project.getBlurObjects().size();

        // draw 'faded' objects at virtual positions (for spherical images)
        if (sphereMode == 1 && !_hideVectors) {
            assert sphereVectorColor != null;
            assert sphereCurveBlurrerColor != null;

            // Every object, in the same layer order, is drawn twice more: one image width to the
            // left and one to the right.
            for (BlurObject o : _tempDrawList) {
                if (o instanceof BlurVector) {
                    BlurVector v = (BlurVector) o;
                    _tempVector.copyFrom(v);
                    // The temporary copy moves in place: first by -width, then by +2 × width from
                    // there, which is +width from the original; the project object itself never
                    // moves.
                    _tempVector.move(-imageWidth, 0);
                    drawVector(g2d, _tempVector, sphereVectorColor, sphereVectorColor, sphereVectorColor,
                            sphereVectorColor, false);
                    _tempVector.move(imageWidth << 1, 0);
                    drawVector(g2d, _tempVector, sphereVectorColor, sphereVectorColor, sphereVectorColor,
                            sphereVectorColor, false);
                } else if (o instanceof CurveBlurrer) {
                    CurveBlurrer v = (CurveBlurrer) o;
                    _tempBlurrer.copyFrom(v);
                    _tempBlurrer.move(-imageWidth, 0);
                    drawCurveBlurrer(g2d, _tempBlurrer, sphereCurveBlurrerColor, sphereCurveBlurrerColor,
                            sphereCurveBlurrerColor, sphereCurveBlurrerColor, sphereCurveBlurrerColor,
                            sphereCurveBlurrerColor, false);
                    _tempBlurrer.move(imageWidth << 1, 0);
                    drawCurveBlurrer(g2d, _tempBlurrer, sphereCurveBlurrerColor, sphereCurveBlurrerColor,
                            sphereCurveBlurrerColor, sphereCurveBlurrerColor, sphereCurveBlurrerColor,
                            sphereCurveBlurrerColor, false);
                }
            }
        }

        // Colors rise in priority: the base color, then the selection color for selected objects
        // or for objects fully inside the selection rectangle being dragged, then brightened
        // handles on the focused object.
        if (!_hideVectors) {
            // draw all objects, but only if object visibility is on
            for (BlurObject o : _tempDrawList) {
                if (o instanceof BlurVector) {
                    BlurVector v = (BlurVector) o;

                    Color startColor = vectorColor;
                    Color middleColor = vectorColor;
                    Color endColor = vectorColor;
                    Color lineColor = vectorColor;

                    if (_selectedObjects.contains(v)) {
                        startColor = selectedVectorStartColor;
                        middleColor = selectedVectorMiddleColor;
                        endColor = selectedVectorEndColor;
                        lineColor = selectedObjectColor;
                    }

                    // Mirrors the rule mouseReleased applies, all three points inside, so the
                    // selection is previewed before release.
                    if (selectionRectangle != null && selectionRectangle.contains(v.startX, v.startY)
                            && selectionRectangle.contains(v.endX, v.endY)
                            && selectionRectangle.contains(v.middleX, v.middleY)) {
                        startColor = selectedVectorStartColor;
                        middleColor = selectedVectorMiddleColor;
                        endColor = selectedVectorEndColor;
                        lineColor = selectedObjectColor;
                    }

                    if (_focusedObject == v) {
                        // Highlights follow the focus bits, so a whole-body focus with all bits
                        // set brightens start, control point and end, and through the equality
                        // test below the line too.
                        if ((_focusedObjectType & FOCUS_VECTOR_START) == FOCUS_VECTOR_START) {
                            startColor = ImageUtils.magnifyColor(startColor, 50);
                        }
                        if ((_focusedObjectType & FOCUS_VECTOR_END) == FOCUS_VECTOR_END) {
                            endColor = ImageUtils.magnifyColor(endColor, 50);
                        }
                        if ((_focusedObjectType & FOCUS_VECTOR_MIDDLE) == FOCUS_VECTOR_MIDDLE) {
                            middleColor = ImageUtils.magnifyColor(middleColor, 50);
                        }
                        if (_focusedObjectType == FOCUS_VECTOR_WHOLE) {
                            lineColor = ImageUtils.magnifyColor(lineColor, 50);
                        }
                    }
                    // False draws the stored control point; only the object being drawn passes
                    // true.
                    drawVector(g2d, v, startColor, middleColor, endColor, lineColor, false);
                } else if (o instanceof CurveBlurrer) {
                    CurveBlurrer v = (CurveBlurrer) o;

                    Color startColor = curveBlurrerColor;
                    Color middleColor = curveBlurrerColor;
                    Color endColor = curveBlurrerColor;
                    Color lineColor = curveBlurrerColor;
                    Color endCoeffColor = curveBlurrerColor;
                    Color startCoeffColor = curveBlurrerColor;

                    if (_selectedObjects.contains(v)) {
                        startColor = selectedCurveBlurrerStartColor;
                        middleColor = selectedCurveBlurrerMiddleColor;
                        endColor = selectedCurveBlurrerEndColor;
                        lineColor = selectedObjectColor;
                        startCoeffColor = selectedCurveBlurrerStartCoeffColor;
                        endCoeffColor = selectedCurveBlurrerEndCoeffColor;
                    }

                    if (selectionRectangle != null && selectionRectangle.contains(v.startX, v.startY)
                            && selectionRectangle.contains(v.endX, v.endY)
                            && selectionRectangle.contains(v.middleX, v.middleY)) {
                        startColor = selectedCurveBlurrerStartColor;
                        middleColor = selectedCurveBlurrerMiddleColor;
                        endColor = selectedCurveBlurrerEndColor;
                        lineColor = selectedObjectColor;
                        startCoeffColor = selectedCurveBlurrerStartCoeffColor;
                        endCoeffColor = selectedCurveBlurrerEndCoeffColor;
                    }

                    if (_focusedObject == v) {
                        if ((_focusedObjectType & FOCUS_CURVE_BLURRER_START) == FOCUS_CURVE_BLURRER_START) {
                            startColor = ImageUtils.magnifyColor(startColor, 50);
                        }
                        if ((_focusedObjectType & FOCUS_CURVE_BLURRER_END) == FOCUS_CURVE_BLURRER_END) {
                            endColor = ImageUtils.magnifyColor(endColor, 50);
                        }
                        if ((_focusedObjectType & FOCUS_CURVE_BLURRER_MIDDLE) == FOCUS_CURVE_BLURRER_MIDDLE) {
                            middleColor = ImageUtils.magnifyColor(middleColor, 50);
                        }
                        // Coefficient handles have their own flags, so only the handle under the
                        // mouse brightens; a whole-body focus brightens all six parts.
                        if ((_focusedObjectType & FOCUS_CURVE_BLURRER_START_COEFF) == FOCUS_CURVE_BLURRER_START_COEFF) {
                            startCoeffColor = ImageUtils.magnifyColor(startCoeffColor, 50);
                        }
                        if ((_focusedObjectType & FOCUS_CURVE_BLURRER_END_COEFF) == FOCUS_CURVE_BLURRER_END_COEFF) {
                            endCoeffColor = ImageUtils.magnifyColor(endCoeffColor, 50);
                        }
                        if (_focusedObjectType == FOCUS_CURVE_BLURRER_WHOLE) {
                            lineColor = ImageUtils.magnifyColor(lineColor, 50);
                        }
                    }
                    drawCurveBlurrer(g2d, v, startColor, middleColor, endColor, lineColor, startCoeffColor,
                            endCoeffColor, false);
                }
            }
        }

        // draw new object, but only if object visibility is on
        if (_newObject != null && !_hideVectors) {
            // Drawn after all other objects, with arrowForTheFirstEnd true, so the chord midpoint
            // replaces the control point that is not yet set.
            if (_newObject instanceof BlurVector) {
                drawVector(g2d, (BlurVector) _newObject, newVectorColor, newVectorColor, newVectorColor, newVectorColor,
                        true);
            } else if (_newObject instanceof CurveBlurrer) {
                drawCurveBlurrer(g2d, (CurveBlurrer) _newObject, newCurveBlurrerColor, newCurveBlurrerColor,
                        newCurveBlurrerColor, newCurveBlurrerColor, newCurveBlurrerColor, newCurveBlurrerColor, true);
            }
        }

        // draw selection rectangle, but only if object visibility is on
        if (selectionRectangle != null && !_hideVectors) {
            // Image rectangle to panel pixels by the same origin-and-zoom mapping used for
            // objects.
            double displayImageX = (selectionRectangle.x - _displayArea.x) * _zoomRatio;
            double displayImageY = (selectionRectangle.y - _displayArea.y) * _zoomRatio;
            double displayImageW = selectionRectangle.width * _zoomRatio;
            double displayImageH = selectionRectangle.height * _zoomRatio;

            // Filled with the very weak color first, then outlined with the weak color.
            _tempRectangle.setFrame(displayImageX, displayImageY, displayImageW, displayImageH);

            g2d.setColor(selectionColorVeryWeak);
            g2d.fill(_tempRectangle);
            g2d.setColor(selectionColorWeak);
            g2d.setStroke(_strokeSelectionRectangle);
            g2d.draw(_tempRectangle);
        }

        // Shown in zoom-in mode while a drag is in progress, outline only.
        Rectangle2D.Double zoomRectangle = getZoomRectangle();
        if (zoomRectangle != null) {
            double displayImageX = (zoomRectangle.x - _displayArea.x) * _zoomRatio;
            double displayImageY = (zoomRectangle.y - _displayArea.y) * _zoomRatio;
            double displayImageW = zoomRectangle.width * _zoomRatio;
            double displayImageH = zoomRectangle.height * _zoomRatio;

            _tempRectangle.setFrame(displayImageX, displayImageY, displayImageW, displayImageH);

            g2d.setColor(selectionColorWeak);
            g2d.setStroke(_strokeZoomRectangle);
            g2d.draw(_tempRectangle);
        }
    }

    /**
     * Draws only the clipped part of a scaled image by mapping the visible destination rectangle
     * back to source pixels, so only the visible part is scaled.
     */
    private void drawImage(Graphics2D g2d, BufferedImage image, int imageX, int imageY, int imageWidthDisplay,
            int imageHeightDisplay) {
        Rectangle rectangle = g2d.getClipBounds().intersection(
                new Rectangle(imageX, imageY, imageWidthDisplay, imageHeightDisplay));
        // Nothing to draw when the image lies entirely outside the clip.
        if (rectangle.width <= 0 || rectangle.height <= 0) {
            return;
        }

        // Source coordinates are proportional in integer math: a 4000 pixel wide image shown 1000
        // pixels wide, with the clip starting 200 pixels into it, is read from source x 200 × 4000
        // / 1000 = 800.
        g2d.drawImage(image, rectangle.x, rectangle.y, rectangle.x + rectangle.width, rectangle.y + rectangle.height,
                (rectangle.x - imageX) * image.getWidth() / imageWidthDisplay,
                (rectangle.y - imageY) * image.getHeight() / imageHeightDisplay,
                (rectangle.x + rectangle.width - imageX) * image.getWidth() / imageWidthDisplay,
                (rectangle.y + rectangle.height - imageY) * image.getHeight() / imageHeightDisplay, null);
    }

    /**
     * Draws the manipulation rectangle in panel pixels: side segments with gaps around the
     * handles, four corner circles, four side-middle squares, and the rotator with its stem.
     */
    private void paintManipulationRectange(Graphics2D g2d, Rectangle2D R) {
        final int dist = MANIPULATION_RECT_MOVERS_SIZE;

        // corner ellispses and midpoint rectangles (transformation movers)
        double minX = R.getMinX();
        double maxX = R.getMaxX();
        double minY = R.getMinY();
        double maxY = R.getMaxY();

        // 1) sides
        _tempLine.setLine(minX, minY + dist, minX, (maxY + minY) / 2 - dist);
        g2d.draw(_tempLine);
        // Each side is two segments stopping dist pixels short of the corners and of the side
        // middle, so the handle outlines are not drawn over.
        _tempLine.setLine(minX, maxY - dist, minX, (maxY + minY) / 2 + dist);
        g2d.draw(_tempLine);
        _tempLine.setLine(maxX, minY + dist, maxX, (maxY + minY) / 2 - dist);
        g2d.draw(_tempLine);
        _tempLine.setLine(maxX, maxY - dist, maxX, (maxY + minY) / 2 + dist);
        g2d.draw(_tempLine);
        _tempLine.setLine(minX + dist, minY, (maxX + minX) / 2 - dist, minY);
        g2d.draw(_tempLine);
        _tempLine.setLine(maxX - dist, minY, (maxX + minX) / 2 + dist, minY);
        g2d.draw(_tempLine);
        _tempLine.setLine(minX + dist, maxY, (maxX + minX) / 2 - dist, maxY);
        g2d.draw(_tempLine);
        _tempLine.setLine(maxX - dist, maxY, (maxX + minX) / 2 + dist, maxY);
        g2d.draw(_tempLine);

        // 2) corners
        _tempEllipse.setFrame(minX - dist, minY - dist, 2 * dist, 2 * dist);
        g2d.draw(_tempEllipse);
        _tempEllipse.setFrame(minX - dist, maxY - dist, 2 * dist, 2 * dist);
        g2d.draw(_tempEllipse);
        _tempEllipse.setFrame(maxX - dist, minY - dist, 2 * dist, 2 * dist);
        g2d.draw(_tempEllipse);
        _tempEllipse.setFrame(maxX - dist, maxY - dist, 2 * dist, 2 * dist);
        g2d.draw(_tempEllipse);

        // 3) sides midpoints
        _tempRectangle.setFrame(minX - dist, (maxY + minY) / 2 - dist, 2 * dist, 2 * dist);
        g2d.draw(_tempRectangle);
        _tempRectangle.setFrame(maxX - dist, (maxY + minY) / 2 - dist, 2 * dist, 2 * dist);
        g2d.draw(_tempRectangle);
        _tempRectangle.setFrame((maxX + minX) / 2 - dist, minY - dist, 2 * dist, 2 * dist);
        g2d.draw(_tempRectangle);
        _tempRectangle.setFrame((maxX + minX) / 2 - dist, maxY - dist, 2 * dist, 2 * dist);
        g2d.draw(_tempRectangle);

        // rotation handle (transformation rotator)

        final int topMergin = MANIPULATION_RECT_ROTATOR_DISTANCE;

        // The stem runs from just above the top-middle square to just below the rotator circle,
        // which is centered MANIPULATION_RECT_ROTATOR_DISTANCE pixels above the top edge.
        _tempLine.setLine((maxX + minX) / 2, minY - dist, (maxX + minX) / 2, minY - topMergin + dist);
        g2d.draw(_tempLine);
        _tempEllipse.setFrame((maxX + minX) / 2 - dist, minY - topMergin - dist, 2 * dist, 2 * dist);
        g2d.draw(_tempEllipse);
    }

    /**
     * Draws a vector in panel pixels: the quadratic curve, a dashed guide from start to control
     * point, a round start dot, a diamond on the control point, and a triangular head at the end.
     */
    private void drawVector(Graphics2D g2d, BlurVector v, Color startColor, Color middleColor, Color endColor,
            Color lineColor, boolean arrowForTheFirstEnd) {
        double startX = (v.startX - _displayArea.x) * _zoomRatio;
        double startY = (v.startY - _displayArea.y) * _zoomRatio;
        double endX = (v.endX - _displayArea.x) * _zoomRatio;
        double endY = (v.endY - _displayArea.y) * _zoomRatio;

        double middleX;
        double middleY;
        // arrowForTheFirstEnd marks the object being drawn, whose control point is not set yet, so
        // the chord midpoint stands in.
        if (!arrowForTheFirstEnd) {
            middleX = (v.middleX - _displayArea.x) * _zoomRatio;
            middleY = (v.middleY - _displayArea.y) * _zoomRatio;
        } else {
            middleX = (startX + endX) / 2;
            middleY = (startY + endY) / 2;
        }

        // A zero vector is drawn as its start dot only.
        final boolean zeroSize = v.isZero();

        // The head is skipped when the 20 × 20 box around the end lies outside the clip.
        boolean isArrowVisible = !zeroSize && g2d.getClipBounds().intersects(endX - 10, endY - 10, 20, 20);

        if (!zeroSize) {
            // draw arrow line
            g2d.setColor(lineColor);
            g2d.setStroke(_strokeVectorLine);
            _tempQuadCurve.setCurve(startX, startY, middleX, middleY, endX, endY);
            g2d.draw(_tempQuadCurve);

            // draw arrow guideline
            g2d.setStroke(_strokeVectorGuideLine);
            _tempLine.setLine(startX, startY, middleX, middleY);
            g2d.draw(_tempLine);
        }

        // draw start point
        g2d.setColor(startColor);
        _tempEllipse.setFrame(startX - 4, startY - 4, 8, 8);
        g2d.fill(_tempEllipse);

        if (!zeroSize) {
            // draw middle point
            g2d.setColor(middleColor);
            // Diamond with corners 5 pixels above, right of, below and left of the rounded control
            // point.
            _tempPolygon.npoints = 4;
            _tempPolygon.xpoints[0] = (int) (middleX + 0.5);
            _tempPolygon.ypoints[0] = (int) (middleY + 0.5) - 5;
            _tempPolygon.xpoints[1] = (int) (middleX + 0.5) + 5;
            _tempPolygon.ypoints[1] = (int) (middleY + 0.5);
            _tempPolygon.xpoints[2] = (int) (middleX + 0.5);
            _tempPolygon.ypoints[2] = (int) (middleY + 0.5) + 5;
            _tempPolygon.xpoints[3] = (int) (middleX + 0.5) - 5;
            _tempPolygon.ypoints[3] = (int) (middleY + 0.5);
            g2d.fillPolygon(_tempPolygon);

            if (isArrowVisible) {
                // draw arrow head
                g2d.setColor(endColor);

                // The tip is pushed 4 pixels past the end, the base lies 7 pixels back from the
                // tip, and the triangle points along the control-point-to-end direction.
                final double pushLength = 4;

                if (getTrianglePolygon(middleX, middleY, endX, endY, 7, pushLength, _tempPolygon)) {
                    g2d.fillPolygon(_tempPolygon);
                }
            }
        }
    }

    /**
     * Draws a curve blurrer like a vector, plus head and tail segments, a start dot offset from
     * the start, a start-coefficient triangle, and an end-coefficient dot on the curve.
     */
    private void drawCurveBlurrer(Graphics2D g2d, CurveBlurrer v, Color startColor, Color middleColor, Color endColor,
            Color lineColor, Color startCoeffColor, Color endCoeffColor, boolean arrowForTheFirstEnd) {
        double startX = (v.startX - _displayArea.x) * _zoomRatio;
        double startY = (v.startY - _displayArea.y) * _zoomRatio;
        double endX = (v.endX - _displayArea.x) * _zoomRatio;
        double endY = (v.endY - _displayArea.y) * _zoomRatio;

        double middleX;
        double middleY;
        if (!arrowForTheFirstEnd) {
            middleX = (v.middleX - _displayArea.x) * _zoomRatio;
            middleY = (v.middleY - _displayArea.y) * _zoomRatio;
        } else {
            middleX = (startX + endX) / 2;
            middleY = (startY + endY) / 2;
        }

        // For display, coefficients are clamped to at least 0.0001 and at most MAX_COEFFICIENT, so
        // the handles get a position even for a coefficient of 0.
        double startCoefficient = Math.min(Math.max(v.startCoefficient, 0.0001), CurveBlurrer.MAX_COEFFICIENT);
        double endCoefficient = Math.min(Math.max(v.endCoefficient, 0.0001), CurveBlurrer.MAX_COEFFICIENT);

        // As with vectors, a zero blurrer shows only its start dot.
        boolean zeroSize = v.isZero();

        if (!zeroSize) {
            // draw arrow line
            g2d.setColor(lineColor);
            g2d.setStroke(_strokeVectorLine);
            _tempQuadCurve.setCurve(startX, startY, middleX, middleY, endX, endY);
            g2d.draw(_tempQuadCurve);

            // draw 'timing head' of the curve
            MathUtils.getPointOnLine(endX, endY, middleX, middleY, -CURVE_BLURRER_END_SHIFT, _tempPoint);
            // Head: a short segment from the end point to the point at the negated END_SHIFT along
            // the end–control line.
            _tempLine.setLine(endX, endY, _tempPoint.x, _tempPoint.y);
            g2d.draw(_tempLine);

            // draw 'timing tail' of the curve
            MathUtils.getPointOnLine(startX, startY, middleX, middleY, -CURVE_BLURRER_START_SHIFT, _tempPoint);
            _tempLine.setLine(startX, startY, _tempPoint.x, _tempPoint.y);
            g2d.draw(_tempLine);

            // draw arrow guideline
            g2d.setStroke(_strokeVectorGuideLine);
            _tempLine.setLine(startX, startY, middleX, middleY);
            g2d.draw(_tempLine);
        }

        // draw start point
        g2d.setColor(startColor);
        // The start dot sits on the same offset point as the far end of the tail segment, where
        // updateFocusedObject tests the start handle.
        MathUtils.getPointOnLine(startX, startY, middleX, middleY, -CURVE_BLURRER_START_SHIFT, _tempPoint);
        _tempEllipse.setFrame(_tempPoint.x - 4, _tempPoint.y - 4, 8, 8);
        g2d.fill(_tempEllipse);

        if (!zeroSize) {
            // draw middle point
            g2d.setColor(middleColor);
            _tempPolygon.npoints = 4;
            _tempPolygon.xpoints[0] = (int) (middleX + 0.5);
            _tempPolygon.ypoints[0] = (int) (middleY + 0.5) - 5;
            _tempPolygon.xpoints[1] = (int) (middleX + 0.5) + 5;
            _tempPolygon.ypoints[1] = (int) (middleY + 0.5);
            _tempPolygon.xpoints[2] = (int) (middleX + 0.5);
            _tempPolygon.ypoints[2] = (int) (middleY + 0.5) + 5;
            _tempPolygon.xpoints[3] = (int) (middleX + 0.5) - 5;
            _tempPolygon.ypoints[3] = (int) (middleY + 0.5);
            g2d.fillPolygon(_tempPolygon);

            // draw part of the arrow (arrow head)
            g2d.setColor(endColor);
            // Arrow head aimed from the control point at the offset point on the end side, with
            // wings and push both 7 pixels.
            MathUtils.getPointOnLine(endX, endY, middleX, middleY, -CURVE_BLURRER_END_SHIFT, _tempPoint);
            double wingWidth = 7;
            double pushLength = 7;

            if (getTrianglePolygon(middleX, middleY, _tempPoint.x, _tempPoint.y, wingWidth, pushLength, _tempPolygon)) {
                g2d.fillPolygon(_tempPolygon);
            }

            // draw start blurrer coeff point
            MathUtils.divideQuadCurve(startX, startY, middleX, middleY, endX, endY, startCoefficient, _tempPoint,
                    _tempPoint2);
            // Triangle aimed from _tempPoint to _tempPoint2, the two points divideQuadCurve writes
            // for startCoefficient.
            g2d.setColor(startCoeffColor);

            if (getTrianglePolygon(_tempPoint.x, _tempPoint.y, _tempPoint2.x, _tempPoint2.y, wingWidth, pushLength,
                    _tempPolygon)) {
                g2d.fillPolygon(_tempPolygon);
            }

            // draw end coeff point
            g2d.setColor(endCoeffColor);
            // The reversed curve, end first, is divided at endCoefficient; only the second output
            // point is used, as the dot position.
            MathUtils.divideQuadCurve(endX, endY, middleX, middleY, startX, startY, endCoefficient, null, _tempPoint);
            _tempEllipse.setFrame(_tempPoint.x - 4, _tempPoint.y - 4, 8, 8);
            g2d.fill(_tempEllipse);
        }
    }

    /**
     * Returns whether the rectangle is large enough to show and use; it is still updated when too
     * small, and an empty selection returns false and leaves it as it was.
     */
    private boolean updateManipulationRectangle() {
        if (_selectedObjects.isEmpty()) {
            return false;
        }

        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (BlurObject o : _selectedObjects) {
            minX = Math.min(o.getMinX(), minX);
            minY = Math.min(o.getMinY(), minY);
            maxX = Math.max(o.getMaxX(), maxX);
            maxY = Math.max(o.getMaxY(), maxY);
        }
        // bounds of all selected objects in panel coordinates, extended by the margin
        double marginDisplayed = MANIPULATION_RECT_MARGIN;
        // At zoom 1 with area origin 0 and selected bounds x 100..300, the rectangle runs from 90
        // to 310, 220 pixels; a flat horizontal vector gives a height of 20, not above 25, so
        // false.
        double displayImageX = (minX - _displayArea.x) * _zoomRatio - marginDisplayed;
        double displayImageY = (minY - _displayArea.y) * _zoomRatio - marginDisplayed;
        double displayImageMX = (maxX - _displayArea.x) * _zoomRatio + marginDisplayed;
        double displayImageMY = (maxY - _displayArea.y) * _zoomRatio + marginDisplayed;

        _manipulationRectangle.setFrameFromDiagonal(displayImageX, displayImageY, displayImageMX, displayImageMY);

        // the rectangle is not usable when too small
        return displayImageMX - displayImageX > MANIPULATION_RECT_MIN_SIZE
                && displayImageMY - displayImageY > MANIPULATION_RECT_MIN_SIZE;
    }

    /**
     * Draws a dashed horizontal line at image y centerY from centerX - widthPixels to centerX +
     * widthPixels, both in image units converted to panel pixels.
     */
    private void drawMirrorLine(Graphics2D g2d, Color mirrorLineColor, double centerX, double centerY, int widthPixels) {
        g2d.setColor(mirrorLineColor);
        g2d.setStroke(_strokeMirrorLine);

        double x1 = (centerX - widthPixels - _displayArea.x) * _zoomRatio;
        double x2 = (centerX + widthPixels - _displayArea.x) * _zoomRatio;
        double y = (centerY - _displayArea.y) * _zoomRatio;
        _tempLine.setLine(x1, y, x2, y);
        g2d.draw(_tempLine);
    }

    /**
     * Fills the existing polygon coordinate arrays with an arrow head triangle so it can be immediately drawn.
     * Coordinates of the polygon are rounded. The passed polygon is modified, no new objects are created.
     * 
     * @return True if expected to be drawn or false if the desired points are too close so the polygon would be
     *         invisible
     */
    static boolean getTrianglePolygon(double startX, double startY, double endX, double endY, double wingWidthPixels,
            double pushLengthPixels, Polygon polygonToModify) {
        // The polygon needs at least three slots for the triangle; this class passes _tempPolygon,
        // which has four.
        assert polygonToModify != null;
        assert polygonToModify.xpoints != null && polygonToModify.xpoints.length >= 3;
        assert polygonToModify.ypoints != null && polygonToModify.ypoints.length >= 3;

        // Start-to-end distance in panel pixels; below 0.000001 the direction is undefined and
        // false is returned.
        double length = Math.sqrt(MathUtils.sqr(endX - startX) + MathUtils.sqr(endY - startY));
        if (length < 0.000001) {
            return false;
        }

        // tip pushed forward along the direction
        endX = endX + (endX - startX) / length * pushLengthPixels;
        // With start (0,0), end (10,0) and push 4, the tip moves to (14,0) and the length becomes
        // 14.
        endY = endY + (endY - startY) / length * pushLengthPixels;

        length += pushLengthPixels;

        // base center of the triangle and the offset from it to the tip
        double commonX = endX + wingWidthPixels * (startX - endX) / length;
        // Continuing: the base center lies the wing width 7 back along the direction, at (14 + 7 ×
        // (0 - 14) / 14, 0) = (7,0), and the tip offset (ocX, ocY) is (7,0).
        double commonY = endY + wingWidthPixels * (startY - endY) / length;
        double ocX = endX - commonX;
        double ocY = endY - commonY;

        // result coordinates
        polygonToModify.npoints = 3;
        polygonToModify.xpoints[0] = (int) (endX);
        polygonToModify.ypoints[0] = (int) (endY);
        // Base corners are the base center plus the tip offset turned 90 degrees either way: (7,7)
        // and (7,-7), so the base is twice the wing width.
        polygonToModify.xpoints[1] = (int) (commonX - ocY + 0.5);
        polygonToModify.ypoints[1] = (int) (commonY + ocX + 0.5);
        polygonToModify.xpoints[2] = (int) (commonX + ocY + 0.5);
        polygonToModify.ypoints[2] = (int) (commonY - ocX + 0.5);
        return true;
    }

    /**
     * Recomputes _focusedObject and _focusedObjectType for a panel position: object handles and
     * bodies first, then manipulation rectangle handles when no object matched; distances are
     * Manhattan distances in panel pixels.
     */
    private void updateFocusedObject(Point mouseClicked) {
        // CLOSE is the radius for point and coefficient handles; CI_MARGIN equals the offset at
        // which curve blurrer start and end handles are drawn; MARGIN is the start/end handle
        // radius of blurrers and the side of the box that hits a curve body.
        final int CLOSE = 8; // px
        final int CI_MARGIN = 5;
        final int MARGIN = 10; // px
        final int x = mouseClicked.x;
        final int y = mouseClicked.y;

        // Kept to detect a focus change at the end.
        BlurObject prevFocusedObject = _focusedObject;
        int prevFocusedObjectType = _focusedObjectType;

        _focusedObject = null;
        _focusedObjectType = 0;

        // 1) check objects, the last matching one wins
        for (BlurObject o : _project.getBlurObjects()) {
            if (o instanceof BlurVector) {
                BlurVector v = (BlurVector) o;
                // Handles are compared in panel pixels, so the hit radius stays the same on screen
                // at any zoom.
                double x1 = (v.startX - _displayArea.x) * _zoomRatio;
                double y1 = (v.startY - _displayArea.y) * _zoomRatio;
                double xm = (v.middleX - _displayArea.x) * _zoomRatio;
                double ym = (v.middleY - _displayArea.y) * _zoomRatio;
                double x2 = (v.endX - _displayArea.x) * _zoomRatio;
                double y2 = (v.endY - _displayArea.y) * _zoomRatio;
                // Start at panel (100,100) and mouse at (105,102) give 5 + 2 = 7 ≤ 8, so the start
                // is focused; within one vector the start wins over control point and end.
                if (Math.abs(x1 - x) + Math.abs(y1 - y) <= CLOSE) {
                    _focusedObject = v;
                    _focusedObjectType = FOCUS_VECTOR_START;
                } else if (!v.isZero() && Math.abs(xm - x) + Math.abs(ym - y) <= CLOSE) {
                    _focusedObject = v;
                    _focusedObjectType = FOCUS_VECTOR_MIDDLE;
                } else if (Math.abs(x2 - x) + Math.abs(y2 - y) <= CLOSE) {
                    _focusedObject = v;
                    _focusedObjectType = FOCUS_VECTOR_END;
                } else {
                    // The body counts when the curve passes through the 10 × 10 box centered on
                    // the mouse.
                    _tempQuadCurve.setCurve(x1, y1, xm, ym, x2, y2);
                    if (MathUtils.curveIntersects(_tempQuadCurve, x - MARGIN / 2, y - MARGIN / 2, MARGIN, MARGIN)) {
                        _focusedObject = v;
                        _focusedObjectType = FOCUS_VECTOR_WHOLE;
                    }
                }
            } else if (o instanceof CurveBlurrer) {
                CurveBlurrer v = (CurveBlurrer) o;
                double x1 = (v.startX - _displayArea.x) * _zoomRatio;
                double y1 = (v.startY - _displayArea.y) * _zoomRatio;
                double xm = (v.middleX - _displayArea.x) * _zoomRatio;
                double ym = (v.middleY - _displayArea.y) * _zoomRatio;
                double x2 = (v.endX - _displayArea.x) * _zoomRatio;
                double y2 = (v.endY - _displayArea.y) * _zoomRatio;
                boolean isZero = v.isZero();
                // Coefficients are clamped to the CurveBlurrer range before their handles are
                // located.
                double startCoefficient = Math.min(Math.max(v.startCoefficient, CurveBlurrer.MIN_COEFFICIENT), CurveBlurrer.MAX_COEFFICIENT);
                double endCoefficient = Math.min(Math.max(v.endCoefficient, CurveBlurrer.MIN_COEFFICIENT), CurveBlurrer.MAX_COEFFICIENT);

                // The second output point is used, the point that drawCurveBlurrer's
                // start-coefficient triangle points at; the end coefficient is located on the
                // reversed curve.
                MathUtils.divideQuadCurve(x1, y1, xm, ym, x2, y2, startCoefficient, null, _tempPoint);
                double startCoeffX = _tempPoint.x;
                double startCoeffY = _tempPoint.y;
                MathUtils.divideQuadCurve(x2, y2, xm, ym, x1, y1, endCoefficient, null, _tempPoint);
                double endCoeffX = _tempPoint.x;
                double endCoeffY = _tempPoint.y;
                MathUtils.getPointOnLine(x2, y2, xm, ym, -CI_MARGIN, _tempPoint);
                double endCiX = _tempPoint.x;
                double endCiY = _tempPoint.y;
                MathUtils.getPointOnLine(x1, y1, xm, ym, -CI_MARGIN, _tempPoint);
                double startCiX = _tempPoint.x;
                double startCiY = _tempPoint.y;

                // The order of checks gives coefficient handles priority over the points, so a
                // coefficient near an end is still reachable.
                if (!isZero && Math.abs(endCoeffX - x) + Math.abs(endCoeffY - y) <= CLOSE) {
                    _focusedObject = v;
                    _focusedObjectType = FOCUS_CURVE_BLURRER_END_COEFF;
                } else if (!isZero && Math.abs(startCoeffX - x) + Math.abs(startCoeffY - y) <= CLOSE) {
                    _focusedObject = v;
                    _focusedObjectType = FOCUS_CURVE_BLURRER_START_COEFF;
                } else if (Math.abs(startCiX - x) + Math.abs(startCiY - y) <= MARGIN) {
                    _focusedObject = v;
                    _focusedObjectType = FOCUS_CURVE_BLURRER_START;
                } else if (!isZero && Math.abs(xm - x) + Math.abs(ym - y) <= CLOSE) {
                    _focusedObject = v;
                    _focusedObjectType = FOCUS_CURVE_BLURRER_MIDDLE;
                } else if (Math.abs(endCiX - x) + Math.abs(endCiY - y) <= MARGIN) {
                    _focusedObject = v;
                    _focusedObjectType = FOCUS_CURVE_BLURRER_END;
                } else { // check curve
                    // Same body test as for vectors.
                    _tempQuadCurve.setCurve(x1, y1, xm, ym, x2, y2);
                    if (MathUtils.curveIntersects(_tempQuadCurve, x - MARGIN / 2, y - MARGIN / 2, MARGIN, MARGIN)) {
                        _focusedObject = v;
                        _focusedObjectType = FOCUS_CURVE_BLURRER_WHOLE;
                    }
                }
            }
        }

        // 2) manipulation rectangle handles are checked only when no object is focused
        if (_focusedObject == null && updateManipulationRectangle()) {
            // Rectangle bounds are in panel pixels, like the mouse position.
            double x1 = _manipulationRectangle.getMinX();
            double x2 = _manipulationRectangle.getMaxX();
            double y1 = _manipulationRectangle.getMinY();
            double y2 = _manipulationRectangle.getMaxY();
            // Left and right edges are checked first; within them a corner or side middle wins
            // over the plain edge, and a plain edge also needs y between top and bottom.
            if (Math.abs(x - x1) < MANIPULATION_RECT_FOCUS_DIST) {
                // left edge
                if (Math.abs(y - y1) < MANIPULATION_RECT_FOCUS_DIST) {
                    _focusedObjectType = FOCUS_MANIP_RECT_LEFT_TOP;
                } else if (Math.abs(y - (y2 + y1) / 2) < MANIPULATION_RECT_FOCUS_DIST) {
                    _focusedObjectType = FOCUS_MANIP_RECT_LEFT_MIDDLE;
                } else if (Math.abs(y - y2) < MANIPULATION_RECT_FOCUS_DIST) {
                    _focusedObjectType = FOCUS_MANIP_RECT_LEFT_BOTTOM;
                } else if (y1 <= y && y <= y2) {
                    _focusedObjectType = FOCUS_MANIP_RECT_LEFT;
                }
            } else if (Math.abs(x - x2) < MANIPULATION_RECT_FOCUS_DIST) {
                // right edge
                if (Math.abs(y - y1) < MANIPULATION_RECT_FOCUS_DIST) {
                    _focusedObjectType = FOCUS_MANIP_RECT_RIGHT_TOP;
                } else if (Math.abs(y - (y2 + y1) / 2) < MANIPULATION_RECT_FOCUS_DIST) {
                    _focusedObjectType = FOCUS_MANIP_RECT_RIGHT_MIDDLE;
                } else if (Math.abs(y - y2) < MANIPULATION_RECT_FOCUS_DIST) {
                    _focusedObjectType = FOCUS_MANIP_RECT_RIGHT_BOTTOM;
                } else if (y1 <= y && y <= y2) {
                    _focusedObjectType = FOCUS_MANIP_RECT_RIGHT;
                }
            } else if (Math.abs(x - (x2 + x1) / 2) + Math.abs(y - (y1 - MANIPULATION_RECT_ROTATOR_DISTANCE)) <= MANIPULATION_RECT_ROTATOR_DISTANCE
                    / 3) {
                // Reached when the mouse lies within Manhattan distance 10 of the rotator center,
                // 30 pixels above the top middle.
                _focusedObjectType = FOCUS_MANIP_RECT_ROTATOR;
            } else if (Math.abs(x - (x2 + x1) / 2) < MANIPULATION_RECT_FOCUS_DIST) {
                // mid line (handle only top and bottom things)
                if (Math.abs(y - y1) < MANIPULATION_RECT_FOCUS_DIST) {
                    _focusedObjectType = FOCUS_MANIP_RECT_TOP_MIDDLE;
                } else if (Math.abs(y - y2) < MANIPULATION_RECT_FOCUS_DIST) {
                    _focusedObjectType = FOCUS_MANIP_RECT_BOTTOM_MIDDLE;
                }
            } else if (Math.abs(y - y1) < MANIPULATION_RECT_FOCUS_DIST && x1 <= x && x <= x2) {
                _focusedObjectType = FOCUS_MANIP_RECT_TOP;
            } else if (Math.abs(y - y2) < MANIPULATION_RECT_FOCUS_DIST && x1 <= x && x <= x2) {
                _focusedObjectType = FOCUS_MANIP_RECT_BOTTOM;
            }
        }

        // Any focus change, including to nothing, makes the next drag start with a new undo
        // snapshot.
        if (prevFocusedObject != _focusedObject || prevFocusedObjectType != _focusedObjectType) {
            _firstObjectMove = true;
        }
    }

    /**
     * Truncates toward zero, so image x -0.5 and 0.5 both become 0.
     */
    private void announceMousePosition(Point mouseScreenPosition) {
        _lastMouseImagePositionX = (int) (mouseScreenPosition.x / _zoomRatio + _displayArea.x);
        _lastMouseImagePositionY = (int) (mouseScreenPosition.y / _zoomRatio + _displayArea.y);
    }

    /**
     * @param focusedObjectOnly True to move the focused object or its focused point; the other selected objects are
     *            moved too only when the whole focused object is being moved. False moves all selected objects.
     */
    private void moveObjects(double dx, double dy, boolean focusedObjectOnly, double mouseX, double mouseY) {
        // A zero delta neither takes a snapshot nor marks the project modified.
        if (dx == 0 && dy == 0) {
            return;
        }
        // Nothing to move: no selection and no focused object handle.
        if (_selectedObjects.isEmpty() && (_focusedObject == null || _focusedObjectType == 0)) {
            return;
        }

        // One snapshot per gesture: the first moving step takes it, and later steps of the same
        // drag, or further arrow presses, add to it until something sets the flag again.
        if (_firstObjectMove) {
            _project.createUndoRedoSnapshot();
            _firstObjectMove = false;
        }

        // Used by arrow keys and by dragging a manipulation rectangle edge: every selected object
        // moves by the delta.
        if (!focusedObjectOnly) {
            for (BlurObject o : _selectedObjects) {
                o.move(dx, dy);
            }
        } else {
            boolean fullMove = false;
            if (focusedObjectOnly && _focusedObject != null && _focusedObjectType != 0) {
                if (_focusedObject instanceof BlurVector) {
                    BlurVector v = (BlurVector) _focusedObject;

                    // Each focus bit moves the matching point, so a handle moves alone and the
                    // whole-body value moves all three points.
                    if ((_focusedObjectType & FOCUS_VECTOR_START) != 0) {
                        v.startX += dx;
                        v.startY += dy;
                    }
                    if ((_focusedObjectType & FOCUS_VECTOR_MIDDLE) != 0) {
                        v.middleX += dx;
                        v.middleY += dy;
                    }
                    if ((_focusedObjectType & FOCUS_VECTOR_END) != 0) {
                        v.endX += dx;
                        v.endY += dy;
                    }
                    if (_focusedObjectType == FOCUS_VECTOR_WHOLE) {
                        fullMove = true;
                    }
                } else if (_focusedObject instanceof CurveBlurrer) {
                    CurveBlurrer v = (CurveBlurrer) _focusedObject;

                    if ((_focusedObjectType & FOCUS_CURVE_BLURRER_START) != 0) {
                        v.startX += dx;
                        v.startY += dy;
                    }
                    if ((_focusedObjectType & FOCUS_CURVE_BLURRER_MIDDLE) != 0) {
                        v.middleX += dx;
                        v.middleY += dy;
                    }
                    if ((_focusedObjectType & FOCUS_CURVE_BLURRER_END) != 0) {
                        v.endX += dx;
                        v.endY += dy;
                    }
                    // A coefficient handle ignores the delta: the coefficient jumps to the curve
                    // parameter nearest the mouse, then is clamped to the allowed range.
                    if (_focusedObjectType == FOCUS_CURVE_BLURRER_START_COEFF) {
                        // coefficient follows the curve point nearest to the mouse
                        v.startCoefficient = MathUtils.findNearestQuadCurvePoint(v.startX, v.startY, v.middleX,
                                v.middleY, v.endX, v.endY, mouseX, mouseY, Config.BEZIER_ALG_ITERATIONS);
                        v.startCoefficient = Math.min(Math.max(v.startCoefficient, CurveBlurrer.MIN_COEFFICIENT), CurveBlurrer.MAX_COEFFICIENT);
                    }
                    if (_focusedObjectType == FOCUS_CURVE_BLURRER_END_COEFF) {
                        v.endCoefficient = MathUtils.findNearestQuadCurvePoint(v.endX, v.endY, v.middleX, v.middleY,
                                v.startX, v.startY, mouseX, mouseY, Config.BEZIER_ALG_ITERATIONS);
                        v.endCoefficient = Math.min(Math.max(v.endCoefficient, CurveBlurrer.MIN_COEFFICIENT), CurveBlurrer.MAX_COEFFICIENT);
                    }
                    if (_focusedObjectType == FOCUS_CURVE_BLURRER_WHOLE) {
                        fullMove = true;
                    }
                }
            }
            // a whole focused object moves the rest of the selection with it
            if (!focusedObjectOnly || fullMove) {
                // The focused whole object was already moved through its bits, so it is skipped to
                // avoid moving it twice.
                for (BlurObject o : _selectedObjects) {
                    // do not move the object twice
                    if (focusedObjectOnly && o == _focusedObject) {
                        continue;
                    }
                    o.move(dx, dy);
                }
            }
            // Editing a single point restarts the fade on every step, so the rectangle stays
            // hidden while points change and reappears half a second after the last step;
            // whole-object moves keep it visible.
            if (!fullMove) {
                // restart fading in the manipulation rectangle
                _manipulationRectangleFadeInSince = System.currentTimeMillis();
                _repaintTimer.start();
            }
        }

        // Limits grow to follow objects moved beyond the current display area.
        _project.setModified(true);
        updateLimits(false);
        if (_objectsChangedListener != null) {
            _objectsChangedListener.fire();
        }
    }

    /**
     * Stretches (contracts, expands) left/right edge or top/bottom edge of the manipulation rectangle.
     */
    private void stretchObjects(double mouseX, double mouseY) {
        // A rectangle that is too small means no stretch and no snapshot; the same size check
        // keeps the inner spans divided by below above 5 panel pixels.
        if (!updateManipulationRectangle()) { // too small
            return;
        }

        if (_firstObjectMove) {
            _project.createUndoRedoSnapshot();
            _firstObjectMove = false;
        }

        // 10 panel pixels become 10 / zoom image pixels, 20 at zoom 0.5.
        final double margin = MANIPULATION_RECT_MARGIN / _zoomRatio; // in image coordinates

        // The rectangle, recomputed from the current selection on every step, is converted back to
        // image coordinates, so each drag step scales relative to the bounds left by the previous
        // one.
        double displayImageX1 = _manipulationRectangle.getMinX() / _zoomRatio + _displayArea.x;
        double displayImageX2 = _manipulationRectangle.getMaxX() / _zoomRatio + _displayArea.x;
        double displayImageY1 = _manipulationRectangle.getMinY() / _zoomRatio + _displayArea.y;
        double displayImageY2 = _manipulationRectangle.getMaxY() / _zoomRatio + _displayArea.y;

        // The focused handle decides which edges follow the mouse; the opposite edge stays fixed.
        int directionX = 0; // -1 = left edge, +1 right edge
        int directionY = 0; // -1 = top edge, +1 = bottom edge
        switch (_focusedObjectType) {
            case FOCUS_MANIP_RECT_LEFT_TOP:
                directionX = -1;
                directionY = -1;
                break;
            case FOCUS_MANIP_RECT_LEFT_MIDDLE:
                directionX = -1;
                directionY = 0;
                break;
            case FOCUS_MANIP_RECT_LEFT_BOTTOM:
                directionX = -1;
                directionY = 1;
                break;
            case FOCUS_MANIP_RECT_RIGHT_TOP:
                directionX = 1;
                directionY = -1;
                break;
            case FOCUS_MANIP_RECT_RIGHT_MIDDLE:
                directionX = 1;
                directionY = 0;
                break;
            case FOCUS_MANIP_RECT_RIGHT_BOTTOM:
                directionX = 1;
                directionY = 1;
                break;
            case FOCUS_MANIP_RECT_TOP_MIDDLE:
                directionX = 0;
                directionY = -1;
                break;
            case FOCUS_MANIP_RECT_BOTTOM_MIDDLE:
                directionX = 0;
                directionY = 1;
                break;
            // Any other focus type leaves both directions 0, giving scale factors of 1.
            default: // just in case
                break;
        }

        double fixedPointX;
        double fixedPointY;
        double scaleX;
        double scaleY;

        // X changes
        if (directionX == -1) {
            // fixed point in right, original bounds without the margin
            fixedPointX = displayImageX2 - margin;
            // Left edge: distance from the mouse to the right inner edge, over the current inner
            // width.
            scaleX = (displayImageX2 - mouseX - margin * 2) / (displayImageX2 - displayImageX1 - margin * 2);
        } else if (directionX == 0) {
            // A direction of 0 keeps scale 1, so the fixed point has no effect on that axis.
            fixedPointX = 0;
            scaleX = 1;
        } else { // +1
            // fixed point in left
            fixedPointX = displayImageX1 + margin;
            // At zoom 1 with selection x 100..300 and rectangle 90..310, the fixed point is 100;
            // dragging the right handle to x 410 gives (410 - 90 - 20) / 200 = 1.5, so scaled
            // about 100 the span becomes 100..400, and the margin puts the rectangle edge at 410,
            // under the mouse.
            scaleX = (mouseX - displayImageX1 - margin * 2) / (displayImageX2 - displayImageX1 - margin * 2);
        }

        // Y changes
        if (directionY == -1) {
            // fixed point at bottom, original bounds without the margin
            fixedPointY = displayImageY2 - margin;
            // Top edge, the vertical counterpart of the left-edge formula.
            scaleY = (displayImageY2 - mouseY - margin * 2) / (displayImageY2 - displayImageY1 - margin * 2);
        } else if (directionY == 0) {
            fixedPointY = 0;
            scaleY = 1;
        } else {
            // fixed point at top
            fixedPointY = displayImageY1 + margin;
            scaleY = (mouseY - displayImageY1 - margin * 2) / (displayImageY2 - displayImageY1 - margin * 2);
        }

        // keep at least 6 display pixels
        scaleX = Math.max(scaleX, 6 / _zoomRatio / (displayImageX2 - displayImageX1 - margin * 2));
        // Scale is kept to at least 6 panel pixels of inner size: 0.03 for a 200 pixel wide
        // selection at zoom 1; so a drag past the fixed edge never turns the factor negative.
        scaleY = Math.max(scaleY, 6 / _zoomRatio / (displayImageY2 - displayImageY1 - margin * 2));

        // at the end... do the scaling
        for (BlurObject o : _selectedObjects) {
            // Each selected object is scaled about the fixed point, per axis.
            o.stretch(fixedPointX, fixedPointY, scaleX, scaleY);
        }

        _project.setModified(true);
        updateLimits(false);
        if (_objectsChangedListener != null) {
            _objectsChangedListener.fire();
        }
    }

    /**
     * Rotates objects around the center of the manipulation rectangle.
     */
    private void rotateObjects(double mouseX, double mouseY) {
        // Same size gate as stretching.
        if (!updateManipulationRectangle()) { // too small
            return;
        }

        if (_firstObjectMove) {
            _project.createUndoRedoSnapshot();
            _firstObjectMove = false;

            // display bounds copy for rotation base
            double displayImageX1 = _manipulationRectangle.getMinX() / _zoomRatio + _displayArea.x;
            double displayImageX2 = _manipulationRectangle.getMaxX() / _zoomRatio + _displayArea.x;
            double displayImageY1 = _manipulationRectangle.getMinY() / _zoomRatio + _displayArea.y;
            double displayImageY2 = _manipulationRectangle.getMaxY() / _zoomRatio + _displayArea.y;

            // The pivot is the rectangle center in image coordinates; set only on the first step,
            // so later steps keep rotating about the same point.
            _rotationBase = new Point2D.Double((displayImageX1 + displayImageX2) / 2,
                    (displayImageY1 + displayImageY2) / 2);
        }

        // Guards against a step without a first one; the assertion reports that case when
        // assertions are enabled.
        if (_rotationBase == null) {
            assert false; // ensured by handling the first mouse drag event
            return;
        }

        // Angle of the previous mouse position around the pivot; mouseDragged updates
        // _prevMouseImagePosition only after this call, so each step rotates by the change since
        // the last event.
        double prevAngle = Math.atan2(_prevMouseImagePosition.y - _rotationBase.y, _prevMouseImagePosition.x
                - _rotationBase.x);
        double newAngle = Math.atan2(mouseY - _rotationBase.y, mouseX - _rotationBase.x);
        // Pivot (0,0), previous (10,0) and mouse (0,10) give angles 0 and pi/2, a rotation of
        // pi/2, clockwise on screen because y grows downward.
        double rotation = newAngle - prevAngle;

        // at the end... do the rotation
        for (BlurObject o : _selectedObjects) {
            o.rotate(_rotationBase.x, _rotationBase.y, rotation);
        }

        _project.setModified(true);
        updateLimits(false);
        if (_objectsChangedListener != null) {
            _objectsChangedListener.fire();
        }

        // The rectangle is hidden after each step and fades in once the rotation stops, since the
        // rotated bounds keep changing.
        _manipulationRectangleFadeInSince = System.currentTimeMillis();
        _repaintTimer.start();
    }

    private void createSphereFadedImages() {
        if (_project == null) {
            return;
        }

        // The preview image, when present, is the stripe source.
        final BufferedImage image;
        if (_previewImage != null) {
            image = _previewImage;
        } else {
            image = _project.getDisplayImage();
        }

        // Identity comparison on the image plus the exposure value keeps the stripes cached across
        // repaints.
        if (_spherePrevDisplayImage == image /* classic comparison is faster */
                && _spherePrevHdrExposureValue == _project.getSettings().getHdrExposureValue()
                && _sphereLeftStripe != null && _sphereRightStripe != null) {
            return;
        }
        _spherePrevDisplayImage = image; // classic comparison is faster
        _spherePrevHdrExposureValue = _project.getSettings().getHdrExposureValue();
        // Cleared before rebuilding, so they stay null when the image is missing or too narrow.
        _sphereLeftStripe = null;
        _sphereRightStripe = null;

        if (image == null) {
            return;
        }

        final int width = image.getWidth();
        final int height = image.getHeight();
        // 10% of the image width, truncated; an image narrower than 50 pixels gives at most 4 and
        // no stripes.
        final int stripWidth = (int) (width * SPHERE_STRIP_WIDTH);

        if (stripWidth <= 4) {
            return; // just in case
        }

        // ARGB so the alpha channel can carry the fade.
        _sphereLeftStripe = new BufferedImage(stripWidth, height, BufferedImage.TYPE_INT_ARGB);
        _sphereRightStripe = new BufferedImage(stripWidth, height, BufferedImage.TYPE_INT_ARGB);

        // draw images with shift
        _sphereLeftStripe.getGraphics().drawImage(image, -width + stripWidth, 0, null);
        // The left stripe (line above) shows the image shifted left by width - stripWidth, its
        // rightmost columns; the right stripe shows its leftmost columns, so each side of the
        // image shows the opposite edge.
        _sphereRightStripe.getGraphics().drawImage(image, 0, 0, null);

        // quadratic alpha ramp across the stripe
        int p[] = new int[stripWidth];
        // For stripWidth 100, a = 1 / -98, about -0.0102, and b = (255 + 1.02) / 10000, about
        // 0.0256, so p[0] = 0 and p[99] is about 0.0256 × 9801 - 1.01, rounding to 250; the clamp
        // keeps every value in 0..255.
        double a = 1.0 / (2 - stripWidth);
        double b = (255 - a * stripWidth) / (double) (stripWidth * stripWidth);
        for (int i = 0; i < stripWidth; i++) {
            p[i] = (int) (b * i * i + a * i + 0.5);
            if (p[i] > 255) {
                p[i] = 255;
            } else if (p[i] < 0) {
                p[i] = 0;
            }
        }
        // Only the alpha band is rewritten; the color bands copied from the image stay.
        WritableRaster alphaRasterLeft = _sphereLeftStripe.getAlphaRaster();
        WritableRaster alphaRasterRight = _sphereRightStripe.getAlphaRaster();
        // The alpha raster has a single band, so only ap[0] is read and written.
        int[] ap = new int[4];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < stripWidth; col++) {
                alphaRasterLeft.getPixel(col, row, ap);
                // The left stripe's alpha rises toward its right side, where it meets the image's
                // left edge; the right stripe uses the mirrored ramp, opaque next to the image's
                // right edge.
                ap[0] = p[col];
                alphaRasterLeft.setPixel(col, row, ap);

                alphaRasterRight.getPixel(col, row, ap);
                ap[0] = p[stripWidth - 1 - col];
                alphaRasterRight.setPixel(col, row, ap);
            }
        }
    }

    /**
     * Normalizes the two corners so a drag in any direction gives a positive size: start (50,80)
     * and end (20,100) give x 20, y 80, width 30, height 20.
     */
    private Rectangle2D.Double getSelectionRectangle() {
        Rectangle2D.Double selectionRectagle = null;
        if (_selectionRectangleStart != null && _selectionRectangleEnd != null) {
            selectionRectagle = new Rectangle2D.Double();
            selectionRectagle.x = Math.min(_selectionRectangleStart.x, _selectionRectangleEnd.x);
            selectionRectagle.y = Math.min(_selectionRectangleStart.y, _selectionRectangleEnd.y);
            selectionRectagle.width = Math.max(_selectionRectangleStart.x, _selectionRectangleEnd.x)
                    - selectionRectagle.x;
            selectionRectagle.height = Math.max(_selectionRectangleStart.y, _selectionRectangleEnd.y)
                    - selectionRectagle.y;
        }
        return selectionRectagle;
    }

    /**
     * Same normalization for the zoom rectangle; null until both corners exist, so a click without
     * drag leaves it null.
     */
    private Rectangle2D.Double getZoomRectangle() {
        Rectangle2D.Double selectionRectagle = null;
        if (_zoomRectangleStart != null && _zoomRectangleEnd != null) {
            selectionRectagle = new Rectangle2D.Double();
            selectionRectagle.x = Math.min(_zoomRectangleStart.x, _zoomRectangleEnd.x);
            selectionRectagle.y = Math.min(_zoomRectangleStart.y, _zoomRectangleEnd.y);
            selectionRectagle.width = Math.max(_zoomRectangleStart.x, _zoomRectangleEnd.x) - selectionRectagle.x;
            selectionRectagle.height = Math.max(_zoomRectangleStart.y, _zoomRectangleEnd.y) - selectionRectagle.y;
        }
        return selectionRectagle;
    }

    /**
     * Stops the repaint timer so it no longer fires after closing.
     */
    void applicationClosing() {
        if (_repaintTimer != null) {
            _repaintTimer.stop();
        }
    }

    /**
     * Builds the zoom popup menu with labels from the EditorPanel resource bundle and routes the
     * panel's mouse, wheel, motion and key events to the private handlers below.
     */
    private void initComponents() {
        _popupMenuZoom = new JPopupMenu();
        _menuItemActualSize = new JMenuItem();
        _menuItemFitOnScreen = new JMenuItem();
        _menuSeparatorZoom = new JPopupMenu.Separator();
        _menuItemZoomIn = new JMenuItem();
        _menuItemZoomOut = new JMenuItem();

        //======== _popupMenuZoom ========
        {
            _popupMenuZoom.setName("_popupMenuZoom");

            //---- _menuItemActualSize ----
            _menuItemActualSize.setText(ResourceBundle.getBundle("cz/quanenor/virtualrig/ui/resources/EditorPanel").getString("_menuItemActualSize.text"));
            _menuItemActualSize.setName("_menuItemActualSize");
            // Each menu item forwards to a private handler that calls the matching zoom method.
            _menuItemActualSize.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    _menuItemActualSize_ActionPerformed(e);
                }
            });
            _popupMenuZoom.add(_menuItemActualSize);

            //---- _menuItemFitOnScreen ----
            _menuItemFitOnScreen.setText(ResourceBundle.getBundle("cz/quanenor/virtualrig/ui/resources/EditorPanel").getString("_menuItemFitOnScreen.text"));
            _menuItemFitOnScreen.setName("_menuItemFitOnScreen");
            _menuItemFitOnScreen.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    _menuItemFitOnScreen_ActionPerformed(e);
                }
            });
            _popupMenuZoom.add(_menuItemFitOnScreen);

            //---- _menuSeparatorZoom ----
            _menuSeparatorZoom.setName("_menuSeparatorZoom");
            _popupMenuZoom.add(_menuSeparatorZoom);

            //---- _menuItemZoomIn ----
            _menuItemZoomIn.setText(ResourceBundle.getBundle("cz/quanenor/virtualrig/ui/resources/EditorPanel").getString("_menuItemZoomIn.text"));
            _menuItemZoomIn.setName("_menuItemZoomIn");
            _menuItemZoomIn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    _menuItemZoomIn_ActionPerformed(e);
                }
            });
            _popupMenuZoom.add(_menuItemZoomIn);

            //---- _menuItemZoomOut ----
            _menuItemZoomOut.setText(ResourceBundle.getBundle("cz/quanenor/virtualrig/ui/resources/EditorPanel").getString("_menuItemZoomOut.text"));
            _menuItemZoomOut.setName("_menuItemZoomOut");
            _menuItemZoomOut.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    _menuItemZoomOut_ActionPerformed(e);
                }
            });
            _popupMenuZoom.add(_menuItemZoomOut);
        }

        //======== this ========
        setBackground(new Color(59, 62, 65));
        // No Swing tooltip; position and object info go to the separate label set through
        // setTooltipLabel.
        setToolTipText(null);
        setName("Form");
        addMouseWheelListener(new MouseWheelListener() {
            public void mouseWheelMoved(MouseWheelEvent e) {
                EditorPanel.this.mouseWheelMoved(e);
            }
        });
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                EditorPanel.this.mouseClicked(e);
            }
            @Override
            public void mousePressed(MouseEvent e) {
                EditorPanel.this.mousePressed(e);
            }
            @Override
            public void mouseReleased(MouseEvent e) {
                EditorPanel.this.mouseReleased(e);
            }
            @Override
            public void mouseEntered(MouseEvent e) {
                EditorPanel.this.mouseEntered(e);
            }
            @Override
            public void mouseExited(MouseEvent e) {
                EditorPanel.this.mouseExited(e);
            }
        });
        addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                EditorPanel.this.mouseDragged(e);
            }
            @Override
            public void mouseMoved(MouseEvent e) {
                EditorPanel.this.mouseMoved(e);
            }
        });
        // Key events arrive only while the panel has keyboard focus, which mousePressed and
        // setProject request.
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                EditorPanel.this.keyPressed(e);
            }
            @Override
            public void keyReleased(KeyEvent e) {
                EditorPanel.this.keyReleased(e);
            }
            @Override
            public void keyTyped(KeyEvent e) {
                // the digits that keyPressed gives a coefficient handle reach no digit shortcut
                if (Character.isDigit(e.getKeyChar()) && _project != null && isEnabled()
                        && (_focusedObjectType == FOCUS_CURVE_BLURRER_START_COEFF || _focusedObjectType == FOCUS_CURVE_BLURRER_END_COEFF)
                        && _focusedObject instanceof CurveBlurrer) {
                    e.consume();
                }
            }
        });

        // An empty GroupLayout with a 361 × 271 preferred size; the zoom methods and updateLimits
        // set the actual size.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup()
                .addGap(0, 361, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup()
                .addGap(0, 271, Short.MAX_VALUE)
        );
    }

    /**
     * Starts a gesture for the effective mode; mouseDragged continues it and mouseReleased ends
     * it.
     */
    private void mousePressed(MouseEvent e) {
        updateTooltipLabelText();

        // Focus is requested first, so alt, space and digit keys reach this panel after the user
        // clicks into it.
        requestFocusInWindow();

        // Only the left and right buttons start anything, and nothing happens without a project or
        // a focus owner, or while disabled.
        if (_project == null || e.getButton() != MouseEvent.BUTTON1 && e.getButton() != MouseEvent.BUTTON3
                || KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() == null || !isEnabled()) {
            return;
        }

        Point mouseScreenPosition = e.getPoint();

        Point2D.Double mouseImagePosition = panelPositionToImagePosition(mouseScreenPosition);
        // Anchors the deltas and rotation angle computed during the drag.
        _prevMouseImagePosition = mouseImagePosition;

        if (e.getButton() == MouseEvent.BUTTON3) {
            // right button shows the zoom popup menu
            _popupMenuZoom.show(this, mouseScreenPosition.x, mouseScreenPosition.y);
            // The press counts as a mouse action made while alt may be held, so a following alt
            // release is consumed.
            _altKeyConsumed = true;
            repaint();
            resetMouseCursor(e);
            return;
        }

        switch (getEffectiveMode()) {
            case MODE_MOVE:
                // Screen coordinates are stored because the panel itself scrolls under the mouse,
                // which would shift panel coordinates during the drag.
                _moveStartedMouseScreenPosition = e.getLocationOnScreen();
                _moveStartedMouseViewportPosition = getViewport().getViewPosition();
                break;
            case MODE_ZOOM_IN:
                // Only the start corner is stored; the end stays null, so a click without drag
                // zooms by a factor on release instead.
                _zoomRectangleStart = new Point2D.Double();
                _zoomRectangleStart.x = mouseScreenPosition.x / _zoomRatio + _displayArea.x;
                _zoomRectangleStart.y = mouseScreenPosition.y / _zoomRatio + _displayArea.y;
                _zoomRectangleEnd = null;
                break;
            case MODE_ZOOM_OUT:
                // Each press zooms out about the mouse by 0.95 to the power of the click count;
                // the second press of a double-click zooms by 0.9025.
                zoom(mouseScreenPosition, _zoomRatio * Math.pow(0.95, e.getClickCount()));
                break;
            case MODE_ADD_VECTOR: {
                BlurVector newObject = new BlurVector();
                newObject.startX = mouseScreenPosition.x / _zoomRatio + _displayArea.x;
                newObject.startY = mouseScreenPosition.y / _zoomRatio + _displayArea.y;
                // End equals start until dragged, so a click without drag adds a zero vector on
                // release.
                newObject.endX = newObject.startX;
                newObject.endY = newObject.startY;
                _newObject = newObject;
                _firstObjectMove = true;
                // Drawing a new object clears the selection.
                _selectedObjects.clear();

                break;
            }
            case MODE_SELECT: {
                // Focus is recomputed at the press position rather than taken from the last move.
                updateFocusedObject(mouseScreenPosition);
                // Copy kept to tell whether the selection change moved the rectangle, in which
                // case its fade restarts.
                Rectangle2D.Double prevManipulationRectangle = (Rectangle2D.Double) _manipulationRectangle.clone();

                if (_focusedObject != null) {
                    if (!_selectedObjects.contains(_focusedObject)) {
                        if ((e.getModifiersEx() & MouseEvent.SHIFT_DOWN_MASK) == 0
                                && (e.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) == 0) {
                            // without shift or ctrl, the clicked object replaces the current selection
                            _selectedObjects.clear();
                        }
                        _selectedObjects.add(_focusedObject);
                        _firstObjectMove = true;
                        if (_objectsChangedListener != null) {
                            // selection changed
                            _objectsChangedListener.fire();
                        }
                    } else {
                        // shift or ctrl click on an already selected object removes it from the selection
                        if ((e.getModifiersEx() & MouseEvent.SHIFT_DOWN_MASK) != 0
                                || (e.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) != 0) {
                            // A plain click on an already selected object changes nothing, so
                            // dragging it then moves it together with the rest of the selection.
                            _selectedObjects.remove(_focusedObject);
                        }
                    }
                    // The fade restarts only when the rectangle actually changed, so clicking
                    // within the same selection keeps it visible.
                    if (_selectedObjects.size() > 0 && updateManipulationRectangle()
                            && !_manipulationRectangle.equals(prevManipulationRectangle)) {
                        _manipulationRectangleFadeInSince = System.currentTimeMillis();
                        _repaintTimer.start();
                    }
                } else if (_focusedObjectType != 0) {
                    // a manipulation rectangle handle is focused, dragging will handle it
                } else {
                    // nothing focused => begin multi-selection
                    _selectionRectangleStart = new Point2D.Double();
                    // Both corners start at the press point in image coordinates; the drag moves
                    // the end.
                    _selectionRectangleStart.x = mouseScreenPosition.x / _zoomRatio + _displayArea.x;
                    _selectionRectangleStart.y = mouseScreenPosition.y / _zoomRatio + _displayArea.y;
                    _selectionRectangleEnd = new Point2D.Double();
                    _selectionRectangleEnd.x = _selectionRectangleStart.x;
                    _selectionRectangleEnd.y = _selectionRectangleStart.y;
                    // The next move after a rectangle selection takes its own snapshot.
                    _firstObjectMove = true;
                }

                break;
            }
            case MODE_ADD_CURVE_BLURRER: {
                CurveBlurrer newObject = new CurveBlurrer();
                newObject.startX = mouseScreenPosition.x / _zoomRatio + _displayArea.x;
                newObject.startY = mouseScreenPosition.y / _zoomRatio + _displayArea.y;
                newObject.endX = newObject.startX;
                newObject.endY = newObject.startY;
                _newObject = newObject;
                _firstObjectMove = true;
                _selectedObjects.clear();

                break;
            }
        }
        _altKeyConsumed = true; // alt key was used for a mouse action
        repaint();
        // Updates the cursor for the new state, such as the closed hand in move mode.
        resetMouseCursor(e);
    }

    /**
     * Continues the gesture started in mousePressed for the current effective mode, with the left
     * button only.
     */
    private void mouseDragged(MouseEvent e) {
        updateTooltipLabelText();

        if (_project == null) {
            return;
        }
        if (!isEnabled()) {
            return;
        }

        // note: when dragging, the system component returns the mouse position even if it is out of the component
        Point mouseScreenPosition = e.getPoint();
        // The position is recorded before the button check, so the info label follows any drag.
        announceMousePosition(mouseScreenPosition);

        if ((e.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) == 0) {
            // only when the left mouse button is down
            return;
        }

        Point mouseLocationOnScreen = e.getLocationOnScreen();
        JViewport viewport = getViewport();

        switch (getEffectiveMode()) {
            case MODE_MOVE:
                if (viewport != null) {
                    // Anchors are taken here when the press did not set them, as when space is
                    // pressed after the button went down, or after a zoom dropped them.
                    if (_moveStartedMouseScreenPosition == null || _moveStartedMouseViewportPosition == null) {
                        _moveStartedMouseScreenPosition = e.getLocationOnScreen();
                        _moveStartedMouseViewportPosition = viewport.getViewPosition();
                    }
                    Dimension viewSize = viewport.getExtentSize();
                    // The view moves opposite to the mouse: dragging 50 pixels right moves the
                    // view position 50 pixels left, so the content follows the mouse.
                    Point newViewPosition = new Point(_moveStartedMouseViewportPosition.x
                            + _moveStartedMouseScreenPosition.x - mouseLocationOnScreen.x,
                            _moveStartedMouseViewportPosition.y + _moveStartedMouseScreenPosition.y
                                    - mouseLocationOnScreen.y);
                    // Clamped to the panel size, with the right and bottom limits applied last.
                    newViewPosition.x = Math.max(newViewPosition.x, 0);
                    newViewPosition.x = Math.min(newViewPosition.x + viewSize.width, getWidth()) - viewSize.width;
                    newViewPosition.y = Math.max(newViewPosition.y, 0);
                    newViewPosition.y = Math.min(newViewPosition.y + viewSize.height, getHeight()) - viewSize.height;
                    viewport.setViewPosition(newViewPosition);
                }
                break;
            case MODE_ZOOM_IN:
                // The end corner is created on the first drag event, which turns the release into
                // a rectangle zoom.
                if (_zoomRectangleEnd == null) {
                    _zoomRectangleEnd = new Point2D.Double();
                }
                _zoomRectangleEnd.x = mouseScreenPosition.x / _zoomRatio + _displayArea.x;
                _zoomRectangleEnd.y = mouseScreenPosition.y / _zoomRatio + _displayArea.y;
                repaint();
                break;
            case MODE_ADD_VECTOR: {
                // The type check covers Escape or a mode switch that dropped the new object during
                // the drag.
                if (_newObject instanceof BlurVector) {
                    BlurVector newObject = (BlurVector) _newObject;
                    // drag second point unlimitedly
                    newObject.endX = mouseScreenPosition.x / _zoomRatio + _displayArea.x;
                    newObject.endY = mouseScreenPosition.y / _zoomRatio + _displayArea.y;
                }
                repaint();
                break;
            }
            case MODE_SELECT:
                // Without a selection rectangle the press found an object or a manipulation
                // rectangle handle, and the drag edits objects.
                if (_selectionRectangleEnd == null) {
                    if (_prevMouseImagePosition != null) {
                        double mx = mouseScreenPosition.x / _zoomRatio + _displayArea.x;
                        double my = mouseScreenPosition.y / _zoomRatio + _displayArea.y;

                        // Deltas in image units between this event and the previous one; 3 panel
                        // pixels at zoom 0.5 give 6.
                        double dx = mx - _prevMouseImagePosition.x;
                        double dy = my - _prevMouseImagePosition.y;

                        if (_focusedObject != null) {
                            // object focus has priority
                            moveObjects(dx, dy, true, mx, my);
                        } else if (_focusedObjectType == FOCUS_MANIP_RECT_RIGHT
                                || _focusedObjectType == FOCUS_MANIP_RECT_LEFT
                                || _focusedObjectType == FOCUS_MANIP_RECT_TOP
                                || _focusedObjectType == FOCUS_MANIP_RECT_BOTTOM) {
                            // Plain rectangle edges move the whole selection.
                            moveObjects(dx, dy, false, mx, my);
                        } else if (_focusedObjectType == FOCUS_MANIP_RECT_ROTATOR) {
                            // The rotator rotates about the pivot fixed on the first step.
                            rotateObjects(mx, my);
                        } else {
                            // Corner and side-middle handles, and any other focus type, go to
                            // stretching.
                            stretchObjects(mx, my);
                        }

                        repaint();
                    }
                } else {
                    // Extends the rubber band; objects are selected on release.
                    _selectionRectangleEnd.x = mouseScreenPosition.x / _zoomRatio + _displayArea.x;
                    _selectionRectangleEnd.y = mouseScreenPosition.y / _zoomRatio + _displayArea.y;
                }
                repaint();
                break;
            case MODE_ADD_CURVE_BLURRER: {
                if (_newObject instanceof CurveBlurrer) {
                    CurveBlurrer newObject = (CurveBlurrer) _newObject;
                    // drag second point unlimitedly
                    newObject.endX = mouseScreenPosition.x / _zoomRatio + _displayArea.x;
                    newObject.endY = mouseScreenPosition.y / _zoomRatio + _displayArea.y;
                }
                repaint();
                break;
            }
        }
        // Stored after the mode handling, so rotateObjects above still sees the previous position.
        _prevMouseImagePosition = panelPositionToImagePosition(mouseScreenPosition);
        _altKeyConsumed = true; // alt key was used for a mouse action
        resetMouseCursor(e);
    }

    /**
     * Finishes a left-button gesture: zooms, commits a drawn object or applies the rectangle
     * selection, then clears all gesture state.
     */
    private void mouseReleased(MouseEvent e) {
        if (_project == null || e.getButton() != MouseEvent.BUTTON1 || !isEnabled()) {
            return;
        }

        // note: when dragging, the system component returns the mouse position even if it is out of the component
        Point mouseScreenPosition = e.getPoint();

        switch (getEffectiveMode()) {
            case MODE_MOVE:
                // noop
                break;
            case MODE_ZOOM_IN:
                // A drag zooms to the rectangle; a click zooms in about the mouse by 1.06 to the
                // power of the click count.
                if (_zoomRectangleStart != null && _zoomRectangleEnd != null) {
                    zoomToRectangle(getZoomRectangle());
                } else {
                    if (_zoomRectangleStart != null) {
                        zoom(mouseScreenPosition, _zoomRatio * Math.pow(1.06, e.getClickCount()));
                    }
                }
                break;
            case MODE_ZOOM_OUT:
                // noop
                break;
            case MODE_ADD_VECTOR:
                if (_newObject instanceof BlurVector) {
                    BlurVector newObject = (BlurVector) _newObject;
                    // Created objects start straight, with the control point on the chord
                    // midpoint: start (0,0) and end (10,4) give (5,2).
                    newObject.middleX = (newObject.startX + newObject.endX) / 2;
                    newObject.middleY = (newObject.startY + newObject.endY) / 2;
                    // The snapshot is taken before adding, so undo removes the new object.
                    _project.createUndoRedoSnapshot();
                    _project.getBlurObjects().add(newObject);
                    _project.setModified(true);
                    _firstObjectMove = true;
                    updateLimits(false);
                    if (_objectsChangedListener != null) {
                        _objectsChangedListener.fire();
                    }
                }
                break;
            case MODE_SELECT: // multi-selection logic
                // Rectangle selection only when the press started one, that is when nothing was
                // focused.
                if (_selectionRectangleStart != null && _selectionRectangleEnd != null) {
                    if ((e.getModifiersEx() & MouseEvent.SHIFT_DOWN_MASK) == 0
                            && (e.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) == 0) {
                        // shift or ctrl adds to the current selection
                        _selectedObjects.clear();
                    }
                    Rectangle2D.Double selectionRectagle = getSelectionRectangle();
                    for (BlurObject o : _project.getBlurObjects()) {
                        // select all objects in rectangle
                        if (o instanceof BlurVector) {
                            BlurVector v = (BlurVector) o;
                            // An object is taken only when start, end and control point all lie
                            // inside, as paintComponent previews.
                            if (selectionRectagle.contains(v.startX, v.startY)
                                    && selectionRectagle.contains(v.endX, v.endY)
                                    && selectionRectagle.contains(v.middleX, v.middleY)) {
                                _selectedObjects.add(v);
                            }
                        } else if (o instanceof CurveBlurrer) {
                            CurveBlurrer v = (CurveBlurrer) o;
                            if (selectionRectagle.contains(v.startX, v.startY)
                                    && selectionRectagle.contains(v.endX, v.endY)
                                    && selectionRectagle.contains(v.middleX, v.middleY)) {
                                _selectedObjects.add(v);
                            }
                        }
                    }
                    if (_objectsChangedListener != null) {
                        _objectsChangedListener.fire();
                    }
                    // take a little delay before showing the manipulation rectangle, if it changed
                    Rectangle2D.Double prevManipulationRectangle = (Rectangle2D.Double) _manipulationRectangle.clone();
                    if (_selectedObjects.size() > 0 && updateManipulationRectangle()
                            && !_manipulationRectangle.equals(prevManipulationRectangle)) {
                        _manipulationRectangleFadeInSince = System.currentTimeMillis();
                        _repaintTimer.start();
                    }
                }
                _firstObjectMove = true; // the next drag takes its own undo snapshot
                break;
            case MODE_ADD_CURVE_BLURRER:
                if (_newObject instanceof CurveBlurrer) {
                    CurveBlurrer newObject = (CurveBlurrer) _newObject;
                    newObject.middleX = (newObject.startX + newObject.endX) / 2;
                    newObject.middleY = (newObject.startY + newObject.endY) / 2;
                    _project.createUndoRedoSnapshot();
                    _project.getBlurObjects().add(newObject);
                    _project.setModified(true);
                    _firstObjectMove = true;
                    updateLimits(false);
                    if (_objectsChangedListener != null) {
                        _objectsChangedListener.fire();
                    }
                }
                break;
        }
        // in any case, reset moving things
        _moveStartedMouseScreenPosition = null;
        _moveStartedMouseViewportPosition = null;
        _prevMouseImagePosition = null;
        _newObject = null;
        _selectionRectangleStart = null;
        _selectionRectangleEnd = null;
        _zoomRectangleStart = null;
        _zoomRectangleEnd = null;
        // Repaints to remove the rubber band, zoom rectangle or drawn-object preview.
        repaint();
        // alt key effect is not consumed in mouse actions
        resetMouseCursor(e);
        // Refreshes the info label, now without the object being drawn.
        updateTooltipLabelText();
    }

    private void mouseWheelMoved(MouseWheelEvent e) {
        if (_project == null || !isEnabled()) {
            return;
        }

        // One notch toward the user (rotation 1) multiplies the ratio by 0.92, one away (-1) by
        // 1.08, about the mouse position.
        zoom(e.getPoint(), _zoomRatio * (1 + 0.08 * -e.getWheelRotation()));
        // important: alt key does not have effect on zooming - should not be consumed
    }

    /**
     * Tracks the mouse; focus is recomputed only in select mode.
     */
    private void mouseMoved(MouseEvent e) {
        if (_project == null || !isEnabled()) {
            return;
        }

        Point mouseScreenPosition = e.getPoint();

        announceMousePosition(mouseScreenPosition);

        switch (getEffectiveMode()) {
            case MODE_SELECT: {
                BlurObject oldFocusedObject = _focusedObject;
                int oldFocusedObjectType = _focusedObjectType;
                // Repaints only when the focus changed, so plain moves do not repaint.
                updateFocusedObject(mouseScreenPosition);
                if (_focusedObject != oldFocusedObject || _focusedObjectType != oldFocusedObjectType) {
                    repaint();
                }
                break;
            }
        }
        // important: we should not consume alt key because we have to be able to change navigation or
        // zoom

        resetMouseCursor(e);
        updateTooltipLabelText();
    }

    /**
     * Handles modifier state, Escape, Enter, arrows, digit entry for coefficients and the macOS
     * zoom shortcuts, and consumes the key events it acts on.
     */
    private void keyPressed(KeyEvent e) {
        updateTooltipLabelText();

        if (_project == null || !isEnabled()) {
            return;
        }

        boolean consumeEvent = false;

        double moveX = 0; // pixels
        double moveY = 0; // pixels

        if (e.getKeyCode() == KeyEvent.VK_ALT) {
            // Only the first press of a held alt resets the consumed flag; auto-repeated presses
            // leave it.
            if (!_altKeyPressed) {
                _altKeyPressed = true;
                _altKeyConsumed = false;
            }
        } else if (e.getKeyCode() == KeyEvent.VK_SPACE) {
            // space bar temporarily switches to moving the view
            _spaceKeyPressed = true;
        }

        // Stays -1 for numpad keys until the numpad case below computes their digit.
        int numberBeingTyped = -1;
        switch (e.getKeyCode()) {
            case KeyEvent.VK_ESCAPE:
                // Escape first cancels the object being drawn; only when nothing is being drawn
                // does it clear the selection and pending rectangles.
                if (_newObject != null) {
                    _newObject = null;
                    consumeEvent = true;
                    _firstObjectMove = true;
                } else if (_selectedObjects.size() > 0 || _focusedObject != null
                        || _selectionRectangleStart != null || _selectionRectangleEnd != null
                        || _zoomRectangleStart != null || _zoomRectangleEnd != null) {
                    // clearSelection also notifies the listener and repaints.
                    clearSelection();
                    _selectionRectangleStart = null;
                    _selectionRectangleEnd = null;
                    _zoomRectangleStart = null;
                    _zoomRectangleEnd = null;
                    consumeEvent = true;
                }
                break;
            case KeyEvent.VK_ENTER:
                if ((_focusedObjectType == FOCUS_CURVE_BLURRER_START_COEFF || _focusedObjectType == FOCUS_CURVE_BLURRER_END_COEFF)
                        && _focusedObject instanceof CurveBlurrer) {
                    // finish typing the number
                    _numberLastKeyPressedTime = 0;
                    consumeEvent = true;
                }
                break;
            case KeyEvent.VK_LEFT:
                // One panel pixel in image units: 2 image pixels at zoom 0.5.
                moveX = -1 / _zoomRatio;
                break;
            case KeyEvent.VK_RIGHT:
                moveX = 1 / _zoomRatio;
                break;
            case KeyEvent.VK_DOWN:
                moveY = 1 / _zoomRatio;
                break;
            case KeyEvent.VK_UP:
                moveY = -1 / _zoomRatio;
                break;
            case KeyEvent.VK_0:
            case KeyEvent.VK_1:
            case KeyEvent.VK_2:
            case KeyEvent.VK_3:
            case KeyEvent.VK_4:
            case KeyEvent.VK_5:
            case KeyEvent.VK_6:
            case KeyEvent.VK_7:
            case KeyEvent.VK_8:
            case KeyEvent.VK_9:
                // VK_5 gives 5.
                numberBeingTyped = e.getKeyCode() - KeyEvent.VK_0;
                // falls through to the shared digit handling
            case KeyEvent.VK_NUMPAD0:
            case KeyEvent.VK_NUMPAD1:
            case KeyEvent.VK_NUMPAD2:
            case KeyEvent.VK_NUMPAD3:
            case KeyEvent.VK_NUMPAD4:
            case KeyEvent.VK_NUMPAD5:
            case KeyEvent.VK_NUMPAD6:
            case KeyEvent.VK_NUMPAD7:
            case KeyEvent.VK_NUMPAD8:
            case KeyEvent.VK_NUMPAD9:
                // Digits act only while a coefficient handle of a curve blurrer is focused.
                if ((_focusedObjectType == FOCUS_CURVE_BLURRER_START_COEFF || _focusedObjectType == FOCUS_CURVE_BLURRER_END_COEFF)
                        && _focusedObject instanceof CurveBlurrer) {
                    if (numberBeingTyped < 0) {
                        numberBeingTyped = e.getKeyCode() - KeyEvent.VK_NUMPAD0;
                    }
                    long timeNow = System.currentTimeMillis();
                    // Typing 1, 2, 5 with less than a second between keys gives 125; after a pause
                    // of more than a second, a 3 starts again at 3.
                    if (Math.abs(timeNow - _numberLastKeyPressedTime) > NUMBER_KEY_DELAY_MILLISECONDS) {
                        // a new number starts; one undo/redo snapshot per typed number
                        _project.createUndoRedoSnapshot();
                        _numberBeingTyped = numberBeingTyped;
                    } else {
                        _numberBeingTyped *= 10;
                        _numberBeingTyped += numberBeingTyped;
                    }

                    _numberLastKeyPressedTime = timeNow;

                    CurveBlurrer v = (CurveBlurrer) _focusedObject;
                    if (_focusedObjectType == FOCUS_CURVE_BLURRER_START_COEFF) {
                        // The number is passed as the distance to
                        // MathUtils.findQuadCurvePointAtPixelDistance on the curve taken from its
                        // start, and the result is clamped to the coefficient range whatever
                        // number was typed.
                        v.startCoefficient = Math.max(Math.min(MathUtils.findQuadCurvePointAtPixelDistance(v.startX,
                                v.startY, v.middleX, v.middleY, v.endX, v.endY, _numberBeingTyped, Config.BEZIER_ALG_ITERATIONS), CurveBlurrer.MAX_COEFFICIENT), CurveBlurrer.MIN_COEFFICIENT);
                    } else {
                        // The end coefficient uses the reversed curve, so the distance is measured
                        // from the end point.
                        v.endCoefficient = Math.max(Math.min(MathUtils.findQuadCurvePointAtPixelDistance(v.endX,
                                v.endY, v.middleX, v.middleY, v.startX, v.startY, _numberBeingTyped, Config.BEZIER_ALG_ITERATIONS), CurveBlurrer.MAX_COEFFICIENT), CurveBlurrer.MIN_COEFFICIENT);
                    }
                    consumeEvent = true;
                    _project.setModified(true);
                    if (_objectsChangedListener != null) {
                        _objectsChangedListener.fire();
                    }
                }
                break;
            case KeyEvent.VK_EQUALS:
                // On macOS, Cmd+Alt with = or - zooms about the view center.
                if (Utils.isMacOs() && e.isMetaDown() && e.isAltDown()) {
                    consumeEvent = true;
                    zoomInCenter();
                }
                break;
            case KeyEvent.VK_MINUS:
                if (Utils.isMacOs() && e.isMetaDown() && e.isAltDown()) {
                    consumeEvent = true;
                    zoomOutCenter();
                }
                break;
        }

        // arrow keys move the selection in the select mode
        if ((moveX != 0 || moveY != 0) && getEffectiveMode() == MODE_SELECT && _selectedObjects.size() > 0) {
            // With focusedObjectOnly false, arrows move the whole selection; the mouse position
            // arguments are unused on that path.
            moveObjects(moveX, moveY, false, 0, 0);
            consumeEvent = true;
        }

        if (consumeEvent) {
            e.consume();
        }

        // Always repaints and refreshes the cursor, since alt or space can change the effective
        // mode.
        repaint();
        resetMouseCursor(e);
    }

    /**
     * Ends the temporary alt and space overrides.
     */
    private void keyReleased(KeyEvent e) {
        updateTooltipLabelText();

        if (!isEnabled()) {
            return;
        }

        switch (e.getKeyCode()) {
            case KeyEvent.VK_ALT:
                _altKeyPressed = false;
                if (_altKeyConsumed) {
                    e.consume();
                }
                break;
            case KeyEvent.VK_SPACE:
                _spaceKeyPressed = false;
                // Dropping the anchors makes a later move-mode drag start from its own position
                // instead of jumping.
                _moveStartedMouseScreenPosition = null;
                _moveStartedMouseViewportPosition = null;
                break;
        }

        repaint();
        resetMouseCursor(e);
    }

    /**
     * The popup menu handlers delegate to the public zoom methods.
     */
    private void _menuItemZoomIn_ActionPerformed(ActionEvent e) {
        zoomInCenter();
    }

    private void _menuItemZoomOut_ActionPerformed(ActionEvent e) {
        zoomOutCenter();
    }

    private void _menuItemFitOnScreen_ActionPerformed(ActionEvent e) {
        zoomToFullExtent();
    }

    private void _menuItemActualSize_ActionPerformed(ActionEvent e) {
        zoomToActualSize();
    }

    /**
     * The label is shown only while the mouse is over the panel; both handlers expect
     * setTooltipLabel to have supplied it.
     */
    private void mouseEntered(MouseEvent e) {
        _toolTipLabel.setVisible(true);
    }

    private void mouseExited(MouseEvent e) {
        _toolTipLabel.setVisible(false);
    }

    /**
     * A double-click on an editor without a project asks the main frame to open a file.
     */
    private void mouseClicked(MouseEvent e) {
        if (_project == null && e.getClickCount() > 1) {
            VirtualRigApp.getMainFrame().openFile(false);
        }
    }

    /**
     * Callback with no arguments, fired by this panel after most object edits and selection
     * changes.
     */
    public interface ObjectsChangedListener extends EventListener {
        void fire();
    }

    public interface InfoLabelChangedListener extends EventListener {
        void fire();
    }
}
