package oracle.dbtools.crest.swingui;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.DesignPart;
import oracle.dbtools.crest.model.placeholder.DesignPartViewPlaceHolder;

/**
 * A diagram of a design part: the views (top views) of the objects it shows.
 */
public abstract class DesignPartView {

    protected DesignPart designPart;
    private String dpvId;
    private String name = "";
    private DesignPartViewPlaceHolder placeHolder;
    protected final List<TopView> topViews = new ArrayList<TopView>();

    public DesignPartView(DesignPart designPart) {
        this.designPart = designPart;
    }

    public DesignPart getDesignPart() {
        return designPart;
    }

    public String getDPVId() {
        return dpvId;
    }

    public void setDPVId(String dpvId) {
        this.dpvId = dpvId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public DesignPartViewPlaceHolder getPlaceHolder() {
        return placeHolder;
    }

    public void setPlaceHolder(DesignPartViewPlaceHolder placeHolder) {
        this.placeHolder = placeHolder;
    }

    public void registerTopView(TopView topView) {
        if (!topViews.contains(topView)) {
            topViews.add(topView);
        }
    }

    public List<TopView> getTopviewsList() {
        return topViews;
    }

    /**
     * The first view of the object on this diagram, or null.
     */
    public TopView getFirstViewFor(DesignObject object) {
        for (TopView tv : topViews) {
            if (tv.getModel() == object) {
                return tv;
            }
        }
        return null;
    }

    /**
     * Adds a view of the object when the diagram shows every object it connects.
     */
    public abstract TopView addViewFor(DesignObject object);

    public abstract String getStorageName();
}
