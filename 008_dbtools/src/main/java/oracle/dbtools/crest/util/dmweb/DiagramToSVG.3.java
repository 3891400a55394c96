package oracle.dbtools.crest.util.dmweb;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;
import oracle.dbtools.crest.model.ClassificationType;
import oracle.dbtools.crest.model.ModelIDObject;
import oracle.dbtools.crest.model.design.ContainedObject;
import oracle.dbtools.crest.model.design.ContainedObjectWithDomain;
import oracle.dbtools.crest.model.design.ContainerWithKeyObject;
import oracle.dbtools.crest.model.design.EditableFonts;
import oracle.dbtools.crest.model.design.KeyObject;
import oracle.dbtools.crest.model.design.datatypes.CollectionType;
import oracle.dbtools.crest.model.design.datatypes.StructuredType;
import oracle.dbtools.crest.model.design.datatypes.TypeElement;
import oracle.dbtools.crest.model.design.relational.FKContainer;
import oracle.dbtools.crest.model.design.relational.FKIndexAssociation;
import oracle.dbtools.crest.model.design.relational.Index;
import oracle.dbtools.crest.swingui.DesignPartView;
import oracle.dbtools.crest.swingui.StringDimension;
import oracle.dbtools.crest.swingui.TopView;
import oracle.dbtools.crest.swingui.relational.DPVRelational;
import oracle.dbtools.crest.util.logging.Logger;

/**
 * Writes diagram elements as SVG markup into a Writer. Layout is measured with StringDimension so
 * the text positions match the fonts that are emitted.
 */
public class DiagramToSVG
{
  public static float OPACITY_ICON = 1.0F;
  public static float OPACITY_TABLE_NAME = 1.0F;
  public static Color COLOR_BLACK = Color.decode("#000000");

  public static String CSS_CLASS_TABLE_NAME = "t_name";
  public static String CSS_CLASS_COLUMN_NAME = "c_name";
  public static String CSS_CLASS_COLUMN_DT = "column_dt";
  public static String CSS_CLASS_PK_NAME = "pk_name";
  public static String CSS_CLASS_NNC = "nnc";

  /**
   * Emits one table box. With dmwebdef, styling goes through the CSS_CLASS_* classes instead of
   * inline colors, and the title and key fonts are switched to Arial. createLinks attaches link
   * targets to the first title line and to foreign key names. id_suffix is appended to the short
   * object ID to form the title's element id.
   */
  public static void generateTable(ContainerWithKeyObject table, TopView tv, Writer sb, Graphics2D g, boolean createLinks, String id_suffix, boolean dmwebdef)
  {
    DesignPartView dpv = tv.getDesignPartView();

    Color bgcol = getBackgroundColor(table, tv, dmwebdef);
    Color fgcol = getTableForegroundColor(table, tv);
    Color bcol = getBorderColor(table, tv);

    // The alpha channel is mapped to an SVG opacity in 0..1; for example, alpha 128 gives about
    // 0.502.
    float bgopacity = bgcol.getAlpha() / 255.0f;
    float fgopacity = fgcol.getAlpha() / 255.0f;

    final int borderWidth = 1;

    Font f = null;
    StringDimension fm = null;

    Rectangle bounds = null;

    bounds = tv.getBounds();

    int titlePosition = 20;
    int yCursor = 0;
    int xCursor = 0;
    final int width = bounds.width;
    final int height = bounds.height;

    String longName = null;
    if (tv != null)
    {
      longName = tv.toString();
      if (tv.getDesignPartView().showSchemaName() && table.getSchemaObject() != null)
      {
        longName = table.getSchemaObject().getName() + "." + longName;
      }
    }

    if (table.isBST())
    {
      longName = longName + " (" + table.getBasedOnStructuredTypeName() + ")";
    }
    
    String cid = getClipPathID(tv);

    //ATENTIE: ordinea apelurilor sunt importante: mai intai scriu bg color incognito si peste scriu bg color normal ca sa pot sa dau clip pe el
    addWhiteLayer(bounds, sb, cid, 0, 0);

    addShape(bgcol, bcol, bounds, sb, cid, bgopacity, fgopacity);

    addRect(fgcol, width, height, 0, 0, sb, fgopacity);
    f = getTitleFont(table, tv);

    if (dmwebdef)
    {
      f = new Font("Arial", f.getStyle(), f.getSize());
    }

    Font keyFont = getFont(table, tv, EditableFonts.FO_KEY);

    if (dmwebdef)
    {
      keyFont = new Font("Arial", keyFont.getStyle(), keyFont.getSize());
    }

    fm = getStringDimension(f);

    int colTextHeight = fm.getHeight();

    //scrie numele tabelului
    yCursor = Math.max(colTextHeight, f.getSize());

    // Centers the title. A name wider than the box makes this negative, so it is clamped to
    // titlePosition below; for example, width 200 and a text width of 120 give 40.
    xCursor = (width - fm.stringWidth(longName)) / 2;

    if (xCursor < titlePosition)
    {
      xCursor = titlePosition; // safety
    }

    Color tcolor = getColor(table, tv, EditableFonts.FO_TITLE);

    // Leaves titlePosition plus 5 px of margin for wrapping; a 200 px box allows 175 px per title
    // line.
    String[] wrappedTitle = wrapText(longName, getMaxChars(longName, fm, (width - titlePosition - 5)));
    
    for (int t = 0; t < wrappedTitle.length; t++)
    {
      String text = wrappedTitle[t];

      // Only the first wrapped line carries the link and the element id; continuation lines are
      // plain text.
      if (t == 0)
      {
        String id = table.getShortObjectID() + id_suffix;

        if (dmwebdef)
        {
          addTextWithClass(text, xCursor, yCursor, sb, CSS_CLASS_TABLE_NAME, createLinks, table.getShortObjectID(), id);
        }
        else
        {
          addText(text, xCursor, yCursor, tcolor, sb, f, createLinks, table.getShortObjectID(), id, table.isDeprecated());
        }
      }
      else
      {
        if (dmwebdef)
        {
          addTextWithClass(text, xCursor, yCursor, sb, CSS_CLASS_TABLE_NAME);
        }
        else
        {
          addText(text, xCursor, yCursor, tcolor, sb, f);
        }
      }
      
      // The cursor advances after every title line, including the last one, which is why one line
      // height is taken back after the loop.
      yCursor += colTextHeight;
    }

    // Hidden elements are flagged by a small upward triangle in the top-right corner. For width
    // 200 the points are (192,2), (188,10), (196,10).
    if (tv.getHiddenElements().size() > 0)
    {
      int right = width - 4;
      int left = right - 8;
      int center = right - 4;

      int[] xPts = {center, left, right};
      int[] yPts = {2, 10, 10};
      addPolygon(fgcol, xPts, yPts, 1, sb, true);
    }

    // Moves back to the baseline of the last title line.
    yCursor -= colTextHeight;

    //linie separare titlu
    yCursor += 3 + borderWidth;

    ContainedObject[] elements = table.getElements();
    String longestName =
      DesignPartView.getLongestName(elements, dpv.isExpandComplexTypes());

    String longestDTName =
      DesignPartView.getLongestDTName(elements, table,
                                      dpv.isExpandComplexTypes());

    Font colFont = getFont(table, tv, EditableFonts.FO_ELEMENT);
    Font comFont = getFont(table, tv, EditableFonts.FO_COMMENTS);
    
    // Arial is forced for column text regardless of dmwebdef, and the widths below are measured
    // with this same font.
    colFont = new Font("Arial", colFont.getStyle(), colFont.getSize());

    fm = getStringDimension(colFont);
    int nameSize = fm.stringWidth(longestName);
    int dtNameSize = fm.stringWidth(longestDTName);
    // Column layout: the "*" marker sits after nnPos, and names start at namePos. Datatypes start
    // 20 px after the longest name. Comments start 20 px after the longest datatype, or after the
    // names when datatypes are hidden.
    int nnPos = fm.stringWidth("KW");
    int namePos = 3 + fm.stringWidth("KWN"); // coloana pt pk,ukcasi not null
    int dtPos = 20 + namePos + nameSize;
    int cPos = 20 + namePos + nameSize; // +dtpos cand apar si dt-urile

    if (dpv.showAllDetails() || dpv.showDatatype())
    {
      cPos = 20 + dtPos + dtNameSize;
    }

    Color nnColor = getColor(table, tv, EditableFonts.FO_NOT_NULL);
    Color pkColor = getColor(table, tv, EditableFonts.FO_PK);
    Color ukColor = getColor(table, tv, EditableFonts.FO_UK);
    Color fkColor = getColor(table, tv, EditableFonts.FO_FK);

    Color dtColor = getColor(table, tv, EditableFonts.FO_DATATYPE);

    if (dmwebdef)
    {
      dtColor = COLOR_BLACK;
    }

    Color comColor = getColor(table, tv, EditableFonts.FO_COMMENTS);
    Color elemColor = getColor(table, tv, EditableFonts.FO_ELEMENT);
    Color keyColor = getColor(table, tv, EditableFonts.FO_KEY);

    // Row height now comes from the column font, not the title font.
    colTextHeight = fm.getHeight();

    if (!dpv.isShowNamesOnly())
    {
      addLine(0, yCursor, width - 2, yCursor, bcol, sb, fgopacity);

      if (dpv.isShowClassificationTypes() &&
          table instanceof ContainerWithKeyObject)
      {
        ContainerWithKeyObject cwk = (ContainerWithKeyObject)table;
        String clname = "";
        ClassificationType ct = cwk.getClassificationType();
        if (ct != null)
        {
          clname = ct.getTypeName();
        }
        String clnames = "";
        List<String> list = cwk.getAdd_ClassificationTypeNames();
        for (int k = 0; k < list.size(); k++)
        {
          if (k > 0)
          {
            clnames = clnames + ", " + list.get(k);
          }
          else
          {
            clnames = list.get(0);
          }
        }
        // The classification line reads "primary / additional", with "-" for a missing part. For
        // example, no primary type and additional A and B give "- / A, B".
        if (!"".equals(clname) || !"".equals(clnames))
        {
          String types = "";

          if (!"".equals(clname))
          {
            types = clname + " / ";
          }
          else
          {
            types = "- / ";
          }

          if (!"".equals(clnames))
          {
            types = types + clnames;
          }
          else
          {
            types = types + "-";
          }

          xCursor = (width - fm.stringWidth(types)) / 2;
          if (xCursor < titlePosition)
          {
            xCursor = titlePosition;
          }

          yCursor += colTextHeight;
          addText(types, xCursor, yCursor, tcolor, sb, f);
          yCursor += 3 + borderWidth;

          addLine(0, yCursor, width - 2, yCursor, fgcol, sb);
        }
      }
      if (table.isBST() && table.getTypeSubstitution() != null)
      {
        StructuredType st = table.getBasedOnStructuredType();
        if (st != null)
        {
          TypeElement[] elems = st.getElements();
          longestName = DesignPartView.getLongestTypeName(elems);

          colTextHeight = fm.getMaxAscent() - fm.getMaxDescent() + 3;

          for (int i = 0; i < elems.length; i++)
          {
            TypeElement elm = elems[i];

            //numele
            yCursor += fm.getHeight();

            if (dmwebdef)
            {
              addTextWithClass(elm.getName(), 25, yCursor, sb, CSS_CLASS_COLUMN_NAME);
            }
            else
            {
              addText(elm.getName(), 25, yCursor, elemColor, sb, colFont);
            }

            //datatype
            int anLeft = fm.stringWidth(longestName) + 50;

            if (dmwebdef)
            {
              addTextWithClass(elm.getDataType(), anLeft, yCursor, sb, CSS_CLASS_COLUMN_DT);
            }
            else
            {
              addText(elm.getDataType(), anLeft, yCursor, dtColor, sb, colFont);
            }
          }
        }
      }
      else
      {
        for (int i = 0; i < elements.length; i++)
        {
          ContainedObjectWithDomain element = (ContainedObjectWithDomain)elements[i];

          // with "key elements only" just PK, FK and unique elements are shown
          if (!element.isOid() &&
              (!dpv.showKeyElements() || element.isPKElement() ||
               element.isFKElement() || element.isUnique()))
          {

            yCursor += fm.getHeight();
            int anLeft = nnPos + 2;

            // A "*" marks an element that does not allow nulls.
            String text = element.getNullsAllowed() ? "" : "*";

            if (!text.isEmpty())
            {
              if (dmwebdef)
              {
                addTextWithClass(text, anLeft, yCursor, sb, CSS_CLASS_NNC);
              }
              else
              {
                addText(text, anLeft, yCursor, nnColor, sb, colFont);
              }
            }

            String type = " ";
            Color color = elemColor;

            boolean key = false;

            // Membership in an unresolved foreign key counts as FK only when the table is an
            // FKContainer.
            boolean partOfFK =
              table instanceof FKContainer ? element.isPartOfUnresolvedFK((FKContainer)table) :
              false;

            // The marker follows the precedence P, then U, then F. A PK or unique element that is
            // also an FK gets "F" appended, for example "PF". Only P and U set key, which selects
            // CSS_CLASS_PK_NAME for the name.
            if (element.isPKElement())
            {
              type = "P";
              color = pkColor;
              key = true;
              if (element.isFKElement() || partOfFK)
                type += "F";
            }
            else if (element.isUnique())
            {
              type = "U";
              color = ukColor;
              key = true;
              if (element.isFKElement() || partOfFK)
                type += "F";
            }
            else if (element.isFKElement() || partOfFK)
            {
              type = "F";
              color = fkColor;
            }

            if (!" ".equals(type))
            {
              if (dmwebdef)
              {
                if (key)
                {
                  addTextWithClass(type, 5, yCursor, sb, CSS_CLASS_PK_NAME);
                }
                else
                {
                  addTextWithClass(type, 5, yCursor, sb, CSS_CLASS_TABLE_NAME);
                }
              }
              else
              {
                addText(type, 5, yCursor, color, sb, colFont, false, null, null,
                    OPACITY_ICON, false);
              }
            }

            anLeft = namePos;
            
            if (dmwebdef)
            {
              addTextWithClass(element.getName(), anLeft, yCursor, sb, key ? CSS_CLASS_PK_NAME : CSS_CLASS_COLUMN_NAME);
            }
            else
            {
              addText(element.getName(), anLeft, yCursor, elemColor, sb, colFont);
            }

            if (dpv.showAllDetails() || dpv.showDatatype())
            {
              anLeft = dtPos;
              
              if (dmwebdef)
              {
                addTextWithClass(getDataType(element, table).toUpperCase(), anLeft, yCursor, sb, CSS_CLASS_COLUMN_DT);
              }
              else
              {
                addText(getDataType(element, table).toUpperCase(), anLeft, yCursor, dtColor, sb, colFont, false, null, null,
                     OPACITY_TABLE_NAME, false);
              }
            }

            if (dpv.showComments())
            {
              String com = element.getCommentInRDBMS();
              if (!com.isEmpty() ) 
              {
                anLeft = cPos;
                
                if (dmwebdef)
                {
                  addTextWithClass(com, anLeft, yCursor, sb, CSS_CLASS_COLUMN_NAME);
                }
                else
                {
                  addText(com, anLeft, yCursor, comColor, sb, colFont);
                }
              }
            }
           
            // The overflow check runs after the row is written, so the row that crosses the box
            // height is still emitted. A downward triangle is then drawn at the bottom-right (top
            // = height - 12, bottom = height - 4) and the remaining elements are skipped.
            if (yCursor > height)
            {
              int right = width - 4;
              int left = right - 8;
              int center = right - 4;

              int bottom = height - 4;
              int top = bottom - 8;

              int[] xPts = {center, left, right};
              int[] yPts = {bottom, top, top};
              addPolygon(fgcol, xPts, yPts, 1, sb, true);
              break;
            }
            else if (dpv.isExpandComplexTypes() &&
                element.getUse() == 3)
            {
              StructuredType st = element.getStructuredType();
              if (st != null)
              {
                yCursor =
                    paintStructuredType(dpv, table, sb, g, st, 1, yCursor, fgcol, elemColor,
                                        nnColor, dtPos,
                                        table.getSelectedRDBMSType().toString(),
                                        colFont, dtColor);
              }
            }
            else if (dpv.isExpandComplexTypes() &&
                     element.getUse() == 4)
            {
              CollectionType ct = element.getCollectionType();
              if (ct != null)
              {
                TypeElement te = ct.getElementType();
                // A collection is expanded only when its element type is a structured type held by
                // value, not by reference.
                if ((te.getType() instanceof StructuredType) &&
                    !te.isReference())
                {
                  yCursor =
                      paintStructuredType(dpv, table, sb, g,
                                          (StructuredType)te.getType(), 1,
                                          yCursor, fgcol, elemColor, nnColor,
                                          dtPos,
                                          table.getSelectedRDBMSType().toString(),
                                          colFont, dtColor);
                }
              }
            }
          }
        }
      }

      if (dpv.showAllDetails() || dpv.showKeys())
      {
        List keys = getKeys(table.getKeys());
        Iterator it = null;
        if (keys.size() > 0)
        {
          // The separator and its 6 px gap appear only when an element list was drawn above the
          // keys.
          if (dpv.showAllDetails() || dpv.showElements() ||
              dpv.showKeyElements())
          {
            yCursor += 6;
            it = keys.iterator();
            if (it.hasNext())
              addLine(0, yCursor, width - 2, yCursor, bcol, sb, fgopacity);
          }
          it = keys.iterator();

          KeyObject key;
          while (it.hasNext())
          {
            key = (KeyObject)it.next();

            // Only primary and unique keys are listed here. Foreign keys and indexes have their
            // own sections below.
            if (key.isPK() || key.isUnique())
            {

              final int LEFT = 4;

              fm = getStringDimension(keyFont);
              yCursor += fm.getHeight();

              // Moves the 8x8 key icon up by half a line so it sits beside the text rather than
              // below the baseline.
              int keyIconYOffset = -fm.getHeight() / 2;

              if (key.isPK())
              {
                addUseOfDef("pk_sym", LEFT, yCursor + keyIconYOffset, 8, 8, sb);
              }
              else
              {
                addUseOfDef("uk_sym", LEFT, yCursor + keyIconYOffset, 8, 8, sb);
              }


              String keyName = key.getName();

              if (dpv.showAllDetails() || dpv.showKeyAndIndexColumns())
              {
                ContainedObject[] columns = key.getElements();

                keyName = keyName + " (";

                String expr = null;

                if (key instanceof Index)
                {
                  Index ind = (Index)key;
                  expr = ind.getIndexExpression();
                  // An empty index expression is treated as no expression, so the column list is
                  // shown instead, for example "PK_EMP (ID, DEPT)".
                  if ("".equals(expr))
                  {
                    expr = null;
                  }
                }
                if (expr == null)
                {
                  for (int j = 0; j < columns.length; j++)
                  {
                    ContainedObject column = columns[j];
                    String colName = column.getName();
                    if (j > 0)
                      keyName += ", ";
                    keyName += colName;
                  }
                }
                else
                {
                  keyName += expr;
                }

                keyName += ")";
              }

              int xname = nnPos;
              
              if (dmwebdef)
              {
                addTextWithClass(keyName, xname, yCursor, sb, CSS_CLASS_COLUMN_NAME);
              }
              else
              {
                addText(keyName, xname, yCursor, keyColor, sb, keyFont);
              }

              // The same overflow rule as for element rows applies: the key that crosses the
              // height is written, then the marker is drawn and the rest are skipped.
              if (yCursor > height)
              {
                int right = width - 4;
                int left = right - 8;
                int center = right - 4;

                int bottom = height - 4;
                int top = bottom - 8;

                int[] xPts = {center, left, right};
                int[] yPts = {bottom, top, top};
                addPolygon(fgcol, xPts, yPts, 1, sb, true);
                break;
              }
            }
          }
        }
      }

      if (dpv instanceof DPVRelational &&
          (dpv.showAllDetails() || dpv.showFKeys()))
      {
        List fKeys = getFKeys(table.getKeys());
        Iterator it = null;
        if (fKeys.size() > 0)
        {
          if (dpv.showAllDetails() || dpv.showElements() ||
              dpv.showKeyElements())
          {
            yCursor += 6;
            it = fKeys.iterator();
            if (it.hasNext())
              addLine(0, yCursor, width - 2, yCursor, bcol, sb, fgopacity);
          }
          it = fKeys.iterator();
          KeyObject key;

          while (it.hasNext())
          {
            key = (KeyObject)it.next();

            final int LEFT = 4;

            fm = getStringDimension(keyFont);

            yCursor += fm.getHeight();

            int keyIconYOffset = -fm.getHeight() / 2;

            addUseOfDef("fk_sym", LEFT, yCursor + keyIconYOffset, 8, 8, sb, OPACITY_ICON);
            
            String keyName = key.getName();

            if (dpv.showAllDetails() || dpv.showKeyAndIndexColumns())
            {
              ContainedObject[] columns = key.getElements();

              keyName = keyName + " (";
              String expr = null;
              if (key instanceof Index)
              {
                Index ind = (Index)key;
                expr = ind.getIndexExpression();
                if ("".equals(expr))
                {
                  expr = null;
                }
              }
              if (expr == null)
              {
                for (int j = 0; j < columns.length; j++)
                {
                  ContainedObject column = columns[j];
                  String colName = column.getName();
                  if (j > 0)
                    keyName += ", ";
                  keyName += colName;
                }
              }
              else
              {
                keyName += expr;
              }

              keyName += ")";
            }
            
            int xname = nnPos;

            FKIndexAssociation fk = key.getFKAssociation();

            // The link target is the remote table's short ID. When the remote table is not
            // resolved, the stored referred table ID is shortened instead. A null or empty ID is
            // passed through unchanged.
            if (fk != null)
            {
              FKContainer rcont = fk.getRemoteTable();

              String rname = null;

              if (rcont != null)
              {
                rname = rcont.getShortObjectID();
              }
              else
              {
                rname = fk.getReferredTableID();

                if (rname != null && !rname.isEmpty())
                {
                  rname = ModelIDObject.getShortID(rname);
                }
              }

              if (dmwebdef)
              {
                addTextWithClass(keyName, xname, yCursor, sb, CSS_CLASS_COLUMN_NAME, createLinks, rname, null);
              }
              else
              {
                addText(keyName, xname, yCursor, keyColor, sb, keyFont, createLinks, rname, null);
              }
            }
            else
            {
              if (dmwebdef)
              {
                addTextWithClass(keyName, xname, yCursor, sb, CSS_CLASS_COLUMN_NAME);
              }
              else
              {
                addText(keyName, xname, yCursor, keyColor, sb, keyFont);
              }
            }

            if (yCursor > height)
            {
              int right = width - 4;
              int left = right - 8;
              int center = right - 4;

              int bottom = height - 4;
              int top = bottom - 8;

              int[] xPts = {center, left, right};
              int[] yPts = {bottom, top, top};
              addPolygon(fgcol, xPts, yPts, 1, sb, true);
              break;
            }
          }
        }
      }

      if (dpv instanceof DPVRelational &&
          (dpv.showAllDetails() || dpv.showIndexes()))
      {
        List keys = getIndexes(table.getKeys());
        Iterator it = null;
        if (keys.size() > 0)
        {
          // Unlike the key and foreign key sections, this separator also appears when keys are
          // shown, and it does not depend on key-elements-only.
          if (dpv.showAllDetails() || dpv.showElements() || dpv.showKeys())
          {
            it = keys.iterator();
            if (it.hasNext())
            {
              yCursor += 6;
              addLine(0, yCursor, width - 2, yCursor, bcol, sb, fgopacity);
            }
          }
          it = keys.iterator();
          KeyObject key;
          while (it.hasNext())
          {
            key = (KeyObject)it.next();
             
            fm = getStringDimension(keyFont);
            yCursor += fm.getHeight();
            
            String keyName = key.getName();
            if ((dpv.showAllDetails() || dpv.showKeyAndIndexColumns()))
            {
              if ((dpv.showAllDetails() || dpv.showKeyAndIndexColumns()))
              {
                ContainedObject[] columns = key.getElements();
                keyName = keyName + " (";
                String expr = null;
                if (key instanceof Index)
                {
                  Index ind = (Index)key;
                  expr = ind.getIndexExpression();
                  if ("".equals(expr))
                  {
                    expr = null;
                  }
                }
                if (expr == null)
                {
                  for (int j = 0; j < columns.length; j++)
                  {
                    ContainedObject column = columns[j];
                    String colName = column.getName();
                    if (j > 0)
                      keyName += ", ";
                    keyName += colName;
                  }
                }
                else
                {
                  keyName += expr;
                }
                keyName += ")";
              }
            }

            String type = " ";

            if (key instanceof Index)
            {
              Index ind = (Index)key;
              // Only indexes whose state is "Unique Plain Index" (compared ignoring case) get the
              // "U" marker.
              if ("Unique Plain Index".equalsIgnoreCase(ind.getIndexState()))
              {
                type = "U";
              }
            }

            if (!" ".equals(type))
            {
              if (dmwebdef)
              {
                addTextWithClass(type, 5, yCursor, sb, CSS_CLASS_TABLE_NAME);
              }
              else
              {
                addText(type, 5, yCursor, keyColor, sb, keyFont);
              }
            }

            int xname = nnPos;
            
            if (dmwebdef)
            {
              addTextWithClass(keyName, xname, yCursor, sb, CSS_CLASS_COLUMN_NAME);
            }
            else
            {
              addText(keyName, xname, yCursor, keyColor, sb, keyFont);
            }

            // Same overflow rule: the index that crosses the height is still written before the
            // list stops.
            if (yCursor > height)
            {
              int right = width - 4;
              int left = right - 8;
              int center = right - 4;

              int bottom = height - 4;
              int top = bottom - 8;

              int[] xPts = {center, left, right};
              int[] yPts = {bottom, top, top};
              addPolygon(fgcol, xPts, yPts, 1, sb, true);
              break;
            }
          }
        }
      }
    }

    // The comment is trimmed first, so a comment made only of whitespace adds no section.
    String comments = table.getCommentInRDBMS().trim();

    if (dpv.showComments() && !"".equalsIgnoreCase(comments))
    {
      yCursor += 6;
      addLine(0, yCursor, width - 2, yCursor, bcol, sb, fgopacity);
      
      fm = getStringDimension(comFont);
      yCursor += fm.getHeight();
      
      // Wrapping reserves the width of "WWW" as the right-hand margin.
      String[] wrappedComments = wrapText(comments, getMaxChars(comments, fm, (width - fm.stringWidth("WWW"))));
      
      for (int t = 0; t < wrappedComments.length; t++)
      {
        String text = wrappedComments[t];
        // Each comment line is drawn on g as well as written to the SVG output.
        g.drawString(text, 5, yCursor);
        addText(text, 5, yCursor, comColor, sb, comFont);
        yCursor += fm.getHeight();
      }
    }

    try
    {
      // Closes the group. An IOException is logged and not rethrown, so the caller may receive
      // truncated markup without any signal.
      sb.write("\n</g>");
    }
    catch (IOException e)
    {
      Logger.error(e);
    }
  }
}
