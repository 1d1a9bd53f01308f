package cz.quanenor.virtualrig.tools;

import cz.quanenor.virtualrig.core.Config;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A class that represents a High Dynamic Range (HDR) image.
 * <p>
 * The image data is kept in the RGBE (pic) format used by the Radiance lighting simulation system.
 * </p>
 */
public final class HdrImage
{
  private int _width, _height;
  private int[] _imageDataRgbe; // packed RGBE pixels, one int per pixel
  private float _exposure = 1.0f;
  private HashMap<String, String> _variables = new HashMap<>(); // key-value pairs
  private final float[] _exponents = new float[256];
  private Bresenham _bresenham;
  private Rectangle _rectangle;
  private static final double GAMMA = 2.2;
  private static final int GAMMA_LOOKUP_SIZE = 1024;
  private static final byte[] GAMMA_LOOKUP = new byte[GAMMA_LOOKUP_SIZE];

  /**
   * Entry i holds (i / 1024)^(1/2.2) × 256, truncated. It is stored as a signed byte and read back
   * with & 0xFF. Example: entry 512 is 186 and entry 1023 is 255.
   */
  static
  {
    for (int i = 0; i < GAMMA_LOOKUP_SIZE; ++i)
      GAMMA_LOOKUP[i] = (byte)(Math.pow((double)i / GAMMA_LOOKUP_SIZE, 1.0 / GAMMA) * 256.0);
  }

  /**
   * Represents an RGB triplet.
   */
  public static final class FloatRGB
  {
    public float r, g, b;
  }

  /**
   * Private "null" constructor.
   */
  private HdrImage()
  {
  }

  /**
   * The basic constructor.
   *
   * @param width  The width
   * @param height The height
   */
  public HdrImage(int width, int height)
  {
    this();
    checkResolution(width, height);
    _width = width;
    _height = height;
    _imageDataRgbe = new int[width * height];
  }

  /**
   * Checks the validity of the specified image resolution. Throws on error.
   */
  private void checkResolution(int width, int height)
  {
    if (!(width > 0 && width <= Config.MAXIMUM_IMAGE_RESOLUTION))
      throw new IllegalArgumentException("Width must be in range from 1 to 46300.");

    if (!(height > 0 && height <= Config.MAXIMUM_IMAGE_RESOLUTION))
      throw new IllegalArgumentException("Height must be in range from 1 to 46300.");
  }

  /**
   * Gets the raw image data. Do not modify it unless you know why.
   */
  public int[] getImageDataRgbe()
  {
    // This is the live array, not a copy. rescale replaces it, so a held reference goes stale.
    return _imageDataRgbe;
  }

  /**
   * Gets the width of the image.
   */
  public int getWidth()
  {
    // _width should be always positive
    return _width;
  }

  public int getHeight()
  {
    // _height should be always positive
    return _height;
  }

  public float getExposure()
  {
    return _exposure;
  }

  /**
   * Sets the exposure of the image.
   *
   * @param exposure The exposure number (positive)
   */
  public void setExposure(float exposure)
  {
    if (exposure <= 0)
      throw new IllegalArgumentException("Exposure must be a positive value.");

    _exposure = exposure;

    // The exponent table depends on the exposure and must follow every change.
    updateExponents();
  }

  /**
   * Gets the variables from the file header (format version, exposure and so on). The map can be empty.
   */
  public HashMap<String, String> getVariables()
  {
    // This is the live map, so entries put here appear in the header written by saveToFile.
    // FORMAT, EXPOSURE and SOFTWARE are overridden there.
    return _variables;
  }

  public void setVariables(HashMap<String, String> variables)
  {
    if (variables == null)
      throw new NullPointerException("The 'variables' parameter cannot be null.");

    // copy the variables

    @SuppressWarnings("unchecked")
    HashMap<String, String> v2 = (HashMap<String, String>)variables.clone();
    // The map is copied so later changes by the caller do not reach the image.
    _variables = v2;
  }

  /**
   * Sets the pixel color at the specified position to a new color.
   *
   * @param x The x coordinate
   * @param y The y coordinate
   * @param r The R component value
   * @param g The G component value
   * @param b The B component value
   */
  public void setPixel(int x, int y, float r, float g, float b)
  {
    // Coordinates are checked only by this assertion. The value is encoded with the current
    // exposure.
    assert x >= 0 && y >= 0 && x < _width && y < _height;

    int index = y * _width + x;
    _imageDataRgbe[index] = float2rgbe(r, g, b);
  }

  /**
   * Fills the entire image with a specified RGBE color.
   */
  public void fill(int value)
  {
    Utils.fillArray(_imageDataRgbe, 0, _imageDataRgbe.length, value);
  }

  /**
   * Fills a rectangle portion of the image with the specified RGBE color using the "overwrite" copy mode.
   */
  public void fillRect(int x, int y, int width, int height, int value)
  {
    if (width <= 0 || height <= 0)
      return;

    // End coordinates are clipped before x and y are clamped. A rectangle fully above gives
    // bottomY below y and no rows; one fully left or right gives length <= 0. Example: on a
    // 10-wide image, (-2, 1, 5, 2) fills columns 0 to 2 of rows 1 and 2.
    int bottomY = Math.min(y + height - 1, _height - 1);
    int rightX = Math.min(x + width - 1, _width - 1);

    if (x < 0)
      x = 0;

    if (y < 0)
      y = 0;

    int length = rightX - x + 1;

    if (length <= 0)
      return;

    int lastIndex = bottomY * _width + x, startIndex = y * _width + x;

    for (int t = startIndex; t <= lastIndex; t += _width)
      Utils.fillArray(_imageDataRgbe, t, length, value);
  }

  /**
   * Generates a random RGBE color with the given exponent. The R, G, B components are regenerated
   * until their sum reaches three times the specified minimum.
   */
  public static int getRandomColor(Random random, int minSumOfRgb, int alpha)
  {
    int r, g, b, min_sum = minSumOfRgb * 3;

    // This loop uses rejection sampling. A minSumOfRgb above 255 can never be met, and the loop
    // would not end.
    while (((r = random.nextInt(256)) + (g = random.nextInt(256)) + (b = random.nextInt(256))) < min_sum)
      ;

    // The low byte is the exponent byte, 128 + alpha masked to 8 bits; & binds tighter than |.
    // Example: alpha 0 gives 128.
    return (r << 24) | (g << 16) | (b << 8) | (0x80 + alpha) & 0xFF;
  }

  /**
   * Draws a single line in the image with the specified RGBE color.
   */
  public void drawLine(int x1, int y1, int x2, int y2, int value)
  {
    if (_bresenham == null)
      _bresenham = new Bresenham();

    Bresenham bresenham = _bresenham;

    int[] source = _imageDataRgbe;
    bresenham.plot(x1, y1, x2, y2, _width);

    boolean drawn = false;

    assert source.length == _width * _height;

    for (; ; )
    {
      int y = bresenham.getY();

      int ox = bresenham.getX();

      // getY is used as a row start offset already multiplied by the width passed to plot, hence
      // the comparison with the array length. Once a pixel has been drawn, leaving the image ends
      // the line, since a straight segment cannot come back.
      if (ox < 0 || ox >= _width || y < 0 || y >= source.length)
      {
        // the line has left the image after being drawn
        if (drawn)
          break;

        // Before anything is drawn, up to 16 steps outside the image are allowed. After that, the
        // whole segment is tested against the image bounds, and the walk stops if it never crosses
        // them.
        if (bresenham.getCount() < 16)
          ; // continue up to this amount
        else
        {
          // The cached bounds must match the current size; rescale clears them for that reason.
          if (_rectangle != null)
          {
            assert _rectangle.width == _width && _rectangle.height == _height;
          }
          else
            _rectangle = new Rectangle(0, 0, _width, _height);

          if (!_rectangle.intersectsLine(x1, y1, x2, y2))
            break;
        }
      }
      else
      {
        // draw the pixel
        drawn = true;
        source[y + ox] = value;
      }

      if (!bresenham.next())
        break;
    }
  }

  /**
   * Parses the provided HDR or EXR image and returns it.
   */
  public static HdrImage readFromFile(String filePath) throws IOException, InterruptedException
  {
    if (filePath == null)
      throw new NullPointerException("The 'fileName' parameter cannot be null.");

    FileInputStream fis = null;
    BufferedInputStream bfs = null;
    File tempFileHdr = null;

    try
    {
      // An EXR file is converted to a temporary HDR file first. The finally block removes that
      // file whether parsing succeeds or not.
      if (Utils.endsWithIgnoreCase(filePath, ".exr"))
      {
        // the file is EXR, convert to HDR first

        tempFileHdr = File.createTempFile("vrs_", ".hdr");
        ImageUtils.imageConvert(filePath, tempFileHdr.getPath());
        filePath = tempFileHdr.getPath();
      }

      fis = new FileInputStream(filePath);
      bfs = new BufferedInputStream(fis, 65536);
      HdrImage image = new HdrImage();

      int lineCount = 0;

      Pattern pattern = Pattern.compile("\\A([a-zA-Z\\_]+)\\=(.*)\\z");

      for (; ; ++lineCount)
      {
        String line = readLine(bfs);

        if (line == null)
          throw new IOException("End of file reached unexpectedly when reading file header.");

        // An empty line ends the header. A CR LF line also counts as empty, since readLine drops
        // CR.
        if (line.length() == 0)
        {
          // no more variables (empty line)
          break;
        }

        if (lineCount == 0)
        {
          // the first line must be an identifier

          if ((line.compareTo("#?RADIANCE") != 0) && (line.compareTo("#?RGBE") != 0))
            throw new IOException("The file is not a valid Radiance RGBE image.");
        }
        else
        {
          // parse the line

          Matcher matcher = pattern.matcher(line);

          // Lines that are not KEY=value, such as comments, are skipped. A repeated key keeps its
          // last value.
          if (matcher.find())
          {
            String key = matcher.group(1);
            String value = matcher.group(2);

            image._variables.put(key, value);
          }
        }
      }

      String format = image._variables.get("FORMAT");

      if (!((format != null) && format.equals("32-bit_rle_rgbe")))
        throw new IOException("The image format is not supported ('" + format + "').");

      String exposure = image._variables.get("EXPOSURE");

      if (exposure != null)
      {
        // exposure is specified

        try
        {
          // Parse failures and values at or below 0.00001 take the same path to one IOException.
          image._exposure = Float.parseFloat(exposure);

          if (image._exposure <= 0.00001f)
            throw new Exception();
        }
        catch (Exception e)
        {
          Log.exception(e);
          throw new IOException("The image exposure is not valid ('" + exposure + "').");
        }
      }

      // The table must follow the file's exposure before any pixel is decoded.
      image.updateExponents();

      // read the resolution line

      String line = readLine(bfs);

      if (line == null)
        throw new IOException("Cannot read the image resolution line.");

      pattern = Pattern.compile("\\A(\\+X|\\+Y|\\-X|\\-Y) ([0-9]+) (\\+X|\\+Y|\\-X|\\-Y) ([0-9]+)\\z");

      Matcher matcher = pattern.matcher(line);

      if (!matcher.find())
        throw new IOException("The image resolution line is not valid ('" + line + "').");

      // Only top-to-bottom rows of left-to-right pixels are accepted, with the height given first.
      // saveToFile writes this same orientation.
      if (!("-Y".equals(matcher.group(1)) && "+X".equals(matcher.group(3))))
        throw new IOException("The image resolution is not supported ('" + line + "').");

      try
      {
        image._height = Integer.parseInt(matcher.group(2));
        image._width = Integer.parseInt(matcher.group(4));

        if (!(image._height > 0 && image._width > 0 && image._width <= Config.MAXIMUM_IMAGE_RESOLUTION && image._height <= Config.MAXIMUM_IMAGE_RESOLUTION))
          throw new Exception();
      }
      catch (Exception e)
      {
        Log.exception(e);
        throw new IOException("The image resolution is not valid ('" + line + "').");
      }

      byte[] dest = null;

      // load pixel values

      int[] imageDataRgbe = image._imageDataRgbe = new int[image._width * image._height];

      byte[] scanLineSizes = new byte[4];
      byte[] scanLineData = new byte[4 * image._width];

      for (int row = 0, length = image._width * image._height; row < length; row += image._width)
      {
        int n = bfs.read(scanLineSizes, 0, 4);

        if (n != 4)
          throw new IOException("End of the file reached unexpectedly when reading pixel data.");

        // A new-style run-length scanline starts with bytes 2, 2 and a 15-bit width whose high
        // byte has its top bit clear. Any other four bytes are taken as the first pixel of a flat
        // scanline.
        if ((scanLineSizes[0] == 2) && (scanLineSizes[1] == 2) && (scanLineSizes[2] >= 0))
        {
          // new run-length encoded RGBE scanline

          int width = (scanLineSizes[2] & 0xFF) << 8 | (scanLineSizes[3] & 0xFF);

          if (width != image._width)
            throw new IOException("A pixel scanline header is not valid (" +
              scanLineSizes[0] + "," + scanLineSizes[1] + "," + scanLineSizes[2] + "," + scanLineSizes[3] + ").");

          // Channels arrive in R, G, B, E order, each covering the whole scanline. The mask merges
          // one byte into each packed pixel without touching the other three.
          for (int shift = 24; shift >= 0; shift -= 8)
          {
            // each component is stored separately for the whole scanline
            int i = row;
            int stored = 0;

            while (stored < image._width)
            {
              assert i == row + stored;

              n = bfs.read();

              if (n < 0)
                throw new IOException("End of the file reached unexpectedly when reading pixel data.");

              // A count above 128 means a run of count - 128 copies of the next byte. A count of
              // 128 or less means that many literal bytes follow.
              if (n > 128) // special flag means, the following value should be repeated
              {
                n -= 128; // number of instances

                // make sure, the number of pixels will not exceed the length of a scanline

                if (stored + n > image._width)
                  throw new IOException("The run length exceeds the width of the scanline.");

                int value = bfs.read(); // the repeated value

                if (value < 0)
                  throw new IOException("End of the file reached unexpectedly when reading pixel data.");

                value = value << shift; // move to the right place of the destination

                int mask = ~(0xFF << shift);
                int max = i + n;

                for (; i < max; ++i)
                  imageDataRgbe[i] = (imageDataRgbe[i] & mask) | value;

                stored += n;
              }
              else
              {
                if (stored + n > image._width)
                  throw new IOException("The non-run length exceeds the width of the scanline.");

                if (dest == null)
                  dest = scanLineData;
                else
                  assert dest == scanLineData;

                assert n <= dest.length;

                // Literal bytes land at their scanline position in scanLineData, which has room
                // for 4 × width, before being merged.
                if (bfs.read(dest, stored, n) != n)
                  throw new IOException("End of the file reached unexpectedly when reading pixel data.");

                // store the values

                int mask = ~(0xFF << shift);
                int max = stored + n;

                while (stored < max)
                {
                  imageDataRgbe[i] = (imageDataRgbe[i] & mask) | ((dest[stored++] & 0xFF) << shift);
                  ++i;
                }
              }
            }
          }
        }
        else
        {
          // uncompressed scanline

          int i = row;

          imageDataRgbe[i++] =
            (scanLineSizes[0] & 0xFF) << 24 |
              (scanLineSizes[1] & 0xFF) << 16 |
              (scanLineSizes[2] & 0xFF) << 8 |
              (scanLineSizes[3] & 0xFF);

          // The four bytes already read hold the first pixel, so only width - 1 pixels remain. A
          // width of 1 reads nothing here.
          n = bfs.read(scanLineData, 0, 4 * (image._width - 1));

          if (n != 4 * (image._width - 1))
            throw new IOException("End of the file reached unexpectedly when reading pixel data.");

          for (int t = 0; t < n; t += 4)
          {
            assert i < row + image._width;

            imageDataRgbe[i++] =
              (scanLineData[t] & 0xFF) << 24 |
                (scanLineData[t + 1] & 0xFF) << 16 |
                (scanLineData[t + 2] & 0xFF) << 8 |
                (scanLineData[t + 3] & 0xFF);
          }
        }
      }

      return image;
    }
    finally
    {
      // close the streams

      if (bfs != null)
        bfs.close();

      if (fis != null)
        fis.close();

      // clean up resources

      try
      {
        // tempFileHdr can be null!

        if (tempFileHdr != null && tempFileHdr.exists())
          tempFileHdr.delete(); // remove the temporary HDR file created by the EXR-to-HDR conversion
      }
      catch (Throwable e)
      {
      }
    }
  }

  /**
   * Updates the pre-calculated exponents of the float value.
   */
  private void updateExponents()
  {
    assert _exposure > 0.0f;

    _exponents[0] = 0.0f;

    // modify the exponent ranges according to the specified exposure

    float i = 1.0f / _exposure;

    // Each entry is 2^(t - 136) divided by the exposure. The exponent byte carries a bias of 128,
    // and the extra 8 undoes the 0 to 255 mantissa scale. Example at exposure 1: t = 129 gives
    // 2^-7. Entry 0 stays zero, so exponent byte 0 decodes to black. Exponents -135..119 stay
    // inside what ldexp1 accepts.
    for (int t = 1; t < 256; ++t)
      _exponents[t] = (float)(ldexp1(t - 128 - 8) * i);
  }

  /**
   * Gets the pre-calculated exponent multipliers, indexed by the exponent byte of an RGBE pixel (0 to 255).
   */
  public float[] getExponents()
  {
    return _exponents;
  }

  /**
   * Returns true if the specified file path has supported HDR image extension.
   */
  public static boolean hasHdrImageExtension(String filePath)
  {
    if (filePath == null)
      return false;

    // The match ignores case. Only .exr goes through conversion on reading; the others are parsed
    // as Radiance data.
    return Utils.endsWithIgnoreCase(filePath, ".hdr") ||
      Utils.endsWithIgnoreCase(filePath, ".pic") ||
      Utils.endsWithIgnoreCase(filePath, ".exr");
  }

  /**
   * Creates an RGBE pixel value from R, G, B, E components.
   *
   * @param r The R red component value
   * @param g The G green component value
   * @param b The B blue component value
   * @param e The E combined exponent
   *
   * @return An RGBE pixel value
   */
  public static int createRgbe(int r, int g, int b, int e)
  {
    // e is an unbiased exponent stored with a bias of 128. Each field is masked, so out-of-range
    // values wrap instead of spilling into the neighbouring byte. Example: e = -8 gives 120.
    return (r & 0xFF) << 24 | (g & 0xFF) << 16 | (b & 0xFF) << 8 | (e + 128) & 0xFF;
  }

  /**
   * Copies the pixel data from this image to a BufferedImage.
   */
  public BufferedImage copyToBufferedImage()
  {
    return copyToBufferedImage(_width, _height, 0, null);
  }

  /**
   * Copies the pixel data from this image to a BufferedImage.
   *
   * @param width       The target width
   * @param height      The target height
   * @param stops       The exposure adjustment in stops
   * @param destination The destination image for the image data. If the value is null, it will be created;
   *                    otherwise its size must match the target resolution.
   */
  public BufferedImage copyToBufferedImage(int width, int height, double stops, BufferedImage destination)
  {
    checkResolution(width, height);

    if (destination == null)
    {
      destination = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    if (!(destination.getWidth() == width && destination.getHeight() == height))
      throw new IllegalArgumentException("The provided BufferedImage has incompatible resolution.");

    final WritableRaster raster = destination.getRaster();
    // Each pixel takes four samples. The loops below write only R, G and B, so the alpha in every
    // fourth slot is set once and stays 255. A provided destination must therefore have four
    // bands, as TYPE_INT_ARGB does.
    final int[] data = new int[width * 4];
    final int[] imageDataRgbe = _imageDataRgbe;

    // With exposure 1 / (1024 × scale), decoded values become stored values × 1024 × scale, which
    // is a direct index into the gamma table. Anything at or above 1 / scale saturates to 255.
    // Example: stops = 0 and a stored value of 0.5 give index 512, displayed as 186. The image's
    // own exposure is replaced meanwhile, so it does not affect the display.
    final float scale = (float)Math.pow(2.0, stops);
    FloatRGB value = new FloatRGB();

    // set the ALPHA to the full value

    for (int i = 0; i < width; ++i)
      data[i * 4 + 3] = 255;

    // preserve the current exposure, it is restored at the end

    final float oldValue = _exposure;
    // map the displayed range onto the gamma lookup table
    setExposure(1.0f / (GAMMA_LOOKUP_SIZE * scale));

    try
    {
      if ((_width == width) && (_height == height))
      {
        // same size - just copy all pixels (FAST)

        int n = 0, dataLength = (width * 4);

        for (int y = 0; y < height; ++y)
        {
          for (int x = 0; x < dataLength; )
          {
            rgbe2float(imageDataRgbe[n++], value);

            data[x++] = gammaCorrection((int)(value.r));
            data[x++] = gammaCorrection((int)(value.g));
            data[x++] = gammaCorrection((int)(value.b));
            ++x;
          }

          raster.setPixels(0, y, width, 1, data);
        }
      }
      else
      {
        // different size (SLOW), nearest-neighbour sampling

        final double delta = 0.001;
        // The small delta pushes samples that should land exactly on a source pixel onto it rather
        // than just below it, despite rounding in the repeated addition. Example: scaling 4
        // columns to 2 gives a ratio of 2.0005 and source columns 0 and 2.
        final double xRatio = (_width + delta) / width;
        final double yRatio = (_height + delta) / height;

        double yPart = 0;
        int x;

        for (int y = 0; y < height; ++y, yPart += yRatio)
        {
          assert (int)yPart >= 0 && (int)yPart < _height;

          int sourcePixel = (int)yPart * _width;
          double xPart = 0;

          for (x = 0; x < width; ++x, xPart += xRatio)
          {
            assert (int)xPart >= 0 && (int)xPart < _width;

            rgbe2float(imageDataRgbe[sourcePixel + (int)xPart], value);

            int dataPixel = x * 4;

            data[dataPixel++] = gammaCorrection((int)(value.r));
            data[dataPixel++] = gammaCorrection((int)(value.g));
            data[dataPixel] = gammaCorrection((int)(value.b));
          }

          raster.setPixels(0, y, width, 1, data);
        }
      }
    }
    finally
    {
      // Restored in finally, so a failing raster write does not leave the exponent table set for
      // display.
      setExposure(oldValue);
    }
    return destination;
  }

  /**
   * Gamma-corrects the provided HDR channel value to 8 bits.
   *
   * @param hdrValue The HDR (high dynamic range) channel value
   *
   * @return A correct 8-bits value mapped properly to a monitor.
   */
  private int gammaCorrection(int hdrValue)
  {
    assert hdrValue >= 0;
    // Values past the end of the table clip to full white.
    return hdrValue < GAMMA_LOOKUP_SIZE ? GAMMA_LOOKUP[hdrValue] & 0xFF : 255;
  }

  /**
   * Rescales the image content to the specified target resolution.
   *
   * @param width  The target width
   * @param height The target height
   */
  public void rescale(int width, int height)
  {
    checkResolution(width, height);

    if (width == _width && height == _height)
    {
      // the resolution is the same
    }
    else
    {
      _imageDataRgbe = rescaleInternal(width, height);
      _width = width;
      _height = height;
      // drawLine caches bounds of the old size, and clearing them makes it rebuild them.
      _rectangle = null;
    }
  }

  /**
   * Rescales the image content to the specified maximum number of pixels.
   *
   * @param maxPixels The maximum number of pixels
   */
  public void rescale(int maxPixels)
  {
    int w = _width, h = _height;
    long numPixels = w * h;

    // This shrinks only when more than 20% over the limit and never enlarges. One factor for both
    // sides keeps the aspect ratio. Example: 4000 × 3000 with a limit of 2,000,000 gives r ≈ 0.408
    // and 1633 × 1225.
    if (numPixels > maxPixels * 1.2)
    {
      double r = Math.sqrt((double)maxPixels / numPixels);
      assert r > 0.0 && r < 1.000001;

      w = Math.max((int)(w * r + 0.5), 1);
      h = Math.max((int)(h * r + 0.5), 1);
    }

    assert w > 0 && h > 0;
    assert w <= Config.MAXIMUM_IMAGE_RESOLUTION && h <= Config.MAXIMUM_IMAGE_RESOLUTION;

    rescale(w, h);
  }

  /**
   * Returns a clone (copy) of the image in the same resolution. The new image doesn't share the data.
   */
  @Override
  public HdrImage clone()
  {
    return clone(_width, _height);
  }

  /**
   * Clones the image in the specified new resolution. The new image doesn't share the data.
   */
  public HdrImage clone(int width, int height)
  {
    checkResolution(width, height);

    // A fresh instance carries no header variables and no cached line-drawing state. Exposure and
    // its exponent table are copied so decoding matches.
    HdrImage instance = new HdrImage();
    instance._width = width;
    instance._height = height;

    instance._imageDataRgbe = rescaleInternal(width, height);
    instance._exposure = _exposure;

    System.arraycopy(_exponents, 0, instance._exponents, 0, _exponents.length);
    return instance;
  }

  /**
   * Performs the actual scaling of the image.
   *
   * @param width  The target width
   * @param height The target height
   *
   * @return The raw RGBE image data
   */
  private int[] rescaleInternal(int width, int height)
  {
    final int[] sourceData = _imageDataRgbe;
    final int[] targetData = new int[width * height];

    if (width == _width && height == _height)
    {
      // the resolution is the same - just copy all pixels

      return sourceData.clone();
    }

    // nearest-neighbour sampling

    final double delta = 0.001;
    // This is the same sampling as the slow path of copyToBufferedImage, so both pick the same
    // source pixels.
    final double xRatio = (_width + delta) / width;
    final double yRatio = (_height + delta) / height;

    double yPart = 0;
    int x;

    for (int y = 0, n = 0; y < height; ++y, yPart += yRatio)
    {
      assert (int)yPart >= 0 && (int)yPart < _height;

      int sourcePixel = (int)yPart * _width;
      double xPart = 0;

      for (x = 0; x < width; ++x, xPart += xRatio)
      {
        assert (int)xPart >= 0 && (int)xPart < _width;

        targetData[n++] = sourceData[sourcePixel + (int)xPart];
      }
    }

    return targetData;
  }

  /**
   * Returns true if the content of the image data is equal to other image.
   *
   * @param other The compared image
   */
  public boolean imageDataEquals(HdrImage other)
  {
    if (other == null)
      throw new NullPointerException("The 'other' parameter cannot be null.");

    // Only size and pixels are compared; exposure and header variables take no part.
    if (!(_width == other._width && _height == other._height))
      return false;

    int[] d1 = _imageDataRgbe;
    int[] d2 = other._imageDataRgbe;

    if (d1.length != d2.length)
      return false;

    for (int i = d1.length - 1; i >= 0; --i)
    {
      if (d1[i] != d2[i])
        return false;
    }

    return true;
  }

  /**
   * Saves the image to a file in Radiance RGBE format (*.pic), or in OpenEXR format (*.exr)
   * by converting a temporary HDR file.
   *
   * @param filePath The target file path (including extension, e.g. C:\mycolors.exr)
   */
  public void saveToFile(String filePath) throws IOException, InterruptedException
  {
    if (filePath == null)
      throw new NullPointerException("The 'fileName' parameter cannot be null.");

    assert _width > 0 && _height > 0;

    final int minRunLength = 4; // minimal length for RLE encoding

    FileOutputStream fos = null;
    BufferedOutputStream bos = null;
    File tempFileHdr = null;
    boolean written = false;

    // if the exporting format is OpenEXR, use temporary HDR image instead

    if (Utils.endsWithIgnoreCase(filePath, ".exr"))
      tempFileHdr = File.createTempFile("vrs_", ".hdr");

    try
    {
      if (tempFileHdr == null)
        fos = new FileOutputStream(filePath);
      else
        fos = new FileOutputStream(tempFileHdr.getPath());

      bos = new BufferedOutputStream(fos, 65536);

      StringBuilder sb = new StringBuilder(128);

      // write the standard file header

      sb.append("#?RADIANCE\n");
      sb.append("# Created using VirtualRig Studio (https://www.product.example)\n");

      // The header is built from a copy, so FORMAT, EXPOSURE and SOFTWARE never end up in the
      // image's own map. Keys come out in HashMap order.
      @SuppressWarnings("unchecked")
      HashMap<String, String> variables = (HashMap<String, String>)_variables.clone();

      variables.put("FORMAT", "32-bit_rle_rgbe"); // add some basics

      // An exposure of 1 is the default on reading, so it is left out rather than written.
      if (_exposure != 1.0)
        variables.put("EXPOSURE", Float.toString(_exposure));
      else
        variables.remove("EXPOSURE");

      variables.put("SOFTWARE", "VirtualRig Studio Pro 3.2.744");

      // write variables

      Set<String> keys = variables.keySet();

      for (String key : keys)
      {
        String value = variables.get(key);

        sb.append(key);
        sb.append('=');
        sb.append(value);
        sb.append('\n');
      }

      sb.append('\n'); // empty line signalizes the end of the header section
      sb.append("-Y ");
      sb.append(_height);
      sb.append(" +X ");
      sb.append(_width);
      sb.append('\n'); // only LF is written, no CR

      // Non-ASCII characters in keys or values are replaced by '?' in this encoding.
      bos.write(sb.toString().getBytes("ASCII"));

      // write image data

      final byte[] line = new byte[_width + 1 + 3];

      // The run-length header stores the width in 15 bits, and widths below 8 are written as flat
      // pixels. The line buffer keeps channel bytes at 1 to width with slot 0 free for a count
      // byte. It is at least 4 bytes long for the header and for writeIntsToStream.
      if (_width >= 8 && _width <= 32767)
      {
        // perform run-length compression of the image data, scanline by scanline,
        // each scanline stores the R, G, B and E bytes as four separate runs

        for (int xSize = _height * _width, x = 0; x < xSize; x += _width)
        {
          // scanline header: 2, 2, width (high byte, low byte)

          line[0] = 0x02;
          line[1] = 0x02;
          line[2] = (byte)(_width >> 8);
          line[3] = (byte)_width;

          bos.write(line, 0, 4);

          for (int shift = 24; shift >= 0; shift -= 8)
          {
            // read the line from 32-bit pixel to R, G, B, E byte sources and store them into "line" offset=1

            for (int t = 0; t < _width; ++t)
            {
              line[t + 1] = (byte)(_imageDataRgbe[x + t] >>> shift);
            }

            int start = 1; // first byte not written yet

            while (start <= _width)
            {
              // find the next run of equal bytes which is long enough

              byte chunk = 0;
              // Scans for the first run of at least minRunLength equal bytes. end stops just past
              // that run, or past the scanline. chunk starts at 0, so leading zero bytes already
              // count as a run from start.
              int runStart = start, end;

              for (end = start; end <= _width; ++end)
              {
                byte value = line[end];

                if (value != chunk)
                {
                  if (end - runStart >= minRunLength)
                    break; // if a run is long enough, break the loop

                  runStart = end; // start the new run
                  chunk = value;
                }
              }

              if (end - runStart < minRunLength)
                runStart = end; // the trailing run is too short, write it as non-repeated bytes

              int length;

              for (; start < runStart; start += length)
              {
                // write the sequence leading up to the run as blocks of up to 128 bytes

                length = Math.min(runStart - start, 128);

                // the block has to be preceded by the length of the sequence of non-repeating bytes

                line[start - 1] = (byte)length;
                // The count overwrites the byte just before start, which has already been written,
                // so the block goes out without copying. Literal counts stay at or below 128 so
                // the reader never takes them for runs.
                bos.write(line, start - 1, length + 1);
              }

              assert start == runStart;

              assert minRunLength >= 2;

              for (; start < end; start += length)
              {
                // represent the repeated chunk as a run of up to 127 bytes in size

                length = Math.min(end - start, 127);

                // the run has to be preceded by a flag having the high bit set

                line[0] = (byte)(0x80 + length);
                // Runs stay at or below 127, so the flag is 129 to 255. Slots 0 and 1 are free
                // here: everything from index 1 up to start is already written, and for a run
                // beginning at 1, slot 1 already holds chunk. Example: bytes 5 5 5 5 5 9 go out as
                // 0x85 5 followed by 1 9.
                line[1] = chunk;

                bos.write(line, 0, 2);
              }

              assert start == end;
            }
          }
        }
      }
      else
      {
        // save uncompressed scanlines

        writeIntsToStream(_imageDataRgbe, 0, _width * _height, bos, line);
      }
      // Set last, so the finally block can tell a complete temporary file from a partial one.
      written = true;
    }
    finally
    {
      // close the streams

      if (bos != null)
        bos.close();

      if (fos != null)
        fos.close();

      if (!written && tempFileHdr != null)
        tempFileHdr.delete(); // a temporary HDR file that could not be written is not converted
    }

    // The conversion runs after the streams are closed, so the converter sees the complete file.
    if (tempFileHdr != null)
    {
      // the exporting format is OpenEXR, use image tools for the conversion

      try
      {
        ImageUtils.imageConvert(tempFileHdr.getAbsolutePath(), filePath);
      }
      finally
      {
        // clean up resources, also when the conversion fails

        try
        {
          if (tempFileHdr.exists())
            tempFileHdr.delete(); // remove the temporary HDR file created by the HDR-to-EXR conversion
        }
        catch (Throwable e)
        {
        }
      }
    }
  }

  /**
   * Writes the ints into the stream.
   *
   * @param imageDataRgbe The source image data
   * @param offset        The offset in the data array to start with
   * @param length        The number of pixels to write
   * @param bfs           The target stream
   * @param buffer        The temporary buffer
   */
  private static void writeIntsToStream(int[] imageDataRgbe, int offset, int length, BufferedOutputStream bfs, byte[] buffer) throws IOException
  {
    assert buffer.length >= 4;

    while (length > 0)
    {
      // Pixels go out in chunks of buffer.length / 4, each as four big-endian bytes R, G, B, E.
      // offset carries over from one chunk to the next.
      int to_write = Math.min(buffer.length / 4, length);

      for (int i = 0, end = offset + to_write; offset < end; )
      {
        int value = imageDataRgbe[offset++];

        buffer[i++] = (byte)(value >>> 24);
        buffer[i++] = (byte)(value >>> 16);
        buffer[i++] = (byte)(value >>> 8);
        buffer[i++] = (byte)value;
      }

      bfs.write(buffer, 0, to_write * 4);

      length -= to_write;
    }
  }

  /**
   * Represents one edge in the fillPolygon().
   */
  private static final class FillEdge implements Comparable<FillEdge>
  {
    public double x;
    public int y, dy;
    public double dxy;

    @Override
    public int compareTo(FillEdge other)
    {
      double diff = x - other.x;

      // Edges meeting at a vertex share x, and ordering them by slope gives the order they will
      // have on the following rows. Distinct x values never compare as equal.
      if (Math.abs(diff) < 0.0000001)
      {
        // they have the same (almost) x coordinate, compare based on the next x value

        return dxy < other.dxy ? -1 : dxy == other.dxy ? 0 : 1;
      }

      return x < other.x ? -1 : 1;
    }
  }

  /**
   * Provides an efficient implementation of the image polygon filler.
   */
  public void fillPolygon(Polygon p, int value)
  {
    if (p == null)
      throw new IllegalArgumentException("The 'polygon' parameter cannot be null.");

    int polygonCornerCount = p.npoints;
    int[] polygonX = p.xpoints, polygonY = p.ypoints;

    if (!((polygonCornerCount > 2) && (polygonX != null) && (polygonY != null) &&
      (polygonX.length >= polygonCornerCount) && (polygonY.length >= polygonCornerCount)))
      throw new IllegalArgumentException("The polygon is not valid (must have at least 3 points).");

    FillEdge[] edges = new FillEdge[polygonCornerCount];

    int edgeCount = 0;

    int minY = Integer.MAX_VALUE;

    for (int side = 1; side <= polygonCornerCount; ++side)
    {
      int i1 = side - 1, i2 = side < polygonCornerCount ? side : 0;

      // A horizontal edge adds no crossing to any scanline.
      if (polygonY[i1] == polygonY[i2])
        continue; // skip horizontal edges

      if (polygonY[i2] < polygonY[i1])
      {
        int i = i1;
        i1 = i2;
        i2 = i;
      }

      if (polygonY[i1] >= _height || polygonY[i2] <= 0)
        continue; // no need to process this edge

      FillEdge edge = new FillEdge();

      // A clipped edge starts at row 0 with x advanced by the slope. dy counts rows including both
      // ends. Example: (0, -4) to (8, 4) gives dxy 1, x 4 on row 0 and dy 5 for rows 0 to 4.
      if (polygonY[i1] < 0)
      {
        // clipped at top

        edge.dxy = (double)(polygonX[i2] - polygonX[i1]) / (polygonY[i2] - polygonY[i1]);
        edge.x = polygonX[i1] + edge.dxy * (-polygonY[i1]); // move x to the top
        edge.y = 0; // top of the screen
        edge.dy = polygonY[i2] + 1;
      }
      else
      {
        // from top to bottom

        edge.dxy = (double)(polygonX[i2] - polygonX[i1]) / (polygonY[i2] - polygonY[i1]);
        edge.x = polygonX[i1];
        edge.y = polygonY[i1];
        edge.dy = (polygonY[i2] - polygonY[i1]) + 1;
      }

      edges[edgeCount++] = edge;

      assert edge.dy > 1;

      minY = Math.min(minY, edge.y);
    }

    // With no usable edges, minY stays Integer.MAX_VALUE and edgeCount is 0, so the scan loop
    // never runs.
    assert minY >= 0;

    // sort edges by ascending X

    sortEdges(edges, edgeCount);

    for (int y = minY, addr = y * _width; edgeCount >= 2 && y < _height; ++y, addr += _width)
    {
      boolean dirty = false;
      FillEdge leftEdge = null, previous = null;
      double xLeft = 0.0;

      for (int i = 0; i < edgeCount; ++i)
      {
        FillEdge edge = edges[i];

        // A left edge that ends on this row and an edge that begins on it meet at a shared vertex
        // and count as one crossing. No span is drawn, and the pending left side stays to pair
        // with the next edge.
        if (y >= edge.y)
        {
          // the horizontal scan line crosses this segment, draw its part

          if (leftEdge != null)
          {
            // spans (ignore when the bottom point on the left side is same as the top point on the right side)

            if (leftEdge.dy == 0 && edge.y == y)
            {
              // if the lowest point is same on the left side and the highest point on the right side
            }
            else
            {
              assert xLeft < edge.x + (1 / 10000000.0d);

              int xStart = Math.max((int)xLeft, 0), xEnd = Math.min((int)edge.x, _width - 1);

              if (xEnd >= xStart)
                Utils.fillArray(_imageDataRgbe, addr + xStart, xEnd - xStart + 1, value);

              leftEdge = null;
            }
          }
          else
          {
            leftEdge = edge;
            xLeft = edge.x;
          }

          edge.x += edge.dxy;
          edge.dy -= 1;

          if (edge.dy == 0)
          {
            // remove the edge

            for (int j = i + 1; j < edgeCount; ++j)
              edges[j - 1] = edges[j];

            --edgeCount;

            // Step back so the edge shifted into slot i gets processed. continue skips the order
            // check for the removed edge.
            i -= 1;

            continue;
          }
        }

        // Edges can cross between rows, so an out-of-order pair triggers a re-sort before the next
        // row.
        dirty |= (previous != null && previous.x + (1 / 10000000.0d) > edge.x);

        previous = edge;
      }

      if (dirty)
      {
        // resort scanline collection

        sortEdges(edges, edgeCount);
      }
    }

    assert edgeCount % 2 == 0;
  }

  /**
   * Sorts the edges list based on coordinates.
   */
  private void sortEdges(FillEdge[] edges, int edgeCount)
  {
    // Small counts use a bubble sort, which ends after one pass when the order is unchanged and
    // stays cheap after a few crossings.
    if (edgeCount > 20)
    {
      // sort edges by ascending X

      Arrays.sort(edges, 0, edgeCount);

      return;
    }

    // sort edges by ascending X (bubble sort for small counts)

    for (; ; )
    {
      boolean swap = false;

      for (int i = 1; i < edgeCount; ++i)
      {
        FillEdge e1 = edges[i - 1];
        FillEdge e2 = edges[i];

        if (e1.compareTo(e2) > 0)
        {
          edges[i - 1] = e2;
          edges[i] = e1;
          swap = true;
        }
      }

      if (!swap)
        break;
    }
  }

  /**
   * Returns null only at end of stream before any character, an empty string for an empty line,
   * and a final unterminated line as it is. Each byte becomes one char, and CR is dropped wherever
   * it occurs.
   */
  private static String readLine(InputStream is) throws IOException
  {
    // read one line of text

    StringBuilder sb = null;

    for (; ; )
    {
      int c = is.read();

      if (c < 0)
      {
        // end of stream reached

        return (sb != null) ? sb.toString() : null;
      }

      if (c == '\r')
        ; // ignore CR (windows linebreaks)
      else if (c == '\n')
      {
        return (sb != null) ? sb.toString() : "";
      }
      else
      {
        if (sb == null)
          sb = new StringBuilder();

        sb.append((char)c);
      }
    }
  }

  /**
   * Converts floating point RGB to 32-bit rgbe pixel.
   *
   * @param fr FLOAT R
   * @param fg FLOAT G
   * @param fb FLOAT B
   *
   * @return rgbe pixel
   */
  public int float2rgbe(float fr, float fg, float fb)
  {
    // Multiplying by the exposure here is the inverse of the division built into the exponent
    // table.
    MantissaExponent me = new MantissaExponent();
    float mx;

    // apply the exposure, then find maximum component

    fr *= _exposure;
    fg *= _exposure;
    fb *= _exposure;
    mx = fr;

    if (fg > mx)
      mx = fg;

    if (fb > mx)
      mx = fb;

    // Such values return 0, whose exponent byte 0 decodes to black.
    if (mx < 1E-32)
    {
      // treat components in that range as zeroes

      return 0;
    }

    // convert to exponent/mantissa format

    long longValue = Double.doubleToLongBits(mx);

    // extract mantissa and exponent

    me.mantissa = Double.longBitsToDouble((longValue & 0x800FFFFFFFFFFFFFl) | 0x3FE0000000000000l);
    // The bit masks force the mantissa into [0.5, 1) and pick the exponent so that mx = mantissa ×
    // 2^exponent. Multiplying each component by mantissa × 255.9999 / mx then maps it into 0 to
    // 255.
    me.exponent = (int)((longValue & 0x7FF0000000000000l) >> 52) - 1022;

    // multiplier

    mx = ((float)(me.mantissa) * 255.9999f / mx);

    // No component exceeds mx, so each one times the multiplier truncates to 0..255. Example: mx =
    // 1.0 splits into 0.5 × 2^1, the multiplier is about 128, a component of 1.0 becomes byte 127
    // and the exponent byte is 129.
    assert !Double.isNaN(mx) && !Double.isInfinite(mx);
    assert fr > 0 || (int)(fr * mx) == 0;
    assert fg > 0 || (int)(fg * mx) == 0;
    assert fb > 0 || (int)(fb * mx) == 0;
    assert (int)(fr * mx) <= 255;
    assert (int)(fg * mx) <= 255;
    assert (int)(fb * mx) <= 255;

    // build rgbe int:

    return (int)(fr * mx) << 24 | (int)(fg * mx) << 16 | (int)(fb * mx) << 8 | (me.exponent + 128) & 0xFF;
  }

  /**
   * Converts from 32-bit rgbe pixel to floating point values.
   *
   * @param pixel 32-bit rgbe pixel
   * @param f     Floating point value (result)
   */
  public void rgbe2float(int pixel, FloatRGB f)
  {
    assert _exponents != null && _exponents.length == 256;

    float mx = _exponents[pixel & 0xFF];

    // Adding 0.5 decodes to the middle of the quantization step. Example at exposure 1: byte 127
    // with exponent byte 129 gives (127 + 0.5) × 2^-7 ≈ 0.996.
    f.r = ((pixel >>> 24) + 0.5f) * mx;
    f.g = (((pixel >>> 16) & 0xFF) + 0.5f) * mx;
    f.b = (((pixel >>> 8) & 0xFF) + 0.5f) * mx;

    assert f.r >= 0.0f && f.g >= 0.0f && f.b >= 0.0f;
    assert !Float.isInfinite(f.r) && !Float.isInfinite(f.g) && !Float.isInfinite(f.b);
  }

  /**
   * Represents an IEEE mantissa and exponent pair.
   */
  public static class MantissaExponent
  {
    public double mantissa;
    public int exponent;

    @Override
    public String toString()
    {
      return "" + mantissa + " * 2^" + exponent;
    }
  }

  /**
   * Splits x into its binary mantissa and exponent value.
   *
   * @param value IEEE double precision floating point number
   * @param me    The result (mantissa and exponent of binary representation)
   */
  private static void frexp(double value, MantissaExponent me)
  {
    assert !Double.isNaN(value) && !Double.isInfinite(value);

    // Zero has no normalized form. The bit extraction would report 0.5 × 2^-1022, so zero is set
    // to 0 × 2^0.
    if (value != 0.0)
    {
      long i = Double.doubleToLongBits(value);

      me.mantissa = Double.longBitsToDouble((i & 0x800FFFFFFFFFFFFFl) | 0x3FE0000000000000l);
      me.exponent = (int)((i & 0x7FF0000000000000l) >> 52) - 1022;
    }
    else
    {
      me.mantissa = 0.0;
      me.exponent = 0;
    }
  }

  /**
   * Returns 2 raised to the specified exponent (only for IEEE 754, using bit representation).
   *
   * @param exponent The exponent
   */
  private static double ldexp1(int exponent)
  {
    assert exponent >= -1022 && exponent <= 1022;

    // A zero mantissa with biased exponent exponent + 1023 is exactly 2^exponent. Example: -8
    // gives biased 1015, which is 1/256.
    long bits = (exponent + 1023);

    double x = Double.longBitsToDouble(bits << 52);

    assert !Double.isNaN(x) && !Double.isInfinite(x);
    return x;
  }

  /**
   * Computes luminance from the R, G, B components.
   */
  private static float computeLuminance(float r, float g, float b)
  {
    // The weights sum to 1, so a grey with r = g = b yields that same value.
    return 0.299f * r + 0.587f * g + 0.114f * b;
  }
}
