package data;

/**
 * One row of a two-column table: a label and its value.
 */
public class HorizontalTableViewData {

	/**
	 * The label is fixed once built; only the value has a setter.
	 */
	private String label;
	private String value;

	public HorizontalTableViewData(String label, String value) {
		this.label = label;
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
