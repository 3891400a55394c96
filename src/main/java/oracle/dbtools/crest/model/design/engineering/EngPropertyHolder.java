package oracle.dbtools.crest.model.design.engineering;

/**
 * One property that differs between two compared objects: its name, its value on the left
 * (source) and right (target) side, and whether the left value is to be applied.
 */
public class EngPropertyHolder {

    /**
     * The name and both values are fixed at construction. Only the selection can change.
     */
    private final String name;
    private final String leftValue;
    private final String rightValue;
    /**
     * Starts selected, so each difference is applied unless it is deselected.
     */
    private boolean selected = true;

    public EngPropertyHolder(String name, String leftValue, String rightValue) {
        this.name = name;
        this.leftValue = leftValue;
        this.rightValue = rightValue;
    }

    public String getName() {
        return name;
    }

    public String getLeftValue() {
        return leftValue;
    }

    public String getRightValue() {
        return rightValue;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        // For example, name "Size" with values "10" and "20" gives "Size: 10 / 20".
        return name + ": " + leftValue + " / " + rightValue; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
