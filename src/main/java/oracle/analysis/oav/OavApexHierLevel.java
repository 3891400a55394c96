/*
 * Describes one hierarchy level, with its name, type, classifications, key attributes, attribute
 * details and the columns that supply member name, caption, description and sort order. The column
 * getters resolve defaults instead of returning raw fields. An unset column falls back to the
 * member name column, then to the level name, while the NULL_STRING sentinel makes a getter return
 * null on purpose. The copy constructor builds an independent level from another one.
 */
package oracle.analysis.oav;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

public class OavApexHierLevel {
    private List <OavApexClassification> classifications;
    private String levelName;
    /**
     * Jackson leaves levelType out of serialized output when it is null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String levelType;
    private String memberNameColumn;
    private String memberCaptionColumn;
    private String memberDescriptionColumn;
    private boolean skipLevel;
    private List <String> levelKeyAttribute;
    private List<String> levelAlternateKeyAttribute;
    private String sortColumn;
    private OavApexLevelAttrsDetails levelAttrsDetails;
    /**
     * Stored in a column field to mean "no column": the getters turn it into null instead of
     * applying their fallback.
     */
    public static String NULL_STRING = "NULLIFY_COLUMN_SPECIAL_CODE";
    
    public OavApexHierLevel() {
    }
    
    /**
     * Each list is copied into a new ArrayList (null stays null), so adding to or removing from
     * the copy's lists leaves the source unchanged, though the elements are shared.
     * levelAttrsDetails goes through its own copy constructor.
     */
    public OavApexHierLevel(OavApexHierLevel src) {
        this.classifications = src.classifications == null ? null : new ArrayList <> (src.classifications);
        this.levelName = src.levelName;
        this.levelType = src.levelType;
        this.memberNameColumn = src.memberNameColumn;
        this.memberCaptionColumn = src.memberCaptionColumn;
        this.memberDescriptionColumn = src.memberDescriptionColumn;
        this.skipLevel = src.skipLevel;
        this.levelKeyAttribute = src.levelKeyAttribute == null ? null : new ArrayList <> (src.levelKeyAttribute);
        this.levelAlternateKeyAttribute = src.levelAlternateKeyAttribute == null ? null : new ArrayList <> (src.levelAlternateKeyAttribute);
        this.sortColumn = src.sortColumn;
        this.levelAttrsDetails = new OavApexLevelAttrsDetails (src.levelAttrsDetails);
    }

    public void setLevelType(String levelType) {
        this.levelType = levelType;
    }

    public String getLevelType() {
        return levelType;
    }

    public List<OavApexClassification> getClassifications() {
        return classifications;
    }

    public void setClassifications(List<OavApexClassification> classifications) {
        this.classifications = classifications;
    }

    public String getLevelName() {
        return levelName;
    }

    public void setLevelName(String levelName) {
        this.levelName = levelName;
    }

    /**
     * Three cases: sentinel gives null, unset gives levelName, otherwise the stored value. For
     * example, level "YEAR" with no name column reports "YEAR" as its member name column.
     */
    public String getMemberNameColumn() {
        if (memberNameColumn != null && memberNameColumn.equals (NULL_STRING))
            return null;
        else if (memberNameColumn == null) {
            return levelName;
        }
        else
            return memberNameColumn;
    }

    public void setMemberNameColumn(String memberNameColumn) {
        this.memberNameColumn = memberNameColumn;
    }

    /**
     * An unset caption falls back to the stored member name column, or to levelName when that is
     * unset too. For example, name column "YEAR_ID" and no caption gives "YEAR_ID"; no name column
     * and level "YEAR" gives "YEAR".
     */
    public String getMemberCaptionColumn() {
        if (memberCaptionColumn != null && memberCaptionColumn.equals (NULL_STRING))
            return null;
        else if (memberCaptionColumn == null) {
            return memberNameColumn == null ? levelName : memberNameColumn;
        }
        else
            return memberCaptionColumn;
    }

    public void setMemberCaptionColumn(String memberCaptionColumn) {
        this.memberCaptionColumn = memberCaptionColumn;
    }

    /**
     * Uses the same fallback chain as the caption: stored member name column, then levelName; the
     * sentinel yields null.
     */
    public String getMemberDescriptionColumn() {
        if (memberDescriptionColumn != null && memberDescriptionColumn.equals (NULL_STRING))
            return null;
        else if (memberDescriptionColumn == null) {
            return memberNameColumn == null ? levelName : memberNameColumn;
        }
        else
            return memberDescriptionColumn;
    }

    public void setMemberDescriptionColumn(String memberDescriptionColumn) {
        this.memberDescriptionColumn = memberDescriptionColumn;
    }

    public List<String> getLevelKeyAttribute() {
        return levelKeyAttribute;
    }

    public void setLevelKeyAttribute(List<String> levelKeyAttribute) {
        this.levelKeyAttribute = levelKeyAttribute;
    }

    /**
     * An unset sort column sorts by the stored member name column, or by levelName; setting the
     * sentinel leaves the level with no sort column.
     */
    public String getSortColumn() {
        if (sortColumn != null && sortColumn.equals (NULL_STRING))
            return null;
        else if (sortColumn == null) {
            return memberNameColumn == null ? levelName : memberNameColumn;
        }
        else 
            return sortColumn;
    }

    public void setSortColumn(String sortColumn) {
        this.sortColumn = sortColumn;
    }

    public OavApexLevelAttrsDetails getLevelAttrsDetails() {
        return levelAttrsDetails;
    }

    public void setLevelAttrsDetails(OavApexLevelAttrsDetails levelAttrsDetails) {
        this.levelAttrsDetails = levelAttrsDetails;
    }

    public List<String> getLevelAlternateKeyAttribute() {
        return levelAlternateKeyAttribute;
    }

    public void setLevelAlternateKeyAttribute(List<String> levelAlternateKeys) {
        this.levelAlternateKeyAttribute = levelAlternateKeys;
    }

    /**
     * Defaults to false when never set.
     */
    public boolean isSkipLevel() {
        return skipLevel;
    }

    public void setSkipLevel(boolean skipLevel) {
        this.skipLevel = skipLevel;
    }
  }
