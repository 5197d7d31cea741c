package data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The Class FileFormat.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FileFormat {

	/**
	 * Mapped from JSON. Unknown properties are ignored (see the class annotation), so extra fields
	 * in the input do not fail deserialization.
	 */
	private String vendor;
	private String extension;
	private String compression;
	/**
	 * The Boolean wrappers let each flag be null when the source leaves it out, which is distinct
	 * from false. Unboxing a null flag throws a NullPointerException.
	 */
	private Boolean brighfield;
	private Boolean fluo;
	private Boolean zstack;

	/**
	 * Instantiates a new file format.
	 */
	public FileFormat() {

	}

	/**
	 * Instantiates a new file format.
	 *
	 * @param vendor      the vendor
	 * @param extension   the extension
	 * @param compression the compression
	 * @param brighfield  the brighfield
	 * @param fluo        the fluo
	 * @param zstack      the zstack
	 */
	public FileFormat(String vendor, String extension, String compression, Boolean brighfield, Boolean fluo,
			Boolean zstack) {
		// No validation is done here. Any argument may be null, and the values are stored as
		// given.
		this.vendor = vendor;
		this.extension = extension;
		this.compression = compression;
		this.brighfield = brighfield;
		this.fluo = fluo;
		this.zstack = zstack;
	}
	

	/**
	 * Gets the vendor.
	 *
	 * @return the vendor
	 */
	public String getVendor() {
		// Vendor and extension are plain strings as received. No case or dot normalization happens
		// in this class.
		return vendor;
	}
	/**
	 * Sets the vendor.
	 *
	 * @param vendor the vendor to set
	 */
	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	/**
	 * Gets the extension.
	 *
	 * @return the extension
	 */
	public String getExtension() {
		return extension;
	}
	/**
	 * Sets the extension.
	 *
	 * @param extension the extension to set
	 */
	public void setExtension(String extension) {
		this.extension = extension;
	}

	/**
	 * Gets the compression.
	 *
	 * @return the compression
	 */
	public String getCompression() {
		return compression;
	}
	/**
	 * Sets the compression.
	 *
	 * @param compression the compression to set
	 */
	public void setCompression(String compression) {
		this.compression = compression;
	}

	/**
	 * Gets the brighfield.
	 *
	 * @return the brighfield
	 */
	public Boolean getBrighfield() {
		// May return null, not only true or false.
		return brighfield;
	}
	/**
	 * Sets the brighfield.
	 *
	 * @param brighfield the brighfield to set
	 */
	public void setBrighfield(Boolean brighfield) {
		this.brighfield = brighfield;
	}

	/**
	 * Gets the fluo.
	 *
	 * @return the fluo
	 */
	public Boolean getFluo() {
		// May return null. Callers testing it in a condition must handle the null case before
		// unboxing.
		return fluo;
	}
	/**
	 * Sets the fluo.
	 *
	 * @param fluo the fluo to set
	 */
	public void setFluo(Boolean fluo) {
		this.fluo = fluo;
	}

	/**
	 * Gets the zstack.
	 *
	 * @return the zstack
	 */
	public Boolean getZstack() {
		// May return null in the same way as the other flags.
		return zstack;
	}
	/**
	 * Sets the zstack.
	 *
	 * @param zstack the zstack to set
	 */
	public void setZstack(Boolean zstack) {
		this.zstack = zstack;
	}


}
