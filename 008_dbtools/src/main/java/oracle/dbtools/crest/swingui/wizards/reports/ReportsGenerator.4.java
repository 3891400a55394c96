package oracle.dbtools.crest.swingui.wizards.reports;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import oracle.dbtools.crest.model.design.KeyObject;
import oracle.dbtools.crest.model.design.relational.FKContainer;
import oracle.dbtools.crest.model.design.relational.FKElement;
import oracle.dbtools.crest.model.design.relational.FKIndexAssociation;
import oracle.dbtools.crest.model.design.relational.FKIndexAssociationSet;
import oracle.dbtools.crest.model.design.relational.Join;
import oracle.dbtools.crest.model.design.relational.RelationalDesign;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes foreign-key details of a table into a report DOM, one element per key, with every element
 * name prefixed by the namespace.
 */
public class ReportsGenerator {

  /**
   * Lists keys held by other tables that point at this table and returns how many were written;
   * with none, no FKRFCollection element is added and 0 is returned.
   */
  private int processFKeysReferFrom(FKContainer table, Document document, Element tableDetails, String namespace) {
    int fkCount = 0;
    Element e = null;
    Element fkCollection = null;
    FKIndexAssociationSet set = ((RelationalDesign) table.getDesignPart()).getFKIndexAssociationSet();
    Iterator itFKTo = set.getAssociationsWith(table).iterator();
    while (itFKTo.hasNext()) {
      FKIndexAssociation fk = (FKIndexAssociation) itFKTo.next();

      // The collection element is created lazily on the first key, so tables without such keys get
      // no empty container.
      if (fkCount == 0) {
        fkCollection = document.createElement(namespace+"FKRFCollection");
        tableDetails.appendChild(fkCollection);
      }

      Element fkDetails = document.createElement( namespace+"FKRFDetails" );
      fkCollection.appendChild(fkDetails);
      e = document.createElement( namespace+"FKName" );
      e.appendChild(document.createTextNode(fk.getName()));
      fkDetails.appendChild(e);
      e = document.createElement( namespace+"FKReferredFrom" );
      e.appendChild(document.createTextNode(fk.getContainerWithKeyObject().getName()));
      fkDetails.appendChild(e);

      e = document.createElement( namespace+"FKMandatory" );
      // Flags are written as "Y" or an empty string, never "N".
      e.appendChild(document.createTextNode(fk.isMandatory()?"Y":""));
      fkDetails.appendChild(e);

      e = document.createElement( namespace+"FKTransferable"  );
      e.appendChild(document.createTextNode(fk.isTransferable()?"Y":""));
      fkDetails.appendChild(e);

      e = document.createElement( namespace+"FKInArc" );
      e.appendChild(document.createTextNode(fk.getArc()!=null?"Y":""));
      fkDetails.appendChild(e);

      List rFKList = null;
      KeyObject ri = fk.getRemoteIndex();
      if (ri != null) {
        // When present, the remote index must have at least as many elements as the local FK
        // index, since elements are paired by position below.
        rFKList = Arrays.asList(ri.getElements()); // remote index elements
      }
      List lFKList = Arrays.asList(fk.getLocalFKIndex().getElements()); // local fk index elements

      // LinkedHashMap keeps the local column order; a local element appearing twice would keep
      // only one entry.
      Map fkColumnsMap = new LinkedHashMap(); // map of local fk column references to corresponding remote index elements

      for (int i=0;i<lFKList.size();i++) {
        FKElement localColumn = (FKElement)lFKList.get(i);
        FKElement remoteColumn = null;
        if (rFKList != null) // may be null if remote index is missing
          remoteColumn = (FKElement)rFKList.get(i);
        fkColumnsMap.put(localColumn, remoteColumn);
      }

      String columnsNames = "";
      String refColumnsNames = "";

      Iterator itFKColumns = fkColumnsMap.entrySet().iterator();
      while (itFKColumns.hasNext()) {
        Map.Entry pairs = (Map.Entry)itFKColumns.next();
        FKElement lColumn = (FKElement)pairs.getKey();
        FKElement rColumn = (FKElement)pairs.getValue();

        // Each name gets a leading newline that trim() removes later, e.g. A and B give "\nA\nB",
        // written as "A\nB"; no names give "".
        if (lColumn != null)
          columnsNames+="\n"+lColumn.getName();
        if (rColumn != null)
          refColumnsNames+="\n"+rColumn.getName();
      }

      // Unlike processFKeysReferTo, remote index names go to FKColumnName and local key names to
      // FKReferredColumnName.
      e = document.createElement( namespace+"FKColumnName" );
      e.appendChild(document.createTextNode(refColumnsNames.trim()));
      fkDetails.appendChild(e);
      e = document.createElement( namespace+"FKReferredColumnName" );
      e.appendChild(document.createTextNode(columnsNames.trim()));
      fkDetails.appendChild(e);

      e = document.createElement( namespace+"FKDeleteRule" );
      // "NO ACTION" is written as empty; getDeleteRule() must not return null here.
      e.appendChild(document.createTextNode(fk.getDeleteRule().equals("NO ACTION")?"":fk.getDeleteRule()));
      fkDetails.appendChild(e);

      fkCount++;
    }
    return fkCount;
  }

  /**
   * Lists keys this table holds toward other tables, then its implied keys; the returned count
   * covers only the real keys.
   */
  private int processFKeysReferTo(FKContainer table, Document document, Element tableDetails, String namespace) {
    int fkCount = 0;
    Element e = null;
    Element fkCollection = null;
    Iterator itFKFrom = table.getFKAssociationsList().iterator();
    while (itFKFrom.hasNext()) {
      FKIndexAssociation fk = (FKIndexAssociation) itFKFrom.next();

      if (fkCount == 0) {
        fkCollection = document.createElement(namespace+"FKRTCollection");
        tableDetails.appendChild(fkCollection);
      }

      KeyObject ri = fk.getRemoteIndex();
      // This branch writes only name, target and columns, without the Mandatory, Transferable,
      // InArc and DeleteRule elements.
      if (ri == null) { // other than table no remote index is present, remote text can be obtained using getReferredTableLongName and getReferredColumnNames methods

        Element fkDetails = document.createElement( namespace+"FKRTDetails" );
        fkCollection.appendChild(fkDetails);

        e = document.createElement( namespace+"FKName" );
        e.appendChild(document.createTextNode(fk.getName()));
        fkDetails.appendChild(e);

        e = document.createElement( namespace+"FKReferringTo" );
        e.appendChild(document.createTextNode(fk.getReferredTableLongName()));
        fkDetails.appendChild(e);

        String rFKList = fk.getReferredColumnNames();

        String columnsNames = "";
        Iterator itFKColumns = Arrays.asList(fk.getLocalFKIndex().getElements()).iterator();

        while (itFKColumns.hasNext()) {
          FKElement lColumn = (FKElement)itFKColumns.next();

          if (lColumn != null)
            columnsNames+="\n"+lColumn.getName();
        }

        e = document.createElement( namespace+"FKColumnName" );
        e.appendChild(document.createTextNode(columnsNames.trim()));
        fkDetails.appendChild(e);

        e = document.createElement( namespace+"FKReferredColumnName" );
        // The referred names come comma separated and become one name per line, e.g. "ID,CODE"
        // becomes "ID\nCODE"; unlike the other column lists, this value is not trimmed.
        e.appendChild(document.createTextNode(rFKList.replaceAll(",","\n")));
        fkDetails.appendChild(e);
      }
      else { // remote index is present

        Element fkDetails = document.createElement( namespace+"FKRTDetails" );
        fkCollection.appendChild(fkDetails);

        e = document.createElement( namespace+"FKName" );
        e.appendChild(document.createTextNode(fk.getName()));
        fkDetails.appendChild(e);

        e = document.createElement( namespace+"FKReferringTo" );
        e.appendChild(document.createTextNode(fk.getRemoteTable().getName()));
        fkDetails.appendChild(e);

        e = document.createElement( namespace+"FKMandatory" );
        e.appendChild(document.createTextNode(fk.isMandatory()?"Y":""));
        fkDetails.appendChild(e);

        e = document.createElement( namespace+"FKTransferable"  );
        e.appendChild(document.createTextNode(fk.isTransferable()?"Y":""));
        fkDetails.appendChild(e);

        e = document.createElement( namespace+"FKInArc" );
        e.appendChild(document.createTextNode(fk.getArc()!=null?"Y":""));
        fkDetails.appendChild(e);

        List rFKList = Arrays.asList(ri.getElements()); // remote index elements
        List lFKList = Arrays.asList(fk.getLocalFKIndex().getElements()); // local fk index elements

        Map fkColumnsMap = new LinkedHashMap(); // map of local fk column references to corresponding remote index elements

        for (int i=0;i<lFKList.size();i++) {
          FKElement localColumn = (FKElement)lFKList.get(i);
          FKElement remoteColumn = null;
          if (rFKList != null) // should be defined
            remoteColumn = (FKElement)rFKList.get(i);
          fkColumnsMap.put(localColumn, remoteColumn);
        }

        String columnsNames = "";
        String refColumnsNames = "";

        Iterator itFKColumns = fkColumnsMap.entrySet().iterator();
        while (itFKColumns.hasNext()) {
          Map.Entry pairs = (Map.Entry)itFKColumns.next();
          FKElement lColumn = (FKElement)pairs.getKey();
          FKElement rColumn = (FKElement)pairs.getValue();

          if (lColumn != null)
            columnsNames+="\n"+lColumn.getName();
          if (rColumn != null)
            refColumnsNames+="\n"+rColumn.getName();
        }

        e = document.createElement( namespace+"FKColumnName" );
        e.appendChild(document.createTextNode(columnsNames.trim()));
        fkDetails.appendChild(e);
        e = document.createElement( namespace+"FKReferredColumnName" );
        e.appendChild(document.createTextNode(refColumnsNames.trim()));
        fkDetails.appendChild(e);

        e = document.createElement( namespace+"FKDeleteRule" );
        e.appendChild(document.createTextNode(fk.getDeleteRule().equals("NO ACTION")?"":fk.getDeleteRule()));
        fkDetails.appendChild(e);
      }
      fkCount++;
    }
/* Implied foreign keys */
    for (Join join:table.getImpliedFKeys()) {
      // fkCollection is still null only when no real key was listed, so implied keys share the
      // container otherwise.
      if (fkCollection == null) { // no other relationships present -> need to create RT container
        fkCollection = document.createElement(namespace+"FKRTCollection");
        tableDetails.appendChild(fkCollection);
      }
      Element fkDetails = document.createElement( namespace+"FKRTDetails" );
      fkCollection.appendChild(fkDetails);

      e = document.createElement( namespace+"FKName" );
      String nameText = "implied Fkey - source:\n";
      nameText += join.getFormattedDiscoverySource();
      e.appendChild(document.createTextNode(nameText));
      fkDetails.appendChild(e);

      e = document.createElement( namespace+"FKReferringTo" );
      e.appendChild(document.createTextNode(join.getRefTableLongName()));
      fkDetails.appendChild(e);

      // Empty elements keep the same child layout as real keys, since joins carry no such
      // attributes.
      e = document.createElement( namespace+"FKMandatory" );
      e.appendChild(document.createTextNode(""));
      fkDetails.appendChild(e);

      e = document.createElement( namespace+"FKTransferable"  );
      e.appendChild(document.createTextNode(""));
      fkDetails.appendChild(e);

      e = document.createElement( namespace+"FKInArc" );
      e.appendChild(document.createTextNode(""));
      fkDetails.appendChild(e);

      String columnsNames = join.getColumnName();
      String refColumnsNames = join.getRefColumnName();

      e = document.createElement( namespace+"FKColumnName" );
      // Join column names must not be null.
      e.appendChild(document.createTextNode(columnsNames.trim()));
      fkDetails.appendChild(e);
      e = document.createElement( namespace+"FKReferredColumnName" );
      e.appendChild(document.createTextNode(refColumnsNames.trim()));
      fkDetails.appendChild(e);

      e = document.createElement( namespace+"FKDeleteRule" );
      e.appendChild(document.createTextNode(""));
      fkDetails.appendChild(e);
    }
/* end of Implied foreign keys */

    return fkCount;
  }
}
