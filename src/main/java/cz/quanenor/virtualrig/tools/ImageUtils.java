package cz.quanenor.virtualrig.tools;

import com.sun.media.jai.codec.SeekableStream;

import cz.quanenor.virtualrig.core.Config;
import cz.quanenor.virtualrig.core.ProjectSettings;
import cz.quanenor.virtualrig.core.VirtualRigException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;
import javax.media.jai.operator.SubsampleAverageDescriptor;
import javax.swing.ImageIcon;

public final class ImageUtils
{
	public static boolean isSupportedImageExtension(String fileExtension)
	{
		if (fileExtension == null)				
			throw new NullPointerException("The paramter 'fileExtension' cannot be null.");
		for (int i = 0; i < Config.SUPPORTED_IMAGE_EXTENSIONS.length; i++)
			if (fileExtension.compareToIgnoreCase(Config.SUPPORTED_IMAGE_EXTENSIONS[i]) == 0)
				return true;
		for (int i = 0; i < Config.SUPPORTED_IMAGE_EXTENSIONS_WITH_DOT.length; i++)
			if (fileExtension.compareToIgnoreCase(Config.SUPPORTED_IMAGE_EXTENSIONS_WITH_DOT[i]) == 0)
				return true;
		return false;
	}
	/**
	 * Reads the supplied image file in its original resolution.
	 * 
	 * @throws VirtualRigException
	 */
	public static BufferedImage readImage(File imageFile) throws VirtualRigException
	{
		return readImage(imageFile, null, 0, ProjectSettings.INTERPOLATION_TYPE_BICUBIC, true, null, 0, null);
	}
	/**
	 * Reads the supplied image file.
	 * 
	 * <p>
	 * Normally there is no need to specify the 'proposedResolution' parameter as the
	 * resolution is automatically read from the image file. If it is given, the image
	 * is rescaled to it while being read.
	 * </p>
	 * 
	 * @param proposedResolution Contains the accepted dimensions of the image. If you simply
	 *        want to read the image in the highest quality, do not use this parameter. Use
	 *        only if it is acceptable to obtain lower quality picture.
	 * @throws VirtualRigException
	 */
	public static BufferedImage readImage(File imageFile, Dimension proposedResolution,
			int maximumResolutionPixels, int interpolationMode, boolean alwaysReturnNewInstance,
			Dimension originalResolution, float hdrVisualizationMultiply, DPIImagingUtil.DpiValue dpiValue)
			throws VirtualRigException
	{
		if (imageFile == null)
			throw new NullPointerException("The parameter 'imageFile' cannot be null.");
		if (proposedResolution != null)
			if (proposedResolution.width <= 0 || proposedResolution.height <= 0 || proposedResolution.width > Config.MAXIMUM_IMAGE_RESOLUTION || proposedResolution.height > Config.MAXIMUM_IMAGE_RESOLUTION)				
				throw new IllegalArgumentException("Both width and height of the 'requestedResolution' must be in range from 1 to "
					+ Config.MAXIMUM_IMAGE_RESOLUTION + " pixels (was " + proposedResolution.width + "x" + proposedResolution.height + ").");
		String imageFilePath = imageFile.getAbsolutePath();
		boolean isHdr = HdrImage.hasHdrImageExtension(imageFilePath);
		Image image = null;
		if (isHdr)
		{
			try
			{
				HdrImage hdrImage = HdrImage.readFromFile(imageFilePath);
				int w = hdrImage.getWidth();
				int h = hdrImage.getHeight();
				if (originalResolution != null)
				{
					originalResolution.width = w;
					originalResolution.height = h;
				}
				if (proposedResolution != null)
				{
					w = proposedResolution.width;
					h = proposedResolution.height;
				}
				else if (maximumResolutionPixels > 0)
				{
					// Both factors are int, so the product is computed in int before widening to
					// long; sizes whose product exceeds Integer.MAX_VALUE wrap around.
					long res = w * h;
					// A 20% tolerance avoids rescaling images only slightly over the limit.
					// Example: limit 1000000, image 2000x1000 gives res 2000000, above 1200000,
					// coeff about 0.707, result about 1414x707.
					if (res > maximumResolutionPixels * 1.2)
					{
						double coeff = Math.sqrt((double)maximumResolutionPixels / (double)res);
						w = Math.max((int)(w * coeff + 0.5), 1);
						h = Math.max((int)(h * coeff + 0.5), 1);
					}
				}
				assert (w > 0 && h > 0);
				if (w > Config.MAXIMUM_IMAGE_RESOLUTION || h > Config.MAXIMUM_IMAGE_RESOLUTION)				
					throw new VirtualRigException("The image width and height must be less than or equal to "
							+ Config.MAXIMUM_IMAGE_RESOLUTION + " pixels (was " + w + "x" + h + ").");
				return hdrImage.copyToBufferedImage(w, h, hdrVisualizationMultiply, null);
			}
			catch (Throwable e)
			{
				Log.exception(e);
				if (e instanceof VirtualRigException)
					throw (VirtualRigException)e;
				else
					throw new VirtualRigException("Cannot open the HDR image file at '" + imageFile.getAbsolutePath() + "'.", e);
			}
		}
		try
		{
			// try to use the faster JAI method
			image = readImageJAI(imageFile, proposedResolution, maximumResolutionPixels, interpolationMode, originalResolution);
			// Prevents the dimension block below from overwriting the size JAI already stored;
			// image here is the rescaled result, not the original.
			originalResolution = null; // JAI has already filled in the original resolution
		}
		catch (Throwable e)
		{
			// Any JAI failure, including the size checks inside readImageJAI, is only logged here;
			// ImageIO then re-reads the file and the size checks run again below.
			Log.exception("readImageJAI() failed, falling back to standard API", e);
			image = null;
		}
		if (image == null)
		{
			try
			{
				image = ImageIO.read(imageFile);
			}
			catch (Throwable e)
			{
				Log.exception(e);
				throw new VirtualRigException("Error reading the image file at '" + imageFile.getAbsolutePath() + "': " + e.getMessage(), e);
			}
			if (image == null)
				throw new VirtualRigException("Image format is not supported ('" + imageFile.getAbsolutePath() + "').");
		}
		if (dpiValue != null)
		{
			try
			{
				DPIImagingUtil.DpiValue dpi = DPIImagingUtil.getDpiFromFile(imageFile);
				if (dpi == null)
					throw new Exception("DPIImagingUtil.getDpiFromFile() returned null");
				dpiValue.dpiValueX = dpi.dpiValueX;
				dpiValue.dpiValueY = dpi.dpiValueY;
			}
			catch (Exception e)
			{
				Log.exception("DPI cannot be obtained... skipping it", e);
				dpiValue.dpiValueX = -1;
				dpiValue.dpiValueY = -1;
			}
		}

		int width = image.getWidth(null);
		int height = image.getHeight(null);
		if (originalResolution != null)
		{
			originalResolution.width = width;
			originalResolution.height = height;
		}
		if (width <= 0 || height <= 0)
			throw new VirtualRigException("The image width and height must be at least 1 pixel (was " + width + "x" + height + ").");
		if (width <= Config.MAXIMUM_IMAGE_RESOLUTION && height <= Config.MAXIMUM_IMAGE_RESOLUTION)
		{
			double rescaleX = 1;
			double rescaleY = 1;
			if (proposedResolution != null)
			{
				rescaleX = (double)proposedResolution.width / (double)width;
				rescaleY = (double)proposedResolution.height / (double)height;
			}
			else if (maximumResolutionPixels > 0)
			{
				// Same int multiplication as in the HDR branch; the widening to long happens only
				// after the product is computed.
				long res = width * height;
				if (res > maximumResolutionPixels * 1.2)
					rescaleX = rescaleY = Math.sqrt((double)maximumResolutionPixels / (double)res);
			}
			assert (rescaleX > 0 && rescaleY > 0);
			// Rescaling is skipped only when both factors are within 1e-07 of 1, the caller
			// accepts the same instance and the image already is a BufferedImage; only then does
			// the cast below return the decoded image itself.
			if ((Math.abs(1 - rescaleX) > 1e-07 || Math.abs(1 - rescaleY) > 1e-07) || alwaysReturnNewInstance || !(image instanceof BufferedImage))
			{
				image = cloneImage(image, rescaleX, rescaleY, interpolationMode);
			}
			return (BufferedImage)image;
		}		
		throw new VirtualRigException("The image width and height must be less than or equal to "
			+ Config.MAXIMUM_IMAGE_RESOLUTION + " pixels (was " + width + "x" + height + ").");
	}
	private static BufferedImage readImageJAI(File imageFile, Dimension proposedResolution,
			int maximumResolutionPixels, int interpolationMode, Dimension originalResolution) throws Exception
	{			
		java.io.FileInputStream fis = null;
		SeekableStream ss = null;
		RenderedOp op = null;
		RenderedOp scaledOp = null;
		try
		{
			fis = new FileInputStream(imageFile);
			// The stream is wrapped with caching enabled so that JAI can seek backwards in a plain
			// file stream.
			ss = SeekableStream.wrapInputStream(fis, true);
			op = JAI.create("stream", ss);
			int width = op.getWidth();
			int height = op.getHeight();
			if (originalResolution != null)
			{
				originalResolution.width = width;
				originalResolution.height = height;
			}
			if (width <= 0 || height <= 0)
				throw new VirtualRigException("The image width and height must be at least 1 pixel (was " + width + "x" + height + ").");
			if (width > Config.MAXIMUM_IMAGE_RESOLUTION || height > Config.MAXIMUM_IMAGE_RESOLUTION)
				throw new VirtualRigException("The image width and height must be less than or equal to "
						+ Config.MAXIMUM_IMAGE_RESOLUTION + " pixels (was " + width + "x" + height + ").");
			// check the desired dimensions
			double rescaleX = 1;
			double rescaleY = 1;
			if (proposedResolution != null)
			{
				rescaleX = (double)proposedResolution.width / (double)width;
				rescaleY = (double)proposedResolution.height / (double)height;
			}
			else if (maximumResolutionPixels > 0)
			{
				// As in readImage, width * height is an int product before it becomes a long.
				long res = width * height;
				if (res > maximumResolutionPixels * 1.2)
					rescaleX = rescaleY = Math.sqrt((double)maximumResolutionPixels / (double)res);
			}
			assert (rescaleX > 0 && rescaleY > 0);
			// rescale the image
			if (width <= Config.MAXIMUM_IMAGE_RESOLUTION && height <= Config.MAXIMUM_IMAGE_RESOLUTION)
			{
				RenderingHints renderingHints = new RenderingHints(null);
				switch (interpolationMode)
				{
				case ProjectSettings.INTERPOLATION_TYPE_BICUBIC:
					renderingHints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC); 
					break;
				case ProjectSettings.INTERPOLATION_TYPE_BILINEAR:
					renderingHints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR); 
					break;
				default:
					renderingHints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR); 
					break;
				}
	            // The rendering hints go to SubsampleAverage, which averages source pixels and can
	            // only reduce the image; factors above 1 as requested by proposedResolution are
	            // not shown to be handled here.
	            scaledOp = SubsampleAverageDescriptor.create(op, rescaleX, rescaleY, renderingHints);
	            // The pixels are pulled into a BufferedImage before the finally block disposes the
	            // operations and closes the streams, so the result no longer depends on them.
	            return scaledOp.getAsBufferedImage();
			}
			throw new VirtualRigException("The image width and height must be less than or equal to "
				+ Config.MAXIMUM_IMAGE_RESOLUTION + " pixels (was " + width + "x" + height + ").");
		}
		finally
		{
			// Resources are released in reverse order of creation; closing ss with fis afterwards
			// closes the same file again, which FileInputStream tolerates.
			if (scaledOp != null)
				scaledOp.dispose();
			if (op != null)
				op.dispose();
			if (ss != null)
				ss.close();
			if (fis != null)
				fis.close();
		}
	}
	/**
	 * Clones the supplied image.
	 * 
	 * <p>
	 * The obtained BufferedImage instance is TYPE_INT_ARGB type.
	 * </p>
	 * 
	 * @param source
	 */
	public static BufferedImage cloneImage(Image source)
	{
		// With factors 1 the pixels are copied unchanged.
		return cloneImage(source, 1, 1, ProjectSettings.INTERPOLATION_TYPE_NEAREST_NEIGHBOUR);
	}
	/**
	 * Returns the source image scaled by the supplied coefficient.
	 * 
	 * <p>
	 * The obtained BufferedImage instance is TYPE_INT_ARGB type.
	 * The scaling coefficient can be smaller than one - scaling down.
	 * The minimum of both dimensions of the newly created image is
	 * 1 pixel.
	 * </p>
	 * 
	 * @param source
	 * @param rescaleCoeff
	 */
	public static BufferedImage cloneImage(Image source, double rescaleCoeff)
	{
		return cloneImage(source, rescaleCoeff, rescaleCoeff, ProjectSettings.INTERPOLATION_TYPE_BICUBIC);
	}
	/**
	 * Returns the source image rescaled by the supplied coefficients.
	 * 
	 * <p>
	 * The obtained BufferedImage instance is TYPE_INT_ARGB type.
	 * The scaling coefficients can be smaller than one - scaling down.
	 * The minimum of both dimensions of the newly created image is
	 * 1 pixel.
	 * </p>
	 * 
	 * @param source
	 * @param horizontalScaleCoeff
	 * @param verticalScaleCoeff
	 * @param interpolationMode INTERPOLATION_TYPE_BICUBIC, INTERPOLATION_TYPE_BILINEAR, anything else for nearest neighbour
	 */
	public static BufferedImage cloneImage(Image source, double horizontalScaleCoeff,
			double verticalScaleCoeff, int interpolationMode)
	{
		if (source == null)
			throw new NullPointerException("The parameter 'source' cannot be null.");
		if (horizontalScaleCoeff <= 0)
			throw new IllegalArgumentException("The 'horizontalScaleCoeff' must be greater than zero.");
		if (verticalScaleCoeff <= 0)
			throw new IllegalArgumentException("The 'verticalScaleCoeff' must be greater than zero.");
		// load the image correctly
		loadImagePixels(source);
		// calculate the scaled width and height
		int scaledWidth = Math.max((int)(source.getWidth(null) * horizontalScaleCoeff + 0.5), 1);
		int scaledHeight = Math.max((int)(source.getHeight(null) * verticalScaleCoeff + 0.5), 1);
		assert (horizontalScaleCoeff != 1 || scaledWidth == source.getWidth(null));
		assert (verticalScaleCoeff != 1 || scaledHeight == source.getHeight(null));
		if (scaledWidth <= Config.MAXIMUM_IMAGE_RESOLUTION && scaledHeight <= Config.MAXIMUM_IMAGE_RESOLUTION)
		{
			// perform the rescale
			BufferedImage target = new BufferedImage(scaledWidth, scaledHeight, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = target.createGraphics();
			try
			{
				RenderingHints renderingHints;
				switch (interpolationMode)
				{
				case ProjectSettings.INTERPOLATION_TYPE_BICUBIC:
					renderingHints = new RenderingHints(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC); 
					break;
				case ProjectSettings.INTERPOLATION_TYPE_BILINEAR:
					renderingHints = new RenderingHints(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR); 
					break;
				default:
					renderingHints = new RenderingHints(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR); 
					break;
				}
				g2d.setRenderingHints(renderingHints);
				g2d.drawImage(source, 0, 0, scaledWidth, scaledHeight, null);
			}
			finally
			{
				g2d.dispose();
			}
			return target;		
		}
		throw new IllegalArgumentException("Both width and height of the rescaled picture "
				+ "must be less than or equal to " + Config.MAXIMUM_IMAGE_RESOLUTION + " pixels (was "
				+ scaledWidth + "x" + scaledHeight + ").");
	}

	/**
	 * Loads and decodes the image if the input image was obtained
	 * in some unusual way.
	 * 
	 * @param image
	 */
	public static void loadImagePixels(Image image)
	{
		if (image == null)
			throw new NullPointerException("Parameter 'image' cannot be null.");
		// ImageIcon waits on a MediaTracker until loading finishes; the returned image is the same
		// instance, as the assertion states.
		Image newImage = new ImageIcon(image).getImage();
		assert (image == newImage);
	}
	/**
	 * Fills the whole alpha channel of the supplied image with
	 * the value 255.
	 * 
	 * <p>
	 * Be aware of changes of all subobjects of this image after
	 * a call of this method!
	 * </p>
	 * 
	 * @param image
	 */
	public static void removeAlpha(BufferedImage image)
	{
		if (image == null)				
			throw new NullPointerException("The parameter 'image' cannot be null.");
		if (image.getType() != BufferedImage.TYPE_INT_ARGB)
			throw new IllegalArgumentException("The BufferedImage must be of TYPE_INT_ARGB type.");
		boolean wasPremultiplied = image.isAlphaPremultiplied();
		// Un-premultiplies so that raising alpha to 255 keeps the stored colour values; the
		// original premultiplication state is restored at the end.
		image.coerceData(false);
		// set the alpha everywhere to 255 (fully opaque)
		int w = image.getWidth();
		int h = image.getHeight();
		WritableRaster raster = image.getRaster();
		// remove the alpha							
		int[] tmp = new int[w * 4];
		for (int y = 0; y < h; y++)
		{
			raster.getPixels(0, y, w, 1, tmp);
			for (int x = 0; x < w; x++)
			{
				tmp[x * 4 + 3] = 255;
			}
			raster.setPixels(0, y, w, 1, tmp);
		}
		image.coerceData(wasPremultiplied);		
	}
	/**
	 * Converts supplied image to RGB type with no alpha in the color model.
	 * 
	 * <p>
	 * There will still be an alpha channel in the supplied image.
	 * </p>
	 * 
	 * @param image
	 */
	public static BufferedImage convertArgbToRgb(BufferedImage image)
	{
		if (image == null)				
			throw new NullPointerException("The parameter 'image' cannot be null.");
		if (image.getType() != BufferedImage.TYPE_INT_ARGB)
			throw new IllegalArgumentException("The BufferedImage must be of TYPE_INT_ARGB type.");			
		// wrap the pixel data of the BufferedImage in a new WritableRaster
		MyColorModel colorModel = new MyColorModel(24, 0xFF0000, 0xFF00, 0xFF);
		SinglePixelPackedSampleModel sampleModel = new SinglePixelPackedSampleModel(DataBuffer.TYPE_INT,
			image.getWidth(), image.getHeight(), new int[] {0xFF0000, 0xFF00, 0xFF});					
		MyRaster newRaster = new MyRaster(sampleModel, image.getRaster().getDataBuffer(), new Point(0, 0));						
		// create the new image
		return new BufferedImage(colorModel, newRaster, false, null);
	}	
	private static class MyColorModel extends DirectColorModel
	{
		public MyColorModel(int bits, int rmask, int gmask, int bmask)
		{
			super(bits, rmask, gmask, bmask);
		}
		@Override
		public boolean isCompatibleRaster(Raster raster)
		{
			// Always accepting the raster lets BufferedImage take the shared 32-bit buffer even
			// though this model is declared as 24-bit.
			return true; // tricky way of cheating :-)
		}
	}
	private static class MyRaster extends WritableRaster
	{
		public MyRaster(SampleModel model, DataBuffer dataBuffer, Point p)
		{
			super(model, dataBuffer, p);
		}
	}	
	public static String colorToHex(Color color)
	{
		if (color == null)				
			throw new NullPointerException("Parameter 'color' cannot be null.");
		// getRGB includes alpha in the top byte; the string is padded to 8 hex digits, so cutting
		// the first two leaves RRGGBB. Fully transparent black gives "0", which becomes "000000".
		String hex = Integer.toHexString(color.getRGB()).toUpperCase();
		while (hex.length() < 8)				
			hex = "0" + hex;
					
		if (hex.length() > 6)				
			hex = hex.substring(2);
		return hex;
	}
	public static Color hexToColor(String hex)
	{
		if (hex == null)				
			throw new NullPointerException("Parameter 'hex' cannot be null.");
		if (hex.length() == 0)				
			throw new IllegalArgumentException("Parameter 'hex' cannot be empty.");
		// Parsed as a signed int, so 8-digit values of 80000000 or more throw
		// NumberFormatException. Any alpha in the top byte is dropped because Color(int) always
		// sets full opacity.
		int rgb = Integer.parseInt(hex, 16);				
		return new Color(rgb);
	}
	/**
	 * Returns a random color with at least-bright components, that can be drawn
	 * on the screen so that it remains visible.
	 * 
	 * @param min
	 */
	public static Color getRandomColor(Random random, int min, int alpha)
	{
		// Compares the sum of the three channels, not each channel. With min above 255 the sum
		// never reaches 765 or more, so the loop never ends.
		int threshold = min * 3;							
		while (true)
		{				
			int r = random.nextInt(256);
			int g = random.nextInt(256);
			int b = random.nextInt(256);
			if ((r + g + b) >= threshold)					
				return new Color(r, g, b, alpha);						
		}
	}
	public static Color magnifyColor(Color color, float percent)
	{
		if (color == null)							
			throw new NullPointerException("Parameter 'color' cannot be null.");
		float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);
		float mag = Math.abs(percent);
		// Dark colours get brighter and bright ones darker, so the result always differs visibly.
		// The sign of percent is ignored. Example: brightness 0.5 with 20 gives 0.6, and 0.9 with
		// 20 gives 0.75.
		if (hsb[2] < 0.8)
			hsb[2] *= 1 + mag / 100;
		else
			hsb[2] /= 1 + mag / 100;
		if (hsb[2] > 1)
			hsb[2] = 1;
		if (hsb[2] < 0)
			hsb[2] = 0;
		return Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
	}
	/**
	 * Returns average color of two colors.
	 * 
	 * @param color1
	 * @param color2
	 */
	public static Color averageColor(Color color1, Color color2)
	{
		if (color1 == null)						
			throw new NullPointerException("Parameter 'color1' cannot be null.");
		if (color2 == null)						
			throw new NullPointerException("Parameter 'color2' cannot be null.");
		return new Color((color1.getRed() + color2.getRed()) / 2,
			(color1.getGreen() + color2.getGreen()) / 2,
			(color1.getBlue() + color2.getBlue()) / 2,
			(color1.getAlpha() + color2.getAlpha()) / 2);
	}
	/**
	 * Returns average color of two colors.
	 * 
	 * @param color1
	 * @param color2
	 */
	public static Color averageColor(Color color1, Color color2, int alpha)
	{
		if (color1 == null)						
			throw new NullPointerException("Parameter 'color1' cannot be null.");
		if (color2 == null)						
			throw new NullPointerException("Parameter 'color2' cannot be null.");
		return new Color((color1.getRed() + color2.getRed()) / 2,
			(color1.getGreen() + color2.getGreen()) / 2,
			(color1.getBlue() + color2.getBlue()) / 2, alpha);
	}
	public static Color invertColor(Color c)
	{
		if (c == null)			
			throw new NullPointerException("Parameter 'color' cannot be null.");
		int R = 255 - c.getRed();
		int G = 255 - c.getGreen();
		int B = 255 - c.getBlue();
		return new Color(R, G, B);
	}
	/**
	 * Combines two colors based on their weights.
	 * 
	 * @param first
	 * @param second
	 * @param wFirst
	 * @param wSecond
	 */
	public static Color combineColors(Color first, Color second, int wFirst, int wSecond)
	{
		// Integer division truncates. wFirst + wSecond must not be 0, and negative weights can
		// give components outside 0..255, which makes Color throw.
		return new Color((first.getRed() * wFirst + second.getRed() * wSecond) / (wFirst + wSecond),
			(first.getGreen() * wFirst + second.getGreen() * wSecond) / (wFirst + wSecond),
			(first.getBlue() * wFirst + second.getBlue() * wSecond) / (wFirst + wSecond));
	}
	public static Color updateAlpha(Color color, int a)
	{
		return new Color(color.getRed(), color.getGreen(), color.getBlue(), a);
	}
	
	static private String _imageMagickDirectory;
	/**
	 * Converts one image to the other using ImageMagick
	 * on Windows or pfstools on Mac OS X.
	 * 
	 * @param inputImageFile
	 * @param outputImageFile
	 */
	public static void imageConvert(String inputImageFile, String outputImageFile) throws IOException
	{
		Log.write("Utils.imageConvert(sourceFileName=" + inputImageFile + ", targetFileName=" + outputImageFile + ")");
		try
		{
			inputImageFile = Utils.normalizeFilePath(inputImageFile);
			outputImageFile = Utils.normalizeFilePath(outputImageFile);
			if (Utils.isWindows())
			{
				Log.write("Invoking ImageMagick for conversion...");
				File imDir = new File(getImageMagickDirectory());
				// The arguments are passed directly as a list, so paths containing spaces need no
				// quoting.
				ProcessBuilder pb = new ProcessBuilder(new File(imDir, "magick.exe").getPath(),
					inputImageFile, "-set", "colorspace", "RGB", outputImageFile);
				pb.directory(imDir);
				pb.redirectErrorStream(true);
				Process p = pb.start();
				// Stdin is closed and stderr is merged into stdout, which is fully drained before
				// waitFor so that the child cannot block on a full pipe.
				p.getOutputStream().close();
				String output = Utils.convertStreamToString(p.getInputStream());
				int exitCode = p.waitFor();
				if (output.trim().length() > 0)						
					Log.write("ImageMagick output: " + output);
				File fout = new File(outputImageFile);
				// An empty or missing output file counts as a failure even when the exit code is
				// 0.
				if (exitCode != 0 || !fout.isFile() || fout.length() == 0)								
					throw new Exception("ImageMagick failed with exit code " + exitCode + ": " + output);
			}
			else if (Utils.isMacOs())
			{
				Log.write("Invoking pfstools for conversion...");
				// find pfstools
				String pfstoolsPath = getPfstoolsDirectory();
				// find appropriate tools
				String pfsIn = null;
				if (Utils.endsWithIgnoreCase(inputImageFile, ".exr"))
					pfsIn = "pfsinexr";
				else if (Utils.endsWithIgnoreCase(inputImageFile, ".hdr") ||
					Utils.endsWithIgnoreCase(inputImageFile, ".pic"))
					pfsIn = "pfsinrgbe";
				else
					throw new Exception("The source image file has an unsupported format.");
				String pfsOut = null;
				if (Utils.endsWithIgnoreCase(outputImageFile, ".exr"))
					pfsOut = "pfsoutexr";
				else if (Utils.endsWithIgnoreCase(outputImageFile, ".hdr") ||
					Utils.endsWithIgnoreCase(outputImageFile, ".pic"))
					pfsOut = "pfsoutrgbe";
				else
					throw new Exception("The target image file has an unsupported format.");
				final String[] shells = new String[] { "/bin/bash", "/bin/csh", "/bin/zsh" };
				final String[] sh = new String[3];
				sh[1] = "-c";
				// single quotes inside the paths are escaped for the shell
				sh[2] = "./" + pfsIn + " '" + inputImageFile.replace("'", "'\\''") + "' | ./" + pfsOut + " '"
					+ outputImageFile.replace("'", "'\\''") + "'";
				// Another shell is tried only if exec itself fails. Once one shell starts, its
				// result is final and any error is thrown.
				for (int i = 0; i < shells.length; i++)
				{
					sh[0] = shells[i];
					Process p = null;
					try
					{
						p = Runtime.getRuntime().exec(sh, null, new File(pfstoolsPath));
					}
					catch (Exception e)
					{
						Log.exception(e);
						if (i == shells.length - 1)
							throw new Exception("None of the shells could be run.", e);
						Log.write("Cannot run the shell, trying a different one...");
						continue;
					}
					StringBuilder errMsg = new StringBuilder();
					// Only stderr is read. pfsOut writes to a file, so stdout is expected to stay
					// small.
					BufferedReader reader = new BufferedReader(new InputStreamReader(p.getErrorStream()));
					String line;
					while ((line = reader.readLine()) != null)						
					{
						errMsg.append(line).append('\n');
					}
					int exitCode = p.waitFor();
					File outputFile = new File(outputImageFile);
					// Any text on stderr is treated as a failure, even when the exit code is 0.
					if (exitCode != 0 || errMsg.length() > 0 || !outputFile.exists() || !outputFile.isFile())						
						throw new Exception("An error occured while calling pfstools: " + errMsg.toString());
					break;
				}
			}
			else
			{
				throw new Exception("Utils.imageConvert() can only called be in Windows and Mac OS X environment.");
			}
		}
		catch (Throwable e)
		{
			throw new IOException("Error converting '" + inputImageFile + "' image to '" + outputImageFile + "'.", e);
		}
	}
	/**
	 * Returns the full path directory to the ImageMagick executables.
	 */
	private static synchronized String getImageMagickDirectory()
	{
		if (_imageMagickDirectory != null)
			return _imageMagickDirectory;			
		// The path is resolved once, relative to the location of Utils' class file, and then
		// cached; synchronized keeps concurrent first calls from building it at the same time.
		_imageMagickDirectory = Utils.getClassFile(Utils.class).getParentFile().getAbsolutePath();
		if (!_imageMagickDirectory.endsWith(File.separator))
			_imageMagickDirectory += File.separator;
		_imageMagickDirectory += Config.IMAGE_MAGICK_DIRECTORY;
		_imageMagickDirectory = Utils.normalizeFilePath(_imageMagickDirectory);
		if (!_imageMagickDirectory.endsWith(File.separator))
			_imageMagickDirectory += File.separator;

		Log.write("getImageMagickDirectory: " + _imageMagickDirectory);
		return _imageMagickDirectory;
	}
	
	static private String _pfstoolsDirectory;					
	private static synchronized String getPfstoolsDirectory()
	{
		if (_pfstoolsDirectory != null)
			return _pfstoolsDirectory;			
		_pfstoolsDirectory = Utils.getClassFile(Utils.class).getParentFile().getAbsolutePath();
		if (!_pfstoolsDirectory.endsWith(File.separator))
			_pfstoolsDirectory += File.separator;
		_pfstoolsDirectory += Config.PFSTOOLS_DIRECTORY;
		_pfstoolsDirectory = Utils.normalizeFilePath(_pfstoolsDirectory);
		if (!_pfstoolsDirectory.endsWith(File.separator))
			_pfstoolsDirectory += File.separator;

		Log.write("getPfstoolsDirectory: " + _pfstoolsDirectory);
		return _pfstoolsDirectory;
	}
}
