package cz.quanenor.virtualrig.core;

import cz.quanenor.virtualrig.tools.FastRandom;
import cz.quanenor.virtualrig.tools.ImageUtils;
import cz.quanenor.virtualrig.tools.MathUtils;
import cz.quanenor.virtualrig.tools.Utils;

import java.awt.Color;
import java.awt.Component;

import org.w3c.dom.Element;

public final class ProjectSettings {
	/** The parent project of this ProjectSettings class. */
	final Project _project;

	/* The current project settings */
	Color _vectorColor = DEFAULT_VECTOR_COLOR;
	Color _selectionColor = DEFAULT_SELECTION_COLOR;
	Color _curveBlurrerColor = DEFAULT_CURVE_BLURRER_COLOR;
	double _speedCoefficient = DEFAULT_SPEED_COEFFICIENT;
	int _vectorCurvePrecision = DEFAULT_VECTOR_CURVE_PRECISION; // Precision for curves. Value 1 displays curves as single straight lines, higher values display more detailed curve.
	/**
	 * This is one of the SPHERE_MODE constants.
	 */
	int _sphereMode = DEFAULT_SPHERE_MODE;
	/**
	 * This is one of the MARGIN_BLUR constants.
	 */
	int _marginBlur = DEFAULT_MARGIN_BLUR;
	boolean _realtimePreview = DEFAULT_REALTIME_PREVIEW;
	double _noiseLevel = DEFAULT_NOISE_LEVEL;
	double _hdrExposureValue = DEFAULT_HDR_EXPOSURE_VALUE; // HDR exposure value, [EV] unit.
	int _curveSegmentPixels = DEFAULT_CURVE_SEGMENT_PIXELS;
	boolean _overlayImageEnabled = DEFAULT_OVERLAY_IMAGE_ENABLED; // True if the overlay image should be displayed
	boolean _overlayImageScaleToFit = DEFAULT_OVERLAY_IMAGE_SCALE_TO_FIT; // True if the overlay image should be scaled to fit the display or false if it should be displayed in original resolution
	boolean _overlayImageAddToRender = DEFAULT_OVERLAY_IMAGE_ADD_TO_RENDER; // True if the overlay image should be added to rendered images
	double _overlayImageOpacity = DEFAULT_OVERLAY_IMAGE_OPACITY; // The opacity of the overlay image, value from 0.0 to 1.0: 0.0 = completely transparent, 1.0 = completely opaque
	boolean _jitterEnabled = DEFAULT_JITTER_ENABLED; //| True if jitter is active; the following parameters are valid only when this is true
	double _jitterLateralAmplitude = DEFAULT_JITTER_LATERAL_AMPLITUDE; // |
	double _jitterLateralFrequency = DEFAULT_JITTER_LATERAL_FREQUENCY; // |
	double _jitterLongitudinalAmplitude = DEFAULT_JITTER_LONGITUDINAL_AMPLITUDE; // |
	double _jitterLongitudinalFrequency = DEFAULT_JITTER_LONGITUDINAL_FREQUENCY; // |
	double _jitterNoiseStdev = DEFAULT_JITTER_NOISE_STDEV; // |
	double _jitterNoiseAutoreg = DEFAULT_JITTER_NOISE_AUTOREG; // /
	String _renderCustomImageFilePath = null; // Custom image file on wich the rendering should be based. If null, the original image will be used.
	/**
	 * This holds one of the IMAGE_TYPE constants; an HDR or EXR value selects high-dynamic-range
	 * output.
	 */
	int _renderImageType = DEFAULT_RENDER_IMAGE_TYPE;
	int _renderImageWidth = DEFAULT_RENDER_IMAGE_WIDTH;
	int _renderImageHeight = DEFAULT_RENDER_IMAGE_HEIGHT;
	int _renderInterpolationType = DEFAULT_RENDER_INTERPOLATION_TYPE;
	int _renderJpegQuality = DEFAULT_RENDER_JPEG_QUALITY;
	int _renderTiffCompressionType = DEFAULT_RENDER_TIFF_COMPRESSION_TYPE;
	boolean _renderShowResult = DEFAULT_RENDER_SHOW_RESULT; // True if the result should be displayed in a new window after rendering
	int _renderType = DEFAULT_RENDER_TYPE; // The type of shader to render the motion blur 
	/**
	 * For example, the default of 100 gives a 100 by 100 grid of 10000 cells.
	 */
	int _renderCurvatureGridSize = DEFAULT_RENDER_CURVATURE_GRID_SIZE; // Size (square root of number of cells) of the curvature grid used for curvature render shader
	
	/* Constants */
	public static final Color DEFAULT_VECTOR_COLOR = Color.RED; // The default color of vectors when the project is created.
	public static final Color DEFAULT_CURVE_BLURRER_COLOR = new java.awt.Color(0xFF6600); // Default color of curve blurrer when it is created.
	public static final Color DEFAULT_SELECTION_COLOR = new java.awt.Color(0x9aff); // Default color of selected vectors/nodes
	
	public static final int MIN_VECTOR_CURVE_PRECISION = 1;
	public static final int MAX_VECTOR_CURVE_PRECISION = 1000;
	public static final int DEFAULT_VECTOR_CURVE_PRECISION = 15; // Default value of vectorCurvePrecision field at new project
	
	public static final int DEFAULT_CURVE_BLURRER_SEGMENTS = 30; // The default number of segments a curve blurrer consists of.
	
	public static final double MIN_SPEED_COEFFICIENT = -99.0;
	public static final double MAX_SPEED_COEFFICIENT = 99.0;
	public static final double DEFAULT_SPEED_COEFFICIENT = 0.5; // The default value of speed coefficient for new projects
	
	public static final double MIN_HDR_EXPOSURE_VALUE = -16.0;
	public static final double MAX_HDR_EXPOSURE_VALUE = 16.0;
	public static final double DEFAULT_HDR_EXPOSURE_VALUE = 0.0;
	
	public static final int SPHERE_MODE_NONE = 0;
	public static final int SPHERE_MODE_HORIZONTAL = 1;
	public static final int DEFAULT_SPHERE_MODE = SPHERE_MODE_NONE;
	
	public static final int MARGIN_BLUR_NONE = 0;
	public static final int MARGIN_BLUR_LAST_PIXEL = 1;
	public static final int MARGIN_BLUR_MIRROR = 2;
	public static final int DEFAULT_MARGIN_BLUR = MARGIN_BLUR_MIRROR;
	
	public static final boolean DEFAULT_REALTIME_PREVIEW = true;
	public static final boolean DEFAULT_HIDE_VECTORS = false;
	
	public static final double MIN_NOISE_LEVEL = 0.0;
	public static final double MAX_NOISE_LEVEL = 100.0;
	public static final double DEFAULT_NOISE_LEVEL = 0.2;
	
	public static final int MIN_CURVE_SEGMENT_PIXELS = 1;
	public static final int MAX_CURVE_SEGMENT_PIXELS = 100;
	public static final int DEFAULT_CURVE_SEGMENT_PIXELS = 10;
	
	public static final boolean DEFAULT_OVERLAY_IMAGE_ENABLED = false;
	public static final boolean DEFAULT_OVERLAY_IMAGE_SCALE_TO_FIT = true;
	public static final boolean DEFAULT_OVERLAY_IMAGE_ADD_TO_RENDER = false;
	public static final double MIN_OVERLAY_IMAGE_OPACITY = 0.0;
	public static final double MAX_OVERLAY_IMAGE_OPACITY = 1.0;
	public static final double DEFAULT_OVERLAY_IMAGE_OPACITY = 0.6;
	
	public static final boolean DEFAULT_JITTER_ENABLED = false;
	public static final double MIN_JITTER_LATERAL_AMPLITUDE = 0.0;
	public static final double MAX_JITTER_LATERAL_AMPLITUDE = 1.0;
	public static final double DEFAULT_JITTER_LATERAL_AMPLITUDE = 0.03;
	public static final double MIN_JITTER_LATERAL_FREQUENCY = 0.0;
	public static final double MAX_JITTER_LATERAL_FREQUENCY = 5.0;
	public static final double DEFAULT_JITTER_LATERAL_FREQUENCY = 1.8;
	
	public static final double MIN_JITTER_LONGITUDINAL_AMPLITUDE = 0.0;
	public static final double MAX_JITTER_LONGITUDINAL_AMPLITUDE = 1.0;
	public static final double DEFAULT_JITTER_LONGITUDINAL_AMPLITUDE = 0.03;
	public static final double MIN_JITTER_LONGITUDINAL_FREQUENCY = 0.0;
	public static final double MAX_JITTER_LONGITUDINAL_FREQUENCY = 5.0;
	public static final double DEFAULT_JITTER_LONGITUDINAL_FREQUENCY = 1.0;
	
	public static final double MIN_JITTER_NOISE_STDEV = 0.0;
	public static final double MAX_JITTER_NOISE_STDEV = 0.5;
	public static final double DEFAULT_JITTER_NOISE_STDEV = 0.1;
	
	public static final double MIN_JITTER_NOISE_AUTOREG = 0.0;
	public static final double MAX_JITTER_NOISE_AUTOREG = 1.0;
	public static final double DEFAULT_JITTER_NOISE_AUTOREG = 0.8;
	
	/** Don't forget to update imageTypeToFileExtension() and others constants in the file
	 *    when you change this list! */
	public static final int IMAGE_TYPE_JPEG = 1;
	public static final int IMAGE_TYPE_TIFF = 2;
	public static final int IMAGE_TYPE_PNG = 3;
	public static final int IMAGE_TYPE_GIF = 4;
	public static final int IMAGE_TYPE_BMP = 5;
	public static final int IMAGE_TYPE_HDRI = 6;
	public static final int IMAGE_TYPE_EXR = 7;
	public static final int MIN_RENDER_IMAGE_TYPE = IMAGE_TYPE_JPEG;
	public static final int MAX_RENDER_IMAGE_TYPE = IMAGE_TYPE_EXR;
	public static final int DEFAULT_RENDER_IMAGE_TYPE = IMAGE_TYPE_JPEG;
	
	public static final int INTERPOLATION_TYPE_BICUBIC = 1;
	public static final int INTERPOLATION_TYPE_BILINEAR = 2;
	public static final int INTERPOLATION_TYPE_NEAREST_NEIGHBOUR = 3;
	public static final int MIN_RENDER_INTERPOLATION_TYPE = INTERPOLATION_TYPE_BICUBIC;
	public static final int MAX_RENDER_INTERPOLATION_TYPE = INTERPOLATION_TYPE_NEAREST_NEIGHBOUR;
	public static final int DEFAULT_RENDER_INTERPOLATION_TYPE = INTERPOLATION_TYPE_BICUBIC;
	
	public static final int MIN_RENDER_JPEG_QUALITY = 1;
	public static final int MAX_RENDER_JPEG_QUALITY = 100;
	public static final int DEFAULT_RENDER_JPEG_QUALITY = 90;
	
	public static final int TIFF_COMPRESSION_NONE = 1;
	public static final int TIFF_COMPRESSION_JPEG = 2;
	public static final int TIFF_COMPRESSION_ZLIB = 3;
	public static final int TIFF_COMPRESSION_PACKBITS = 4;
	public static final int TIFF_COMPRESSION_DEFLATE = 5;
	public static final int MIN_RENDER_TIFF_COMPRESSION_TYPE = TIFF_COMPRESSION_NONE;
	public static final int MAX_RENDER_TIFF_COMPRESSION_TYPE = TIFF_COMPRESSION_DEFLATE;
	public static final int DEFAULT_RENDER_TIFF_COMPRESSION_TYPE = TIFF_COMPRESSION_DEFLATE;
	
	public static final int RENDER_TYPE_BLUR = 1;
	public static final int RENDER_TYPE_CURVATURE = 2;
	public static final int RENDER_TYPE_TRIANGULATION = 3;
	public static final int MIN_RENDER_TYPE = RENDER_TYPE_BLUR;
	public static final int MAX_RENDER_TYPE = RENDER_TYPE_TRIANGULATION;
	public static final int DEFAULT_RENDER_TYPE = RENDER_TYPE_BLUR;
	
	public static final boolean DEFAULT_RENDER_SHOW_RESULT = true;
	
	public static final int MIN_RENDER_IMAGE_WIDTH = 1;
	/**
	 * A maximum of 46300 on each side keeps width times height, about 2.14e9, just below
	 * Integer.MAX_VALUE, so a pixel count held in an int does not overflow.
	 */
	public static final int MAX_RENDER_IMAGE_WIDTH = 46300;
	public static final int DEFAULT_RENDER_IMAGE_WIDTH = 123;
	
	public static final int MIN_RENDER_IMAGE_HEIGHT = 1;
	public static final int MAX_RENDER_IMAGE_HEIGHT = 46300;
	public static final int DEFAULT_RENDER_IMAGE_HEIGHT = 456;
	
	public static final int MIN_RENDER_CURVATURE_GRID_SIZE = 5;
	public static final int MAX_RENDER_CURVATURE_GRID_SIZE = 1000;
	public static final int DEFAULT_RENDER_CURVATURE_GRID_SIZE = 100;
	
	/* Methods */
	ProjectSettings(Project project)
	{
		/* Constructor */
		_project = project;
	}
	
	public Color getVectorColor()
		{ return _vectorColor; }
	
	public void setVectorColor(Color vectorColor)
	{
		if (vectorColor == null)
			throw new NullPointerException("Parameter 'vectorColor' cannot be null.");
		// Setting an equal color does nothing, so the project is not marked modified and its
		// version is not bumped.
		if (!_vectorColor.equals(vectorColor))
		{
			_vectorColor = vectorColor;
			projectModified();
		}
	}
	
	public Color getSelectionColor()
		{ return _selectionColor; }
	
	public void setSelectionColor(Color selectionColor)
	{
		if (selectionColor == null)
			throw new NullPointerException("Parameter 'selectionColor' cannot be null.");
		if (!_selectionColor.equals(selectionColor))
		{
			_selectionColor = selectionColor;
			projectModified();
		}
	}
	
	public Color getCurveBlurrerColor()
		{ return _curveBlurrerColor; }
	
	public void setCurveBlurrerColor(Color curveBlurrerColor)
	{
		if (curveBlurrerColor == null)
			throw new NullPointerException("Parameter 'curveBlurrerColor' cannot be null.");
		if (!_curveBlurrerColor.equals(curveBlurrerColor))
		{
			_curveBlurrerColor = curveBlurrerColor;
			projectModified();
		}
	}
	
	public double getSpeedCoefficient()
		{ return _speedCoefficient; }
	
	public void setSpeedCoefficient(double speedCoefficient)
	{
		if (speedCoefficient < MIN_SPEED_COEFFICIENT ||
				speedCoefficient > MAX_SPEED_COEFFICIENT)
			throw new IllegalArgumentException("The speed coefficient must be a value in range " +
					MIN_SPEED_COEFFICIENT + " to " + MAX_SPEED_COEFFICIENT + ".");
		// Comparison is exact. NaN fails both range checks and then always differs from the stored
		// value, so it would be stored and reported as a change.
		if (_speedCoefficient != speedCoefficient)
		{
			_speedCoefficient = speedCoefficient;
			projectModified();
		}
	}
	
	/**
	 * This always returns the constant; the segment count has no stored field.
	 */
	public int getCurveBlurrerSegments()
		{ return DEFAULT_CURVE_BLURRER_SEGMENTS; }
	
	public int getMarginBlur()
		{ return _marginBlur; }
	
	public void setMarginBlur(int marginBlur)
	{
		// The accepted values are the three MARGIN_BLUR constants; anything else is rejected, not
		// clamped.
		if (marginBlur != MARGIN_BLUR_NONE &&
			marginBlur != MARGIN_BLUR_LAST_PIXEL &&
			marginBlur != MARGIN_BLUR_MIRROR)
			throw new IllegalArgumentException("The 'marginBlur' is not valid.");
		if (_marginBlur != marginBlur)
		{
			_marginBlur = marginBlur;
			projectModified();
		}
	}
	
	public boolean getRealtimePreview()
		{ return _realtimePreview; }
	
	public void setRealtimePreview(boolean realtimePreview)
	{
		if (_realtimePreview != realtimePreview)
		{
			_realtimePreview = realtimePreview;
			projectModified();
		}
	}
	
	public int getSphereMode()
	{
		return _sphereMode;
	}
	
	public void setSphereMode(int sphereMode)
	{
		/* Check arguments */
		if (sphereMode != SPHERE_MODE_NONE && sphereMode != SPHERE_MODE_HORIZONTAL)
			throw new IllegalArgumentException("The 'sphereMode' argument is not valid.");
		
		/* Set the value and inform the project if the value has actually changed */
		if (_sphereMode != sphereMode)
		{
			_sphereMode = sphereMode;
			projectModified();
		}
	}
	
	public double getNoiseLevel()
	{
		return _noiseLevel;
	}
	
	public void setNoiseLevel(double noiseLevel)
	{
		if (noiseLevel < MIN_NOISE_LEVEL ||
			noiseLevel > MAX_NOISE_LEVEL)
			throw new IllegalArgumentException("The 'noiseLevel' argument must be a value in range " +
					MIN_NOISE_LEVEL + " to " + MAX_NOISE_LEVEL + ".");
		if (_noiseLevel != noiseLevel)
		{
			_noiseLevel = noiseLevel;
			projectModified();	
		}	
	}
	
	/** Returns current HDR exposure value, [EV] unit.
	 * @return The value of current HDR exposure value of this project, [EV] unit. */
	public double getHdrExposureValue()
	{
		return _hdrExposureValue;
	}
	
	/** Sets current HDR exposure value, [EV] unit.
	 * @param hdrExposureValue New HDR exposure value for this project, [EV] unit.
	 * @throws IllegalArgumentException Thrown when the argument is not in allowed range.
	 * @see #getHdrExposureValue */
	public void setHdrExposureValue(double hdrExposureValue)
	{
		/* Validate argument */
		if (hdrExposureValue < MIN_HDR_EXPOSURE_VALUE ||
			hdrExposureValue > MAX_HDR_EXPOSURE_VALUE)
			throw new IllegalArgumentException("The 'hdrExposureValue' argument must be a value in range " +
					MIN_HDR_EXPOSURE_VALUE + " to " + MAX_HDR_EXPOSURE_VALUE + ".");
		
		/* Set the new exposure value if it differs from the current */
		if (_hdrExposureValue != hdrExposureValue)
		{
			// The exposure must be stored before the display image is rebuilt, because the rebuild
			// reads _hdrExposureValue.
			_hdrExposureValue = hdrExposureValue;
			
			/* If the HDR exposure value has changed, build new byte image from the HDR image and the
			 *			new exposure */
			if (_project._displayImageHdr != null)
				_project._displayImage = _project._displayImageHdr.copyToBufferedImage(
						_project._displayImage.getWidth(), _project._displayImage.getHeight(),
						_hdrExposureValue, _project._displayImage);
		
			/* Inform the project that the settings have been modified */
			projectModified();
		}
	}
	
	public int getCurveSegmentPixels()
	{
		return _curveSegmentPixels;
	}
	
	public boolean isOverlayImageEnabled()
	{
		return _overlayImageEnabled;
	}
	
	/** Enables or disables displaying of overlay image for this project.
	 * @param enabled True to enable overlay image display or false to disable overlay image
	 *			display. */
	public void setOverlayImageEnabled(boolean enabled)
	{
		if (_overlayImageEnabled != enabled)
		{
			_overlayImageEnabled = enabled;
			projectModified();
		}		
	}
	
	public boolean getOverlayImageScaleToFit()
	{
		return _overlayImageScaleToFit;
	}
	
	public void setOverlayImageScaleToFit(boolean overlayImageScaleToFit)
	{
		if (_overlayImageScaleToFit != overlayImageScaleToFit)
		{
			_overlayImageScaleToFit = overlayImageScaleToFit;
			projectModified();
		}		
	}
	
	public boolean getOverlayImageAddToRender()
	{
		return _overlayImageAddToRender;
	}
	
	public void setOverlayImageAddToRender(boolean overlayImageAddToRender)
	{
		if (_overlayImageAddToRender != overlayImageAddToRender)
		{
			_overlayImageAddToRender = overlayImageAddToRender;
			projectModified();
		}		
	}
	
	public double getOverlayImageOpacity()
	{
		return _overlayImageOpacity;
	}
	
	/** Sets transparency of the displayed overlay image.
	 * @param transparency Transparency to set, value ranging from 0.0 to 1.0.
	 * @throws IllegalArgumentException Thrown when transparency is not in allowed range. */
	public void setOverlayImageOpacity(double transparency)
	{
		/* Test if the argument is not out of bounds */
		if (transparency < MIN_OVERLAY_IMAGE_OPACITY ||
			transparency > MAX_OVERLAY_IMAGE_OPACITY)
			throw new IllegalArgumentException("The 'transparency' argument must be a value in range " +
					MIN_OVERLAY_IMAGE_OPACITY + " to " + MAX_OVERLAY_IMAGE_OPACITY + ".");
		
		/* Set the value only if it has really changed */
		if (_overlayImageOpacity != transparency)
		{
			_overlayImageOpacity = transparency;
			projectModified();
		}
	}
	
	public boolean isJitterEnabled()
	{
		return _jitterEnabled;
	}
	
	/** Enables or disables jitter for this project.
	 * @param enabled True to enable jitter or false do disable jitter. */
	public void setJitterEnabled(boolean enabled)
	{
		/* Change the parameter if it has really changed */
		if (_jitterEnabled != enabled)
		{
			_jitterEnabled = enabled;
			projectModified();
		}
	}
	
	public double getJitterLateralAmplitude()
	{
		return _jitterLateralAmplitude;
	}
	
	public void setJitterLateralAmplitude(double amplitude)
	{
		/* Test if the argument is in allrowed range */
		if (amplitude < MIN_JITTER_LATERAL_AMPLITUDE ||
			amplitude > MAX_JITTER_LATERAL_AMPLITUDE)
			throw new IllegalArgumentException("The 'amplitude' parameter must be a value in range " +
					MIN_JITTER_LATERAL_AMPLITUDE + " to " + MAX_JITTER_LATERAL_AMPLITUDE + ".");
		
		/* Set the value only if it has changed */
		if (_jitterLateralAmplitude != amplitude)
		{
			_jitterLateralAmplitude = amplitude;
			projectModified();
		}
	}
	
	public double getJitterLateralFrequency()
	{
		return _jitterLateralFrequency;
	}
	
	public void setJitterLateralFrequency(double frequency)
	{
		/* Test if the argument is in allrowed range */
		if (frequency < MIN_JITTER_LATERAL_FREQUENCY ||
			frequency > MAX_JITTER_LATERAL_FREQUENCY)
			throw new IllegalArgumentException("The 'frequency' parameter must be a value in range " +
					MIN_JITTER_LATERAL_FREQUENCY + " to " + MAX_JITTER_LATERAL_FREQUENCY + ".");
		
		/* Set the value only if it has changed */
		if (_jitterLateralFrequency != frequency)
		{
			_jitterLateralFrequency = frequency;
			projectModified();
		}
	}
	
	public double getJitterLongitudinalAmplitude()
	{
		return _jitterLongitudinalAmplitude;
	}
	
	public void setJitterLongitudinalAmplitude(double amplitude)
	{
		/* Test if the argument is in allrowed range */
		if (amplitude < MIN_JITTER_LONGITUDINAL_AMPLITUDE ||
			amplitude > MAX_JITTER_LONGITUDINAL_AMPLITUDE)
			throw new IllegalArgumentException("The 'amplitude' parameter must be a value in range " +
					MIN_JITTER_LONGITUDINAL_AMPLITUDE + " to " + MAX_JITTER_LONGITUDINAL_AMPLITUDE + ".");
		
		/* Set the value only if it has changed */
		if (_jitterLongitudinalAmplitude != amplitude)
		{
			_jitterLongitudinalAmplitude = amplitude;
			projectModified();
		}
	}
	
	public double getJitterLongitudinalFrequency()
	{
		return _jitterLongitudinalFrequency;
	}
	
	public void setJitterLongitudinalFrequency(double amplitude)
	{
		/* Test if the argument is in allrowed range */
		if (amplitude < MIN_JITTER_LONGITUDINAL_FREQUENCY ||
			amplitude > MAX_JITTER_LONGITUDINAL_FREQUENCY)
			throw new IllegalArgumentException("The 'amplitude' parameter must be a value in range " +
					MIN_JITTER_LONGITUDINAL_FREQUENCY + " to " + MAX_JITTER_LONGITUDINAL_FREQUENCY + ".");
		
		/* Set the value only if it has changed */
		if (_jitterLongitudinalFrequency != amplitude)
		{
			_jitterLongitudinalFrequency = amplitude;
			projectModified();
		}
	}
	
	public double getJitterNoiseStdev()
	{
		return _jitterNoiseStdev;
	}
	
	public void setJitterNoiseStdev(double stdev)
	{
		/* Test if the argument is in allrowed range */
		if (stdev < MIN_JITTER_NOISE_STDEV ||
			stdev > MAX_JITTER_NOISE_STDEV)
			throw new IllegalArgumentException("The 'stdev' parameter must be a value in range " +
					MIN_JITTER_NOISE_STDEV + " to " + MAX_JITTER_NOISE_STDEV + ".");
		
		/* Set the value only if it has changed */
		if (_jitterNoiseStdev != stdev)
		{
			_jitterNoiseStdev = stdev;
			projectModified();
		}
	}
	
	public double getJitterNoiseAutoreg()
	{
		return _jitterNoiseAutoreg;
	}
	
	public void setJitterNoiseAutoreg(double autoreg)
	{
		/* Test if the argument is in allrowed range */
		if (autoreg < MIN_JITTER_NOISE_AUTOREG ||
			autoreg > MAX_JITTER_NOISE_AUTOREG)
			throw new IllegalArgumentException("The 'autoreg' parameter must be a value in range " +
					MIN_JITTER_NOISE_AUTOREG + " to " + MAX_JITTER_NOISE_AUTOREG + ".");
		
		/* Set the value only if it has changed */
		if (_jitterNoiseAutoreg != autoreg)
		{
			_jitterNoiseAutoreg = autoreg;
			projectModified();
		}
	}
	
	public String getRenderCustomImageFilePath()
	{
		return _renderCustomImageFilePath;
	}
	
	public void setRenderCustomImageFilePath(String filePath)
	{
		// The comparison is null-aware, so clearing a path with null counts as a change.
		if (!Utils.stringsEqual(_renderCustomImageFilePath, filePath))
		{
			_renderCustomImageFilePath = filePath;
			projectModified();
		}
	}
	
	public int getRenderImageType()
	{
		return _renderImageType;
	}
	
	public boolean isHighDynamicRangeRenderImageType()
	{
		// Only HDRI and EXR outputs keep high dynamic range; every other type is 8-bit.
		return _renderImageType == IMAGE_TYPE_HDRI ||
			_renderImageType == IMAGE_TYPE_EXR;
	}
	
	public void setRenderImageType(int imageType)
	{
		// The check relies on the IMAGE_TYPE constants being contiguous from JPEG (1) to EXR (7);
		// a new type added outside that span would be rejected.
		if (imageType < MIN_RENDER_IMAGE_TYPE ||
			imageType > MAX_RENDER_IMAGE_TYPE)
			throw new IllegalArgumentException("The argument is out of allowed range.");
		
		if (_renderImageType != imageType)
		{
			_renderImageType = imageType;
			projectModified();
		}
	}
	
	public int getRenderImageWidth()
	{
		return _renderImageWidth;
	}
	
	public void setRenderImageWidth(int renderImageWidth)
	{
		if (renderImageWidth < MIN_RENDER_IMAGE_WIDTH ||
			renderImageWidth > MAX_RENDER_IMAGE_WIDTH)
			throw new IllegalArgumentException("The argument is out of allowed range.");
		
		if (_renderImageWidth != renderImageWidth)
		{
			_renderImageWidth = renderImageWidth;
			projectModified();
		}
	}
	
	public int getRenderImageHeight()
	{
		return _renderImageHeight;
	}
	
	public void setRenderImageHeight(int renderImageHeight)
	{
		if (renderImageHeight < MIN_RENDER_IMAGE_HEIGHT ||
			renderImageHeight > MAX_RENDER_IMAGE_HEIGHT)
			throw new IllegalArgumentException("The argument is out of allowed range.");
		
		if (_renderImageHeight != renderImageHeight)
		{
			_renderImageHeight = renderImageHeight;
			projectModified();
		}
	}
	
	public int getRenderInterpolationType()
	{
		return _renderInterpolationType;
	}
	
	public void setRenderInterpolationType(int renderInterpolationType)
	{
		if (renderInterpolationType < MIN_RENDER_INTERPOLATION_TYPE ||
			renderInterpolationType > MAX_RENDER_INTERPOLATION_TYPE)
			throw new IllegalArgumentException("The argument is out of allowed range.");
		
		if (_renderInterpolationType != renderInterpolationType)
		{
			_renderInterpolationType = renderInterpolationType;
			projectModified();
		}
	}
	
	public int getRenderJpegQuality()
	{
		return _renderJpegQuality;
	}
	
	public void setRenderJpegQuality(int renderJpegQuality)
	{
		if (renderJpegQuality < MIN_RENDER_JPEG_QUALITY ||
			renderJpegQuality > MAX_RENDER_JPEG_QUALITY)
			throw new IllegalArgumentException("The argument is out of allowed range.");
		
		if (_renderJpegQuality != renderJpegQuality)
		{
			_renderJpegQuality = renderJpegQuality;
			projectModified();
		}
	}
	
	public int getRenderTiffCompressionType()
	{
		return _renderTiffCompressionType;
	}
	
	public void setRenderTiffCompressionType(int renderTiffCompressionType)
	{
		if (renderTiffCompressionType < MIN_RENDER_TIFF_COMPRESSION_TYPE ||
			renderTiffCompressionType > MAX_RENDER_TIFF_COMPRESSION_TYPE)
			throw new IllegalArgumentException("The argument is out of allowed range.");
		
		if (_renderTiffCompressionType != renderTiffCompressionType)
		{
			_renderTiffCompressionType = renderTiffCompressionType;
			projectModified();
		}
	}
	
	public boolean getRenderShowResult()
	{
		return _renderShowResult;
	}
	
	public void setRenderShowResult(boolean renderShowResult)
	{
		if (_renderShowResult != renderShowResult)
		{
			_renderShowResult = renderShowResult;
			projectModified();
		}
	}
	
	public int getRenderType()
	{
		return _renderType;
	}
	
	public void setRenderType(int renderType)
	{
		if (renderType < MIN_RENDER_TYPE ||
			renderType > MAX_RENDER_TYPE)
			throw new IllegalArgumentException("The argument is out of allowed range.");
		
		if (_renderType != renderType)
		{
			_renderType = renderType;
			projectModified();
		}
	}
	
	public int getRenderCurvatureGridSize()
	{
		return _renderCurvatureGridSize;
	}
	
	public void setRenderCurvatureGridSize(int renderCurvatureGridSize)
	{
		if (renderCurvatureGridSize < MIN_RENDER_CURVATURE_GRID_SIZE ||
			renderCurvatureGridSize > MAX_RENDER_CURVATURE_GRID_SIZE)
			throw new IllegalArgumentException("The argument is out of allowed range.");
		
		if (_renderCurvatureGridSize != renderCurvatureGridSize)
		{
			_renderCurvatureGridSize = renderCurvatureGridSize;
			projectModified();
		}
	}
	
	/** Converts image type constant to file extension.
	 * @param imageType The image type constant.
	 * @return The corresponding file extension, lower case, including a leading dot. */
	public static String imageTypeToFileExtension(int imageType)
	{
		/* Check imageType */
		switch (imageType)
		{
		case IMAGE_TYPE_JPEG: return ".jpg";
		case IMAGE_TYPE_TIFF: return ".tif";
		case IMAGE_TYPE_PNG: return ".png";
		case IMAGE_TYPE_BMP: return ".bmp";
		case IMAGE_TYPE_GIF: return ".gif";
		case IMAGE_TYPE_HDRI: return ".hdr";
		case IMAGE_TYPE_EXR: return ".exr";
		// An unknown type gives null, not an exception, so callers must check the result.
		default: return null;
		}
	}
	
	/** Converts image type name to const.
	 * @param imageTypeName The image type name, not case-sensitive.
	 * @return The corresponding image type const.
	 * @see ProjectSettings#IMAGE_TYPE_JPEG */
	public static int imageTypeNameToConst(String imageTypeName)
	{
		/* Check parameter */
		if (imageTypeName == null)
			return 0;
		// Leading and trailing whitespace is ignored, so " tiff " maps to IMAGE_TYPE_TIFF. An
		// unknown name, null, or the empty string gives 0, which is below MIN_RENDER_IMAGE_TYPE.
		imageTypeName = imageTypeName.trim();
		
		/* Check the name */
		if (imageTypeName.equalsIgnoreCase("JPG") || imageTypeName.equalsIgnoreCase("JPEG"))
			return IMAGE_TYPE_JPEG;
		else if (imageTypeName.equalsIgnoreCase("TIF") || imageTypeName.equalsIgnoreCase("TIFF"))
			return IMAGE_TYPE_TIFF;
		else if (imageTypeName.equalsIgnoreCase("PNG"))
			return IMAGE_TYPE_PNG;
		else if (imageTypeName.equalsIgnoreCase("GIF"))
			return IMAGE_TYPE_GIF;
		else if (imageTypeName.equalsIgnoreCase("BMP"))
			return IMAGE_TYPE_BMP;
		else if (imageTypeName.equalsIgnoreCase("HDR") ||
				imageTypeName.equalsIgnoreCase("HDRI") ||
				imageTypeName.equalsIgnoreCase("PIC"))
			return IMAGE_TYPE_HDRI;
		else if (imageTypeName.equalsIgnoreCase("EXR"))
			return IMAGE_TYPE_EXR;
		else
			return 0;
	}
	
	/** Converts image type constant name to string.
	 * @param imageType The image type constant.
	 * @return The corresponding image type name, upper case, including no leading chars. */
	public static String imageTypeConstToName(int imageType)
	{
		// Only JPEG is compared with the others; a clash between two other constants would not be
		// caught. This check runs only when assertions are enabled.
		assert IMAGE_TYPE_JPEG != IMAGE_TYPE_TIFF
			&& IMAGE_TYPE_JPEG != IMAGE_TYPE_PNG
			&& IMAGE_TYPE_JPEG != IMAGE_TYPE_BMP
			&& IMAGE_TYPE_JPEG != IMAGE_TYPE_GIF
			&& IMAGE_TYPE_JPEG != IMAGE_TYPE_HDRI
			&& IMAGE_TYPE_JPEG != IMAGE_TYPE_EXR;
		
		/* Check imageType */
		switch (imageType)
		{
		case IMAGE_TYPE_JPEG: return "JPEG";
		case IMAGE_TYPE_TIFF: return "TIFF";
		case IMAGE_TYPE_PNG: return "PNG";
		case IMAGE_TYPE_BMP: return "BMP";
		case IMAGE_TYPE_GIF: return "GIF";
		case IMAGE_TYPE_HDRI: return "HDRI";
		case IMAGE_TYPE_EXR: return "EXR";
		default: return null;
		}
	}
	
	/** Converts TIFF compression type constant to string.
	 * @param compressionType The TIFF compression type constant.
	 * @return The corresponding human-readable name. */
	public static String tiffCompressionTypeConstToName(int compressionType)
	{
		assert TIFF_COMPRESSION_NONE != TIFF_COMPRESSION_JPEG
			&& TIFF_COMPRESSION_NONE != TIFF_COMPRESSION_PACKBITS
			&& TIFF_COMPRESSION_NONE != TIFF_COMPRESSION_ZLIB
			&& TIFF_COMPRESSION_NONE != TIFF_COMPRESSION_DEFLATE;
		
		/* Check compressionType */
		switch (compressionType)
		{
		case TIFF_COMPRESSION_NONE: return "None";
		case TIFF_COMPRESSION_JPEG: return "JPEG";
		case TIFF_COMPRESSION_PACKBITS: return "PackBits";
		case TIFF_COMPRESSION_ZLIB: return "ZLib";
		case TIFF_COMPRESSION_DEFLATE: return "Deflate";
		default: return null;
		}
	}
	
	/** Converts TIFF compression type name to type constant. The name is not case-sensitive.
	 * @param compressionTypeName The name of the compression type, as returned by
	 *			tiffCompressionTypeConstToName().
	 * @return The corresponding TIFF compression type or 0 on error. */
	public static int tiffCompressionTypeNameToConst(String compressionTypeName)
	{
		/* Check parameter */
		if (compressionTypeName == null)
			return 0;
		compressionTypeName = compressionTypeName.trim();
		
		if (compressionTypeName.equalsIgnoreCase("None"))
			return TIFF_COMPRESSION_NONE;
		else if (compressionTypeName.equalsIgnoreCase("JPEG"))
			return TIFF_COMPRESSION_JPEG;
		else if (compressionTypeName.equalsIgnoreCase("ZLib"))
			return TIFF_COMPRESSION_ZLIB;
		else if (compressionTypeName.equalsIgnoreCase("PackBits"))
			return TIFF_COMPRESSION_PACKBITS;
		else if (compressionTypeName.equalsIgnoreCase("Deflate"))
			return TIFF_COMPRESSION_DEFLATE;
		
		// 0 is outside MIN_RENDER_TIFF_COMPRESSION_TYPE to MAX_RENDER_TIFF_COMPRESSION_TYPE, so it
		// can serve as an error marker.
		return 0;
	}
	
	public void randomizeJitterSettings()
	{
		FastRandom rnd = new FastRandom();
		double randScale = 10.0;
		
		/* Generate new values for all jitter parameters */
		_jitterLateralAmplitude = Math.abs(rnd.randNormal(0.0, 1.0 / randScale));
		// With randScale at 10.0, the frequency draws have a standard deviation of 0.5, one tenth
		// of the 5.0 maximum.
		_jitterLateralFrequency = Math.abs(rnd.randNormal(0.0, 5.0 / randScale));
		_jitterLongitudinalAmplitude = Math.abs(rnd.randNormal(0.0, 1.0 / randScale));
		_jitterLongitudinalFrequency = Math.abs(rnd.randNormal(0.0, 5.0 / randScale));
		_jitterNoiseStdev = Math.abs(rnd.randNormal(0.0, 0.5 / randScale));
		// The autoregression coefficient is drawn uniformly over its whole allowed range, while
		// the other jitter parameters come from the absolute value of a zero-mean normal draw
		// whose spread is one tenth of each parameter's maximum.
		_jitterNoiseAutoreg = MIN_JITTER_NOISE_AUTOREG + rnd.randDouble() * (MAX_JITTER_NOISE_AUTOREG - MIN_JITTER_NOISE_AUTOREG);
		
		/* Ensure that the generated values are in their allowed ranges */
		_jitterLateralAmplitude = MathUtils.ensureBounds(_jitterLateralAmplitude, MIN_JITTER_LATERAL_AMPLITUDE, MAX_JITTER_LATERAL_AMPLITUDE);
		_jitterLateralFrequency = MathUtils.ensureBounds(_jitterLateralFrequency, MIN_JITTER_LATERAL_FREQUENCY, MAX_JITTER_LATERAL_FREQUENCY);
		_jitterLongitudinalAmplitude = MathUtils.ensureBounds(_jitterLongitudinalAmplitude, MIN_JITTER_LONGITUDINAL_AMPLITUDE, MAX_JITTER_LONGITUDINAL_AMPLITUDE);
		_jitterLongitudinalFrequency = MathUtils.ensureBounds(_jitterLongitudinalFrequency, MIN_JITTER_LONGITUDINAL_FREQUENCY, MAX_JITTER_LONGITUDINAL_FREQUENCY);
		_jitterNoiseStdev = MathUtils.ensureBounds(_jitterNoiseStdev, MIN_JITTER_NOISE_STDEV, MAX_JITTER_NOISE_STDEV);
		_jitterNoiseAutoreg = MathUtils.ensureBounds(_jitterNoiseAutoreg, MIN_JITTER_NOISE_AUTOREG, MAX_JITTER_NOISE_AUTOREG);
		
		/* Mark the project as modified */
		_project._modified = true;
		// Unlike the setters, this writes the fields directly, so projectModified() is not called;
		// the null check on _project is skipped here and a settings object without a project
		// throws on this line.
		++_project._version;
	}
	
	/**
	 * The hash changes whenever any jitter value or the enabled flag changes, but distinct
	 * settings can collide because XOR cancels equal terms; for example, swapping the lateral and
	 * longitudinal amplitudes gives the same result.
	 */
	public long getJitterSettingsHash()
	{
		/* Get long representation of all double-type values and XOR them */
		return (_jitterEnabled ? 1234 : 4321)
			^ Double.doubleToLongBits(_jitterLateralAmplitude)
			^ Double.doubleToLongBits(_jitterLateralFrequency)
			^ Double.doubleToLongBits(_jitterLongitudinalAmplitude)
			^ Double.doubleToLongBits(_jitterLongitudinalFrequency)
			^ Double.doubleToLongBits(_jitterNoiseStdev)
			^ Double.doubleToLongBits(_jitterNoiseAutoreg);
	}
	
	/* Overridden methods */
	@Override
	public String toString()
	{
		// Null colors are printed as "N/A", so this can be called before the colors have been
		// loaded.
		StringBuilder sb = new StringBuilder(1000);
		sb.append("ProjectSettings[");
		sb.append("vectorColor="); sb.append(_vectorColor == null ? "N/A" : _vectorColor.toString()); sb.append(", ");
		sb.append("selectionColor="); sb.append(_selectionColor == null ? "N/A" : _selectionColor.toString()); sb.append(", ");
		sb.append("curveBlurrerColor="); sb.append(_curveBlurrerColor == null ? "N/A" : _curveBlurrerColor.toString()); sb.append(", ");
		sb.append("speedCoefficient="); sb.append(_speedCoefficient); sb.append(", ");
		sb.append("vectorCurvePrecision="); sb.append(_vectorCurvePrecision); sb.append(", ");
		sb.append("sphereMode="); sb.append(_sphereMode); sb.append(", ");
		sb.append("marginBlur="); sb.append(_marginBlur); sb.append(", ");
		sb.append("noiseLevel="); sb.append(_noiseLevel); sb.append(", ");
		sb.append("hdrExposureValue="); sb.append(_hdrExposureValue); sb.append(", ");
		sb.append("curveSegmentPixels="); sb.append(_curveSegmentPixels); sb.append(", ");
		sb.append("jitterEnabled="); sb.append(_jitterEnabled); sb.append(", ");
		sb.append("jitterLateralAmplitude="); sb.append(_jitterLateralAmplitude); sb.append(", ");
		sb.append("jitterLateralFrequency="); sb.append(_jitterLateralFrequency); sb.append(", ");
		sb.append("jitterLongitudinalAmplitude="); sb.append(_jitterLongitudinalAmplitude); sb.append(", ");
		sb.append("jitterLongitudinalFrequency="); sb.append(_jitterLongitudinalFrequency); sb.append(", ");
		sb.append("jitterNoiseStdev="); sb.append(_jitterNoiseStdev); sb.append(", ");
		sb.append("renderImageType="); sb.append(_renderImageType); sb.append(", ");
		sb.append("renderImageWidth="); sb.append(_renderImageWidth); sb.append(", ");
		sb.append("renderImageHeight="); sb.append(_renderImageHeight); sb.append(", ");
		sb.append("renderInterpolationType="); sb.append(_renderInterpolationType); sb.append(", ");
		sb.append("renderJpegQuality="); sb.append(_renderJpegQuality); sb.append(", ");
		sb.append("renderTiffCompressionType="); sb.append(_renderTiffCompressionType); sb.append(", ");
		sb.append("renderShowResult="); sb.append(_renderShowResult); sb.append(", ");
		sb.append("renderType="); sb.append(_renderType); sb.append(", ");
		sb.append("renderCurvatureGridSize="); sb.append(_renderCurvatureGridSize);
		sb.append("]");
		return sb.toString();
	}

	/* Non-public methods */
	/** Loads project settings from the provided XML element (which reads from a project file).
	 * @param element The root element of the project.
	 * @param basePath Base absolute path for the file. All file paths in the project will be resolved against this path
	 *			and it will be used to save the paths in a relative format.
	 * @param locationComponent The top (root) Swing Component that the resulting project window will be placed to.
	 * @throws IllegalArgumentException Thrown when an argument is not valid. */
	void loadFromElement(Element element, String basePath, Component locationComponent)
	{
		/* Parse various attributes of the element */
		if (element.hasAttribute("vectorColor"))
			_vectorColor = ImageUtils.hexToColor(element.getAttribute("vectorColor")); // Let the exception be thrown on an invalid value
		else
			_vectorColor = DEFAULT_VECTOR_COLOR;
		if (element.hasAttribute("selectionColor"))
			_selectionColor = ImageUtils.hexToColor(element.getAttribute("selectionColor")); // Let the exception be thrown on an invalid value
		else
			_selectionColor = DEFAULT_SELECTION_COLOR;
		if (element.hasAttribute("curveBlurrerColor"))
			_curveBlurrerColor = ImageUtils.hexToColor(element.getAttribute("curveBlurrerColor")); // Let the exception be thrown on an invalid value
		else
			_curveBlurrerColor = DEFAULT_CURVE_BLURRER_COLOR;
		// The old attribute name wins when a file contains both names, so a file holding both is
		// read from 'vectorCoefficient'.
		if (element.hasAttribute("vectorCoefficient")) // Older name of the 'speedCoefficient' attribute
			_speedCoefficient = parseAttribute(element, "vectorCoefficient", MIN_SPEED_COEFFICIENT, MAX_SPEED_COEFFICIENT, DEFAULT_SPEED_COEFFICIENT);
		else // If the file contains neither 'vectorCoefficient' nor 'speedCoefficient' attribute,
			//   this will simply return DEFAULT_SPEED_COEFFICIENT
		{
			_speedCoefficient = parseAttribute(element, "speedCoefficient", MIN_SPEED_COEFFICIENT, MAX_SPEED_COEFFICIENT, DEFAULT_SPEED_COEFFICIENT);	
		}
		_vectorCurvePrecision = parseAttribute(element, "vectorCurvePrecision", MIN_VECTOR_CURVE_PRECISION, MAX_VECTOR_CURVE_PRECISION, DEFAULT_VECTOR_CURVE_PRECISION);
		// An absent attribute leaves the current value in place rather than resetting it to the
		// default, and a non-numeric value throws NumberFormatException.
		if (element.hasAttribute("marginBlur"))
			_marginBlur = Integer.parseInt(element.getAttribute("marginBlur"));
		// An unknown mode read from the file becomes MARGIN_BLUR_NONE, not the default
		// MARGIN_BLUR_MIRROR.
		if (_marginBlur != MARGIN_BLUR_NONE &&
			_marginBlur != MARGIN_BLUR_LAST_PIXEL &&
			_marginBlur != MARGIN_BLUR_MIRROR)
			_marginBlur = MARGIN_BLUR_NONE; // Set margin blur to none when an invalid value is found
		// Only the exact string "1" reads as true; "true" or "yes" read as false.
		if (element.hasAttribute("realtimePreview"))
			_realtimePreview = "1".equals(element.getAttribute("realtimePreview"));
		else
			_realtimePreview = DEFAULT_REALTIME_PREVIEW;
		// As with marginBlur, an absent attribute keeps the previous sphere mode and an unparsable
		// one throws.
		if (element.hasAttribute("sphereMode"))
			_sphereMode = Integer.parseInt(element.getAttribute("sphereMode"));
		if (_sphereMode != SPHERE_MODE_NONE && _sphereMode != SPHERE_MODE_HORIZONTAL)
			_sphereMode = SPHERE_MODE_NONE; // Set sphere mode to none when an invalid value is found
		if (_sphereMode != SPHERE_MODE_NONE)
		{
		}
		_noiseLevel = parseAttribute(element, "noiseLevel", MIN_NOISE_LEVEL, MAX_NOISE_LEVEL, DEFAULT_NOISE_LEVEL);
		_hdrExposureValue = parseAttribute(element, "hdrExposureValue", MIN_HDR_EXPOSURE_VALUE, MAX_HDR_EXPOSURE_VALUE, DEFAULT_HDR_EXPOSURE_VALUE);
		_curveSegmentPixels = parseAttribute(element, "curveSegmentPixels", MIN_CURVE_SEGMENT_PIXELS, MAX_CURVE_SEGMENT_PIXELS, DEFAULT_CURVE_SEGMENT_PIXELS);
		_overlayImageEnabled = parseAttribute(element, "overlayImageEnabled", DEFAULT_OVERLAY_IMAGE_ENABLED); // This setting is stored in the XML regardless of whether an overlay image is present
		_overlayImageScaleToFit = parseAttribute(element, "overlayImageScaleToFit", DEFAULT_OVERLAY_IMAGE_SCALE_TO_FIT);
		_overlayImageAddToRender = parseAttribute(element, "overlayImageAddToRender", DEFAULT_OVERLAY_IMAGE_ADD_TO_RENDER);
		_overlayImageOpacity = parseAttribute(element, "overlayImageOpacity", MIN_OVERLAY_IMAGE_OPACITY, MAX_OVERLAY_IMAGE_OPACITY, DEFAULT_OVERLAY_IMAGE_OPACITY);
		_jitterEnabled = parseAttribute(element, "jitterEnabled", DEFAULT_JITTER_ENABLED);
		_jitterLateralAmplitude = parseAttribute(element, "jitterLateralAmplitude", MIN_JITTER_LATERAL_AMPLITUDE, MAX_JITTER_LATERAL_AMPLITUDE, DEFAULT_JITTER_LATERAL_AMPLITUDE);
		_jitterLateralFrequency = parseAttribute(element, "jitterLateralFrequency", MIN_JITTER_LATERAL_FREQUENCY, MAX_JITTER_LATERAL_FREQUENCY, DEFAULT_JITTER_LATERAL_FREQUENCY);
		_jitterLongitudinalAmplitude = parseAttribute(element, "jitterLongitudinalAmplitude", MIN_JITTER_LONGITUDINAL_AMPLITUDE, MAX_JITTER_LONGITUDINAL_AMPLITUDE, DEFAULT_JITTER_LONGITUDINAL_AMPLITUDE);
		_jitterLongitudinalFrequency = parseAttribute(element, "jitterLongitudinalFrequency", MIN_JITTER_LONGITUDINAL_FREQUENCY, MAX_JITTER_LONGITUDINAL_FREQUENCY, DEFAULT_JITTER_LONGITUDINAL_FREQUENCY);
		_jitterNoiseStdev = parseAttribute(element, "jitterNoiseStdev", MIN_JITTER_NOISE_STDEV, MAX_JITTER_NOISE_STDEV, DEFAULT_JITTER_NOISE_STDEV);
		_jitterNoiseAutoreg = parseAttribute(element, "jitterNoiseAutoreg", MIN_JITTER_NOISE_AUTOREG, MAX_JITTER_NOISE_AUTOREG, DEFAULT_JITTER_NOISE_AUTOREG);
		
		// When the attribute is absent, the previous path is kept rather than reset to null.
		if (element.hasAttribute("renderCustomImageFilePath"))
		{
			// The stored path is relative to the folder of the project file basePath, so it is
			// combined back into an absolute path here, which saveToElement reverses with
			// getRelativePath.
			_renderCustomImageFilePath = Utils.combinePath(new java.io.File(basePath).getParent(), element.getAttribute("renderCustomImageFilePath"));
			_renderCustomImageFilePath = Utils.normalizeFilePath(_renderCustomImageFilePath); // Normalize-back the path
		}
		_renderImageType = parseAttribute(element, "renderImageType", MIN_RENDER_IMAGE_TYPE, MAX_RENDER_IMAGE_TYPE, DEFAULT_RENDER_IMAGE_TYPE);
		_renderImageWidth = parseAttribute(element, "renderImageWidth", MIN_RENDER_IMAGE_WIDTH, MAX_RENDER_IMAGE_WIDTH, DEFAULT_RENDER_IMAGE_WIDTH);
		_renderImageHeight = parseAttribute(element, "renderImageHeight", MIN_RENDER_IMAGE_HEIGHT, MAX_RENDER_IMAGE_HEIGHT, DEFAULT_RENDER_IMAGE_HEIGHT);
		_renderInterpolationType = parseAttribute(element, "renderInterpolationType", MIN_RENDER_INTERPOLATION_TYPE, MAX_RENDER_INTERPOLATION_TYPE, DEFAULT_RENDER_INTERPOLATION_TYPE);
		_renderJpegQuality = parseAttribute(element, "renderJpegQuality", MIN_RENDER_JPEG_QUALITY, MAX_RENDER_JPEG_QUALITY, DEFAULT_RENDER_JPEG_QUALITY);
		_renderTiffCompressionType = parseAttribute(element, "renderTiffCompressionType", MIN_RENDER_TIFF_COMPRESSION_TYPE, MAX_RENDER_TIFF_COMPRESSION_TYPE, DEFAULT_RENDER_TIFF_COMPRESSION_TYPE);
		if (element.hasAttribute("renderShowResult"))
			_renderShowResult = "1".equals(element.getAttribute("renderShowResult"));
		else
			_renderShowResult = DEFAULT_RENDER_SHOW_RESULT;
		_renderType = parseAttribute(element, "renderType", MIN_RENDER_TYPE, MAX_RENDER_TYPE, DEFAULT_RENDER_TYPE);
		_renderCurvatureGridSize = parseAttribute(element, "renderCurvatureGridSize", MIN_RENDER_CURVATURE_GRID_SIZE, MAX_RENDER_CURVATURE_GRID_SIZE, DEFAULT_RENDER_CURVATURE_GRID_SIZE);
	}
	
	/**
	 * Out-of-range values in a file are clamped rather than rejected, unlike the setters, which
	 * throw; an attribute that cannot be parsed still throws NumberFormatException.
	 */
	private double parseAttribute(Element element, String name, double min, double max, double def)
	{
		// The bounds must describe a non-empty range that contains the default; this is checked
		// only when assertions are enabled.
		assert min < max && min <= def && def <= max;
		if (element.hasAttribute(name))
			return MathUtils.ensureBounds(Double.parseDouble(element.getAttribute(name)), min, max);
		else
			return def;
	}
	
	private float parseAttribute(Element element, String name, float min, float max, float def)
	{
		assert min < max && min <= def && def <= max;
		if (element.hasAttribute(name))
			return MathUtils.ensureBounds(Float.parseFloat(element.getAttribute(name)), min, max);
		else
			return def;
	}
	
	private int parseAttribute(Element element, String name, int min, int max, int def)
	{
		assert min < max && min <= def && def <= max;
		if (element.hasAttribute(name))
			return MathUtils.ensureBounds(Integer.parseInt(element.getAttribute(name)), min, max);
		else
			return def;
	}
	
	/**
	 * Any stored value other than "1", including an empty string, is read as false.
	 */
	private boolean parseAttribute(Element element, String name, boolean def)
	{
		if (element.hasAttribute(name))
			return "1".equals(element.getAttribute(name));
		else
			return def;
	}
	
	/** Saves project settings to the provided XML element.
	 * @param element The XML element, the data belong to.
	 * @param basePath Base absolute path for the file. All file paths in the project will be resolved against this path
	 *			and it will be used to save the paths in a relative format. */
	void saveToElement(Element element, String basePath)
	{
		/* Set data into the XML element */
		element.setAttribute("vectorColor", ImageUtils.colorToHex(_vectorColor));
		element.setAttribute("selectionColor", ImageUtils.colorToHex(_selectionColor));
		element.setAttribute("curveBlurrerColor", ImageUtils.colorToHex(_curveBlurrerColor));
		element.setAttribute("speedCoefficient", Double.toString(_speedCoefficient));
		element.setAttribute("vectorCurvePrecision", Integer.toString(_vectorCurvePrecision));
		element.setAttribute("marginBlur", Integer.toString(_marginBlur));
		// Booleans are written as "1" or "0" to match the exact "1" test used when loading.
		element.setAttribute("realtimePreview", _realtimePreview ? "1" : "0");
		element.setAttribute("sphereMode", Integer.toString(_sphereMode));
		element.setAttribute("noiseLevel", Double.toString(_noiseLevel));
		element.setAttribute("hdrExposureValue", Double.toString(_hdrExposureValue));
		element.setAttribute("overlayImageEnabled", _overlayImageEnabled ? "1" : "0");
		element.setAttribute("overlayImageScaleToFit", _overlayImageScaleToFit ? "1" : "0");
		element.setAttribute("overlayImageAddToRender", _overlayImageAddToRender ? "1" : "0");
		element.setAttribute("overlayImageOpacity", Double.toString(_overlayImageOpacity));
		element.setAttribute("curveSegmentPixels", Integer.toString(_curveSegmentPixels));
		element.setAttribute("jitterEnabled", _jitterEnabled ? "1" : "0");
		element.setAttribute("jitterLateralAmplitude", Double.toString(_jitterLateralAmplitude));
		element.setAttribute("jitterLateralFrequency", Double.toString(_jitterLateralFrequency));
		element.setAttribute("jitterLongitudinalAmplitude", Double.toString(_jitterLongitudinalAmplitude));
		element.setAttribute("jitterLongitudinalFrequency", Double.toString(_jitterLongitudinalFrequency));
		element.setAttribute("jitterNoiseStdev", Double.toString(_jitterNoiseStdev));
		element.setAttribute("jitterNoiseAutoreg", Double.toString(_jitterNoiseAutoreg));
		// A null or empty path writes no attribute, so loading falls back to the value already
		// held.
		if (!Utils.isEmpty(_renderCustomImageFilePath))
			element.setAttribute("renderCustomImageFilePath", Utils.getRelativePath(basePath, _renderCustomImageFilePath));
		element.setAttribute("renderImageType", Integer.toString(_renderImageType));
		element.setAttribute("renderImageWidth", Integer.toString(_renderImageWidth));
		element.setAttribute("renderImageHeight", Integer.toString(_renderImageHeight));
		element.setAttribute("renderInterpolationType", Integer.toString(_renderInterpolationType));
		element.setAttribute("renderJpegQuality", Integer.toString(_renderJpegQuality));
		element.setAttribute("renderTiffCompressionType", Integer.toString(_renderTiffCompressionType));
		element.setAttribute("renderShowResult", _renderShowResult ? "1" : "0");
		element.setAttribute("renderType", Integer.toString(_renderType));
		element.setAttribute("renderCurvatureGridSize", Integer.toString(_renderCurvatureGridSize));
	}

	/**
	 * Colors and the path string are shared, not copied; projectModified() is not called on the
	 * target and its owning project is left unchanged.
	 */
	void copyTo(ProjectSettings other)
	{
		if (other == null)
			throw new NullPointerException("other");
		
		other._vectorColor = _vectorColor;
		other._selectionColor = _selectionColor;
		other._curveBlurrerColor = _curveBlurrerColor;
		other._speedCoefficient = _speedCoefficient;
		other._vectorCurvePrecision = _vectorCurvePrecision;
		other._sphereMode = _sphereMode;
		other._marginBlur = _marginBlur;
		other._realtimePreview = _realtimePreview;
		other._noiseLevel = _noiseLevel;
		other._hdrExposureValue = _hdrExposureValue;
		other._curveSegmentPixels = _curveSegmentPixels;
		other._overlayImageEnabled = _overlayImageEnabled;
		other._overlayImageScaleToFit = _overlayImageScaleToFit;
		other._overlayImageAddToRender = _overlayImageAddToRender;
		other._overlayImageOpacity = _overlayImageOpacity;
		other._jitterEnabled = _jitterEnabled;
		other._jitterLateralAmplitude = _jitterLateralAmplitude;
		other._jitterLateralFrequency = _jitterLateralFrequency;
		other._jitterLongitudinalAmplitude = _jitterLongitudinalAmplitude;
		other._jitterLongitudinalFrequency = _jitterLongitudinalFrequency;
		other._jitterNoiseStdev = _jitterNoiseStdev;
		other._jitterNoiseAutoreg = _jitterNoiseAutoreg;
		other._renderCustomImageFilePath = _renderCustomImageFilePath;
		other._renderImageType = _renderImageType;
		other._renderImageWidth = _renderImageWidth;
		other._renderImageHeight = _renderImageHeight;
		other._renderInterpolationType = _renderInterpolationType;
		other._renderJpegQuality = _renderJpegQuality;
		other._renderTiffCompressionType = _renderTiffCompressionType;
		other._renderShowResult = _renderShowResult;
		other._renderType = _renderType;
		other._renderCurvatureGridSize = _renderCurvatureGridSize;
	}
	
	/** Sets the modified flag of the parent Project and increases its version. Used internally. */
	void projectModified()
	{
		// A settings object with no owning project can still be edited; changes are then simply
		// not tracked.
		if (_project != null)
		{
			_project._modified = true;
			++_project._version;
		}
	}	
}
