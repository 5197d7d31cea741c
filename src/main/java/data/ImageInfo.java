package data;

import java.awt.Image;
import java.util.List;

/**
 * The Class ImageInfo.
 */
public class ImageInfo {

	/**
	 * Every value is held as text, exactly as supplied. Numeric fields such as width, height and
	 * the micrometre-per-pixel values must be parsed by callers. Parsing fails if a field holds a
	 * non-numeric string or null.
	 */
	private String fileName;
	private String width;
	private String height;
	private String maxZoomLevel;
	private String micrometesPerPixelX;
	private String micrometesPerPixelY;
	private String physicalSize;
	private String tileSize;
	/**
	 * Three fingerprint variants are kept side by side. This class does not derive one from
	 * another, so each must be set on its own.
	 */
	private String looseFingerPrint;
	private String strictFingerPrint;
	private String fingerPrint;
	/**
	 * The barcode image and thumbnail are AWT images held by reference. This class never loads,
	 * scales or copies them.
	 */
	private Image barcodeImage;
	private String barcodeText;
	private Image thumbnail;
	private String layers;
	private String channels;
	private String fileFormat;
	/**
	 * The list is stored by reference. Changes made by the caller after construction or after
	 * setAssociatedImageTypes show through here.
	 */
	private List<String> associatedImageTypes;

	/**
	 * Instantiates a new image info.
	 */
	public ImageInfo() {

	}

	/**
	 * Instantiates a new image info.
	 *
	 * @param fileName display file name
	 * @param width width
	 * @param height height
	 * @param maxZoomLevel max zoom level
	 * @param micrometesPerPixelX Um per pixel on X axis
	 * @param micrometesPerPixelY Um per pixel on Y axis
	 * @param physicalSize physical size
	 * @param tileSize tile size
	 * @param fingerPrint the fingerprint
	 * @param looseFingerPrint the loose fingerprint
	 * @param strictFingerPrint the strict fingerprint
	 * @param barcodeImage barcode image
	 * @param barcodeText barcode text
	 * @param thumbnail thumbnail
	 * @param layers layers
	 * @param channels channels
	 * @param fileFormat file format
	 * @param associatedImageTypes associated image types
	 */
	public ImageInfo(String fileName, String width, String height, String maxZoomLevel, String micrometesPerPixelX,
			String micrometesPerPixelY, String physicalSize, String tileSize, String fingerPrint,
			String looseFingerPrint, String strictFingerPrint, Image barcodeImage, String barcodeText, Image thumbnail, String layers, String channels, String fileFormat, List<String> associatedImageTypes) {
		
		// Plain field assignment with no checks. Note that the parameter order puts fingerPrint
		// before looseFingerPrint and strictFingerPrint, which differs from the field declaration
		// order. Callers passing positional strings must follow the parameter list.
		this.fileName = fileName;
		this.width = width;
		this.height = height;
		this.maxZoomLevel = maxZoomLevel;
		this.micrometesPerPixelX = micrometesPerPixelX;
		this.micrometesPerPixelY = micrometesPerPixelY;
		this.physicalSize = physicalSize;
		this.tileSize = tileSize;
		// The plain fingerprint is assigned first, matching its position in the parameter list.
		this.fingerPrint = fingerPrint;
		this.looseFingerPrint = looseFingerPrint;
		this.strictFingerPrint = strictFingerPrint;
		this.barcodeImage = barcodeImage;
		this.barcodeText = barcodeText;
		this.thumbnail = thumbnail;
		this.layers = layers;
		this.channels = channels;
		this.fileFormat = fileFormat;
		// The same list instance the caller passed in. Null is accepted.
		this.associatedImageTypes = associatedImageTypes;
	}

	/**
	 * Gets the file name.
	 *
	 * @return the fileName
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * Sets the file name.
	 *
	 * @param fileName the fileName to set
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Gets the width.
	 *
	 * @return the width
	 */
	public String getWidth() {
		// Returns the text as stored. For example, "1024" must be converted with Integer.parseInt
		// before any arithmetic.
		return width;
	}

	/**
	 * Sets the width.
	 *
	 * @param width the width to set
	 */
	public void setWidth(String width) {
		this.width = width;
	}

	/**
	 * Gets the height.
	 *
	 * @return the height
	 */
	public String getHeight() {
		return height;
	}

	/**
	 * Sets the height.
	 *
	 * @param height the height to set
	 */
	public void setHeight(String height) {
		this.height = height;
	}

	/**
	 * Gets the max zoom level.
	 *
	 * @return the maxZoomLevel
	 */
	public String getMaxZoomLevel() {
		return maxZoomLevel;
	}

	/**
	 * Sets the max zoom level.
	 *
	 * @param maxZoomLevel the maxZoomLevel to set
	 */
	public void setMaxZoomLevel(String maxZoomLevel) {
		this.maxZoomLevel = maxZoomLevel;
	}

	/**
	 * Gets the micrometes per pixel X.
	 *
	 * @return the micrometesPerPixelX
	 */
	public String getMicrometesPerPixelX() {
		// Text value. Converting it with Double.parseDouble is needed before computing physical
		// lengths. For example, 2000 pixels at "0.5" gives 1000 micrometres.
		return micrometesPerPixelX;
	}

	/**
	 * Sets the micrometes per pixel X.
	 *
	 * @param micrometesPerPixelX the micrometesPerPixelX to set
	 */
	public void setMicrometesPerPixelX(String micrometesPerPixelX) {
		this.micrometesPerPixelX = micrometesPerPixelX;
	}

	/**
	 * Gets the micrometes per pixel Y.
	 *
	 * @return the micrometesPerPixelY
	 */
	public String getMicrometesPerPixelY() {
		return micrometesPerPixelY;
	}

	/**
	 * Sets the micrometes per pixel Y.
	 *
	 * @param micrometesPerPixelY the micrometesPerPixelY to set
	 */
	public void setMicrometesPerPixelY(String micrometesPerPixelY) {
		this.micrometesPerPixelY = micrometesPerPixelY;
	}

	/**
	 * Gets the physical size.
	 *
	 * @return the physicalSize
	 */
	public String getPhysicalSize() {
		return physicalSize;
	}

	/**
	 * Sets the physical size.
	 *
	 * @param physicalSize the physicalSize to set
	 */
	public void setPhysicalSize(String physicalSize) {
		this.physicalSize = physicalSize;
	}

	/**
	 * Gets the tile size.
	 *
	 * @return the tileSize
	 */
	public String getTileSize() {
		// Stored as text. Any tile arithmetic needs it parsed first.
		return tileSize;
	}

	/**
	 * Sets the tile size.
	 *
	 * @param tileSize the tileSize to set
	 */
	public void setTileSize(String tileSize) {
		this.tileSize = tileSize;
	}
	
	/**
	 * Gets the loose finger print.
	 *
	 * @return the loose finger print
	 */
	public String getLooseFingerPrint() {
		return looseFingerPrint;
	}

	/**
	 * Sets the loose finger print.
	 *
	 * @param looseFingerPrint the loose finger print
	 */
	public void setLooseFingerPrint(String looseFingerPrint) {
		this.looseFingerPrint = looseFingerPrint;
	}
	
	/**
	 * Gets the strict finger print.
	 *
	 * @return the strict finger print
	 */
	public String getStrictFingerPrint() {
		return strictFingerPrint;
	}

	/**
	 * Sets the strict finger print.
	 *
	 * @param strictFingerPrint the strict finger print
	 */
	public void setStrictFingerPrint(String strictFingerPrint) {
		this.strictFingerPrint = strictFingerPrint;
	}
	
	/**
	 * Gets the finger print.
	 *
	 * @return the finger print
	 */
	public String getFingerPrint() {
		return fingerPrint;
	}

	/**
	 * Sets the finger print.
	 *
	 * @param fingerPrint the fingerPrint
	 */
	public void setFingerPrint(String fingerPrint) {
		this.fingerPrint = fingerPrint;
	}

	/**
	 * Gets the barcode image.
	 *
	 * @return barcodeImage the image of barcode
	 */
	public Image getBarcodeImage() {
		return barcodeImage;
	}

	/**
	 * Sets the barcode image.
	 *
	 * @param barcodeImage the barcodeImage
	 */
	public void setBarcodeImage(Image barcodeImage) {
		this.barcodeImage = barcodeImage;
	}

	/**
	 * Gets the barcode text.
	 *
	 * @return the barcode text
	 */
	public String getBarcodeText() {
		return barcodeText;
	}

	/**
	 * Sets the barcode text.
	 *
	 * @param barcodeText the barcodeText to set
	 */
	public void setBarcodeText(String barcodeText) {
		this.barcodeText = barcodeText;
	}

	/**
	 * Gets the thumbnail.
	 *
	 * @return the thumbnail
	 */
	public Image getThumbnail() {
		return thumbnail;
	}

	/**
	 * Sets the thumbnail.
	 *
	 * @param thumbnail the thumbnail to set
	 */
	public void setThumbnail(Image thumbnail) {
		this.thumbnail = thumbnail;
	}

	/**
	 * Gets the layers.
	 *
	 * @return the layers
	 */
	public String getLayers() {
		return layers;
	}

	/**
	 * Sets the layers.
	 *
	 * @param layers the layers
	 */
	public void setLayers(String layers) {
		this.layers = layers;
	}

	/**
	 * Gets the channels.
	 *
	 * @return the channels
	 */
	public String getChannels() {
		return channels;
	}

	/**
	 * Sets the channels.
	 *
	 * @param channels the channels
	 */
	public void setChannels(String channels) {
		this.channels = channels;
	}

	/**
	 * Gets the file format.
	 *
	 * @return the fileFormat
	 */
	public String getFileFormat() {
		return fileFormat;
	}

	/**
	 * Sets the file format.
	 *
	 * @param fileFormat the fileFormat to set
	 */
	public void setFileFormat(String fileFormat) {
		this.fileFormat = fileFormat;
	}

	/**
	 * Gets the associated image types.
	 *
	 * @return the associatedImageTypes
	 */
	public List<String> getAssociatedImageTypes() {
		// Returns the held list itself, so callers can change this object's contents through it.
		return associatedImageTypes;
	}
	

	/**
	 * Sets the associated image types.
	 *
	 * @param associatedImageTypes the associatedImageTypes to set
	 */
	public void setAssociatedImageTypes(List<String> associatedImageTypes) {
		this.associatedImageTypes = associatedImageTypes;
	}
}
