/*
 * Holds a coded concept: a code value, a coding scheme designator, a meaning and an optional
 * scheme version, plus shared constant concepts for SR content. Identity rests on code value and
 * designator, since equals and hashCode use only those two. matches compares the code value alone,
 * and isValid requires both value and designator to be non-empty. The constants in the nested
 * holder classes are built as a private read-only subclass whose setters throw, so callers that
 * receive the shared instances cannot alter them.
 */
package elbelor.dicom.sr;

/**
 * Coded entry for DICOM SR Content Items
 * 
 * Represents a coded concept from controlled terminologies like DCM, SNOMED, UCUM, etc.
 */
public class CodedEntry {
    /**
     * The only field that matches and hasCodeValue look at, so entries from different schemes that
     * share a code value still match there.
     */
    private String codeValue;
    private String codingSchemeDesignator;
    private String codeMeaning;
    /**
     * Only its setter fills it, so every constant leaves it null, and it takes no part in equals,
     * hashCode or toString.
     */
    private String codingSchemeVersion;
    
    public CodedEntry() {}
    
    public CodedEntry(String codeValue, String codingSchemeDesignator, String codeMeaning) {
        this.codeValue = codeValue;
        this.codingSchemeDesignator = codingSchemeDesignator;
        this.codeMeaning = codeMeaning;
    }
    
    public String getCodeValue() { return codeValue; }
    public void setCodeValue(String codeValue) { this.codeValue = codeValue; }
    
    public String getCodingSchemeDesignator() { return codingSchemeDesignator; }
    public void setCodingSchemeDesignator(String csd) { this.codingSchemeDesignator = csd; }
    
    public String getCodeMeaning() { return codeMeaning; }
    public void setCodeMeaning(String codeMeaning) { this.codeMeaning = codeMeaning; }
    
    public String getCodingSchemeVersion() { return codingSchemeVersion; }
    public void setCodingSchemeVersion(String version) { this.codingSchemeVersion = version; }
    
    /**
     * Check if this coded entry matches another
     */
    public boolean matches(CodedEntry other) {
        // A null code value on this side never matches, even when the other entry's code value is
        // also null.
        if (other == null || codeValue == null) return false;
        // The designator is ignored here: ("mm", "UCUM") matches ("mm", "other").
        return codeValue.equals(other.codeValue);
    }
    
    /**
     * Check if this entry has a specific code value
     */
    public boolean hasCodeValue(String code) {
        // A null argument gives false, and an entry whose code value is null never has any code.
        return code != null && code.equals(this.codeValue);
    }
    
    /**
     * Check if entry has required fields
     */
    public boolean isValid() {
        // Meaning and version are not required, and empty strings fail just as null does.
        return codeValue != null && !codeValue.isEmpty() &&
               codingSchemeDesignator != null && !codingSchemeDesignator.isEmpty();
    }
    
    @Override
    public String toString() {
        // Nulls print as empty text and the version is left out, so Units.MILLIMETER prints (mm,
        // UCUM, "millimeter") and a fresh no-arg entry prints (, , "").
        return String.format("(%s, %s, \"%s\")", 
            codeValue != null ? codeValue : "",
            codingSchemeDesignator != null ? codingSchemeDesignator : "",
            codeMeaning != null ? codeMeaning : "");
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Because this compares getClass, a read-only constant never equals a plain entry with the
        // same value and designator, even though matches reports them as matching.
        if (obj == null || getClass() != obj.getClass()) return false;
        CodedEntry that = (CodedEntry) obj;
        // Only code value and designator decide equality, so two entries that differ only in
        // meaning or version are equal.
        if (codeValue != null ? !codeValue.equals(that.codeValue) : that.codeValue != null)
            return false;
        return codingSchemeDesignator != null ? 
            codingSchemeDesignator.equals(that.codingSchemeDesignator) : 
            that.codingSchemeDesignator == null;
    }
    
    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal entries get equal hashes; a
        // null field contributes 0.
        int result = codeValue != null ? codeValue.hashCode() : 0;
        result = 31 * result + (codingSchemeDesignator != null ? codingSchemeDesignator.hashCode() : 0);
        return result;
    }
    
    // ========== Common Code Definitions ==========
    
    /**
     * Common structure codes used in SR documents
     */
    public static class Common {
        // Document types and containers
        public static final CodedEntry FINDING = new ImmutableCodedEntry("121071", "DCM", "Finding");
        /**
         * These instances are shared by every caller, which is why each is built as the read-only
         * subclass rather than a plain entry.
         */
        public static final CodedEntry FINDING_SITE = new ImmutableCodedEntry("363698007", "SCT", "Finding Site");
        public static final CodedEntry PROCEDURE_REPORTED = new ImmutableCodedEntry("121058", "DCM", "Procedure Reported");
        public static final CodedEntry IMAGE_LIBRARY = new ImmutableCodedEntry("111028", "DCM", "Image Library");
        public static final CodedEntry IMAGING_MEASUREMENTS = new ImmutableCodedEntry("126010", "DCM", "Imaging Measurements");
        public static final CodedEntry MEASUREMENT_GROUP = new ImmutableCodedEntry("125007", "DCM", "Measurement Group");
        public static final CodedEntry QUALITATIVE_EVALUATIONS = new ImmutableCodedEntry("C0034375", "UMLS", "Qualitative Evaluations");
        public static final CodedEntry ASSESSMENT_CATEGORY = new ImmutableCodedEntry("111017", "DCM", "Assessment Category");
        public static final CodedEntry IMAGE_REGION = new ImmutableCodedEntry("111030", "DCM", "Image Region");
        public static final CodedEntry ALGORITHM_NAME = new ImmutableCodedEntry("111001", "DCM", "Algorithm Name");
    }
    
    /**
     * Anatomic regions (SNOMED SRT coding scheme)
     */
    public static class AnatomicRegion {
        public static final CodedEntry BREAST = new ImmutableCodedEntry("T-04000", "SRT", "Breast");
        public static final CodedEntry THYROID = new ImmutableCodedEntry("T-B6000", "SRT", "Thyroid gland");
        public static final CodedEntry LEFT_BREAST = new ImmutableCodedEntry("T-04030", "SRT", "Left breast");
        public static final CodedEntry RIGHT_BREAST = new ImmutableCodedEntry("T-04020", "SRT", "Right breast");
    }
    
    /**
     * Units (UCUM coding scheme)
     */
    public static class Units {
        public static final CodedEntry MILLIMETER = new ImmutableCodedEntry("mm", "UCUM", "millimeter");
        public static final CodedEntry CENTIMETER = new ImmutableCodedEntry("cm", "UCUM", "centimeter");
        public static final CodedEntry PERCENT = new ImmutableCodedEntry("%", "UCUM", "percent");
        public static final CodedEntry NO_UNITS = new ImmutableCodedEntry("1", "UCUM", "no units");
    }
    
    /**
     * Immutable CodedEntry for constants
     */
    private static class ImmutableCodedEntry extends CodedEntry {
        ImmutableCodedEntry(String codeValue, String codingSchemeDesignator, String codeMeaning) {
            // Goes through the parent constructor, which assigns fields directly; if it called the
            // overridden setters, building these constants would throw.
            super(codeValue, codingSchemeDesignator, codeMeaning);
        }
        
        @Override
        public void setCodeValue(String codeValue) {
            // Each of the four setters is overridden this way, so a caller that needs a changed
            // entry must build a new CodedEntry instead.
            throw new UnsupportedOperationException("상수 CodedEntry는 변경할 수 없습니다");
        }
        
        @Override
        public void setCodingSchemeDesignator(String csd) {
            throw new UnsupportedOperationException("상수 CodedEntry는 변경할 수 없습니다");
        }
        
        @Override
        public void setCodeMeaning(String codeMeaning) {
            throw new UnsupportedOperationException("상수 CodedEntry는 변경할 수 없습니다");
        }
        
        @Override
        public void setCodingSchemeVersion(String version) {
            throw new UnsupportedOperationException("상수 CodedEntry는 변경할 수 없습니다");
        }
    }
}
