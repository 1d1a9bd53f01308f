/*
 * Holds one editing project: a main image (a display copy capped in size, its original dimensions
 * and DPI, and the HDR source for HDR files), an optional overlay image, a set of blur objects,
 * and the project settings. A project is built either from a single image file or from an XML
 * project file through loadFromFile, and saveToFile writes a Snapshot rather than the live object.
 * readImage is the shared loader that fills either a Project or a Snapshot, and changeImage and
 * changeOverlayImage edit only a Snapshot. Undo and redo keep a list of Snapshots with an active
 * index; takeSnapshot clones the blur objects, and applySnapshot restores them and marks the
 * project modified. Callers must take an undo snapshot before each change, because undo itself
 * only records the state it is leaving.
 */
package cz.quanenor.virtualrig.core;

import cz.quanenor.virtualrig.tools.DPIImagingUtil;
import cz.quanenor.virtualrig.tools.HdrImage;
import cz.quanenor.virtualrig.tools.ImageUtils;
import cz.quanenor.virtualrig.tools.Log;
import cz.quanenor.virtualrig.tools.Utils;
import cz.quanenor.virtualrig.ui.AppleApplicationHandlers;
import cz.quanenor.virtualrig.ui.EditorPanel;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * MAIN PROJECT OBJECT =====================================
 * 
 */
public final class Project {

	/**
	 * Set by readImage to the absolute form of the canonical file; isHdri decides by this path's
	 * extension.
	 */
	String _originalImagePath;

	BufferedImage _displayImage; // image shown in the editor (converted from the HDR image for HDRI)
	HdrImage _displayImageHdr; // for HDRI, NULL for LDRI
	/**
	 * Full dimensions of the image file, which can exceed the display image's, since readImage
	 * caps the display copy at Config.MAX_DISPLAY_IMAGE_PIXELS.
	 */
	int _originalWidth;
	int _originalHeight;
	int _originalDpiX;
	int _originalDpiY;


	String _overlayImagePath;
	int _overlayImageWidth;
	int _overlayImageHeight;
	BufferedImage _overlayImage;

	/**
	 * applySnapshot replaces this set with another one, so a set obtained earlier from
	 * getBlurObjects can stop being the live one.
	 */
	HashSet<BlurObject> _blurObjects;

	/**
	 * The settings of the current project.
	 */
	final ProjectSettings _settings = new ProjectSettings(this);

	/**
	 * setModified(true), applySnapshot and choosing an alternate image on load all increment
	 * _version, so a version that has not changed means the project has not changed since it was
	 * read.
	 */
	boolean _modified;
	long _version = 1;

	private ArrayList<Snapshot> _undoRedoList = new ArrayList<>();
	/**
	 * -1 means there is nothing to undo; after an undo, the entry at _undoRedoIndex + 1 is the
	 * state that was undone, and redo restores the entry at _undoRedoIndex + 2.
	 */
	private int _undoRedoIndex = -1; // index of the currently active item in the _undoRedoList

	private EditorPanel _editorPanel; // for keeping the selection in undo/redo snapshots


	public void setEditorPanel(EditorPanel editorPanel)
	{
		_editorPanel = editorPanel;
	}


	private Project()
	{
	}

	/**
	 * Creates a new project from the given image file.
	 */
	public Project(String imageFilePath) throws Exception {
		// An empty path is also rejected, with the same NullPointerException.
		if (imageFilePath == null || imageFilePath.length() == 0)
			throw new NullPointerException("The paramater 'imageFilePath' cannot be null.");
		
		try {
			_blurObjects = new HashSet<BlurObject>();

			// Must come before setReasonableRenderDefaults, which reads _originalWidth and
			// _originalHeight set here.
			readImage(imageFilePath, this, false, null);

			setReasonableRenderDefaults();
		}
		catch (Throwable e) {
			Log.exception(e);
			throw new VirtualRigException("Cannot read the image from the file '" + imageFilePath + "'.", e);
		}
	}


	public ProjectSettings getSettings()
	{
		return _settings;
	}

	public BufferedImage getDisplayImage()
	{
		return _displayImage;
	}

	public String getOriginalImagePath()
	{
		return _originalImagePath;
	}

	public int getOriginalWidth()
	{
		return _originalWidth;
	}

	public int getOriginalHeight()
	{
		return _originalHeight;
	}

	public boolean isHdri()
	{
		return _originalImagePath != null && HdrImage.hasHdrImageExtension(_originalImagePath);
	}

	public String getOverlayImagePath()
	{
		return _overlayImagePath;
	}

	public BufferedImage getOverlayImage()
	{
		return _overlayImage;
	}

	public int getOverlayImageWidth()
	{
		return _overlayImageWidth;
	}

	public int getOverlayImageHeight()
	{
		return _overlayImageHeight;
	}

	public Set<BlurObject> getBlurObjects()
	{
		return _blurObjects;
	}

	public boolean isModified()
	{
		return _modified;
	}

	public void setModified(boolean modified)
	{
		_modified = modified;
		if (modified)
			_version++;
	}
	
	public long getVersion()
	{
		return _version;
	}


	public static Project loadFromFile(String filePath, boolean askForAlternateImage, Window parentWindow) throws Exception
	{
		if (filePath == null)
			throw new NullPointerException("The paramater 'path' cannot be null.");

		try {
			// The private constructor leaves _blurObjects null; it is assigned once the objects
			// element is found.
			Project project = new Project();
			filePath = Utils.normalizeFilePath(filePath);

			File f = new File(filePath);
			if (!f.exists() || !f.isFile())
				throw new VirtualRigException("The project file does not exist.");

			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			Document xmlDocument = builder.parse(f);
			Element rootElement = xmlDocument.getDocumentElement();
			rootElement.normalize();

			// === Validate the document ===
			if (!rootElement.getNodeName().equals("motionBlurProject") && !rootElement.getNodeName().equals("blurStudioProject")
					&& !rootElement.getNodeName().equals("virtualRigProject"))
				throw new VirtualRigException("The root element of the project file must be 'virtualRigProject'.");

			// A missing or unparseable version becomes Integer.MAX_VALUE, so such files also get
			// the newer-version prompt.
			int version = Utils.tryParseInteger(rootElement.getAttribute("version"), Integer.MAX_VALUE);
			if (version > Config.CURRENT_PROJECT_FILE_VERSION) {
				int response = JOptionPane.showConfirmDialog(parentWindow,
						"The project file appears to be created by a newer version of VirtualRig™ Studio. "
								+ "\nSome features might be missing or opening might fail completely. "
								+ "\n\nTry to open the file anyway?\n\t", "VirtualRig™ Studio Pro",
						JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
				// Any answer other than OK, including closing the dialog, aborts loading.
				if (JOptionPane.OK_OPTION != response)
					throw new VirtualRigException("The project file appears to be created by a newer version of VirtualRig Studio.");
			}

			// Read project settings
			NodeList list = rootElement.getElementsByTagName("settings");
			if (list.getLength() != 1)
				throw new VirtualRigException("There must be exactly one 'settings' element.");
			Element elemSettings = (Element)list.item(0);

			// Read objects
			list = rootElement.getElementsByTagName("vectors");
			// The objects container may be named 'vectors'; 'objects' is only tried when there is
			// not exactly one 'vectors' element.
			if (list.getLength() != 1)
				list = rootElement.getElementsByTagName("objects");
			if (list.getLength() != 1)
				throw new VirtualRigException("There must be exactly one 'objects' element.");
			project._blurObjects = new HashSet<BlurObject>();
			// getElementsByTagName matches at any depth below the container; order is not kept,
			// since the objects go into a HashSet.
			NodeList vectorList = ((Element)list.item(0)).getElementsByTagName("vector");
			for (int i = vectorList.getLength() - 1; i >= 0; i--) {
				Element vector = (Element)vectorList.item(i);
				BlurVector blurVector = new BlurVector();
				blurVector.readFromXmlElement(f, vector);
				project._blurObjects.add(blurVector);
			}
			NodeList blurrerList = ((Element)list.item(0)).getElementsByTagName("curveBlurrer");
			for (int i = blurrerList.getLength() - 1; i >= 0; i--) {
				Element blurrer = (Element)blurrerList.item(i);
				CurveBlurrer blurVector = new CurveBlurrer();
				blurVector.readFromXmlElement(f, blurrer);
				project._blurObjects.add(blurVector);
			}

			// Read project settings
			project._settings.loadFromElement(elemSettings, filePath, parentWindow);

			String imageFilePath = elemSettings.getAttribute("imageFile").trim();
			// A non-numeric value throws NumberFormatException, which the outer catch wraps; a
			// missing attribute gives -1 and skips the rescale below.
			int newImageWidth = elemSettings.hasAttribute("originalWidth") ? Integer.parseInt(elemSettings.getAttribute("originalWidth"))
					: -1;
			int newImageHeight = elemSettings.hasAttribute("originalHeight") ? Integer.parseInt(elemSettings.getAttribute("originalHeight"))
					: -1;

			// With no imageFile attribute, the image path is the project file path plus the stored
			// extension, e.g. "a.proj" with "jpg" gives "a.proj.jpg".
			if (Utils.isEmpty(imageFilePath)) {
				// older blurstudio file
				String extension = elemSettings.getAttribute("imageExtension").toLowerCase();
				imageFilePath = filePath + "." + extension;
			}
			else {
				// new format file
				imageFilePath = Utils.combinePath(f.getParent(), imageFilePath);
			}

			imageFilePath = Utils.normalizeFilePath(imageFilePath);
			boolean wereErrorsWhenReadingImage;
			// Retries until the image reads, the user cancels the prompt, or the file dialog
			// returns null; both of the latter leave the error flag set and loading fails below.
			do {
				wereErrorsWhenReadingImage = false;

				try {
					readImage(imageFilePath, project, false, null);
				}
				catch (Exception ex) {
					Log.exception(ex);
					if (!askForAlternateImage)
						throw ex;

					wereErrorsWhenReadingImage = true;
					int r = JOptionPane
							.showConfirmDialog(
									parentWindow,
									"The image file does not exist or is not valid ('" + imageFilePath
											+ "'). \nDo you want to choose an alternate image ?\n ", "VirtualRig™ Studio Pro",
									JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
					if (JOptionPane.OK_OPTION == r) {
						imageFilePath = Utils.showOpenFileDialog(parentWindow, "Choose alternate image file",
								Config.SUPPORTED_IMAGES_FILTER, f.getParent());
						if (imageFilePath != null) {
							// The project is marked modified as soon as a path is picked, before
							// that file has been read, so a later save records the new image path.
							project._modified = true;
							project._version++;
						}
					}
					else
						break;
				}
			}
			while (wereErrorsWhenReadingImage && imageFilePath != null);
			// Do not continue opening this project.
			if (wereErrorsWhenReadingImage)
				throw new VirtualRigException("Project image file was not found at '" + imageFilePath + "'.");

			// Scales objects by actual size over stored size, e.g. stored 4000x3000 and actual
			// 2000x1500 give 0.5 and 0.5; skipped when the sizes match or were not stored.
			if (newImageWidth > 0 && newImageHeight > 0 && ((project._originalWidth != newImageWidth) || (project._originalHeight != newImageHeight))) {
				// Rescale objects
				double scaleX = (double)project._originalWidth / (double)newImageWidth;
				double scaleY = (double)project._originalHeight / (double)newImageHeight;

				for (BlurObject obj : project._blurObjects)
					obj.rescale(scaleX, scaleY);
			}


			// Read the overlay image
			String overlayImageFile = elemSettings.getAttribute("overlayImageFile").trim();
			// A missing or unreadable overlay only produces a warning; the project still opens
			// without the overlay.
			if (!Utils.isEmpty(overlayImageFile)) {
				overlayImageFile = Utils.normalizeFilePath(Utils.combinePath(f.getParent(), overlayImageFile));
				try {
					readImage(overlayImageFile, project, true, null);
				}
				catch (Exception ex) {
					Log.exception(ex);
					JOptionPane.showMessageDialog(parentWindow, "The overlay image cannot be loaded from file \n'" + overlayImageFile
							+ "'. ", "VirtualRig™ Studio Pro", JOptionPane.WARNING_MESSAGE);
				}
			}


            // Only when all three render settings still equal their defaults are they replaced
            // with values based on the loaded image.
            if (project._settings.getRenderImageWidth() == ProjectSettings.DEFAULT_RENDER_IMAGE_WIDTH && project._settings.getRenderImageHeight() == ProjectSettings.DEFAULT_RENDER_IMAGE_HEIGHT
					&& project._settings.getRenderImageType() == ProjectSettings.DEFAULT_RENDER_IMAGE_TYPE) {
                // The output image dimensions were not declared in the file
                // => Use defaults:
                project.setReasonableRenderDefaults();
            }

			Log.write("Project was loaded from file (path=" + filePath + ", askForAlternateImage=" + askForAlternateImage + ", parentWindow="
					+ parentWindow + ", project=" + project + ")");
			return project;
		}
		catch (Exception e) {
			// Every failure, including the VirtualRigExceptions thrown above, is wrapped again
			// with the project path.
			throw new VirtualRigException("Cannot load the project from the file '" + filePath + "'.", e);
		}
	}


	/**
	 * Writes a snapshot rather than a live project. The image paths are stored relative to the
	 * project file, and the version is always written as CURRENT_PROJECT_FILE_VERSION, which
	 * loadFromFile accepts without a prompt.
	 */
	public static void saveToFile(Snapshot snapshot, String filePath) throws Exception
	{
        if (snapshot == null)
            throw new NullPointerException("The paramater 'snapshot' cannot be null.");
		if (filePath == null)
			throw new NullPointerException("The paramater 'path' cannot be null.");

		try {
			File f = new File(filePath);
			// Paths are made relative to the project file so the project and its images can be
			// moved together.
			String imageFilePath = Utils.getRelativePath(filePath, snapshot.originalImagePath);
			String overlayImageFilePath = Utils.getRelativePath(filePath, snapshot.overlayImagePath);

			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			Document xmlDocument = builder.newDocument();
			Element root = xmlDocument.createElement("virtualRigProject");
			root.setAttribute("version", Integer.toString(Config.CURRENT_PROJECT_FILE_VERSION));
			xmlDocument.appendChild(root);


			// Write project settings
			Element elemSettings = xmlDocument.createElement("settings");
			root.appendChild(elemSettings);
			// The image attributes are set after saveToElement, so these values take precedence
			// over any attribute of the same name it wrote.
			snapshot.settings.saveToElement(elemSettings, filePath);
			elemSettings.setAttribute("imageFile", imageFilePath);
			elemSettings.setAttribute("overlayImageFile", overlayImageFilePath);
			elemSettings.setAttribute("originalWidth", Integer.toString(snapshot.originalWidth));
			elemSettings.setAttribute("originalHeight", Integer.toString(snapshot.originalHeight));

			// Objects go under 'objects', which loadFromFile reads when no single 'vectors'
			// element exists.
			Element objectsNode = xmlDocument.createElement("objects");
			root.appendChild(objectsNode);

			// Write blur objects
			for (BlurObject blurObject : snapshot.blurObjects) {
				Element objectNode;
				// Only BlurVector and CurveBlurrer have element names; any other type aborts the
				// save through the outer catch.
				if (blurObject instanceof BlurVector)
					objectNode = xmlDocument.createElement("vector");
				else if (blurObject instanceof CurveBlurrer)
					objectNode = xmlDocument.createElement("curveBlurrer");
				else
					throw new RuntimeException("BUG: Unknown blur object.");
				blurObject.writeToXmlElement(f, objectNode);
				objectsNode.appendChild(objectNode);
			}

			// Write document to file
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// try-with-resources closes the stream even when transform throws.
			try (FileOutputStream fos = new FileOutputStream(filePath)) {
				StreamResult result = new StreamResult(fos);
				transformer.transform(new DOMSource(xmlDocument), result);
			}

			// Failure to set the Mac file type is only logged; the save still succeeds.
			if (Utils.isMacOs()) {
				try {
					AppleApplicationHandlers.setFileTypeAndCreator(filePath, Config.APPLE_CREATOR_CODE, Config.APPLE_CREATOR_CODE);
				}
				catch (Throwable t) {
					Log.exception("setFileTypeAndCreator() failed", t);
				}
			}

			Log.write("Project was saved to file (path=" + filePath + ", snapshot=" + snapshot + ")");
		}
		catch (Exception e) {
			throw new VirtualRigException("Cannot save the project to the file '" + filePath + "'.", e);
		}
	}


	public static void changeImage(Snapshot snapshot, String filePath, boolean rescaleObjects)
			throws Exception
	{
		if (snapshot == null)
			throw new IllegalArgumentException("The parameter 'snapshot' cannot be null.");
		if (filePath == null || (filePath.trim().length() == 0))
			throw new IllegalArgumentException("The image file path cannot be empty.");

		try {
			// The old dimensions are kept because readImage overwrites them in the snapshot.
			int originalImageWidth = snapshot.originalWidth;
			int originalImageHeight = snapshot.originalHeight;

			readImage(filePath, null, false, snapshot);

			if (rescaleObjects) {
				// Rescale objects
				double scaleX = (double)snapshot.originalWidth / (double)originalImageWidth;
				double scaleY = (double)snapshot.originalHeight / (double)originalImageHeight;

				for (BlurObject obj : snapshot.blurObjects)
					obj.rescale(scaleX, scaleY);
			}
		}
		catch (Exception e) {
			throw new VirtualRigException("Cannot change project image file to '" + filePath + "'.", e);
		}
	}


	public static void changeOverlayImage(Snapshot snapshot, String filePath) throws Exception
	{
		if (snapshot == null)
			throw new IllegalArgumentException("The parameter 'snapshot' cannot be null.");
		if (filePath == null || (filePath.trim().length() == 0))
			throw new IllegalArgumentException("The image file path cannot be empty.");

		try {
			// Only the snapshot's overlay fields change; the main image and the objects stay as
			// they are.
			readImage(filePath, null, true, snapshot);
		}
		catch (Exception e) {
			throw new VirtualRigException("Cannot change the overlay image file to '" + filePath + "'.", e);
		}
	}


	/**
	 * Exactly one of project and snapshot must be non-null; the other is the target that gets
	 * updated. isOverlay chooses between the main image fields and the overlay fields.
	 */
	private static void readImage(String filePath, Project project, boolean isOverlay, Snapshot snapshot) throws Exception
	{
		if (filePath == null)
			throw new NullPointerException("The paramater 'imageFilePath' cannot be null.");
        if ((project == null && snapshot == null) || (project != null && snapshot != null))
            throw new IllegalArgumentException("Either the paramater 'project' or 'snapshot' must be non-null, but not both.");

		// Normalize path
		File f = new File(filePath);
		// Canonicalizing resolves relative parts and ".." before the existence checks, and its
		// absolute path is what gets stored.
		f = f.getCanonicalFile();

		// Check that the file exists
		if (!f.exists())
			throw new VirtualRigException("The image file does not exist.");
			
		if (!f.isFile())
			throw new VirtualRigException("The image path does not refer to a file.");
			
		// Determine the image type by the file extension
		String extension = Utils.extractFileExtension(filePath);
		if (extension == null)
			throw new VirtualRigException("Cannot extract image file extension from the path.");
		extension = extension.toLowerCase();
		
		if (!ImageUtils.isSupportedImageExtension(extension))
			throw new VirtualRigException("The image type is not supported (." + extension + ").");

		// Read image file
		int imageWidth;
		int imageHeight;
		BufferedImage bufferedImage;
		DPIImagingUtil.DpiValue imageDpi = new DPIImagingUtil.DpiValue();
		HdrImage hdrImage = null;
		if (HdrImage.hasHdrImageExtension(filePath)) { // for HDRI:
			hdrImage = HdrImage.readFromFile(filePath);
			// Width and height are read before the rescale, so they hold the file's full size.
			imageWidth = hdrImage.getWidth();
			imageHeight = hdrImage.getHeight();

			// Limit the displayed image to 3840 x 3840 pixels
            hdrImage.rescale(Config.MAX_DISPLAY_IMAGE_PIXELS);

            // The exposure comes from whichever target is non-null, so a project's settings must
            // be loaded before this call.
            double expValue = project != null ? project._settings._hdrExposureValue : snapshot.settings._hdrExposureValue;
			// Converts the rescaled HDR data to the display image at its reduced size.
			bufferedImage = hdrImage.copyToBufferedImage(hdrImage.getWidth(), hdrImage.getHeight(), expValue, null);
		}
		else {
			Dimension sz = new Dimension();

			// Limit the displayed image to 3840 x 3840 pixels; sz receives the original dimensions
            bufferedImage = ImageUtils.readImage(f, null, Config.MAX_DISPLAY_IMAGE_PIXELS, BufferedImage.TYPE_INT_RGB, true, sz, 0, imageDpi);
			imageWidth = sz.width;
			imageHeight = sz.height;
		}

		// For an overlay, the HDR source and DPI values are not stored; only the path, display
		// image and original size are.
		if (!isOverlay) {
			if (project != null) {
				// Update the project
				project._originalImagePath = f.getAbsolutePath();
				project._displayImage = bufferedImage;
				project._displayImageHdr = hdrImage;
				project._originalWidth = imageWidth;
				project._originalHeight = imageHeight;
				project._originalDpiX = imageDpi.dpiValueX;
				project._originalDpiY = imageDpi.dpiValueY;
			}
			else { // snapshot != null
				// Update the snapshot
				snapshot.originalImagePath = f.getAbsolutePath();
				snapshot.displayImage = bufferedImage;
				snapshot.displayImageHdr = hdrImage;
				snapshot.originalWidth = imageWidth;
				snapshot.originalHeight = imageHeight;
				snapshot.originalDpiX = imageDpi.dpiValueX;
				snapshot.originalDpiY = imageDpi.dpiValueY;
			}
		}
		else { // isOverlay == true
			if (project != null) {
				// Update the project
				project._overlayImagePath = f.getAbsolutePath();
				project._overlayImage = bufferedImage;
				project._overlayImageWidth = imageWidth;
				project._overlayImageHeight = imageHeight;
			}
			else { // snapshot != null
				// Update the snapshot
				snapshot.overlayImagePath = f.getAbsolutePath();
				snapshot.overlayImage = bufferedImage;
				snapshot.overlayImageWidth = imageWidth;
				snapshot.overlayImageHeight = imageHeight;
			}
		}
	}


	/**
	 * Clears the overlay without touching the undo list or the modified flag; callers that need
	 * those must handle them.
	 */
	public void resetOverlayImage()
	{
		_overlayImagePath = null;
		_overlayImage = null;
		_overlayImageWidth = 0;
		_overlayImageHeight = 0;
	}


	private void setReasonableRenderDefaults()
	{
		// _modified is restored afterwards, so whatever these setters do to it, the flag is left
		// as it was.
		boolean modified = _modified;
		_settings.setRenderImageType(isHdri() ? ProjectSettings.IMAGE_TYPE_HDRI : ProjectSettings.IMAGE_TYPE_TIFF);
		_settings.setRenderImageWidth(_originalWidth);
		_settings.setRenderImageHeight(_originalHeight);
		_modified = modified;
	}


	/**
	 * A snapshot of the project, for undo/redo
	 * 
	 */
	public static class Snapshot {
		/**
		 * The images are shared by reference with the project; only the settings and blur objects
		 * are copied by takeSnapshot.
		 */
		public String originalImagePath;
		public int originalWidth;
		public int originalHeight;
		public int originalDpiX;
		public int originalDpiY;
		public BufferedImage displayImage;
		public HdrImage displayImageHdr;
		public String overlayImagePath;
		public int overlayImageWidth;
		public int overlayImageHeight;
		public BufferedImage overlayImage;
		public HashSet<BlurObject> blurObjects;
		/**
		 * Holds clones taken from blurObjects; it is null when the project had no editor panel
		 * when the snapshot was taken.
		 */
		public HashSet<BlurObject> selectedObjects; // subset of blurObjects
		public ProjectSettings settings;
		
		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder(500);
			sb.append("Snapshot[");
			sb.append("originalImagePath=");
			sb.append(originalImagePath);
			sb.append(", ");
			sb.append("displayImage=");
			sb.append(displayImage == null ? "N/A" : displayImage.toString());
			sb.append(", ");
			sb.append("originalWidth=");
			sb.append(originalWidth);
			sb.append(", ");
			sb.append("originalHeight=");
			sb.append(originalHeight);
			sb.append(", ");
			sb.append("blurObjects=");
			sb.append(blurObjects == null ? "N/A" : blurObjects.size());
			sb.append(", ");
			sb.append("settings=");
			sb.append(settings.toString());
			sb.append(']');
			return sb.toString();
		}
	}

	private static final int UNDO_REDO_SIZE = Config.MAX_UNDO_OPERATIONS;

	public void createUndoRedoSnapshot()
	{
		// Taken before trimming the list, so it records the state as it is now, before the coming
		// change.
		Snapshot snapshot = takeSnapshot();

		// Remove all items after the active one
		for (int i = _undoRedoList.size() - 1; i > _undoRedoIndex; i--)
			_undoRedoList.remove(i);

        // Remove redundant items from the begining of the list
		while (_undoRedoList.size() > UNDO_REDO_SIZE) {
			_undoRedoList.remove(0);
			_undoRedoIndex--;
		}

		_undoRedoList.add(snapshot);
		_undoRedoIndex++;
	}


	public boolean canUndo()
	{
		return _undoRedoIndex >= 0;
	}


	/**
	 * This method does not create the initial undo/redo state (i.e. from BEFORE the change).
	 * The initial undo/redo state MUST be created by the current setting application.
	 */
	public void undo()
	{
		if (_undoRedoIndex < 0)
			throw new RuntimeException("Cannot undo!");

		assert _undoRedoIndex < _undoRedoList.size();

		// Saving the current state lets redo come back to it, e.g. list [S0] at index 0 becomes
		// [S0, S1] at index -1, and redo then applies S1.
		Snapshot current = takeSnapshot();

		// Store the current state after the active item:
		// append it if we are at the end, otherwise replace the next item
		if (_undoRedoIndex + 1 == _undoRedoList.size())
			_undoRedoList.add(current);
		else
			_undoRedoList.set(_undoRedoIndex + 1, current);

		Snapshot undoState = _undoRedoList.get(_undoRedoIndex);
		_undoRedoIndex--;

		applySnapshot(undoState);
	}


	public boolean canRedo()
	{
		// The redo target sits two slots past the index, because the slot right after it holds the
		// state the last undo left.
		return _undoRedoIndex + 2 < _undoRedoList.size();
	}


	/**
	 * This method does not create the initial undo/redo state (i.e. from BEFORE the change).
	 * The initial undo/redo state MUST be created by the current setting application.
	 */
	public void redo()
	{
		if ((_undoRedoIndex + 2) >= _undoRedoList.size())
			throw new RuntimeException("Cannot redo!");

		assert (_undoRedoIndex + 2) >= 0;

		Snapshot undoState = _undoRedoList.get(_undoRedoIndex + 2);
		_undoRedoIndex++;

		applySnapshot(undoState);
	}


	public Snapshot takeSnapshot()
	{
		Snapshot undoState = new Snapshot();
		undoState.originalImagePath = _originalImagePath;
		undoState.originalWidth = _originalWidth;
		undoState.originalHeight = _originalHeight;
		undoState.originalDpiX = _originalDpiX;
		undoState.originalDpiY = _originalDpiY;
		undoState.displayImage = _displayImage;
		undoState.displayImageHdr = _displayImageHdr;
		undoState.overlayImagePath = _overlayImagePath;
		undoState.overlayImageWidth = _overlayImageWidth;
		undoState.overlayImageHeight = _overlayImageHeight;
		undoState.overlayImage = _overlayImage;
        // The settings are copied into a fresh object, so later edits to the live settings do not
        // change the snapshot.
        undoState.settings = new ProjectSettings(null); _settings.copyTo(undoState.settings);


        HashSet<BlurObject> selectedObjects = null;
		if (_editorPanel != null) {
			selectedObjects = _editorPanel.getSelectedObjects();
			// Selected originals are mapped to their clones below, so selectedObjects stays a
			// subset of blurObjects.
			undoState.selectedObjects = new HashSet<BlurObject>(selectedObjects.size());
		}

		HashSet<BlurObject> clonedObjects = new HashSet<>(_blurObjects.size());
		for (BlurObject obj : _blurObjects) {
			BlurObject clone = obj.clone();
			clonedObjects.add(clone);

			if (selectedObjects != null && selectedObjects.contains(obj))
				undoState.selectedObjects.add(clone);
		}
		undoState.blurObjects = clonedObjects;

		return undoState;
	}


	public void applySnapshot(Snapshot undoState)
	{
		_originalImagePath = undoState.originalImagePath;
		_originalWidth = undoState.originalWidth;
		_originalHeight = undoState.originalHeight;
		_originalDpiX = undoState.originalDpiX;
		_originalDpiY = undoState.originalDpiY;
		_displayImage = undoState.displayImage;
		_displayImageHdr = undoState.displayImageHdr;
		_overlayImagePath = undoState.overlayImagePath;
		_overlayImageWidth = undoState.overlayImageWidth;
		_overlayImageHeight = undoState.overlayImageHeight;
		_overlayImage = undoState.overlayImage;

		// The old exposure is kept to detect whether the HDR display image must be regenerated.
		double oldHdrExposure = _settings._hdrExposureValue;
        undoState.settings.copyTo(_settings);

		if (_displayImageHdr != null && oldHdrExposure != _settings._hdrExposureValue) {
			assert(_displayImageHdr.getWidth() == _displayImage.getWidth() && _displayImageHdr.getHeight() == _displayImage.getHeight());

			// Regenerates at the current display size with the restored exposure, passing the
			// current display image as the last argument.
			_displayImage = _displayImageHdr.copyToBufferedImage(_displayImage.getWidth(), _displayImage.getHeight(),
					_settings._hdrExposureValue, _displayImage);
		}

		// The snapshot's own set becomes the live set rather than a copy, so the project and that
		// snapshot now share it.
		_blurObjects = undoState.blurObjects;
		assert(undoState.blurObjects.containsAll(undoState.selectedObjects));

		if (_editorPanel != null)
			_editorPanel.restoreSelectedObjects(undoState.selectedObjects);

		// Applying any snapshot marks the project modified and bumps the version, even when it
		// restores the saved state.
		_modified = true;
        _version++;
	}


	@Override
	public String toString()
	{
		// Also reports the undo list size and active index, which helps when tracing undo and redo
		// in the log.
		StringBuilder sb = new StringBuilder(500);
		sb.append("Project[");
		sb.append("originalImagePath=");
		sb.append(_originalImagePath);
		sb.append(", ");
		sb.append("displayImage=");
		sb.append(_displayImage == null ? "N/A" : _displayImage.toString());
		sb.append(", ");
		sb.append("originalWidth=");
		sb.append(_originalWidth);
		sb.append(", ");
		sb.append("originalHeight=");
		sb.append(_originalHeight);
		sb.append(", ");
		sb.append("blurObjects=");
		sb.append(_blurObjects == null ? "N/A" : _blurObjects.size());
		sb.append(", ");
		sb.append("modified=");
		sb.append(_modified);
		sb.append(", ");
		sb.append("undoRedoList=");
		sb.append(_undoRedoList == null ? "N/A" : _undoRedoList.size());
		sb.append(", ");
		sb.append("undoRedoIndex=");
		sb.append(_undoRedoIndex);
		sb.append(", ");
		sb.append("settings=");
		sb.append(_settings.toString());
		sb.append(']');
		return sb.toString();
	}
}
