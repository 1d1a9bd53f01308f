/*
 * Renders a blurred image, or a diagnostic view, from a project snapshot. Blur objects become
 * curved blur vectors, and a Delaunay triangulation of their start points splits the picture into
 * regions: every triangle plus two extra regions per convex-hull edge. Each region is painted into
 * the target image in a colour that encodes its index, and gets a PlaneParam whose four linear
 * functions of pixel position give the end and control offsets of a quadratic Bezier curve.
 * blurImagePortion decodes each pixel's index from the painted image, evaluates the planes, walks
 * the curve with Bresenham and writes the average of the sampled source pixels over that same
 * pixel, with row bands running in parallel on a supplied ThreadPoolExecutor. Named render queues,
 * kept in a shared map, each own a controller thread that takes RenderHandle objects in arrival
 * order and executes them with the queue's own pool.
 */
package cz.quanenor.virtualrig.core;

import cz.quanenor.virtualrig.tools.Bresenham;
import cz.quanenor.virtualrig.tools.DPIImagingUtil;
import cz.quanenor.virtualrig.tools.FastRandom;
import cz.quanenor.virtualrig.tools.HdrImage;
import cz.quanenor.virtualrig.tools.ImageUtils;
import cz.quanenor.virtualrig.tools.JitterEffect;
import cz.quanenor.virtualrig.tools.Log;
import cz.quanenor.virtualrig.tools.MathUtils;
import cz.quanenor.virtualrig.tools.Utils;
import cz.quanenor.virtualrig.tools.Voronoi;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.FileImageOutputStream;

import org.w3c.dom.Element;

/**
 * Every member is static; the only shared mutable state is the _queues map, which is accessed
 * under its own lock.
 */
public final class ProjectRenderer {	

    /**
     * Region index i is painted as colour value i * COLOR_STEP and decoded by dividing by
     * COLOR_STEP, so index 3 is painted as 48 and 48 / 16 gives 3 again.
     */
    static final int COLOR_STEP = 16;
    /**
     * Low byte of every value written into the HDR region map; the region code sits in the upper
     * 24 bits, which decoding reads with >>> 8.
     */
    static final int HDR_FILL_MASK = 0x80;
    /**
     * Decodes to region code 0xffdeba / 16 = 1048043, so background pixels fall outside
     * planeParams as long as there are fewer than 1048043 regions, which render checks before
     * painting.
     */
    static final int BACKGROUND_COLOR = 0xffdeba; //very light orange      
		
	//planar equation params	
	private static class PlaneParam {
		//vector point params
		float vectorXParamA, vectorXParamB, vectorXParamC;
		/**
		 * Each A, B, C triple describes a plane value = A * x + B * y + C over pixel coordinates;
		 * the vector triples give a pixel's curve end offset in x and in y, relative to the pixel
		 * itself.
		 */
		float vectorYParamA, vectorYParamB, vectorYParamC;
		//vector middle point params
		float midXParamA, midXParamB, midXParamC;
		/**
		 * The mid triples give the offset of the curve's control point, also relative to the
		 * pixel.
		 */
		float midYParamA, midYParamB, midYParamC;
				
		/**
		 * Debug text only; the four groups are joined without a separator between them.
		 */
		@Override
		public String toString() {
			return "vxA=" + vectorXParamA + ", vxB=" + vectorXParamB + ", vxC=" + vectorXParamC +
				"vyA=" + vectorYParamA + ", vyB=" + vectorYParamB + ", vyC=" + vectorYParamC +
				"mxA=" + midXParamA + ", mxB=" + midXParamB + ", mxC=" + midXParamC +
				"myA=" + midYParamA + ", myB=" + midYParamB + ", myC=" + midYParamC;
		}
	}	
	
	/**
	 * Fits the four planes of one triangle so that each plane passes through the values at its
	 * three vertices, taken from the BlurVector stored in each point's tag. The vertex values
	 * describe the part of the vector's quadratic Bezier from parameter 0 to speedCoefficient: the
	 * end offset is the curve point at t minus the start, and the control offset is t times
	 * (middle minus start), the control point of that truncated curve. Results go into p.
	 */
	private static void computePlaneParams(Voronoi.Triangle triangle, PlaneParam p, double speedCoefficient) {
		BlurVector v1 = (BlurVector)triangle.point1.tag;
		BlurVector v2 = (BlurVector)triangle.point2.tag;
		BlurVector v3 = (BlurVector)triangle.point3.tag;
		
		double x1 = triangle.point1.x;
		double x2 = triangle.point2.x;
		double x3 = triangle.point3.x;
		double y1 = triangle.point1.y;
		double y2 = triangle.point2.y;
		double y3 = triangle.point3.y;
		
		// Planes 0 and 1 are the end offsets in x and y, planes 2 and 3 the control offsets in x
		// and y.
		int planeCount = 4;
		double t = speedCoefficient;
		double tSquare = t*t;
				
		for(int i = 0; i < planeCount; ++i)
		{
			double z1 = 0.0;
			double z2 = 0.0;
			double z3 = 0.0;
			switch(i) {
				case 0:
					// Bezier at t is (1-t)^2 start + 2(t-t^2) middle + t^2 end; the start is
					// subtracted to get an offset. Example with start x 0, middle x 10, end x 10
					// and t = 0.5: 0.25*0 + 0.5*10 + 0.25*10 - 0 = 7.5, while plane 2 for the same
					// vector gives (10 - 0) * 0.5 = 5.
					z1 = (1.0-2*t+tSquare)*v1.startX+(2*(t-tSquare))*v1.middleX+tSquare*v1.endX-v1.startX;
					z2 = (1.0-2*t+tSquare)*v2.startX+(2*(t-tSquare))*v2.middleX+tSquare*v2.endX-v2.startX;
					z3 = (1.0-2*t+tSquare)*v3.startX+(2*(t-tSquare))*v3.middleX+tSquare*v3.endX-v3.startX;
					break;
				case 1:
					z1 = (1.0-2*t+tSquare)*v1.startY+(2*(t-tSquare))*v1.middleY+tSquare*v1.endY-v1.startY;
					z2 = (1.0-2*t+tSquare)*v2.startY+(2*(t-tSquare))*v2.middleY+tSquare*v2.endY-v2.startY;
					z3 = (1.0-2*t+tSquare)*v3.startY+(2*(t-tSquare))*v3.middleY+tSquare*v3.endY-v3.startY;
					break;
				case 2:
					z1 = (v1.middleX-v1.startX)*t;
					z2 = (v2.middleX-v2.startX)*t;
					z3 = (v3.middleX-v3.startX)*t;
					break;
				case 3:
					z1 = (v1.middleY-v1.startY)*t;
					z2 = (v2.middleY-v2.startY)*t;
					z3 = (v3.middleY-v3.startY)*t;
					break;
			}				

			//calculate plane param
			double x1x2 = x1 - x2;		
			double y1y2 = y1 - y2;	
			
			double x1x3 = x1 - x3;
			double y1y3 = y1 - y3;	
			
			double z1z2 = z1 - z2;
			double z1z3 = z1 - z3;		
				
			// Cramer's rule on A(x1-x2) + B(y1-y2) = z1-z2 and A(x1-x3) + B(y1-y3) = z1-z3; D is
			// twice the signed triangle area and does not depend on i.
			double D = x1x2 * y1y3 - x1x3 * y1y2;
			
			// Near-collinear vertices give no unique plane. Because D is the same in every
			// iteration, this returns during the first one before any field of p is set; with
			// assertions enabled it fails instead.
			if(Math.abs(D) < 1.0E-5)	{
				assert false;
				return;
			}
				
			double invD = 1.0 / D;
			double Da = z1z2 * y1y3 - z1z3 * y1y2;
			double Db = x1x2 * z1z3 - x1x3 * z1z2;

			double A = Da * invD;
			double B = Db * invD;
			// C makes the plane pass exactly through vertex 1; the assert below checks all three
			// vertices.
			double C = z1 - A * x1 - B * y1;
			
			switch(i) {
				case 0:
					p.vectorXParamA = (float)A;
					p.vectorXParamB = (float)B;
					p.vectorXParamC = (float)C;
					break;
				case 1:
					p.vectorYParamA = (float)A;
					p.vectorYParamB = (float)B;
					p.vectorYParamC = (float)C;
					break;
				case 2:
					p.midXParamA = (float)A;
					p.midXParamB = (float)B;
					p.midXParamC = (float)C;
					break;
				case 3:
					p.midYParamA = (float)A;
					p.midYParamB = (float)B;
					p.midYParamC = (float)C;
					break;
			}				
				
			assert Math.abs(A * x1 + B * y1 + C - z1) + Math.abs(A * x2 + B * y2 + C - z2) + Math.abs(A * x3 + B * y3 + C - z3) <= 1.0E-5;		
		}			
	}
	
	/**
	 * Returns a point length away from p1 on the bisector of the angle at p1, on the side facing
	 * away from both p0 and p2; render uses it to fill the gap between the strips of two
	 * neighbouring hull edges. The three points must be distinct, since each unit direction
	 * divides by a segment length.
	 */
	private static Point2D.Double computeRemotePoint(Voronoi.Point p0, Voronoi.Point p1, Voronoi.Point p2, int length) {
		double a = p1.x - p0.x;
		double b = p1.y - p0.y;
		double d = Math.sqrt(a * a + b * b);
		
		double p0x = a / d;
		double p0y = b / d;
				
		a = p2.x - p1.x;
		b = p2.y - p1.y;
		d = Math.sqrt(a * a + b * b);
		
		double p1x =  a / d;
		double p1y =  b / d;
		
		// u0 - u1, with u0 the unit direction p0 to p1 and u1 the unit direction p1 to p2, is the
		// sum of the unit vectors pointing from p1 away from p0 and away from p2. Example p0
		// (0,0), p1 (10,0), p2 (10,10): u0 (1,0), u1 (0,1), difference (1,-1), so the result is p1
		// + length * (0.707, -0.707).
		a = p0x + -p1x;
		b = p0y + -p1y;		
		// When the path runs straight through p1 the difference vanishes, so a perpendicular of
		// the p0-to-p1 direction is used instead.
		if(Math.abs(a) <= 1.0E-4 && Math.abs(b) <= 1.0E-4){
			a = p0y;
			b = -p0x;
		}
		
		d = Math.sqrt(a * a + b * b);
		a /= d;
		b /= d;
		
		a = a * length;
		b = b * length;	

		Point2D.Double p = new Point2D.Double();	
		p.x = p1.x + a;
		p.y = p1.y + b;
		
		return p;
	}
		
	
	/**
	 * Returns the point length away from p0 on the line through p0 perpendicular to p0-to-p1, with
	 * clockwise choosing the side. Example p0 (0,0), p1 (1,0), length 100: clockwise gives
	 * (0,-100), otherwise (0,100). p0 and p1 must differ.
	 */
	private static Voronoi.Point computePerpendicularPoint(Voronoi.Point p0, Voronoi.Point p1, boolean clockwise, int length) {
		double a = p1.x - p0.x;
		double b = p1.y - p0.y;
		double d = Math.sqrt(a * a + b * b);
		
		a /= d;
		b /= d;
		
		a = a * length;
		b = b * length;
		
		if (clockwise) {
			return new Voronoi.Point(p0.x + b, p0.y - a);					
		} else {
			return new Voronoi.Point(p0.x - b, p0.y + a);
		}			
	}


	/**
	 * Unpacks one ARGB int into four bands at b0 in R, G, B, A order, the band order getPixels and
	 * setPixels use for the TYPE_INT_ARGB raster that render creates.
	 */
	private static void pixelToBands(int pixel, int[] bands, int b0)
	{
	    int a = pixel >>> 24;
	    int r = (pixel & 0x00ff0000) >> 16;
	    int g = (pixel & 0x0000ff00) >> 8;
	    int b = (pixel & 0x000000ff);
	    assert 0 <= a && a <= 255;
	    assert 0 <= r && r <= 255;
	    assert 0 <= g && g <= 255;
	    assert 0 <= b && b <= 255;
	    bands[b0 + 0] = r;
	    bands[b0 + 1] = g;
	    bands[b0 + 2] = b;
	    bands[b0 + 3] = a;
	}

	/**
	 * Blurs rows startY to endY inclusive. On entry the target (trgRaster, or the RGBE array of
	 * trgImageHdr) holds the painted region map; each row is read, every pixel's region code is
	 * replaced by its blurred colour, and for the raster the row is then written back, so no code
	 * is read after it has been overwritten. srcPixels holds the unmodified source as ARGB or RGBE
	 * and is only read. Several tasks run this at once on disjoint row ranges, sharing srcPixels,
	 * planeParams and the target, and each gets its own jitterEffect because it is reset and
	 * advanced per pixel.
	 */
	private static void blurImagePortion(
		int startY,
		int endY,
		int width,
		int height,		
		int curveSegmentPixels,
		int sphereMode,
		int marginBlur,
		double noiseLevel,
		boolean srcHasAlpha,
		boolean isHDR,
		int[] srcPixels,
		WritableRaster trgRaster,
		HdrImage trgImageHdr,
		PlaneParam[] planeParams,
		JitterEffect jitterEffect,
		int jitterEffectSeed,
		IRenderTracker renderTracker)
	{
		if (renderTracker != null) renderTracker.progressAdd(0.0);
		
		Bresenham bresenham = new Bresenham();	
		Point2D.Float jitterPoint = new Point2D.Float();
		HdrImage.FloatRGB hdrColor = new HdrImage.FloatRGB();
		FastRandom random = new FastRandom();
		Rectangle projectImageRect = new Rectangle(0, 0, width, height);		
		// One row of RGBA bands; it first holds the row's region map and is then overwritten pixel
		// by pixel with output colours.
		int[] bands = new int[width * 4];
		// Turns noiseLevel into a factor applied to random.rand(); the divisor is 2^32 - 1.
		float localNoiseLevel = (float)(noiseLevel / 4294967295.0);
		// Tasks together cover every row once, so reports of 16 steps on every 16th row add up to
		// about 91 units, taking render's progress from 7 to about 98.
		double progressStep = ((95.0 - 4.0) / height);
		int y0 = startY * width;
		// In HDR mode the region map is read and overwritten in place in this array, and the
		// raster is not used.
		int[] imageDataHdr = isHDR ? trgImageHdr.getImageDataRgbe() : null;
		
		for (int y = startY; y <= endY; y++)
		{
			assert y0 == y * width;
			// Loads this row's region map into bands before any of its pixels is overwritten.
			if (!isHDR) trgRaster.getPixels(0, y, width, 1, bands);
						
			// Declared per row, so a row never inherits a plane from the row above.
			PlaneParam planeParam = null;
			
			for (int x = 0; x < width; x++)
			{						
				int idx = y0 + x;				
				int b0 = x * 4;
				
				int colorCode;
				if (isHDR)
				{								
					// The HDR region code sits in the upper 24 bits: a value painted as (5 * 16)
					// << 8 | HDR_FILL_MASK shifts down to 80, which gives code 5.
					int pixel0 = imageDataHdr[idx] >>> 8; 											
					colorCode = pixel0 / COLOR_STEP;
				}
				else
				{					
					// Rebuilds the 24-bit RGB value and divides by COLOR_STEP; for example bands
					// 0, 0, 80 give code 5.
					colorCode = (bands[b0 + 0] * 256 * 256 + bands[b0 + 1] * 256 + bands[b0 + 2]) / COLOR_STEP;
				}
				
				//pixels without own plane reuse the plane of the previous pixel
				PlaneParam currentParam;
				// The background colour decodes to 1048043, which render keeps at or above
				// planeParams.length, and unused wedge slots are null; in both cases the pixel has
				// no plane of its own.
				if (colorCode >= planeParams.length || ((currentParam = planeParams[colorCode]) == null))
				{					
					// With no plane seen yet on this row, the source pixel is copied unchanged,
					// into the band buffer or straight into the HDR array.
					if (planeParam == null) 
					{
						if (isHDR)												
						{								
							imageDataHdr[idx] = srcPixels[idx];
						}
						else
						{					
							pixelToBands(srcPixels[idx], bands, b0);
						}									
						continue;
					}
					currentParam = planeParam;
				}						
				planeParam = currentParam;
				
				// Offsets of the curve end (vx, vy) and of its control point (mx, my), relative to
				// this pixel.
				float vx = planeParam.vectorXParamA * x + planeParam.vectorXParamB * y + planeParam.vectorXParamC;
				float vy = planeParam.vectorYParamA * x + planeParam.vectorYParamB * y + planeParam.vectorYParamC;
				float mx = planeParam.midXParamA * x + planeParam.midXParamB * y + planeParam.midXParamC;
				float my = planeParam.midYParamA * x + planeParam.midYParamB * y + planeParam.midYParamC;								

				// The jitter effect is given curveLen, so it gets the analytical length; otherwise
				// an upper bound is enough to choose the segment count.
				double curveLen;
				if (jitterEffect != null) {
					curveLen = MathUtils.computeQuadCurveLengthAnalytical(0.0f, 0.0f,  mx, my, vx, vy);
				} else {
					curveLen = MathUtils.computeQuadCurveLengthUpperBound(0.0f, 0.0f, mx, my, vx, vy); 
				}
				
				// The number of segments the curve is cut into is roughly curveLen /
				// curveSegmentPixels, rounded up. For example, a length of 25 with 10 pixels per
				// segment gives 2.5 + 0.99 = 3.49, so 3 segments. There is at least 1.
				int segmentCount = (int)((curveLen / curveSegmentPixels) + 0.99);
				if (segmentCount <= 0) segmentCount = 1;
				
				float invSegmentCount = 1.0f / segmentCount;
				
				// Noise moves the curve only after the segment count has been fixed from the
				// unperturbed length.
				if (localNoiseLevel != 0)
				{
					vx += random.rand() * localNoiseLevel;
					vy += random.rand() * localNoiseLevel;
					mx += random.rand() * localNoiseLevel;
					my += random.rand() * localNoiseLevel;
				}						
	
				// r1, g1, b1 and a1 hold integer sums for normal images, r1b, g1b and b1b float
				// sums for HDR, and count is the number of samples taken.
				int r1 = 0, g1 = 0, b1 = 0, a1 = 0, count = 0;
				double r1b = 0.0, g1b = 0.0, b1b = 0.0;
				
				// Sentinel meaning no pixel has been sampled yet; the HDR branch below asserts it
				// is still there when count is 0.
				int rgbOnMargin = 0xBAADF00D;
				int mX = -1;
				int mY = -1;
				
				// Curves whose four offsets are all under one pixel are not sampled, so count
				// stays 0 and the pixel keeps its source colour.
				if (Math.abs(vx) >= 1.0f || Math.abs(vy) >= 1.0f || Math.abs(mx) >= 1.0f || Math.abs(my) >= 1.0f)
				{
					float cx = x;
					float cy = y;
					float ox = x;
					float oy = x;					
					
					// xx and yy hold the integer end of the previous segment, which is where the
					// next segment's line starts.
					int xx = x;	
					int yy = y;
									
					if (jitterEffect != null) {						
						// Every pixel's curve starts the jitter effect from the same seed, which
						// render fixes once per render.
						jitterEffect.reset(jitterEffectSeed);
					}
					
					for (int segment = 0; segment < segmentCount; segment++)
					{
						// t runs over (1/segmentCount .. 1]. It is the Bezier parameter of this
						// segment's end point.
						float t = (segment + 1) * invSegmentCount;
						float tSquare = t*t;
						float startWeight = (1.0f - t) * (1.0f - t);					
						float middleWeight = 2 * (t - tSquare);
						
						ox = cx;						
						oy = cy;
								
						// Quadratic Bezier from (x, y) through (x+mx, y+my) to (x+vx, y+vy),
						// evaluated at t.
						cx = startWeight * x + middleWeight * (x + mx) + tSquare * (x + vx);
						cy = startWeight * y + middleWeight * (y + my) + tSquare * (y + vy);															
						
						// The line starts at the end of the previous segment, which for segment 0
						// is the pixel itself.
						int x1 = xx;
						int y1 = yy;
						xx = (int)cx;
						yy = (int)cy;
						
						// The jittered point replaces the end of this segment's line, while cx and
						// cy keep following the unjittered curve and ox, oy hold its previous
						// position.
						if (jitterEffect != null)
						{
							jitterEffect.compute(ox, oy, cx, cy, (float)curveLen, t, jitterPoint);
							xx = (int)jitterPoint.x;
							yy = (int)jitterPoint.y;
						}						
						
						// The plotter's y values come back premultiplied by width, which is why
						// the bounds checks compare plotRowOffset against srcPixels.length.
						bresenham.plot(x1, y1, xx, yy, width);
						
						//the first point of a following segment is the last point of the previous one
						boolean nextPlotterNeeded = segment != 0; 
						// Becomes true once any point of this segment's line has been inside the
						// image.
						boolean wasInside = false;
						do
						{										
							int plotX = bresenham.getX();
							int plotRowOffset = bresenham.getY();
							boolean isInside;				

							assert segment > 0 || nextPlotterNeeded == false || (plotX == x && plotRowOffset == y0);
							
							if (nextPlotterNeeded) {
								nextPlotterNeeded = false;								
							}
							else 
							{															
								// plotRowOffset is a row offset, so `< srcPixels.length` is the row bound.
								isInside = 0 <= plotX && plotX < width && 0 <= plotRowOffset && plotRowOffset < srcPixels.length;									
								wasInside |= isInside;															
								
								if (!isInside)
								{
									if (sphereMode == ProjectSettings.SPHERE_MODE_HORIZONTAL)
									{
										// Wraps x around for horizontally continuous images;
										// adding 8 * width keeps the operand non-negative for
										// points up to 8 widths to the left. Example width 100,
										// plotX -3: (-3 + 800) % 100 = 97.
										plotX = (plotX + 8 * width) % width;																																					
										isInside = 0 <= plotX && plotX < width && 0 <= plotRowOffset && plotRowOffset < srcPixels.length;	
									}
									if (!isInside && marginBlur == ProjectSettings.MARGIN_BLUR_MIRROR)
									{						
										// MARGIN_BLUR_MIRROR mirrors the outside point about the last
										// inside pixel (mX, mY).
										plotX = mX - (plotX - mX);
										plotRowOffset = mY - (plotRowOffset - mY);
										isInside = 0 <= plotX && plotX < width && 0 <= plotRowOffset && plotRowOffset < srcPixels.length;	
									}								
								}
								else
								{
									// Remembers the last inside pixel as the mirror centre for
									// later outside points.
									mX = plotX;
									mY = plotRowOffset;
								}
							
								if (isInside)
								{
									//the y coordinate from Bresenham is already multiplied by the width
									rgbOnMargin = srcPixels[plotX + plotRowOffset];					
								}
								else
								{
									//line has left the image or runs outside of it
									if (wasInside || (bresenham.getCount() > 10 &&
										projectImageRect.intersectsLine(x1, y1, xx, yy) == false))
									{
										// Reached when the line was inside the image and has now
										// left it, or when more than 10 points remain and the
										// segment does not cross the image rectangle at all.
										if (marginBlur == ProjectSettings.MARGIN_BLUR_LAST_PIXEL)
										{
											//repeat the last pixel for the rest of the line
											int remaining = bresenham.getCount();
											// MARGIN_BLUR_LAST_PIXEL counts every remaining plotted pixel as
											// a copy of the last sampled colour, so the edge
											// colour keeps its weight in the average.
											count += remaining;
											if (isHDR)
											{
												r1b += remaining * hdrColor.r;
												g1b += remaining * hdrColor.g;
												b1b += remaining * hdrColor.b;
											}
											else
											{
												int r, g, b;
												r = (rgbOnMargin & 0x00ff0000) >> 16;
												g = (rgbOnMargin & 0x0000ff00) >> 8;
												b = (rgbOnMargin & 0x000000ff);
												
												if (srcHasAlpha)
												{
													// Each remaining point is weighted by the margin
													// pixel's alpha, as single samples are below.
													int a = remaining * (rgbOnMargin >>> 24);
													r1 += a * r;
													g1 += a * g;
													b1 += a * b;
													a1 += a;
												}
												else
												{
													r1 += remaining * r;
													g1 += remaining * g;
													b1 += remaining * b;
													assert a1 == 1;
												}
											}
										}
										// Ends the walk of this segment's line only; later
										// segments of the same curve are still walked from xx, yy.
										break;
									}
								
									// With another margin blur, outside pixels are skipped.
									// With MARGIN_BLUR_LAST_PIXEL, the previous rgbOnMargin is counted
									// again.
									if (marginBlur != ProjectSettings.MARGIN_BLUR_LAST_PIXEL) continue;
								}
								
								// HDR samples are decoded from RGBE and averaged as floats.
								if (isHDR)
								{								
									trgImageHdr.rgbe2float(rgbOnMargin, hdrColor);
									
									r1b += hdrColor.r;
									g1b += hdrColor.g;
									b1b += hdrColor.b;							
									
									count++;										
								}
								else
								{
									int r, g, b, a;
									r = (rgbOnMargin & 0x00ff0000) >> 16;
									g = (rgbOnMargin & 0x0000ff00) >> 8;
									b = (rgbOnMargin & 0x000000ff);
									
									// Colours are weighted by alpha so that transparent samples
									// add no colour, while a1 sums the alpha values.
									if (srcHasAlpha)
									{
										a = rgbOnMargin >>> 24;
										r1 += r * a;
										g1 += g * a;
										b1 += b * a;
										a1 += a;
										
										count++;
									} else {								
										r1 += r;
										g1 += g;
										b1 += b;
										// Marks that at least one sample was taken, so the average
										// is written below instead of the source pixel being
										// copied.
										a1 = 1;
										
										count++;
									}							
								}
							}					
							
						} while (bresenham.next());
					}
				}										
			
				if (isHDR)
				{
					if (count > 0)
					{																				
						imageDataHdr[idx] = trgImageHdr.float2rgbe((float)(r1b / count), (float)(g1b / count), (float)(b1b / count));
					}
					else
					{						
						assert rgbOnMargin == 0xBAADF00D;
						// Nothing was sampled, so the source RGBE value is kept.
						imageDataHdr[idx] = srcPixels[idx];
					}
				}
				else if (a1 > 0) //if not totally transparent								
				{						
					assert count > 0;
					int r, g, b, a;
					
					// Colour is the alpha-weighted mean and alpha the plain mean. Example with two
					// samples, red 200 at alpha 255 and red 0 at alpha 0: r1 = 51000, a1 = 255, so
					// r = 200 and a = 255 / 2 = 127.
					if (srcHasAlpha)
					{
						r = r1 / a1;
						g = g1 / a1;
						b = b1 / a1;
						a = (int)(a1 / count);
					}
					else
					{
						r = r1 / count;
						g = g1 / count;
						b = b1 / count;
						a = 255;
					}
					
					assert 0 <= a && a <= 255;
					assert 0 <= r && r <= 255;
					assert 0 <= g && g <= 255;
					assert 0 <= b && b <= 255;
									
					bands[b0 + 0] = r;
					bands[b0 + 1] = g;
					bands[b0 + 2] = b;
					bands[b0 + 3] = a;
				}
				else {
					// All samples were fully transparent or none was taken, so the source pixel is
					// copied.
					pixelToBands(srcPixels[idx], bands, b0);
				}				
			}
			
			// Writes the finished row back over its region map.
			if (!isHDR) trgRaster.setPixels(0, y, width, 1, bands);			
			// Progress is reported once per 16 rows; see progressStep.
			if (renderTracker != null && y % 16 == 0) renderTracker.progressAdd(16 * progressStep);
			
			// y0 is the array offset of row y, which the assert at the top of the loop checks.
			y0 += width;
		}	
	}

	/**
	 * Unchecked exception carrying a fixed cancellation message.
	 */
	public static class RenderCancelledException extends RuntimeException
	{
		public RenderCancelledException()
		{
			super("The rendering has been cancelled by the user.");
		}
	}
	
	/**
	 * Renders one snapshot synchronously and returns the written File when renderOutputPath is
	 * given, otherwise the rendered BufferedImage or, for HDR output, the HdrImage. The steps are:
	 * validate, bring the source to the render size, generate and rescale the blur vectors,
	 * triangulate them, paint the region map and fit the planes, then draw curvature markers,
	 * leave the map as it is, or blur; finally add the overlay and save. renderTracker may be
	 * null; progress runs from 0 to 100.
	 */
	@SuppressWarnings("rawtypes")
	public static Object render(
		final Project.Snapshot snapshot,
		final String renderOutputPath,
		final ThreadPoolExecutor threadPool, //cannot be null!!
		final IRenderTracker renderTracker) throws Exception //null is allowed
	{
		if (snapshot == null) throw new NullPointerException("Parameter 'snapshot' cannot be null.");
		if (threadPool == null) throw new NullPointerException("Parameter 'executor' cannot be null.");			
	
		//read snapshot
		Set blurObjects = snapshot.blurObjects;
		BufferedImage imageNonHdr = snapshot.displayImage;
		HdrImage imageHdr =  snapshot.displayImageHdr;
		int imageWidth = snapshot.originalWidth;
		int imageHeight = snapshot.originalHeight;
		int originalDpiX = snapshot.originalDpiX;
		int originalDpiY = snapshot.originalDpiY;
		String sourceImagePath = snapshot.originalImagePath;
		
		//settings		
		ProjectSettings settings = snapshot.settings;
		final int marginBlur = settings._marginBlur;
		final int curveSegmentPixels = settings._curveSegmentPixels;		
		final double speedCoefficient = settings._speedCoefficient;
		final int sphereMode = settings._sphereMode;		
		final double noiseLevel = settings._noiseLevel;
		final double exposure = settings._hdrExposureValue;				
		int renderImageWidth = settings._renderImageWidth;
		int renderImageHeight = settings._renderImageHeight;
		int renderType = settings._renderType;				
		int renderInterpolationType = settings._renderInterpolationType;
		final int renderImageType = settings._renderImageType;		
		int renderCurvatureGridSize = settings._renderCurvatureGridSize;
		int tiffCompressionType = settings._renderTiffCompressionType;
		int jpegQuality = settings._renderJpegQuality;
		
		JitterEffect jitterEffect = null;
		// One seed per render, shared by every task and every pixel.
		final int jitterEffectSeed = (int)System.currentTimeMillis();
		if(settings._jitterEnabled)
		{
			jitterEffect = new JitterEffect();
			
			jitterEffect.lateralAmplitude = (float)settings._jitterLateralAmplitude;
			jitterEffect.lateralFrequency = (float)settings._jitterLateralFrequency;
			
			jitterEffect.longitudinalAmplitude = (float)settings._jitterLongitudinalAmplitude;
			jitterEffect.longitudinalFrequency = (float)settings._jitterLongitudinalFrequency;
			
			jitterEffect.noiseStdev = (float)settings._jitterNoiseStdev;
			jitterEffect.noiseAutoreg = (float)settings._jitterNoiseAutoreg;
		}		
		
		String resultImageFormat = ProjectSettings.imageTypeConstToName(renderImageType);
		// Canonical path of the target file; null means nothing is written and the image itself is
		// returned.
		File output = (renderOutputPath != null) ? new File(renderOutputPath).getCanonicalFile() : null; //null: the image is returned
		boolean isHdr = settings.isHighDynamicRangeRenderImageType();

		//validate parameters			
		if (imageNonHdr == null || (isHdr && imageHdr == null))
		{
			throw new VirtualRigException("No image associated with the project.");
		}
		if (imageWidth <= 0 || imageHeight <= 0)
		{
			throw new VirtualRigException("The image width and height must be at least 1 pixel.");
		}
		if (resultImageFormat == null)
		{
			throw new VirtualRigException("The output image format '" + renderImageType + "' is not valid.");
		}

		// Checked before any work, so an unwritable format fails early; HDR output is written by
		// HdrImage instead.
		if (!isHdr && ImageIO.getImageWritersByFormatName(resultImageFormat).hasNext() == false) 
		{
			throw new VirtualRigException("The image format '" + resultImageFormat + "' is not supported by the Java environment.");
		}
		
		// HDR output needs a source path that HdrImage.hasHdrImageExtension accepts.
		if (isHdr && !HdrImage.hasHdrImageExtension(sourceImagePath))
		{
			throw new VirtualRigException("HDRI render output can only be used if the source image is HDRI.");
		}
			
		if (renderTracker != null) {
			renderTracker.progressUpdate(0.0);
		}

		//resize requested?				
		
		renderImageWidth = Math.max(renderImageWidth, 1);//do not permit zero
		renderImageHeight = Math.max(renderImageHeight, 1);
		// Both sides are scaled by the same factor, which keeps the aspect ratio. With limits of L
		// by L, a request of 2L by L/2 gets scale 0.5 and becomes L by L/4; the min calls stop
		// rounding from going past a limit.
		if (renderImageWidth > ProjectSettings.MAX_RENDER_IMAGE_WIDTH || renderImageHeight > ProjectSettings.MAX_RENDER_IMAGE_HEIGHT)//limit max size
		{
			//preserve ratio
			double scale = Math.min((double)ProjectSettings.MAX_RENDER_IMAGE_WIDTH / renderImageWidth, (double)ProjectSettings.MAX_RENDER_IMAGE_HEIGHT / renderImageHeight);
			renderImageWidth = Math.min((int)(renderImageWidth * scale + 0.5), ProjectSettings.MAX_RENDER_IMAGE_WIDTH);
			renderImageHeight = Math.min((int)(renderImageHeight * scale + 0.5), ProjectSettings.MAX_RENDER_IMAGE_HEIGHT);
		}						
		
		// Only one set of these buffers is filled: the ARGB ones for normal output, the RGBE ones
		// for HDR.
		int[] imageNonHdrRead = null; //pixels of "source" image	
		int[] imageNonHdrWriteTmp = null; //write bridge
		WritableRaster imageNonHdrWriteRaster = null;
		BufferedImage imageNonHdrWrite = null; //final 
		Graphics2D imageNonHdrWriteGraphics = null;
		boolean hasAlpha = false;
		int[] imageHdrRgbe = null; //pixels of HDR "source" image
		HdrImage imageHdrWrite = null; //final for HDR
		int[] imageHdrWriteRgbe = null;
		
		// The display image is reused when it is at least the render size or at least the original
		// size; otherwise the source file is decoded again straight at the render size.
		if (!isHdr)
		{										
			//resize imageNonHDR if needed
			if ((imageNonHdr.getWidth() >= renderImageWidth &&
				imageNonHdr.getHeight() >= renderImageHeight) ||

				(imageNonHdr.getWidth() >= imageWidth &&
				imageNonHdr.getHeight() >= imageHeight))
			{
				// Scaling can also enlarge, when the display image is at least the original size
				// but smaller than the render size.
				if (imageNonHdr.getWidth() == renderImageWidth &&
					imageNonHdr.getHeight() == renderImageHeight)
				{
					//use as is
				}
				else
				{
					//reduce resolution
					imageNonHdr = ImageUtils.cloneImage(imageNonHdr,
						renderImageWidth / (double)imageNonHdr.getWidth(),
						renderImageHeight / (double)imageNonHdr.getHeight(),
						renderInterpolationType);
				}
			}
			else
			{
				/*
					If there is no image-buffer clone available for recent size
					we need to read it from the original file and create 
					clone in the desired size.
					It's slower but memory optimal.
				*/
				File file = new File(sourceImagePath);				
				if (file.exists() && !file.isDirectory())
				{
					Dimension preferredSize = new Dimension(renderImageWidth, renderImageHeight);
					int shrinkFactor = 0;
					boolean createThumbnail = false;
					
					imageNonHdr = ImageUtils.readImage(file, preferredSize, 
						shrinkFactor, renderInterpolationType, createThumbnail,
						null, (float)exposure, null);
				}
				else
				{
					throw new VirtualRigException("The source image file does not exist anymore ('" + sourceImagePath + "').");
				}
			}						
			assert imageNonHdr.getWidth() == renderImageWidth;
			assert imageNonHdr.getHeight() == renderImageHeight;
			
			if (renderTracker != null) {
				renderTracker.setSourceImage(imageNonHdr);			
				renderTracker.progressUpdate(0.5);
			}
			
			// Whole source as ARGB ints, row by row with stride renderImageWidth; the blur reads
			// it and never writes it.
			imageNonHdrRead = new int[renderImageWidth * renderImageHeight];	
			// One row of RGBA bands, used to read the region map and, in curvature mode, to copy
			// source rows.
			imageNonHdrWriteTmp = new int[renderImageWidth * 4];
				
			//copy data					
			imageNonHdr.getRGB(0, 0, renderImageWidth, renderImageHeight, imageNonHdrRead, 0, renderImageWidth);					
			
			if (renderTracker != null) {
				renderTracker.progressUpdate(1.0);
			}

			// Alpha weighting in the blur is needed only if some pixel is not fully opaque; the
			// scan stops at the first such pixel.
			for (int i = imageNonHdrRead.length - 1; i >= 0; i--) {
				if ((imageNonHdrRead[i] & 0xFF000000) != 0xFF000000) {
					hasAlpha = true;
					break;
				}		
			}	
			
			if (renderTracker != null) {
				renderTracker.progressUpdate(1.5);
			}						
			
			//allocate buffer for write data
			imageNonHdrWrite = new BufferedImage(renderImageWidth, renderImageHeight, BufferedImage.TYPE_INT_ARGB);	
			imageNonHdrWriteRaster = imageNonHdrWrite.getRaster();
			imageNonHdrWriteGraphics = imageNonHdrWrite.createGraphics();
			// Antialiasing must stay off while regions are painted, because blended edge colours
			// would decode to the codes of other regions.
			imageNonHdrWriteGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);			
		}
		else
		{											
			// Same reuse rule as for normal images; a fresh HDR read is rescaled in place.
			if ((imageHdr.getWidth() >= renderImageWidth &&
				imageHdr.getHeight() >= renderImageHeight) ||

				(imageHdr.getWidth() >= imageWidth &&
				imageHdr.getHeight() >= imageHeight))
			{
				if (imageHdr.getWidth() == renderImageWidth &&
					imageHdr.getHeight() == renderImageHeight)
				{
					//use as is
				}
				else
				{
					//reduce resolution
					imageHdr = imageHdr.clone(renderImageWidth, renderImageHeight);
				}
			}
			else
			{
				/*
					If no image-buffer clone available for recent size has
					found we need to load the image from the disk, what is
					slower but it's memory optimal.
				*/
				File file = new File(sourceImagePath);					
				if (file.exists() && !file.isDirectory())
				{
					imageHdr = HdrImage.readFromFile(sourceImagePath); //no preferred HDR size
					
					if (renderTracker != null) {
						renderTracker.progressUpdate(0.5);
					}
					
					imageHdr.rescale(renderImageWidth, renderImageHeight);//rescale original instance
				}
				else
				{
					throw new VirtualRigException("The source image file does not exist anymore ('" + sourceImagePath + "').");
				}
			}
			assert imageHdr.getWidth() == renderImageWidth;
			assert imageHdr.getHeight() == renderImageHeight;
			
			imageHdrRgbe = imageHdr.getImageDataRgbe();
			
			if (renderTracker != null) {
				renderTracker.progressUpdate(1.0);
			}
			
			//allocate buffer for write data
			imageHdrWrite = new HdrImage(renderImageWidth, renderImageHeight);
			// The output keeps the exposure of the source.
			imageHdrWrite.setExposure(imageHdr.getExposure()); //inherit exposure
			imageHdrWriteRgbe = imageHdrWrite.getImageDataRgbe();
		}																				
		
		if (renderTracker != null) {
			renderTracker.progressUpdate(2.0);
		}
			
		// Capacity is the object count times the segment count; generateVectors appends to this
		// list.
		ArrayList vectors = new ArrayList(blurObjects.size() * settings.getCurveBlurrerSegments());

		for (Object object : blurObjects) {
			((BlurObject)object).generateVectors(settings, vectors);		
		}
		
		//add sphere vectors/points
		if (sphereMode == ProjectSettings.SPHERE_MODE_HORIZONTAL)
		{
			// Each original vector gets copies one source width to the left and to the right, in
			// source pixel units because rescaling comes later, so vectors near one edge also
			// shape regions near the opposite edge. Starting from the old last index means only
			// originals are copied, tripling the count.
			for (int i = vectors.size() - 1; i >= 0; i--)
			{
				BlurVector v0 = (BlurVector)vectors.get(i);
				BlurVector v1 = v0.clone();
				BlurVector v2 = v0.clone();
				v1.move(-imageWidth, 0.0);
				v2.move(+imageWidth, 0.0);
				vectors.add(v1);
				vectors.add(v2);
			}
		}		
		
		if (renderTracker != null) {
			renderTracker.progressUpdate(2.5);
		}
		
		//rescale vector if needed		
		if (renderImageWidth != imageWidth ||
			renderImageHeight != imageHeight)
		{
			// Vectors are scaled from source to render pixel coordinates, independently in x and
			// in y.
			double fx = renderImageWidth / (double) imageWidth;
			double fy = renderImageHeight / (double) imageHeight;
			
			Iterator<BlurVector> iterator = vectors.iterator();
			while (iterator.hasNext())
			{
				BlurVector v = iterator.next();
				v.rescale(fx, fy);
			}
		}				
		
		if (renderTracker != null) {
			renderTracker.progressUpdate(3.0);
		}
		
		//setup voronoi
		Voronoi voronoi = new Voronoi();						
	
		//make voronoi points from vectors
		ArrayList points = new ArrayList(vectors.size());				
		{
			// Each point sits at a vector's start and carries the vector in its tag, which
			// computePlaneParams reads back.
			Iterator iterator = vectors.iterator();
			while (iterator.hasNext())
			{
				BlurVector vector = (BlurVector)iterator.next();
				//save vector to point tag
				points.add(new Voronoi.Point(vector.startX, vector.startY, vector));
			}
		}						
						
		//add special points for corner cases (nan voronoi)					
		switch(points.size())
		{
			// With two points a third is added so that a triangle exists: it starts off their
			// midpoint by the vector between them turned 90 degrees, and takes the mean of both
			// vectors' middle and end lengths. Example starts (0,0) and (10,0) give a third start
			// at (5,10).
			case 2:				
				{
					//add parallel 2 vectors
					Voronoi.Point p1 = (Voronoi.Point)points.get(0);
					Voronoi.Point p2 = (Voronoi.Point)points.get(1);
					BlurVector v1 = (BlurVector)p1.tag;
					BlurVector v2 = (BlurVector)p2.tag;
					
					//put average half way of the existing ones
					BlurVector v3 = new BlurVector();					
					v3.startX = (v1.startX + v2.startX) / 2 - (v2.startY - v1.startY);
					v3.startY = (v1.startY + v2.startY) / 2 + (v2.startX - v1.startX);
					
					v3.middleX = v3.startX + (v1.getMiddleLengthX() + v2.getMiddleLengthX()) / 2;
					v3.middleY = v3.startY + (v1.getMiddleLengthY() + v2.getMiddleLengthY()) / 2;
					v3.endX = v3.startX + (v1.getLengthX() + v2.getLengthX()) / 2;
					v3.endY = v3.startY + (v1.getLengthY() + v2.getLengthY()) / 2;
					
					points.add(new Voronoi.Point(v3.startX, v3.startY, v3));
				}
				break;
			
			// One point gets two companions with its own offsets, 100 pixels to the right and 100
			// pixels above and below it, forming a triangle.
			case 1:
				{
					//add parallel vectors
					Voronoi.Point p1 = (Voronoi.Point)points.get(0);
					BlurVector v = (BlurVector)p1.tag;
					double x = v.startX;
					double y = v.startY;
					
					points.add(new Voronoi.Point(x + 100, y + 100, new BlurVector(
						x + 100, y + 100, x + 100 + v.getMiddleLengthX(), y + 100 + v.getMiddleLengthY(), x + 100 + v.getLengthX(), y + 100 + v.getLengthY())));
					points.add(new Voronoi.Point(x + 100, y - 100, new BlurVector(
						x + 100, y - 100, x + 100 + v.getMiddleLengthX(), y - 100 + v.getMiddleLengthY(), x + 100 + v.getLengthX(), y - 100 + v.getLengthY())));
				}
				break;

			// With no vectors, three points at the image corners (0,0), (0,h) and (w,0), each with
			// a vector built from its own position, span a triangle.
			case 0:
				{
					//add 3 crossed vectors
					//to define Voronoi image corners						
					points.add(new Voronoi.Point(0, 0, new BlurVector(0, 0, 0, 0)));
					points.add(new Voronoi.Point(0, renderImageHeight, new BlurVector(0, renderImageHeight, 0, renderImageHeight)));
					points.add(new Voronoi.Point(renderImageWidth, 0, new BlurVector(renderImageWidth, 0, renderImageWidth, 0)));
				}
				break;									
		}
		
		//find the point most distant from the first one
		Voronoi.Point most1 = ((Voronoi.Point)points.get(0));
		Voronoi.Point most2 = ((Voronoi.Point)points.get(1));
		double maxDistSquare = MathUtils.sqr(most1.x - most2.x) + MathUtils.sqr(most1.y - most2.y);
		
		Iterator iterator = points.iterator();
		while(iterator.hasNext())
		{
			Voronoi.Point tmp = (Voronoi.Point) iterator.next();
			double distSquare = MathUtils.sqr(most1.x - tmp.x) + MathUtils.sqr(most1.y - tmp.y);
			if (distSquare > maxDistSquare)
			{
				most2 = tmp;
				maxDistSquare = distSquare;
			}
		}
		
		// The points are collinear if every cross product of (p - most1) and (p - most2) is near
		// zero, and such input would give no triangles.
		boolean allPointsOnSameLine = true;
		iterator = points.iterator();
		while (iterator.hasNext())
		{
			Voronoi.Point tmp = (Voronoi.Point)iterator.next();
			double xx1 = tmp.x - most1.x;
			double yy1 = tmp.y - most1.y;
			double xx2 = tmp.x - most2.x;
			double yy2 = tmp.y - most2.y;
			double v1 = xx1 * yy2 - yy1 * xx2;
			if(Math.abs(v1) > 1.0E-5){
				allPointsOnSameLine = false;
				break;
			}
		}
		
		if (allPointsOnSameLine)
		{
			//add remote perpendicular vectors				
			for (Object o : points.toArray())
			{
				// Iterates over a copy of the points, so added points are not visited again; each
				// point gets two extra points 100 pixels away, one on each side of the line,
				// carrying its offsets.
				Voronoi.Point most;
				// The perpendicular is taken towards most1, or towards most2 for most1 itself; a
				// point matching both is skipped.
				if (Math.abs(((Voronoi.Point)o).x - most1.x) + Math.abs(((Voronoi.Point)o).y - most1.y) > 1.0E-3)
				{
					most = most1;
				}
				else if (Math.abs(((Voronoi.Point)o).x - most2.x) + Math.abs(((Voronoi.Point)o).y - most2.y) > 1.0E-3)
				{
					most = most2;
				}
				else
				{
					continue;
				}
				
				BlurVector v = (BlurVector)((Voronoi.Point)o).tag;
				
				Voronoi.Point remoteVectorPoint = computePerpendicularPoint(
					(Voronoi.Point)o, most, true, 100);
				remoteVectorPoint.tag = new BlurVector(remoteVectorPoint.x, remoteVectorPoint.y,
					remoteVectorPoint.x + v.getMiddleLengthX(), remoteVectorPoint.y + v.getMiddleLengthY(),
					remoteVectorPoint.x + v.getLengthX(), remoteVectorPoint.y + v.getLengthY());							
				
				points.add(remoteVectorPoint);
				
				remoteVectorPoint = computePerpendicularPoint(
					(Voronoi.Point)o, most, false, 100);
				remoteVectorPoint.tag = new BlurVector(remoteVectorPoint.x, remoteVectorPoint.y,
					remoteVectorPoint.x + v.getMiddleLengthX(), remoteVectorPoint.y + v.getMiddleLengthY(),
					remoteVectorPoint.x + v.getLengthX(), remoteVectorPoint.y + v.getLengthY());												
				
				points.add(remoteVectorPoint);
			}				
		}	
				
		if (renderTracker != null) {
			renderTracker.progressUpdate(4.0);
		}
		
		voronoi.points = points;

		//calc triangulation
		Voronoi.Triangle[] triangles = voronoi.getDelaunayTriangulation();
		
		if (renderTracker != null) {
			renderTracker.progressUpdate(4.5);
		}
		
		//calc convexhull
		Voronoi.Polygon convexHull = voronoi.getConvexHull(triangles);		
		
		// Region codes must stay below the background's code 1048043 (see BACKGROUND_COLOR), or
		// background pixels would decode to a plane.
		if (triangles.length + 2 * convexHull.points.length >= 1048043)
		{
			throw new VirtualRigException("The total number of vectors is too large.");
		}			
		
		if (renderTracker != null) {
			renderTracker.progressUpdate(5.0);
		}			
		
		//fill with background color
		{
			if (isHdr)
			{
				// The background uses the same layout as a painted region: colour in the upper 24
				// bits and HDR_FILL_MASK in the low byte.
				imageHdrWrite.fill(BACKGROUND_COLOR << 8 | HDR_FILL_MASK);
			}
			else
			{
				imageNonHdrWriteGraphics.setColor(new Color(BACKGROUND_COLOR));
				imageNonHdrWriteGraphics.fillRect(0, 0, renderImageWidth, renderImageHeight);
			}
		}
		
		if (renderTracker != null) {
			renderTracker.progressUpdate(5.5);
		}
		
		// Slots 0 to triangles.length - 1 belong to triangles. Each hull edge i then owns slot
		// triangles.length + 2i for its strip and the next slot for its corner wedge, which stays
		// null when no wedge is drawn.
		PlaneParam[] planeParams = new PlaneParam[triangles.length + 2 * convexHull.points.length];
		
		//draw triangles and write plane parameters
		Polygon tempPolygon = new Polygon(new int[4], new int[4], 4);
		
		for (int i = 0; i < triangles.length; i++) {
			Voronoi.Triangle triangle = triangles[i];
	
			// Coordinates are truncated to int; where regions share an edge, the one painted later
			// wins.
			tempPolygon.npoints = 3;
			tempPolygon.xpoints[0] = (int)triangle.point1.x;
			tempPolygon.xpoints[1] = (int)triangle.point2.x;
			tempPolygon.xpoints[2] = (int)triangle.point3.x;
			tempPolygon.ypoints[0] = (int)triangle.point1.y;
			tempPolygon.ypoints[1] = (int)triangle.point2.y;
			tempPolygon.ypoints[2] = (int)triangle.point3.y;
					
			if (isHdr)
			{
				// HDR regions carry the code in the upper 24 bits with HDR_FILL_MASK in the low
				// byte, matching the background fill.
				imageHdrWrite.fillPolygon(tempPolygon, ProjectRenderer.HDR_FILL_MASK | (i * COLOR_STEP << 8));
			}
			else
			{	
				// Color(int) keeps only the low 24 bits and is opaque, so the painted value is
				// exactly i * COLOR_STEP.
				imageNonHdrWriteGraphics.setColor(new Color(i * COLOR_STEP));
				imageNonHdrWriteGraphics.fillPolygon(tempPolygon);
			}	
			
			// Slot i matches the colour just painted, which is how a pixel finds its plane.
			planeParams[i] = new PlaneParam();
			computePlaneParams(triangle, planeParams[i], speedCoefficient);
		}						
		
		if (renderTracker != null) {
			renderTracker.progressUpdate(6.0);
		}
		
		//complete triangulation on convexhull and compute plane parameters
		int hullLength = convexHull.points.length;
		// Extends the planes past the convex hull so that pixels outside all triangles still get a
		// curve. For each hull edge a-b with next vertex c, a strip reaching (width + height) * 2
		// to one side of the edge is painted, and a wedge at b fills the gap up to the next edge's
		// strip.
		for (int i = 0; i < convexHull.points.length; i++)
		{
			Voronoi.Point aVoronoiPoint = convexHull.points[(hullLength + i) % hullLength];
			Voronoi.Point bVoronoiPoint = convexHull.points[(hullLength + i + 1) % hullLength];
			Voronoi.Point cVoronoiPoint = convexHull.points[(hullLength + i + 2) % hullLength];
			BlurVector aVector = (BlurVector)aVoronoiPoint.tag;
			BlurVector bVector = (BlurVector)bVoronoiPoint.tag;
			
			// perpendicularPoint1 lies at a and perpendicularPoint2 at b, both on the same side of
			// edge a-b; for example a (0,0), b (1,0) and length L give (0,-L) and (1,-L).
			Voronoi.Point perpendicularPoint1 = computePerpendicularPoint(
				aVoronoiPoint, bVoronoiPoint, true, (renderImageHeight + renderImageWidth) * 2);
			
			Voronoi.Point perpendicularPoint2 = computePerpendicularPoint(
				bVoronoiPoint, aVoronoiPoint, false, (renderImageHeight + renderImageWidth) * 2);
						
			// Corner of the next edge's strip at b; it differs from perpendicularPoint2 only when
			// the hull turns at b.
			Voronoi.Point perpendicularPoint3 = computePerpendicularPoint(
				bVoronoiPoint, cVoronoiPoint, true, (renderImageHeight + renderImageWidth) * 2);
					
			// Gets a's offsets; perpendicularPoint1 needs no vector because it only shapes the
			// painted quad.
			perpendicularPoint2.tag = new BlurVector(perpendicularPoint2.x, perpendicularPoint2.y,
				perpendicularPoint2.x + aVector.middleX - aVector.startX, perpendicularPoint2.y + aVector.middleY - aVector.startY,
				perpendicularPoint2.x + aVector.endX - aVector.startX, perpendicularPoint2.y + aVector.endY - aVector.startY);				

			// The plane is fitted on a, b and perpendicularPoint2 but used over the whole quad a,
			// b, perpendicularPoint2, perpendicularPoint1, where it is simply extended.
			Voronoi.Triangle hullTriangle = new Voronoi.Triangle(aVoronoiPoint, bVoronoiPoint, perpendicularPoint2);					
			
			// Even slot of edge i, holding its strip.
			int triangleIndex = triangles.length + i * 2;	
			
			planeParams[triangleIndex] = new PlaneParam();
			computePlaneParams(hullTriangle, planeParams[triangleIndex], speedCoefficient);
			
			tempPolygon.npoints = 4;
			tempPolygon.xpoints[0] = (int)aVoronoiPoint.x;
			tempPolygon.ypoints[0] = (int)aVoronoiPoint.y;
			tempPolygon.xpoints[1] = (int)bVoronoiPoint.x;
			tempPolygon.ypoints[1] = (int)bVoronoiPoint.y;
			tempPolygon.xpoints[2] = (int)perpendicularPoint2.x;
			tempPolygon.ypoints[2] = (int)perpendicularPoint2.y;
			tempPolygon.xpoints[3] = (int)perpendicularPoint1.x;
			tempPolygon.ypoints[3] = (int)perpendicularPoint1.y;
			
			
			
			if (isHdr)
			{
				imageHdrWrite.fillPolygon(tempPolygon, ProjectRenderer.HDR_FILL_MASK | (triangleIndex * COLOR_STEP << 8));
			} else
			{
				imageNonHdrWriteGraphics.setColor(new Color(triangleIndex * COLOR_STEP));
				imageNonHdrWriteGraphics.fillPolygon(tempPolygon);
			}			
			
			// A wedge is drawn only when the two strips' corners at b lie more than half a pixel
			// apart, measured as |dx| + |dy|.
			if (Math.abs(perpendicularPoint2.x - perpendicularPoint3.x) + Math.abs(perpendicularPoint2.y - perpendicularPoint3.y) > 0.5)
			{
				// Wedge apex on the outer bisector at b, carrying b's offsets.
				Point2D.Double remoteVectorPoint = computeRemotePoint(aVoronoiPoint, bVoronoiPoint, cVoronoiPoint, (renderImageWidth + renderImageHeight) * 2);							
				
				Voronoi.Point remoteVectorPoint1 = new Voronoi.Point();
				remoteVectorPoint1.x = remoteVectorPoint.x;
				remoteVectorPoint1.y = remoteVectorPoint.y;
								
				remoteVectorPoint1.tag = new BlurVector(remoteVectorPoint1.x,	remoteVectorPoint1.y,
					remoteVectorPoint1.x + bVector.middleX - bVector.startX, remoteVectorPoint1.y + bVector.middleY - bVector.startY, remoteVectorPoint1.x + bVector.endX -	bVector.startX, remoteVectorPoint1.y + bVector.endY - bVector.startY);
				
				// The wedge plane is fitted on perpendicularPoint2, b and the apex, and used for
				// the quad b, perpendicularPoint3, apex, perpendicularPoint2 in the odd slot.
				hullTriangle = new Voronoi.Triangle(perpendicularPoint2, bVoronoiPoint, remoteVectorPoint1);					
				
				triangleIndex = triangles.length + i * 2 + 1;						
				
				planeParams[triangleIndex] = new PlaneParam();
				computePlaneParams(hullTriangle, planeParams[triangleIndex], speedCoefficient);
				
				tempPolygon.npoints = 4;
				tempPolygon.xpoints[0] = (int)bVoronoiPoint.x;
				tempPolygon.ypoints[0] = (int)bVoronoiPoint.y;
				tempPolygon.xpoints[1] = (int)perpendicularPoint3.x;
				tempPolygon.ypoints[1] = (int)perpendicularPoint3.y;
				tempPolygon.xpoints[2] = (int)remoteVectorPoint.x;
				tempPolygon.ypoints[2] = (int)remoteVectorPoint.y;
				tempPolygon.xpoints[3] = (int)perpendicularPoint2.x;
				tempPolygon.ypoints[3] = (int)perpendicularPoint2.y;
				
				if (isHdr)
				{
					imageHdrWrite.fillPolygon(tempPolygon, ProjectRenderer.HDR_FILL_MASK | (triangleIndex * COLOR_STEP << 8));
				}
				else
				{					
					imageNonHdrWriteGraphics.setColor(new Color(triangleIndex * COLOR_STEP));
					imageNonHdrWriteGraphics.fillPolygon(tempPolygon);
				}				
			}
		}
		
		if (renderTracker != null) {
			renderTracker.progressUpdate(7.0);
		}
		
		//start rendering: data points or blur rendering
		     
		Point2D.Float jitterPoint = new Point2D.Float(); //tmp
		
		assert (isHdr ? imageHdrRgbe : imageNonHdrRead).length == renderImageWidth * renderImageHeight;

		// Curvature mode samples the region map on a grid, puts the source picture back, then
		// draws a coloured square and the curve's polyline at each grid point. Triangulation mode
		// draws nothing more, so the output is the region map itself; any other type blurs.
		if (renderType == ProjectSettings.RENDER_TYPE_CURVATURE) //data points on background
		{		
			int w = renderImageWidth;
			int h = renderImageHeight;
												
			//grid step
			int step = Math.max(renderCurvatureGridSize, 1); 
			//create view-index	
			int[] curvatureMatchmap = new int[(w + step - 1) / step * ((h + step - 1) / step)];
			
			// curvatureMatchmap holds one region code per grid point, row by row; for w = 10 and
			// step 4 the columns 0, 4 and 8 give (10 + 3) / 4 = 3 per row.
			int k = 0;
			// gy advances by xxStep, the array offset between two grid rows.
			int xxStep = w * step;
			int gy = 0;
			
			for (int y = 0; y < h; y += step)
			{
				assert gy == y * w;
				if (!isHdr) {
					imageNonHdrWriteRaster.getPixels(0, y, w, 1, imageNonHdrWriteTmp);
				}
				
				for (int x = 0; x < w; x += step, k++)
				{
					if (isHdr)
					{
						// Same decoding as in blurImagePortion, applied at grid column x.
						curvatureMatchmap[k] = (imageHdrWriteRgbe[gy + x] >>> 8) / COLOR_STEP;
					}
					else
					{
						curvatureMatchmap[k] = (imageNonHdrWriteTmp[x * 4 + 0] * 256 * 256 + imageNonHdrWriteTmp[x * 4 + 1] * 256 + imageNonHdrWriteTmp[x * 4 + 2]) / COLOR_STEP;
					}
				}
				gy += xxStep;
			}
			
			if (renderTracker != null) {
				renderTracker.progressUpdate(12.0);
			}
						
			//backup original pixels				
			if (isHdr)
			{
				// The codes now live in the matchmap, so the source picture may overwrite the
				// region map in the output.
				assert imageHdrRgbe.length == imageHdrWriteRgbe.length;				
				System.arraycopy(imageHdrRgbe, 0, imageHdrWriteRgbe, 0, imageHdrRgbe.length);
			}
			else
			{
				// Source rows are unpacked from ARGB into RGBA bands and copied into the output
				// raster.
				int read = 0;
				for(int i = 0; i < h; i++) {
					for(int j = 0; j < w; j++) {
						int rgb = imageNonHdrRead[read++];
						imageNonHdrWriteTmp[4 * j + 0] = (rgb >> 16) & 0xFF;
						imageNonHdrWriteTmp[4 * j + 1] = (rgb >> 8) & 0xFF;
						imageNonHdrWriteTmp[4 * j + 2] = rgb & 0xFF;
						imageNonHdrWriteTmp[4 * j + 3] = rgb >>> 24;
					}				
					imageNonHdrWriteRaster.setPixels(0, i, w, 1, imageNonHdrWriteTmp);	
				}
			}
						
			if (renderTracker != null) {
				renderTracker.progressUpdate(13.0);
			}
							
			//render data points on read			
			Random r = new Random(12345L); //fixed seed			
			
			// Antialiasing is safe now, since the region map is no longer read from the image.
			if (!isHdr) {
				imageNonHdrWriteGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);				
			}
			
			// Marker half-size is at least 3 pixels and grows with wide renders; for example a
			// width of 4096 gives 4.
			int pointSize = Math.max(renderImageWidth / 1024, 3);		//point size	
			
			k = 0;
			gy = 0;
			for (int y = 0; y < h; y += step)
			{
				assert gy == y * w;
				if (renderTracker != null) {
					renderTracker.progressUpdate(7.0 + 91.0 * y / h);
				}
				
				for (int x = 0; x < w; x += step, k++)
				{
					PlaneParam planeParam = null;
										
					int curvatureMatchmapK = curvatureMatchmap[k];
					// Grid points on background or an empty slot get no marker.
					if (curvatureMatchmapK >= planeParams.length || ((planeParam = planeParams[curvatureMatchmapK]) == null)) continue;
					
					// Offsets are truncated to whole pixels here, unlike in the blur.
					int vx = (int)(planeParam.vectorXParamA * x + planeParam.vectorXParamB * y + planeParam.vectorXParamC);
					int vy = (int)(planeParam.vectorYParamA * x + planeParam.vectorYParamB * y + planeParam.vectorYParamC);
					int mx = (int)(planeParam.midXParamA * x + planeParam.midXParamB * y + planeParam.midXParamC);
					int my = (int)(planeParam.midYParamA * x + planeParam.midYParamB * y + planeParam.midYParamC);					
					
					double curveLen;
					if (jitterEffect != null) {
						curveLen = MathUtils.computeQuadCurveLengthAnalytical(0.0f, 0.0f, mx, my, vx, vy);
					} else {
						curveLen = MathUtils.computeQuadCurveLengthUpperBound(0.0f, 0.0f, mx, my, vx, vy);
					}
					
					int segmentCount = (int)((curveLen / curveSegmentPixels) + 0.99);
					if(segmentCount <= 0) segmentCount = 1;
					
					float invSegmentCount = 1.0f / segmentCount;
					
					int rgbe = 0;
					
					// Markers are 2 * pointSize wide and centred on the grid point; the stroke for
					// the non-HDR polyline is pointSize wide.
					if (isHdr)
					{
						rgbe = HdrImage.getRandomColor(r, 100, 0);
						imageHdrWrite.fillRect(x - pointSize, y - pointSize, pointSize * 2, pointSize * 2, rgbe);
					}
					else
					{						
						imageNonHdrWriteGraphics.setColor(ImageUtils.getRandomColor(r, 100, 200));
						imageNonHdrWriteGraphics.fillRect(x - pointSize, y - pointSize, pointSize * 2, pointSize * 2);
						imageNonHdrWriteGraphics.setStroke(new BasicStroke(pointSize, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
					}
					
					// The curve is drawn only if at least one offset is nonzero; the OR of the
					// four ints is zero only when all are.
					if((vx | vy | mx | my) != 0)
					{
						float cx = x;
						float cy = y;
						float ox = x;
						float oy = x;
		
						int xx = x;	
						int yy = y;
										
						if (jitterEffect != null) {
							jitterEffect.reset(jitterEffectSeed);
						}
						
						for (int segment = 0; segment < segmentCount; segment++)
						{
							float t = (segment + 1) * invSegmentCount;
							float tSquare = t * t;
							float startWeight = (1 - t) * (1 - t);					
							float middleWeight = 2 * (t - tSquare);
							
							ox = cx;						
							oy = cy;
							
							cx = startWeight * x + middleWeight * (x + mx) + tSquare * (x + vx);
							cy = startWeight * y + middleWeight * (y + my) + tSquare * (y + vy);															
							
							int x1 = xx;
							int y1 = yy;
							xx = (int)cx;
							yy = (int)cy;
							
							if (jitterEffect != null)
							{
								jitterEffect.compute(ox, oy, cx, cy, (float)curveLen, t, jitterPoint);
								xx = (int)jitterPoint.x;
								yy = (int)jitterPoint.y;
							}
									
							// The HDR line uses the marker's colour; the Graphics2D line uses the
							// colour and stroke set above.
							if (isHdr)
							{  
								imageHdrWrite.drawLine(x1, y1, xx, yy, rgbe);
							}
							else
							{
								imageNonHdrWriteGraphics.drawLine(x1, y1, xx, yy);
							}
						}
					}					
				}
				gy += xxStep;
			}
		}
		else if (renderType == ProjectSettings.RENDER_TYPE_TRIANGULATION)
		{
			//nothing is rendered
		}
		else
		{
			//blur render
			int threadCount = Math.max(renderImageHeight / Config.RENDER_TASK_LINES, 1);			
			// One task per Config.RENDER_TASK_LINES rows, but at least one, so short images still
			// get a task.
			Future tasks[] = new Future[threadCount];	
			
			final int widthFinal = renderImageWidth;
			final int heightFinal = renderImageHeight;			
			final boolean srcHasAlphaFinal = hasAlpha;
			final WritableRaster trgRasterFinal = isHdr ? null : imageNonHdrWriteRaster;
			final HdrImage trgImageHdrFinal = imageHdrWrite;
			final int[] srcPixelsFinal = isHdr ? imageHdrRgbe : imageNonHdrRead;			
						
			for (int i = 0; i < threadCount; i++)
			{ 
				// Rows are split evenly and contiguously; a height of 10 in 3 tasks gives rows
				// 0-2, 3-5 and 6-9.
				final int start = (i * renderImageHeight) / threadCount; 
				final int end = (((i + 1) * renderImageHeight) / threadCount) - 1;				
				
				// A private clone per task, because the effect is reset and advanced while a task
				// runs.
				final JitterEffect jitterEffectFinal = (jitterEffect != null) ? jitterEffect.clone() : null;
				
				// Pool threads take the priority of the thread calling render.
				final int threadPriority = Thread.currentThread().getPriority();
				
				tasks[i] = threadPool.submit(new Runnable() {		
					public void run() {
						//check thread priority and modify if needed
						Thread currentThread = Thread.currentThread();
						if (currentThread.getPriority() != threadPriority) {
							Log.write("Changing render queue executor thread priority (thread=" + currentThread + ", priority=" + threadPriority + ")");
							currentThread.setPriority(threadPriority);
						}
						
						ProjectRenderer.blurImagePortion(start, end, widthFinal, heightFinal,			
							curveSegmentPixels, sphereMode, marginBlur, noiseLevel, srcHasAlphaFinal, 
							isHdr, srcPixelsFinal, trgRasterFinal, trgImageHdrFinal, 
							planeParams, jitterEffectFinal, jitterEffectSeed, renderTracker);
					}
				});
			}
																																		
			// Waits for the tasks in submission order; the first failure cancels all of them
			// without interrupting running ones, and the exception from get is rethrown.
			for (Future task: tasks)
			{
				try
				{	
					task.get();
				}
				catch (Exception e)
				{
					//one of threads failed: everybody else abort
					for (Future task1 : tasks) {
						task1.cancel(false);
					}
					
					throw e;
				}
			}
		} 						

		if (renderTracker != null) {
			renderTracker.progressUpdate(98.0);
		}
		
		//superimpose overlay image if needed
		if (snapshot.settings._overlayImageEnabled && snapshot.settings._overlayImageAddToRender &&
			snapshot.overlayImage != null
			&& !isHdr) //overlay image not supported by HDRI rendering
		{
			if (imageNonHdrWriteGraphics == null) {
				throw new RuntimeException("Something went really wrong...");
			}
				
			int x = 0;
			int y = 0;
			int w, h;
			
			// Scale-to-fit stretches the overlay over the whole render; otherwise it keeps its
			// stored size, anchored at the top-left corner.
			if (snapshot.settings._overlayImageScaleToFit)
			{
				w = renderImageWidth;
				h = renderImageHeight;
			}
			else {
				w = snapshot.overlayImageWidth;
				h = snapshot.overlayImageHeight;
			}
	
			// The old composite is restored so that the opacity applies only to the overlay.
			Composite oldComposite = imageNonHdrWriteGraphics.getComposite();
			imageNonHdrWriteGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)snapshot.settings._overlayImageOpacity));
			imageNonHdrWriteGraphics.drawImage(snapshot.overlayImage, x, y, w, h, null);
			imageNonHdrWriteGraphics.setComposite(oldComposite);
		}		
		
		if (renderTracker != null) {
			renderTracker.progressUpdate(98.5);			
		}
		
		//ready to write file
		Object result = null;
		
		if (renderTracker != null) {
			renderTracker.progressUpdate(99.0);
		}		
			
		if (output != null)
		{
			// Missing parent folders are created; a path without a parent, or a folder that still
			// does not exist, ends in the exception below.
			File outputDir = output.getParentFile();
			if (outputDir != null && !outputDir.exists()) {
				outputDir.mkdirs();
			}
			if (outputDir != null && outputDir.exists() && outputDir.isDirectory())
			{
				try
				{
					int imageDpiX = -1;
					int imageDpiY = -1;
					// DPI follows the resize ratio, so the printed size stays the same; for
					// example 1000 pixels at 300 dpi rendered at 500 pixels gives 150 dpi. Without
					// both source values, -1 means no resolution is written.
					if (originalDpiX > 0 && originalDpiY > 0)
					{
						//set image resolution on write
						imageDpiX = (int)(0.5 + renderImageWidth * 1.0 / imageWidth * originalDpiX);
						imageDpiY = (int)(0.5 + renderImageHeight * 1.0 / imageHeight * originalDpiY);
					}
					
					if (isHdr) //HDR rendering
					{						
						// Any existing file is removed before writing.
						output.delete(); //override existing
						imageHdrWrite.saveToFile(output.getAbsolutePath());
					}
					else
					{
						//write image file
						boolean imageWriteCompleted = false;			
		
						// These formats and encodings are written from an RGB copy without an
						// alpha channel.
						if (renderImageType == ProjectSettings.IMAGE_TYPE_JPEG || 
							renderImageType == ProjectSettings.IMAGE_TYPE_BMP ||
							renderImageType == ProjectSettings.IMAGE_TYPE_GIF ||							
							(renderImageType == ProjectSettings.IMAGE_TYPE_TIFF && tiffCompressionType == ProjectSettings.TIFF_COMPRESSION_JPEG)
						)
						{
							imageNonHdrWrite = ImageUtils.convertArgbToRgb(imageNonHdrWrite);
						}
		
						if (renderImageType == ProjectSettings.IMAGE_TYPE_JPEG)
						{
							// Quality is clamped to the allowed range and passed to the writer as
							// a fraction of 1.
							int effectiveQuality = Math.min(Math.max(jpegQuality, ProjectSettings.MIN_RENDER_JPEG_QUALITY), ProjectSettings.MAX_RENDER_JPEG_QUALITY);
							
							javax.imageio.ImageWriter writer = null;
							
							Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("JPEG");																	
							if (writers.hasNext())
							{					
								writer = writers.next();
																		
								JPEGImageWriteParam param;
								param = (JPEGImageWriteParam)writer.getDefaultWriteParam();
								param.setCompressionMode(JPEGImageWriteParam.MODE_EXPLICIT);
								param.setCompressionQuality((float)(effectiveQuality / 100.0));
								param.setOptimizeHuffmanTables(true);							
								
								IIOMetadata imageMetaData = null;
																				
								try
								{																
									// Resolution goes into the JFIF APP0 node of the native JPEG
									// metadata; any failure drops the metadata and the image is
									// still written.
									if (imageDpiX > 0 && imageDpiY > 0)
									{	
										//add resolution metadata 
										imageMetaData = writer.getDefaultImageMetadata(new ImageTypeSpecifier(imageNonHdrWrite), param);

										String nativeFormat = "javax_imageio_jpeg_image_1.0";
										
										Element elmt = (Element)imageMetaData.getAsTree(nativeFormat);
										Element node = (Element) elmt.getElementsByTagName("app0JFIF").item(0);
										node.setAttribute("Xdensity", Integer.toString(imageDpiX));
										node.setAttribute("Ydensity", Integer.toString(imageDpiY));
										node.setAttribute("resUnits", "1"); // density is dots per inch									
									
										imageMetaData.mergeTree(nativeFormat, elmt);														
									}
								}
								catch(Exception e)
								{
									imageMetaData = null;								
									Log.exception("Saving DPI failed (1)... skipping it", e);
								}							
									
								output.delete(); //override existing
								
								FileImageOutputStream ios = new FileImageOutputStream(output);
								try 
								{												
									writer.setOutput(ios);
									writer.write(imageMetaData, new IIOImage(imageNonHdrWrite, null, imageMetaData), param);										 																															
									imageWriteCompleted = true;
								}
								finally {
									ios.close();
									writer.dispose();
								}						
							}										
						}
						
						// Uncompressed TIFF goes through the generic writer below. If no
						// TIFF writer exists, the labelled block is left and the write falls
						// through as well.
						if (renderImageType == ProjectSettings.IMAGE_TYPE_TIFF && tiffCompressionType != ProjectSettings.TIFF_COMPRESSION_NONE && !imageWriteCompleted)
						{
							PossibleTIFF: {
							javax.imageio.ImageWriter writer;
							
							Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("TIFF");								
							if (writers.hasNext() == false) break PossibleTIFF;														
							writer = writers.next();
						
							ImageWriteParam writeParam = writer.getDefaultWriteParam();
	
							writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
							
							//select desired compression
							writeParam.setCompressionType(ProjectSettings.tiffCompressionTypeConstToName(tiffCompressionType));							
	
							writeParam.setCompressionQuality(1f);
																	
							IIOMetadata imageMetaData = null;
							
							try
							{																													
								if (imageDpiX > 0 && imageDpiY > 0)
								{	
									imageMetaData = writer.getDefaultImageMetadata(new ImageTypeSpecifier(imageNonHdrWrite), writeParam);
									DPIImagingUtil.setDpiToMetadata(imageMetaData, imageDpiX, imageDpiY);									
								}
							}
							catch (Exception e) {
								imageMetaData = null;
								Log.exception("Saving DPI failed (2)... skipping it", e);
							}
																			
							output.delete(); //override existing
							FileImageOutputStream ios = new FileImageOutputStream(output);
							
							try
							{								
								writer.setOutput(ios);										
								writer.write(imageMetaData, new IIOImage(imageNonHdrWrite, null, imageMetaData), writeParam);																
								imageWriteCompleted = true;
							}
							finally 
							{
								ios.close();
								writer.dispose();
							}						
							} //Possible TIFF
						}
		
						// Generic path for every remaining case: a writer with DPI metadata when a
						// resolution is known, otherwise plain ImageIO.write.
						if (imageWriteCompleted == false) 
						{
							try
							{
								if (imageDpiX > 0 && imageDpiY > 0)
								{	
									//any output format
									Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(resultImageFormat);
									if (writers.hasNext())
									{
										ImageWriter writer = writers.next();
										ImageWriteParam writeParam = writer.getDefaultWriteParam();
										
										IIOMetadata imageMetaData = writer.getDefaultImageMetadata(new ImageTypeSpecifier(imageNonHdrWrite), writeParam);					
										DPIImagingUtil.setDpiToMetadata(imageMetaData, imageDpiX, imageDpiY);
									
										output.delete(); //override existing
										FileImageOutputStream ios = new FileImageOutputStream(output);								
										
										try
										{								
											writer.setOutput(ios);										
											writer.write(imageMetaData, new IIOImage(imageNonHdrWrite, null, imageMetaData), writeParam);										 																															
											imageWriteCompleted = true;
										}
										finally 
										{
											ios.close();
											writer.dispose();
										}
									}
								}
								else
								{
									//any format
									if (ImageIO.write(imageNonHdrWrite, resultImageFormat, output)) {
										imageWriteCompleted = true;
									}							
								}
							}
							catch (Exception e)
							{
								//Fallback. Try writing without metadata insertion
								Log.exception("Saving DPI failed (3)... skipping it", e);
								// Second attempt without metadata; an exception here reaches the
								// outer handler.
								if (ImageIO.write(imageNonHdrWrite, resultImageFormat, output)) {
									imageWriteCompleted = true;
								}
							}
						}
								
						// ImageIO.write returns false when no writer fits, which ends here.
						if (!imageWriteCompleted)
						{
							throw new VirtualRigException("The output image format '" + resultImageFormat + "' is not supported.");
						}
					}
				}
				catch (Throwable t)
				{
					// Every write failure, including the exception just above, is reported with
					// the target path and the original cause.
					throw new VirtualRigException("Cannot write the image to file '" + output.getAbsolutePath() + "'.", t);
				}
									
				result = output;
			}						
			else
			{
				throw new VirtualRigException("Target directory could not be created ('" + ((outputDir == null) ? "null" : outputDir.getPath()) + "')"); 
			}
		}
		else
		{
			// Without an output file the normal image is returned when it exists, otherwise the
			// HDR one.
			if (imageNonHdrWrite != null) {												
				result = imageNonHdrWrite;
			}
			else {								
				result = imageHdrWrite;
			}						
		}			
				
		if (renderTracker != null) {
			renderTracker.progressUpdate(100.0);
		}
		return result;		
	}	
			
	/**
	 * Queues by name, created on first use and never removed; every access synchronises on this
	 * map.
	 */
	private static final HashMap<String, RenderQueue> _queues = new HashMap<String, RenderQueue>(); //String-->RenderQueue

	/**
	 * State of one named queue: pending handles, the controller thread that runs them one at a
	 * time, and the pool handed to each of them.
	 */
	private static final class RenderQueue
	{
		/**
		 * Priority requested when the queue was created.
		 */
		public int threadPriority;
		/**
		 * Pending handles in FIFO order; enqueueRender appends at the tail and the controller
		 * takes from the head.
		 */
		public LinkedBlockingDeque<RenderHandle> tasks;		
		
		/**
		 * Null until first started, and replaced when found dead.
		 */
		public Thread thread;
		/**
		 * Pool of daemon threads at minimum priority, sized from the processor count.
		 */
		public ThreadPoolExecutor executor;		
	}

	/**
	 * Returns the task deque of the named queue, creating the queue and starting or restarting its
	 * controller thread as needed. It also adjusts the controller's priority and the pool size on
	 * every call with a non-negative priority, all while holding the _queues lock.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" }) 
	//threadPriority gt 0 will start a new thread wich will wait on tasks or threadpool and returned LinkedBlockingDeque will be then used as the normal tasks queue
	//threadPriority lt 0 will only check the existence of queue and if it exists ret it, otherwise null
	private static LinkedBlockingDeque prepareQueue(String queueName, int threadPriority, int numOfThreadsModifier)
	{	
		synchronized(_queues)
		{		
			RenderQueue queue = _queues.get(queueName);
			if (queue == null)
			{		
				//queue does not exist
				if (threadPriority < 0) 
				{				
					return null;
				}
				
				// All pool threads of this queue join one named thread group.
				final ThreadGroup threadGroup = new ThreadGroup("Renderer thread group " + queueName);
				
				ThreadFactory factory = new ThreadFactory() {				
					public Thread newThread(Runnable r) {
						Thread thread = new Thread(threadGroup, r);		
						thread.setDaemon(true); //does not keep the JVM alive
						thread.setPriority(Thread.MIN_PRIORITY);							
						Log.write("New rendering thread created: " + thread.toString());
						return thread;
					}
				};		                                         																			
				queue = new RenderQueue();
				queue.threadPriority = threadPriority;
				queue.tasks = new LinkedBlockingDeque();
				// The cast lets the pool be resized below; it starts with one thread.
				queue.executor = (ThreadPoolExecutor)Executors.newFixedThreadPool(1, factory); //resized below
				
				_queues.put(queueName, queue);
				Log.write("New render queue created (queueName=" + queueName + ")");
			}
			
			// Lookup only: no thread is started or changed.
			if (threadPriority < 0) return queue.tasks; //active render queue check
			
			//threadPriority gt 0 
			if (queue.thread != null && !queue.thread.isAlive())
			{
				//the queue thread should be running! restart it
				Log.write("WARNING: ProjectRenderer worked thread is not alive, restarting it.");			
				// A dead controller is dropped so that a new one is started below.
				queue.thread = null;
			}
						
			// The controller runs WorkerThread on this queue's deque and pool.
			if (queue.thread == null)
			{					
				final LinkedBlockingDeque tasks = queue.tasks;
				final ThreadPoolExecutor executor = queue.executor;						
				queue.thread = new Thread(new Runnable() {
					public void run() {
						WorkerThread(tasks, executor);
					}
				});
				queue.thread.setDaemon(true); //does not keep the JVM alive
				queue.thread.setPriority(Thread.MIN_PRIORITY);
				queue.thread.start();
				Log.write("New render queue controller thread started (queue=" + queueName + ", thread=" + queue.thread + ", priority=" + queue.threadPriority + ").");
			}
						
			//update priority				
			if (queue.thread.getPriority() != threadPriority)
			{
				Log.write("Changing render queue controller thread priority (thread=" + queue.thread + ", priority=" + threadPriority + ")");
				queue.thread.setPriority(threadPriority);
			}			
				
			final int availableProcessors = Runtime.getRuntime().availableProcessors();
			// Pool size is the processor count plus the modifier, with at least 1 thread; for 8
			// processors, -2 gives 6 and -10 gives 1.
			int numOfThreads = Math.max(availableProcessors + numOfThreadsModifier, 1);
			if (queue.executor.getCorePoolSize() != numOfThreads)
			{								
				Log.write("Resizing ThreadPoolExecutor (queueName=" + queueName + ", poolSize=" +
					queue.executor.getCorePoolSize() + 
					", availableProcessors=" + availableProcessors + 
					", numOfThreads=" + numOfThreads + ")");
								
				// ThreadPoolExecutor requires the core size never to exceed the maximum, so
				// shrinking lowers the core first and growing raises the maximum first.
				if (queue.executor.getCorePoolSize() > numOfThreads)
				{
					//decreasing number of threads
					queue.executor.setCorePoolSize(numOfThreads);				
					queue.executor.setMaximumPoolSize(numOfThreads);				
				}
				else
				{
					//increasing number of threads
					queue.executor.setMaximumPoolSize(numOfThreads);				
					queue.executor.setCorePoolSize(numOfThreads);
				}	 
			}									
											
			return queue.tasks;
		}
	}		
	
	/**
	 * Appends a render request to the named queue, creating the queue and its threads if needed,
	 * and returns the handle at once; the controller thread executes it later, after all earlier
	 * handles of the same queue.
	 */
	public static RenderHandle enqueueRender(
		String queueName,			
		Project.Snapshot snapshot,	
		String imagePath, 						
		int threadPriority,	
		int numOfThreadsModifier, //limited to minimum of 1 thread
		boolean showImageAfterFinish)		
	{
		if (queueName == null) throw new NullPointerException("Parameter 'queueName' cannot be null.");
		if (snapshot == null) throw new NullPointerException("Parameter 'snapshot' cannot be null.");				
				
		// Also updates the controller priority and the pool size of this queue.
		LinkedBlockingDeque tasks = prepareQueue(queueName, threadPriority, numOfThreadsModifier);
		RenderHandle r = new RenderHandle(queueName, snapshot, imagePath, showImageAfterFinish);
		tasks.addLast(r);		

		return r;
	}
	
	/**
	 * Removes a handle that is still waiting. The queue is looked up without being created, and
	 * false is returned if the queue or the handle is not found; a handle already taken by the
	 * controller is no longer in the deque.
	 */
	@SuppressWarnings("rawtypes")
	static boolean removeEnqueuedRender(String queueName, RenderHandle task)
	{
		LinkedBlockingDeque queue = prepareQueue(queueName, -1, 0);
		if (queue != null) {
			return queue.remove(task);
		}
		return false;		
	}
	
	/* ***
	 * Worker thread of the queue.
	 * It waits for tasks, fetches them and excutes in the order received.
	 */
	private static void WorkerThread(LinkedBlockingDeque<RenderHandle> tasks, ThreadPoolExecutor executor)
	{			
		// Loops forever, taking handles in order and executing each with the pool, and blocks
		// while the deque is empty. Every Throwable, interruption included, is logged and the loop
		// goes on, so errors never end the thread.
		while (true)
		{			
			try
			{			
				RenderHandle r = tasks.takeFirst();
				r.execute(executor);								
			}
			catch (Throwable t)
			{
				//don't let the thread die on err
				try {
					Log.exception(t);
				} catch (Throwable t1) { //do not let thread die by throws in logging
				}
			}
		}
	}
}
