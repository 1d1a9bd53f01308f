package cz.quanenor.virtualrig.ui;

import cz.quanenor.virtualrig.core.Config;
import cz.quanenor.virtualrig.tools.HdrImage;
import cz.quanenor.virtualrig.tools.ImageUtils;
import cz.quanenor.virtualrig.tools.Log;
import cz.quanenor.virtualrig.tools.Utils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

/**
 * A window that shows rendered images: the given render, or the newest one in the given folder.
 * Left and Right step through the images of that folder.
 */
public class ResultsViewerFrame extends JFrame
{
    private final ImagePanel _imagePanel = new ImagePanel();
    /** The images of the shown folder, sorted by name, and the index of the shown one. */
    private File[] _files = new File[0];
    private int _index = -1;

    public ResultsViewerFrame(VirtualRigFrame parent)
    {
        // Hiding rather than disposing keeps the frame so later calls can reuse it.
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        _imagePanel.setVirtualRigFrame(parent);
        _imagePanel.setFocusable(false);
        JScrollPane scrollPane = new JScrollPane(_imagePanel);
        scrollPane.setFocusable(false);
        getContentPane().add(scrollPane, BorderLayout.CENTER);
        setPreferredSize(new Dimension(900, 700));
        pack();
        setLocationRelativeTo(parent);

        // the main window's shortcuts work here too; Left and Right stay with this window
        parent.suckKeyEventsFrom(this);
        addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent e)
            {
                if (e.getKeyCode() == KeyEvent.VK_LEFT)
                    showImage(_index - 1);
                else if (e.getKeyCode() == KeyEvent.VK_RIGHT)
                    showImage(_index + 1);
            }
        });
    }

    /**
     * Shows the window with the rendered file at the path, or with the newest image in its folder
     * where the path is a folder (ending in a separator) or a file not rendered yet.
     */
    public void showDialog(String path)
    {
        File file = new File(path);
        // A trailing separator or an existing directory is used as the folder. Otherwise the
        // parent of the absolute path is used, so a bare file name still has a parent.
        File folder = path.endsWith(File.separator) || file.isDirectory() ? file : file.getAbsoluteFile().getParentFile();
        File[] files = folder.listFiles((dir, name) -> isImageFile(name));
        // listFiles gives null for a missing or unreadable folder; the empty array keeps indexing
        // and the title logic working.
        _files = files != null ? files : new File[0];
        Arrays.sort(_files);
        // File.equals compares the paths as written, so the file is found only when the path has
        // the same form as the listed entries. Otherwise the newest image is chosen instead.
        _index = Arrays.asList(_files).indexOf(file);
        if (_index < 0)
        {
            // Picks the newest file by modification time; on a tie the earlier name wins. With no
            // files the index stays -1.
            for (int i = 0; i < _files.length; i++)
                if (_index < 0 || _files[i].lastModified() > _files[_index].lastModified())
                    _index = i;
        }
        setVisible(true);
        toFront();
        showImage(_index);
    }

    private static boolean isImageFile(String name)
    {
        String extension = Utils.extractFileExtension(name);
        return extension != null && (ImageUtils.isSupportedImageExtension(extension.toLowerCase()));
    }

    private void showImage(int index)
    {
        // Stepping past either end keeps the current image. Only an empty folder clears the panel
        // and sets the "no renders" title.
        if (index < 0 || index >= _files.length)
        {
            if (_files.length == 0)
            {
                setTitle("Results viewer - no renders yet");
                _imagePanel.setImage(null, true);
            }
            return;
        }
        // The index moves before loading, so if loading fails Left and Right continue from this
        // file while the previous image stays shown.
        _index = index;
        File file = _files[index];
        try
        {
            BufferedImage image;
            // HDR files are converted at full size. Other files go through ImageIO, which returns
            // null for a format it cannot read.
            if (HdrImage.hasHdrImageExtension(file.getPath()))
            {
                HdrImage hdr = HdrImage.readFromFile(file.getPath());
                image = hdr.copyToBufferedImage(hdr.getWidth(), hdr.getHeight(), 0, null);
            }
            else
                image = ImageIO.read(file);
            if (image == null)
                throw new Exception("The file is not an image.");
            _imagePanel.setImage(image, true);
            setTitle(file.getName() + " (" + (index + 1) + "/" + _files.length + ") - Results viewer - " + Config.APP_TITLE);
        }
        catch (Throwable ex)
        {
            Log.exception(ex);
            Utils.showErrorDialog(this, "Cannot show " + file.getName(), ex);
        }
    }
}
