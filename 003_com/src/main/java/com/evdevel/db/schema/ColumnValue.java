package com.evdevel.db.schema;

/**
 * Parsed DEFAULT clause of an added column; value stays null when none was found.
 */
public class ColumnValue {

    private boolean hasDefault = false; // if the column has or not a default value
    private String value = null; 


    public ColumnValue() {
        super();
    }
    /**
     * @return Returns the value.
     */
    public String getValue() {
        return value;
    }
    /**
     * @param value The value to set.
     */
    public void setValue(String value) {
        this.value = value;
    }
    /**
     * @return Returns the hasDefault.
     */
    public boolean getHasDefault() {
        return hasDefault;
    }
    /**
     * @param hasDefault The hasDefault to set.
     */
    public void setHasDefault(boolean hasDefault) {
        this.hasDefault = hasDefault;
    }
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("Has default : "). append(hasDefault);
        // Value is printed only when hasDefault is set.
        if (hasDefault)
            sb.append(" value : "). append(value);
        return sb.toString();
    }
}
