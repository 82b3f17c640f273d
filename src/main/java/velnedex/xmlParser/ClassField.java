package velnedex.xmlParser;

/**
 * Holds information for a field within a class.
 *
 */
public class ClassField {

	private String fieldName;
	private String fieldType;
	private String fieldValue;
	
	/**
	 * Sets the field name.
	 * 
	 * @param name field name
	 */
	public void setName(String name) {
		this.fieldName = name;
	}
	
	/**
	 * Sets the field type.
	 * 
	 * @param type field type
	 */
	public void setType(String type) {
		this.fieldType = type;
	}
	
	/**
	 * Sets the field value.
	 * 
	 * @param value field value
	 */
	public void setValue(String value) {
		this.fieldValue = value;
	}
	
	public String getName() {
		return fieldName;
	}
	
	public String getType() {
		return fieldType;
	}
	
	public String getValue() {
		return fieldValue;
	}
}
