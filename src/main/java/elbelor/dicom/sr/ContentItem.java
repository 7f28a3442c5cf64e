/*
 * Models one node of an SR content tree. A value type string picks which of several value fields
 * is meaningful, a concept name labels the node, and an optional child list makes it a container.
 * Nothing stops fields for other types from being set, but getValueAsString reads only the one
 * matching the type. Children come in through addChild or setChildren, and getChildren hands out a
 * read-only view. Lookups either scan direct children or walk the whole subtree depth-first,
 * matching on the concept name's code value or on the value type.
 */
package elbelor.dicom.sr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Content Item protocol data object for DICOM SR
 * 
 * A Content Item represents a node in the SR content tree.
 * Supports VALUE_TYPE variants: TEXT, NUM, CODE, DATE, TIME, DATETIME, 
 * PNAME, UIDREF, IMAGE, COMPOSITE, SCOORD, SCOORD3D, CONTAINER
 */
public class ContentItem {
    /**
     * Compared case-sensitively against upper-case literals such as "CONTAINER" and "NUM"; any
     * other string makes every type check false and getValueAsString return "".
     */
    private String valueType;
    private String relationshipType;
    private CodedEntry conceptName;
    
    // Value fields (one of these will be set based on valueType)
    private String textValue;
    /**
     * Read together with units when getValueAsString formats a NUM item.
     */
    private Double numericValue;
    private CodedEntry units;
    /**
     * The value of a CODE item, separate from conceptName, whose code value is what the lookup
     * methods search on.
     */
    private CodedEntry codeValue;
    private String dateValue;
    private String timeValue;
    private String dateTimeValue;
    private String uidValue;
    private String personNameValue;
    /**
     * Used for both IMAGE and COMPOSITE items.
     */
    private ImageReference imageReference;
    /**
     * Used for both SCOORD and SCOORD3D items.
     */
    private SpatialCoordinate spatialCoordinate;
    
    // Tree structure for CONTAINER type
    private List<ContentItem> children;
    
    // Metadata
    private String continuityOfContent;
    private String templateId;
    
    /**
     * Leaves everything null, including children, which stays null until addChild or setChildren
     * runs.
     */
    public ContentItem() {}
    
    /**
     * The type string is stored as given, with no check against the supported set.
     */
    public ContentItem(String valueType) {
        this.valueType = valueType;
    }
    
    public ContentItem(String valueType, CodedEntry conceptName) {
        this.valueType = valueType;
        this.conceptName = conceptName;
    }
    
    // Getters and setters
    
    public String getValueType() { return valueType; }
    public void setValueType(String valueType) { this.valueType = valueType; }
    
    public String getRelationshipType() { return relationshipType; }
    public void setRelationshipType(String relationshipType) { this.relationshipType = relationshipType; }
    
    public CodedEntry getConceptName() { return conceptName; }
    public void setConceptName(CodedEntry conceptName) { this.conceptName = conceptName; }
    
    public String getTextValue() { return textValue; }
    public void setTextValue(String textValue) { this.textValue = textValue; }
    
    public Double getNumericValue() { return numericValue; }
    public void setNumericValue(Double numericValue) { this.numericValue = numericValue; }
    
    public CodedEntry getUnits() { return units; }
    public void setUnits(CodedEntry units) { this.units = units; }
    
    public CodedEntry getCodeValue() { return codeValue; }
    public void setCodeValue(CodedEntry codeValue) { this.codeValue = codeValue; }
    
    public String getDateValue() { return dateValue; }
    public void setDateValue(String dateValue) { this.dateValue = dateValue; }
    
    public String getTimeValue() { return timeValue; }
    public void setTimeValue(String timeValue) { this.timeValue = timeValue; }
    
    public String getDateTimeValue() { return dateTimeValue; }
    public void setDateTimeValue(String dateTimeValue) { this.dateTimeValue = dateTimeValue; }
    
    public String getUidValue() { return uidValue; }
    public void setUidValue(String uidValue) { this.uidValue = uidValue; }
    
    public String getPersonNameValue() { return personNameValue; }
    public void setPersonNameValue(String personNameValue) { this.personNameValue = personNameValue; }
    
    public ImageReference getImageReference() { return imageReference; }
    public void setImageReference(ImageReference imageReference) { this.imageReference = imageReference; }
    
    public SpatialCoordinate getSpatialCoordinate() { return spatialCoordinate; }
    public void setSpatialCoordinate(SpatialCoordinate spatialCoordinate) { this.spatialCoordinate = spatialCoordinate; }
    
    /**
     * The view reflects later addChild calls but rejects changes through it, so the tree can only
     * grow through addChild or setChildren.
     */
    public List<ContentItem> getChildren() { return children != null ? Collections.unmodifiableList(children) : Collections.emptyList(); }
    /**
     * Copies the list so later changes to the caller's list don't reach this node, though the
     * child items themselves are shared; passing null clears the children.
     */
    public void setChildren(List<ContentItem> children) { this.children = children != null ? new ArrayList<>(children) : null; }
    
    public String getContinuityOfContent() { return continuityOfContent; }
    public void setContinuityOfContent(String continuityOfContent) { this.continuityOfContent = continuityOfContent; }
    
    public String getTemplateId() { return templateId; }
    public void setTemplateId(String templateId) { this.templateId = templateId; }
    
    /**
     * Add a child content item
     */
    public void addChild(ContentItem child) {
        // The list is created on first use, so a node with no children holds null.
        if (children == null) {
            children = new ArrayList<>();
        }
        // Duplicates are not rejected, and insertion order decides which child findChild and
        // findChildByType return first.
        children.add(child);
    }
    
    /**
     * Get child count
     */
    public int getChildCount() {
        return children != null ? children.size() : 0;
    }
    
    /**
     * Check if has children
     */
    public boolean hasChildren() {
        return children != null && !children.isEmpty();
    }
    
    /**
     * Find child by concept name code value
     */
    public ContentItem findChild(String codeValue) {
        // A null code returns null rather than matching children whose concept code is null.
        if (children == null || codeValue == null) return null;
        for (ContentItem child : children) {
            // Children with no concept name are skipped instead of failing.
            if (child.getConceptName() != null && 
                codeValue.equals(child.getConceptName().getCodeValue())) {
                return child;
            }
        }
        return null;
    }
    
    /**
     * Find child by value type
     */
    public ContentItem findChildByType(String valueType) {
        // Only direct children are checked, and the first match in insertion order wins.
        if (children == null || valueType == null) return null;
        for (ContentItem child : children) {
            if (valueType.equals(child.getValueType())) {
                return child;
            }
        }
        return null;
    }
    
    /**
     * Find all children by value type
     */
    public List<ContentItem> findChildrenByType(String valueType) {
        List<ContentItem> result = new ArrayList<>();
        // Always returns a new list, which is empty rather than null when nothing matches.
        if (children == null || valueType == null) return result;
        
        for (ContentItem child : children) {
            if (valueType.equals(child.getValueType())) {
                result.add(child);
            }
        }
        return result;
    }
    
    /**
     * Find all descendants matching concept name (recursive)
     */
    public List<ContentItem> findAllByConceptName(String codeValue) {
        // The search starts with this node itself and runs in pre-order. For example, a root with
        // concept code "121071" and one child with the same code gives [root, child].
        List<ContentItem> result = new ArrayList<>();
        findAllByConceptNameRecursive(codeValue, result);
        return result;
    }
    
    private void findAllByConceptNameRecursive(String codeValue, List<ContentItem> result) {
        // A null code value is not guarded here and throws NullPointerException at the first node
        // that has a concept name, unlike findChild, which returns null.
        if (conceptName != null && codeValue.equals(conceptName.getCodeValue())) {
            result.add(this);
        }
        if (children != null) {
            for (ContentItem child : children) {
                // Recursion depth equals tree depth, so the tree must not contain an item among
                // its own descendants.
                child.findAllByConceptNameRecursive(codeValue, result);
            }
        }
    }
    
    /**
     * Find all descendants matching value type (recursive)
     */
    public List<ContentItem> findAllByType(String valueType) {
        List<ContentItem> result = new ArrayList<>();
        findAllByTypeRecursive(valueType, result);
        return result;
    }
    
    private void findAllByTypeRecursive(String valueType, List<ContentItem> result) {
        // Objects.equals lets a null type match nodes whose type is unset, whereas
        // findChildrenByType(null) returns an empty list.
        if (Objects.equals(valueType, this.valueType)) {
            result.add(this);
        }
        if (children != null) {
            for (ContentItem child : children) {
                child.findAllByTypeRecursive(valueType, result);
            }
        }
    }
    
    /**
     * Check if this is a CONTAINER
     */
    public boolean isContainer() {
        return "CONTAINER".equals(valueType);
    }
    
    /**
     * Check if this is a TEXT value
     */
    public boolean isText() {
        return "TEXT".equals(valueType);
    }
    
    /**
     * Check if this is a NUM value
     */
    public boolean isNum() {
        return "NUM".equals(valueType);
    }
    
    /**
     * Check if this is a CODE value
     */
    public boolean isCode() {
        return "CODE".equals(valueType);
    }
    
    /**
     * Check if this is a SCOORD or SCOORD3D
     */
    public boolean isSpatialCoord() {
        return "SCOORD".equals(valueType) || "SCOORD3D".equals(valueType);
    }
    
    /**
     * Check if this is an IMAGE reference
     */
    public boolean isImage() {
        return "IMAGE".equals(valueType);
    }
    
    /**
     * Get value as string representation
     */
    public String getValueAsString() {
        // A node with no type has no printable value.
        if (valueType == null) return "";
        
        switch (valueType) {
            case "TEXT": return textValue != null ? textValue : "";
            case "NUM": 
                // String.valueOf prints a Double such as 10 as "10.0", so 10 with Units.MILLIMETER
                // gives "10.0 millimeter".
                String num = numericValue != null ? String.valueOf(numericValue) : "";
                if (units != null && units.getCodeMeaning() != null) {
                    // The unit's meaning is appended, not its code; with units set but no number,
                    // the result starts with a space, as in " millimeter".
                    num += " " + units.getCodeMeaning();
                }
                return num;
            // Returns the coded value's meaning, not its code, and "" when either is missing.
            case "CODE": return codeValue != null && codeValue.getCodeMeaning() != null ? codeValue.getCodeMeaning() : "";
            case "DATE": return dateValue != null ? dateValue : "";
            case "TIME": return timeValue != null ? timeValue : "";
            case "DATETIME": return dateTimeValue != null ? dateTimeValue : "";
            case "UIDREF": return uidValue != null ? uidValue : "";
            case "PNAME": return personNameValue != null ? personNameValue : "";
            case "IMAGE": 
            case "COMPOSITE": return imageReference != null ? imageReference.toString() : "";
            case "SCOORD":
            case "SCOORD3D": return spatialCoordinate != null ? spatialCoordinate.toString() : "";
            // Counts only direct children, for example "[3 items]".
            case "CONTAINER": return "[" + getChildCount() + " items]";
            default: return "";
        }
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ContentItem{");
        sb.append(valueType);
        if (conceptName != null) {
            // Shows the meaning only; a concept name with a null meaning prints as 'null'.
            sb.append(", name='").append(conceptName.getCodeMeaning()).append("'");
        }
        String value = getValueAsString();
        // Values longer than 50 characters are left out entirely, not truncated, and empty values
        // are left out too.
        if (!value.isEmpty() && value.length() <= 50) {
            sb.append(", value='").append(value).append("'");
        }
        // A container with two children therefore prints ContentItem{CONTAINER, value='[2 items]',
        // children=2}.
        if (hasChildren()) {
            sb.append(", children=").append(getChildCount());
        }
        sb.append("}");
        return sb.toString();
    }
}
