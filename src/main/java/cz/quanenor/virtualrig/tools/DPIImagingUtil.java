/*
 * Reads and writes image resolution in dots per inch for PNG, JPEG, TIFF, BMP and GIF metadata
 * from Java Image I/O. getMetadataFromFile opens a file and returns its metadata object.
 * getDpiFromMetadata dispatches on that object's concrete class to a per-format reader that
 * converts the stored units to DPI. setDpiToMetadata dispatches the same way to a writer that
 * edits the metadata object in place, leaving the caller to write the image. The static block runs
 * once on class load and orders the ImageIO providers so that BMP and TIFF files yield the
 * metadata classes these casts expect.
 */
package cz.quanenor.virtualrig.tools;

import com.sun.imageio.plugins.gif.GIFImageMetadata;
import com.sun.imageio.plugins.jpeg.JPEGMetadata;
import com.sun.imageio.plugins.png.PNGMetadata;
import com.github.jaiimageio.plugins.tiff.BaselineTIFFTagSet;
import com.github.jaiimageio.plugins.tiff.TIFFField;
import com.github.jaiimageio.impl.plugins.bmp.BMPMetadata;
import com.github.jaiimageio.impl.plugins.tiff.TIFFImageMetadata;

import java.io.File;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Element;

public class DPIImagingUtil {
	
	static {
		// The BMP and TIFF metadata handled here is that of the Image I/O tools. ImageIO hands out
		// their plug-ins and the JDK's own for these formats in no fixed order, so theirs are put
		// first.
		IIORegistry registry = IIORegistry.getDefaultInstance();
		for (String name : new String[] { "bmp.BMPImageReaderSpi", "bmp.BMPImageWriterSpi", "tiff.TIFFImageReaderSpi", "tiff.TIFFImageWriterSpi" }) {
			try {
				Object tools = registry.getServiceProviderByClass(Class.forName("com.github.jaiimageio.impl.plugins." + name));
				Object jdk = registry.getServiceProviderByClass(Class.forName("com.sun.imageio.plugins." + name));
				// The provider passed third is preferred over the one passed fourth; if a class
				// lookup or the ordering call throws, the exception is only logged and the loop
				// goes on with the next format.
				registry.setOrdering((Class) (name.contains("Reader") ? ImageReaderSpi.class : ImageWriterSpi.class), tools, jdk);
			}
			catch (Exception ex) {
				Log.exception(ex);
			}
		}
	}
	
	/**
	 * Only the first matching reader and the first image's metadata are used, and null means no
	 * reader recognised the stream. The finally block disposes the reader and closes the stream
	 * even when reading throws.
	 */
	public static IIOMetadata getMetadataFromFile(File file) throws Exception {
		ImageInputStream iis = null;
		ImageReader reader = null;
		try {
			iis = ImageIO.createImageInputStream(file);
			Iterator<ImageReader> iterator = ImageIO.getImageReaders(iis);
			if (!iterator.hasNext()) {
				return null;
			}
			reader = iterator.next();
			reader.setInput(iis);
			return reader.getImageMetadata(0);
		}
		finally {
			if (reader != null) {
				reader.dispose();
			}
			if (iis != null) {
				iis.close();
			}
		}
	}
	
	/**
	 * Returns null when no reader fits the file or when the format has no DPI handling; otherwise
	 * it returns a DpiValue that may still be invalid.
	 */
	public static DpiValue getDpiFromFile(File file) throws Exception {
		IIOMetadata metadata = getMetadataFromFile(file);
		if (metadata == null)
			return null;
		return getDpiFromMetadata(metadata);
	}
	
	/**
	 * Returns null for GIF and for any metadata class not listed here, so callers must check for
	 * null as well as calling isValid.
	 */
	public static DpiValue getDpiFromMetadata(IIOMetadata metadata) throws Exception {
		if (metadata instanceof PNGMetadata) {
			return _getDpiFromMetadata((PNGMetadata)metadata);
		}
		else if (metadata instanceof JPEGMetadata) {
			return _getDpiFromMetadata((JPEGMetadata)metadata);
		}
		else if (metadata instanceof TIFFImageMetadata) {
			return _getDpiFromMetadata((TIFFImageMetadata)metadata);
		}
		else if (metadata instanceof BMPMetadata) {
			return _getDpiFromMetadata((BMPMetadata)metadata);
		}
		else if (metadata instanceof GIFImageMetadata) {
			return _getDpiFromMetadata((GIFImageMetadata)metadata);
		}
		else {
			return null;
		}
	}
	
	public static void setDpiToMetadata(IIOMetadata metadata, int newDpiX, int newDpiY) throws Exception
	{
		// Zero or negative values leave the metadata untouched, as do metadata classes not listed
		// below.
		if (newDpiX <= 0 || newDpiY <= 0)
			return;
		if (metadata instanceof PNGMetadata) {
			_setDpiToMetadata((PNGMetadata)metadata, newDpiX, newDpiY);
		}
		else if (metadata instanceof JPEGMetadata) {
			_setDpiToMetadata((JPEGMetadata)metadata, newDpiX, newDpiY);
		}
		else if (metadata instanceof TIFFImageMetadata) {
			_setDpiToMetadata((TIFFImageMetadata)metadata, newDpiX, newDpiY);
		}
		else if (metadata instanceof BMPMetadata) {
			_setDpiToMetadata((BMPMetadata)metadata, newDpiX, newDpiY);
		}
		else if (metadata instanceof GIFImageMetadata) {
			_setDpiToMetadata((GIFImageMetadata)metadata, newDpiX, newDpiY);
		}
	}
	
	private static DpiValue _getDpiFromMetadata(PNGMetadata metadata)
	{
		// Only unit 1 is converted to DPI. For example, 2835 pixels per meter gives 0.5 + 2835 *
		// 2.54 / 100 = 72.509, which is truncated to 72. Other units, such as 0 (aspect ratio
		// only), fall through to the unknown value.
		switch (metadata.pHYs_unitSpecifier) {
			// unit: meter
			case 1:
				return new DpiValue(
					// DPI X
					(int)(0.5 + (metadata.pHYs_pixelsPerUnitXAxis * 2.54) / 100),
					// DPI Y
					(int)(0.5 + (metadata.pHYs_pixelsPerUnitYAxis * 2.54) / 100)
				);
		}
		return new DpiValue();
	}
	
	private static void _setDpiToMetadata(PNGMetadata metadata, int newDpiX, int newDpiY)
	{
		metadata.pHYs_unitSpecifier = 1;
		// For 72 DPI, 0.5 + 7200 / 2.54 = 2835.15, which is stored as 2835 pixels per meter;
		// adding 0.5 before the int cast rounds positive values to the nearest integer.
		metadata.pHYs_pixelsPerUnitXAxis = (int)(0.5 + (newDpiX * 100.0) / 2.54);
		metadata.pHYs_pixelsPerUnitYAxis = (int)(0.5 + (newDpiY * 100.0) / 2.54);
		metadata.pHYs_present = true;
	}
	
	private static DpiValue _getDpiFromMetadata(TIFFImageMetadata metadata)
	{
		TIFFField dpiXField = metadata.getTIFFField(BaselineTIFFTagSet.TAG_X_RESOLUTION);
		TIFFField dpiYField = metadata.getTIFFField(BaselineTIFFTagSet.TAG_Y_RESOLUTION);
		TIFFField resolutionUnitField = metadata.getTIFFField(BaselineTIFFTagSet.TAG_RESOLUTION_UNIT);
		// Without the resolutions the DPI is unknown; without ResolutionUnit the TIFF default, inch,
		// applies.
		if (dpiXField == null || dpiYField == null)
			return new DpiValue();
		// Centimeter values are multiplied by 2.54, so 118 per cm becomes 0.5 + 299.72, which is
		// 300 DPI. Any unit code not listed returns the unknown value.
		switch (resolutionUnitField == null ? BaselineTIFFTagSet.RESOLUTION_UNIT_INCH : resolutionUnitField.getAsInt(0)) {
			case BaselineTIFFTagSet.RESOLUTION_UNIT_NONE:
				return new DpiValue();
			case BaselineTIFFTagSet.RESOLUTION_UNIT_INCH:
				return new DpiValue(dpiXField.getAsInt(0), dpiYField.getAsInt(0));
			case BaselineTIFFTagSet.RESOLUTION_UNIT_CENTIMETER:
				return new DpiValue(
					// DPI X
					(int)(0.5 + dpiXField.getAsInt(0) * 2.54),
					// DPI Y
					(int)(0.5 + dpiYField.getAsInt(0) * 2.54)
				);
		}
		return new DpiValue();
	}
	
	private static void _setDpiToMetadata(TIFFImageMetadata metadata, int newDpiX, int newDpiY)
	{
		// The unit is always written as inch, so the two resolution tags hold the DPI numbers
		// directly and any earlier centimeter unit is replaced.
		metadata.addShortOrLongField(BaselineTIFFTagSet.TAG_RESOLUTION_UNIT, BaselineTIFFTagSet.RESOLUTION_UNIT_INCH);
		metadata.addShortOrLongField(BaselineTIFFTagSet.TAG_X_RESOLUTION, newDpiX);
		metadata.addShortOrLongField(BaselineTIFFTagSet.TAG_Y_RESOLUTION, newDpiY);
	}
	
	private static DpiValue _getDpiFromMetadata(JPEGMetadata metadata)
	{
		// The density comes from the JFIF APP0 node; when that node is absent the result is the
		// unknown value. resUnits 1 means per inch, 2 means per centimeter and is converted as for
		// TIFF, and 0 gives only an aspect ratio.
		Element tree = (Element)metadata.getAsTree("javax_imageio_jpeg_image_1.0");
		Element jpegVariety = null;
		if (tree.getElementsByTagName("app0JFIF").getLength() == 0) {
			return new DpiValue();
		}
		jpegVariety = (Element)tree.getElementsByTagName("app0JFIF").item(0);
		int resUnits = Integer.parseInt(jpegVariety.getAttribute("resUnits"));
		int dpiX = Integer.parseInt(jpegVariety.getAttribute("Xdensity"));
		int dpiY = Integer.parseInt(jpegVariety.getAttribute("Ydensity"));
		switch (resUnits) {
			case 0:
				return new DpiValue();
			case 1:
				return new DpiValue(dpiX, dpiY);
			case 2:
				return new DpiValue(
					// DPI X
					(int)(0.5 + dpiX * 2.54),
					// DPI Y
					(int)(0.5 + dpiY * 2.54)
				);
		}
		return new DpiValue();
	}
	
	private static void _setDpiToMetadata(JPEGMetadata metadata, int newDpiX, int newDpiY) throws Exception
	{
		// The edited tree only takes effect when it is merged back into the metadata at the end.
		// Setting resUnits to 1 makes the new densities count as per inch.
		Element tree = (Element)metadata.getAsTree("javax_imageio_jpeg_image_1.0");
		Element jpegVariety = (Element)tree.getElementsByTagName("app0JFIF").item(0);
		jpegVariety.setAttribute("Xdensity", Integer.toString(newDpiX));
		jpegVariety.setAttribute("Ydensity", Integer.toString(newDpiY));
		jpegVariety.setAttribute("resUnits", "1");
		metadata.mergeTree("javax_imageio_jpeg_image_1.0", tree);
	}
	
	private static DpiValue _getDpiFromMetadata(BMPMetadata metadata)
	{
		// BMP stores pixels per meter and is converted as for PNG. A stored 0 rounds to 0 and so
		// gives an invalid DpiValue.
		return new DpiValue(
			// DPI X
			(int)(0.5 + (metadata.xPixelsPerMeter * 2.54) / 100),
			// DPI Y
			(int)(0.5 + (metadata.yPixelsPerMeter * 2.54) / 100)
		);
	}
	
	private static void _setDpiToMetadata(BMPMetadata metadata, int newDpiX, int newDpiY)
	{
		// newDpiX * 100 is computed in int before the division by 2.54. For 300 DPI, 30000 / 2.54
		// + 0.5 = 11811.5, which is stored as 11811.
		metadata.xPixelsPerMeter = (int)(0.5 + (newDpiX * 100) / 2.54);
		metadata.yPixelsPerMeter = (int)(0.5 + (newDpiY * 100) / 2.54);
	}
	
	/**
	 * Returning null rather than the -1 value lets callers tell a format without DPI support apart
	 * from a resolution that is unknown.
	 */
	private static DpiValue _getDpiFromMetadata(GIFImageMetadata metadata)
	{
		// DPI is not supported for GIF
		return null;
	}
	
	private static void _setDpiToMetadata(GIFImageMetadata metadata, int newDpiX, int newDpiY)
	{
		// DPI is not supported for GIF
	}
	
	/**
	 * Holds a horizontal and vertical DPI pair. The no-argument constructor sets both axes to -1
	 * to mean unknown. isValid, toString, equals and hashCode all read the two public fields,
	 * which callers may change at any time.
	 */
	public static class DpiValue {
		public int dpiValueX;
		public int dpiValueY;
		
		public DpiValue() {
			dpiValueX = -1;
			dpiValueY = -1;
		}
		
		public DpiValue(int dpiValueX, int dpiValueY) {
			this.dpiValueX = dpiValueX;
			this.dpiValueY = dpiValueY;
		}
		
		/**
		 * Zero counts as invalid, so a BMP with no stored resolution prints as N/A.
		 */
		public boolean isValid() {
			return (dpiValueX > 0 && dpiValueY > 0);
		}
		
		@Override
		public String toString() {
			if (!isValid())
				return "N/A";
			return dpiValueX + " x " + dpiValueY + " DPI";
		}
		
		@Override
		public boolean equals(Object obj) {
			return (obj instanceof DpiValue && ((DpiValue)obj).dpiValueX == dpiValueX && ((DpiValue)obj).dpiValueY == dpiValueY);
		}
		
		@Override
		public int hashCode() {
			// Combines both fields with multiplier 31 so that values equal under equals hash
			// alike: 72 x 72 gives (7 * 31 + 72) * 31 + 72 = 9031.
			int result = 7;
			int bigPrime = 31;
			result = bigPrime * result + dpiValueX;
			result = bigPrime * result + dpiValueY;
			return result;
		}
	}

}
