/*
 * Stand-in for the slide-server SDK, which can't be had here. A slide is one image file that
 * javax.imageio reads; this class computes its info, fingerprint and thumbnail from the file
 * itself, for local slides and for the stand-in server alike.
 */
package com.pathomation;

import java.awt.Image;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.NodeList;

public class SlideFile {

    static final int TILE_SIZE = 256;

    /**
     * The slide's info, or null when there is no such file.
     */
    public static Map<String, Object> info(File file) throws IOException {
        if (!file.isFile()) {
            return null;
        }
        Map<String, Object> info = new HashMap<>();
        try (ImageInputStream input = ImageIO.createImageInputStream(file)) {
            ImageReader reader = reader(file, input);
            int width = reader.getWidth(0), height = reader.getHeight(0), maxZoomLevel = 0;
            while ((long) TILE_SIZE << maxZoomLevel < Math.max(width, height)) {
                maxZoomLevel++;
            }
            IIOMetadataNode tree = (IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_1.0");
            info.put("Filename", file.getName());
            info.put("Width", width);
            info.put("Height", height);
            info.put("TileSize", TILE_SIZE);
            info.put("MaxZoomLevel", maxZoomLevel);
            info.put("MicrometresPerPixelX", micrometresPerPixel(tree, "HorizontalPixelSize"));
            info.put("MicrometresPerPixelY", micrometresPerPixel(tree, "VerticalPixelSize"));
            info.put("NumberOfChannels", reader.getImageTypes(0).next().getColorModel().getNumColorComponents());
            info.put("NumberOfLayers", reader.getNumImages(true));
            reader.dispose();
        }
        info.put("PhysicalSize", file.length());
        return info;
    }

    /**
     * The slide scaled to width by height; 0 for a side keeps the aspect ratio.
     */
    public static BufferedImage thumbnail(File file, int width, int height) throws IOException {
        BufferedImage image = ImageIO.read(file);
        if (image == null) {
            throw new IOException(file + " is not an image");
        }
        if (width == 0) {
            width = Math.max(1, Math.round((float) height * image.getWidth() / image.getHeight()));
        }
        if (height == 0) {
            height = Math.max(1, Math.round((float) width * image.getHeight() / image.getWidth()));
        }
        BufferedImage thumbnail = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = thumbnail.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(image.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null);
        graphics.dispose();
        return thumbnail;
    }

    private static ImageReader reader(File file, ImageInputStream input) throws IOException {
        Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
        if (!readers.hasNext()) {
            throw new IOException(file + " is not an image");
        }
        ImageReader reader = readers.next();
        reader.setInput(input);
        return reader;
    }

    /**
     * The standard metadata gives millimetres per pixel; 0 where the image has none.
     */
    private static double micrometresPerPixel(IIOMetadataNode tree, String name) {
        NodeList nodes = tree.getElementsByTagName(name);
        return nodes.getLength() == 0 ? 0 : Double.parseDouble(((IIOMetadataNode) nodes.item(0)).getAttribute("value")) * 1000;
    }

    /**
     * A SHA-256 digest of the file's bytes.
     */
    public static String fingerprint(File file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream in = new DigestInputStream(Files.newInputStream(file.toPath()), digest)) {
                in.transferTo(OutputStream.nullOutputStream());
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
