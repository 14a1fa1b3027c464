/*
 * Stand-in for the platform's filter field: a field that a list can be filtered on, by its name
 * in its entity and by its full name (entry fields prefixed with their entry).
 */
package kd.bos.entity.filter;

public class FilterField {
    private final String fullFieldName;
    private final String fieldName;

    public FilterField(String fullFieldName, String fieldName) {
        this.fullFieldName = fullFieldName;
        this.fieldName = fieldName;
    }

    public String getFullFieldName() {
        return fullFieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
