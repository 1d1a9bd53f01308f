/*
 * Draws a small preview of how the project's jitter settings bend a straight horizontal line. Each
 * paint copies the six jitter parameters into a private JitterEffect and resets it with a fixed
 * seed. It then walks a parameter t from 0 to 1 in equal steps and collects the displaced points.
 * Those points are scaled uniformly to fit a padded area and drawn as a polyline, with a dot at
 * the start and an arrowhead at the end. Point buffers and shape objects are kept in fields and
 * reused across paints.
 */
package cz.quanenor.virtualrig.ui;

import cz.quanenor.virtualrig.core.Project;
import cz.quanenor.virtualrig.core.ProjectSettings;
import cz.quanenor.virtualrig.tools.ImageUtils;
import cz.quanenor.virtualrig.tools.JitterEffect;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;

import javax.swing.JPanel;

public class JitterVisualizer extends JPanel
{
    /**
     * Frame whose current project is drawn; the constructor rejects null because paintComponent
     * reads it on every paint.
     */
    private final VirtualRigFrame _parent;
    private final JitterEffect _jitter = new JitterEffect();
    private final Point2D.Float _tempPoint = new Point2D.Float();
    private final Ellipse2D.Double _tempEllipse = new Ellipse2D.Double();
    /**
     * Scratch objects reused on every paint: the computed point, the start dot and the four-point
     * arrowhead polygon.
     */
    private final Polygon _tempPolygon = new Polygon(new int[4], new int[4], 4); 
    private final RenderingHints _renderingHints;
	/**
	 * Point buffers; paintComponent replaces them with larger ones when lineCount + 1 exceeds
	 * their length, and never shrinks them.
	 */
	private float[] _xPointsF = new float[20];
	private float[] _yPointsF = new float[20];
	private int[] _xPoints = new int[20];
	private int[] _yPoints = new int[20];
		
	private static final Color LINE_COLOR = new Color(13, 170, 255);
	/**
	 * Colour for disabled jitter, computed once from LINE_COLOR and a dark grey by
	 * ImageUtils.combineColors.
	 */
	private static final Color LINE_COLOR_DISABLED =
	        ImageUtils.combineColors(LINE_COLOR, new Color(80, 83, 87), 100, 155);
	
	private final Stroke _strokeJitterVector = new BasicStroke(2.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND);
	
    /**
     * Empty margin in pixels on each side of the drawing area.
     */
    private static final int PADDING_TOP = 5;
    private static final int PADDING_RIGHT = 5;
    private static final int PADDING_BOTTOM = 5;
    private static final int PADDING_LEFT = 5;

    public JitterVisualizer(VirtualRigFrame parent)
    {    
        super();
        if (parent == null) {
        	throw new NullPointerException("Parameter 'parent' cannot be null.");
        }
        _parent = parent;
        
        // Prepare rendering hints
        _renderingHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        _renderingHints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        _renderingHints.put(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        _renderingHints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);        
    }

    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);

        // Parameter validation
        Project project = _parent.getProject();
        if (project == null) return;
        ProjectSettings settings = project.getSettings();
        
        // Determine number of line segments to draw (use the curve segment length from the settings)
        int segmentLen = settings.getCurveSegmentPixels();
        Dimension panelSize = getSize();
        // One line per curve segment across the width, plus one; e.g. a width of 200 and a segment
        // length of 10 give 21 lines and 22 points.
        int lineCount = panelSize.width / segmentLen + 1;
        // One extra point for the leftmost starting point
        if (_xPointsF.length < lineCount + 1) {
        	_xPointsF = new float[lineCount + 1];
            _yPointsF = new float[lineCount + 1];
            _xPoints = new int[lineCount + 1];
            _yPoints = new int[lineCount + 1];
        }
        
        // Update and reset the jitter effect instance
        _jitter.lateralAmplitude = (float)settings.getJitterLateralAmplitude();
        _jitter.lateralFrequency = (float)settings.getJitterLateralFrequency();
        _jitter.longitudinalAmplitude = (float)settings.getJitterLongitudinalAmplitude();
        _jitter.longitudinalFrequency = (float)settings.getJitterLongitudinalFrequency();        
        _jitter.noiseStdev = (float)settings.getJitterNoiseStdev();
        _jitter.noiseAutoreg = (float)settings.getJitterNoiseAutoreg();
        
        // Calculate the points of the curve
        int seed = 12345;
        float t0 = 0;
        // Resetting with the same seed on every paint makes identical settings draw the identical
        // curve each time.
        _jitter.reset(seed);
        float t1 = 0;
        float x0 = 0, y0 = 0, x1, y1;
        // Point 0 stays at the origin; the loop fills points 1 to lineCount.
        _xPointsF[0] = 0;
        _yPointsF[0] = 0;
        // Each step passes the straight segment from (t0, 0) to (t1, 0) to the effect, with t
        // rising by 1/lineCount so it reaches 1 at the last step, and stores the displaced point.
        for (int i = 0; i < lineCount; i++) {
        	// Calculate jitter coordinates for current and next point on the curve
        	x0 = t0;
        	y0 = 0;
        	t1 = t0 + 1.0f / (float)lineCount;
        	x1 = t1;
        	y1 = 0;
        	_jitter.compute(x0, y0, x1, y1, 1.0f, t1, _tempPoint);
        	_xPointsF[i + 1] = _tempPoint.x;
        	_yPointsF[i + 1] = _tempPoint.y;

        	// Advance t
        	t0 = t1;
        }

        // Find out the boundaries of the output
        float xMin = Float.MAX_VALUE;
        float xMax = Float.MIN_VALUE;
        float yMin = Float.MAX_VALUE;
        float yMax = Float.MIN_VALUE;  
        for (int i = 0; i <= lineCount; i ++) {
        	xMin = Math.min(xMin, _xPointsF[i]);
        	xMax = Math.max(xMax, _xPointsF[i]);
        	yMin = Math.min(yMin, _yPointsF[i]);
        	yMax = Math.max(yMax, _yPointsF[i]);
        }
        // A flat range would make the scale below divide by zero, so it is widened by 0.01.
        if (xMin == xMax) {
        	xMax = (float)(xMax + 0.01);
        }
        if (yMin == yMax) {
        	yMax = (float)(yMax + 0.01);
        }
        
        // Rescale the points to fit into the drawing area
        int xLeft = PADDING_LEFT;
        int xWidth = panelSize.width - PADDING_LEFT - PADDING_RIGHT;
        int yTop = PADDING_TOP;
        int yHeight = panelSize.height - PADDING_TOP - PADDING_BOTTOM;
        // Taking the smaller ratio keeps the aspect ratio and makes both axes fit.
        float scaleFactor = Math.min(
				xWidth / (xMax - xMin), yHeight / (yMax - yMin));
		// Centres the curve vertically, e.g. a height of 40 with a scaled span of 20 adds 10
		// pixels; horizontally the curve stays left-aligned.
		yTop += (int)(yHeight - (yMax - yMin) * scaleFactor) / 2;
		for (int i = 0; i <= lineCount; i ++) {
			// Adding 0.5 before the int cast rounds the non-negative offsets to the nearest pixel.
			_xPoints[i] = xLeft + (int)((_xPointsF[i] - xMin) * scaleFactor + 0.5); 
			_yPoints[i] = yTop + (int)((_yPointsF[i] - yMin) * scaleFactor + 0.5);  
        }
		
		// Draw the points and lines
		Graphics2D g2d = (Graphics2D)g;
		g2d.setRenderingHints(_renderingHints);
		// Line, dot and arrowhead share this colour, dimmed when jitter is off.
		g2d.setColor(settings.isJitterEnabled() ? LINE_COLOR : LINE_COLOR_DISABLED);
		g2d.setStroke(_strokeJitterVector);
		g2d.drawPolyline(_xPoints, _yPoints, lineCount + 1);
		// Draw the first point (this position is stationary)
        _tempEllipse.setFrame(_xPoints[0] - 4, _yPoints[0] - 4, 8.0, 8.0);
        // The 8-pixel dot centred on point 0 marks the fixed start; the arrowhead below follows
        // the last segment, from the second-to-last point to the last, and is filled only when
        // getTrianglePolygon returns true.
        g2d.fill(_tempEllipse);
        // Draw the last point (end of the vector)
        if (EditorPanel.getTrianglePolygon(_xPoints[lineCount - 1], _yPoints[lineCount - 1],
        		_xPoints[lineCount], _yPoints[lineCount], 7.0, 4.0, _tempPolygon)) {  
        	g2d.fillPolygon(_tempPolygon);        
        }
    }
    
}
