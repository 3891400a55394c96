package oracle.dbtools.crest.util.dmweb;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import oracle.dbtools.crest.model.TypeSubstitution;
import oracle.dbtools.crest.model.design.AbstractView;
import oracle.dbtools.crest.model.design.ContainedObject;
import oracle.dbtools.crest.model.design.ContainedObjectWithDomain;
import oracle.dbtools.crest.model.design.ContainerObject;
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
import oracle.dbtools.crest.swingui.editor.viewbuilder.SQLNameHelper;
import oracle.dbtools.crest.swingui.relational.DPVRelational;
import oracle.dbtools.crest.util.logging.Logger;

@SuppressWarnings({"all"})
public class DiagramToSVG
{
	public static Color COLOR_BLACK = Color.decode ("#000000");

	// styles
	public static String CSS_CLASS_TABLE_NAME = "t_name";

	public static String CSS_CLASS_COLUMN_NAME = "c_name";

	public static String CSS_CLASS_COLUMN_DT = "column_dt";

	public static String CSS_CLASS_PK_NAME = "pk_name";

	public static String CSS_CLASS_NNC = "nnc";

	// Writes one table or view box as SVG into sb, drawing from the top down. yCursor is the
	// running baseline: title, columns, PK/UK keys, foreign keys (relational diagrams only), then
	// used tables or views. With dmwebdef, text carries CSS classes instead of explicit colors and
	// fonts, and the border is forced to black.
	public static void generateTableView (AbstractView table, TopView tv, Writer sb, Graphics2D g, boolean createLinks, String id_suffix, boolean dmwebdef)
	{
		DesignPartView dpv = tv.getDesignPartView ();
		Color bgcol = getBackgroundColor (table, tv, dmwebdef);
		Color fgcol = getTableForegroundColor (table, tv);
		Color bcol = getBorderColor (table, tv);
		// Alpha 0..255 becomes an SVG opacity of 0..1; alpha 128 gives about 0.502.
		float bgopacity = ((float) bgcol.getAlpha ()) / 255;
		float fgopacity = ((float) fgcol.getAlpha ()) / 255;
		int borderWidth = 1;
		Rectangle bounds = null;

		bounds = tv.getBounds ();
		if (dmwebdef)
			bcol = COLOR_BLACK;

		int titlePosition = 20;
		int yCursor = 0;
		int xCursor = 0;
		int width = bounds.width;
		int height = bounds.height;
		String longName = null;
		if (tv != null)
		{
			longName = tv.toString ();
			if (tv.getDesignPartView ().showSchemaName () && table.getSchemaObject () != null)
				longName = table.getSchemaObject ().getName () + "." + longName; 
		}
		if (table.isBST ())
			longName += " (" + table.getBasedOnStructuredTypeName () + ")";
		// clip cropping
		String cid = getClipPathID (tv);
		addWhiteLayer (bounds, sb, cid, 20, 20);
		addShape (bgcol, bcol, bounds, sb, cid, bgopacity, fgopacity);
		addRect (fgcol, width, height, 20, 20, sb, fgopacity);
		Font titleFont = getTitleFont (table, tv);
		Font keyFont = getFont (table, tv, EditableFonts.FO_KEY);
		StringDimension fm = getStringDimension (titleFont);
		int colTextHeight = fm.getHeight ();
		yCursor = Math.max (colTextHeight, titleFont.getSize ());
		// Centre the title, but never start it left of titlePosition. Width 200 with a 120 px
		// title gives 40; a 190 px title gives 5, which becomes 20.
		xCursor = (width - fm.stringWidth (longName)) / 2;
		if (xCursor < titlePosition)
			xCursor = titlePosition;
		Color tcolor = getColor (table, tv, EditableFonts.FO_TITLE);
		// Wrapping leaves titlePosition on the left and 5 px on the right, e.g. 175 px for a 200
		// px box.
		String[] wrappedTitle = wrapText (longName, getMaxChars (longName, fm, width - titlePosition - 5));
		for (int t = 0; t < wrappedTitle.length; t++)
		{
			String text = wrappedTitle[t];
			if (t == 0)
			{
				String id = table.getShortObjectID () + id_suffix;
				if (dmwebdef)
					addTextWithClass (text, xCursor, yCursor, sb, CSS_CLASS_TABLE_NAME, createLinks,
							table.getShortObjectID (), id);
				else
					addText (text, xCursor, yCursor, tcolor, sb, titleFont, createLinks, table.getShortObjectID (), id,
							table.isDeprecated ());
			}
			else
			{
				if (dmwebdef)
					addTextWithClass (text, xCursor, yCursor, sb, CSS_CLASS_TABLE_NAME);
				else
					addText (text, xCursor, yCursor, tcolor, sb, titleFont);
			}
			yCursor += colTextHeight;
		}
		// The title loop leaves yCursor one line past the last title line. Step back, then add a 3
		// px gap plus the border width before the separator.
		yCursor -= colTextHeight;
		yCursor += 3 + borderWidth;
		addLine (0, yCursor, width - 2, yCursor, bcol, sb, fgopacity);
		// find the columns
		List<ContainedObject> visibleColumns = new ArrayList<ContainedObject> ();
		TypeSubstitution ts = table.getTypeSubstitution ();
		ContainerObject co = null;
		if (ts != null)
		{
			co = ts.getParentContainerObject ();
		}
		if (co != null)
		{
			for (Iterator it = table.getElementsCollection ().iterator (); it.hasNext ();)
			{
				ContainedObject column = (ContainedObject) it.next ();
				// Only columns whose name is not found in the substitution's parent container are
				// listed. Columns matching a parent name by name are left out.
				if (co.getElementByName (column.getName ()) == null)
				{
					visibleColumns.add (column);
				}
			}
		}
		else
		{
			visibleColumns.addAll (table.getElementsCollection ());
		}
		ContainedObject[] elements = visibleColumns.toArray (new ContainedObject[0]);
		String longestName = DesignPartView.getLongestName (elements, dpv.isExpandComplexTypes ());
		Font colFont = getFont (table, tv, EditableFonts.FO_ELEMENT);
		fm = getStringDimension (colFont);
		int nameSize = fm.stringWidth (longestName);
		// Fixed column offsets taken from the element font. The "*" and key letters start at the
		// width of "KW", names at 3 plus the width of "KWN", and data types after the longest name
		// plus 20. With "KW"=14, "KWN"=21 and a longest name of 80, that gives 14, 24 and 124.
		int nnPos = fm.stringWidth ("KW");
		int namePos = 3 + fm.stringWidth ("KWN");
		int dtPos = titlePosition + namePos + nameSize;
		Color nnColor = getColor (table, tv, EditableFonts.FO_NOT_NULL);
		Color pkColor = getColor (table, tv, EditableFonts.FO_PK);
		Color ukColor = getColor (table, tv, EditableFonts.FO_UK);
		Color fkColor = getColor (table, tv, EditableFonts.FO_FK);
		Color dtColor = getColor (table, tv, EditableFonts.FO_DATATYPE);
		Color elemColor = getColor (table, tv, EditableFonts.FO_ELEMENT);
		Color keyColor = getColor (table, tv, EditableFonts.FO_KEY);
		colTextHeight = fm.getHeight ();
		// The structured-type layout is used only when the table is based on a structured type and
		// also has a type substitution. Otherwise the column layout below runs.
		if (table.getBasedOnStructuredType () != null && !(table.getTypeSubstitution () == null))
		{
			StructuredType st = table.getBasedOnStructuredType ();
			if (st != null)
			{
				TypeElement[] elems = st.getElements ();
				longestName = DesignPartView.getLongestTypeName (elems);
				// This reduced height is what the used-tables gap below is derived from.
				colTextHeight = fm.getMaxAscent () - fm.getMaxDescent () + 3;
				for (int i = 0; i < elems.length; i++)
				{
					TypeElement elm = elems[i];
					yCursor += fm.getHeight ();
					if (dmwebdef)
						addTextWithClass (elm.getName (), 25, yCursor, sb, CSS_CLASS_COLUMN_NAME);
					else
						addText (elm.getName (), 25, yCursor, elemColor, sb, colFont);
					// Data types sit 50 px past the width of the longest attribute type name.
					int anLeft = fm.stringWidth (longestName) + 50;
					if (dmwebdef)
						addTextWithClass (elm.getDataType (), anLeft, yCursor, sb, CSS_CLASS_COLUMN_DT);
					else
						addText (elm.getDataType (), anLeft, yCursor, dtColor, sb, colFont);
				}
			}
		}
		else
		{
			for (int i = 0; i < elements.length; i++)
			{
				// Every element must be a ContainedObjectWithDomain, or this cast throws
				// ClassCastException.
				ContainedObjectWithDomain element = (ContainedObjectWithDomain)elements[i];
				// OID elements get no row.
				if (element.isOid ())
				{
					continue;
				}
				// skip non-key elements when only key elements are shown
				if (!(dpv.showKeyElements () && !(element.isPKElement () || element.isFKElement () || element.isUnique ())))
				{
					yCursor += fm.getHeight ();
					int anLeft = nnPos;
					String text = "";
					// "*" marks a column that does not allow nulls.
					text = element.getNullsAllowed () ? "" : "*";
					if (text.isEmpty ()==false)
					{
						if (dmwebdef)
							addTextWithClass (text, anLeft, yCursor, sb, CSS_CLASS_NNC);
						else
							addText (text, anLeft, yCursor, nnColor, sb, colFont);
					}
					boolean key = false;
					text = " ";
					Color color = elemColor;
					// Unresolved foreign keys count only when the table is an FKContainer.
					boolean partOfFK = table instanceof FKContainer && element.isPartOfUnresolvedFK (table);
					// Key letter precedence is P over U over F. A PK or UK column that also
					// belongs to a foreign key, resolved or not, shows "PF" or "UF".
					if (element.isPKElement ())
					{
						text = "P";
						color = pkColor;
						key = true;
						// collision Primary Key and Foreign Key
						if (element.isFKElement () || partOfFK)
						{
							text = text.concat ("F");
						}
					}
					else if (element.isUnique ())
					{
						text = "U";
						color = ukColor;
						key = true;
						// collision Unique Key and Foreign Key
						if (element.isFKElement () || partOfFK)
						{
							text = text.concat ("F");
						}
					}
					else if (element.isFKElement () || partOfFK)
					{
						text = "F";
						color = fkColor;
					}
					// " " means the column has no key role, so no letter is written. Outside dmweb
					// mode the letter is drawn at x=5 rather than at nnPos.
					if (!" ".equals (text))
						if (dmwebdef)
						{
							if (key)
								addTextWithClass (text, anLeft, yCursor, sb, CSS_CLASS_PK_NAME);
							else
								addTextWithClass (text, anLeft, yCursor, sb, CSS_CLASS_TABLE_NAME); 
						}
						else
							addText (text, 5, yCursor, color, sb, colFont);
					anLeft = namePos;
					if (dmwebdef)
						addTextWithClass (element.getName (), anLeft, yCursor, sb, key ? CSS_CLASS_PK_NAME : CSS_CLASS_COLUMN_NAME);
					else
						addText (element.getName (), anLeft, yCursor, elemColor, sb, colFont);
					if (dpv.showAllDetails () || dpv.showDatatype ())
					{
						anLeft = dtPos;
						if (dmwebdef)
						{
							addTextWithClass (getDataType (element, table).toUpperCase (), anLeft, yCursor, sb, CSS_CLASS_COLUMN_DT);
						}
						else
						{
							addText (getDataType (element, table).toUpperCase (), anLeft, yCursor, dtColor, sb, colFont);
						}
					}
					// A row's baseline has passed the box height, so a small down-pointing
					// triangle goes in the bottom-right corner and no more rows are drawn. For
					// width 200 and height 150 its points are (192,146), (188,138) and (196,138).
					if (yCursor > height)
					{
						int right = width - 4;
						int left = right - 8;
						int center = right - 4;
						int bottom = height - 4;
						int top = bottom - 8;
						int[] xPts =
						{ center, left, right };
						int[] yPts =
						{ bottom, top, top };
						// show that there is more below
						addPolygon (fgcol, xPts, yPts, 1, sb, true);
						break;
					}
				}
			}
		}
		// ======= KEYS ===========
		if (dpv.showAllDetails () || dpv.showKeys ())
		{
			String keyName;
			KeyObject key = null;
			List keys = getKeys (table.getKeys ());
			Iterator it = null;
			if (keys.size () > 0)
			{
				if (dpv.showAllDetails () || dpv.showElements ())
				{
					yCursor += 6;
					it = keys.iterator ();
					if (it.hasNext ())
					{
						g.drawLine (0, yCursor, width - 2, yCursor);
						addLine (0, yCursor, width - 2, yCursor, bcol, sb, fgopacity);
					}
				}
				for (it = keys.iterator (); it.hasNext ();)
				{
					key = (KeyObject) it.next ();
					// Draw only Primary Keys and Unique Keys
					if (!(key.isPK () || key.isUnique ()))
					{
						continue;
					}
					final int LEFT = 4;
					fm = getStringDimension (keyFont);
					yCursor += fm.getHeight ();
					// Raises the 8x8 key symbol by half a line so it lines up with the text; a
					// line height of 16 gives -8.
					int keyIconYOffset = -fm.getHeight () / 2;
					if (key.isPK ())
					{
						addUseOfDef ("pk_sym", LEFT, yCursor + keyIconYOffset, 8, 8, sb);
					}
					else
					{
						addUseOfDef ("uk_sym", LEFT, yCursor + keyIconYOffset, 8, 8, sb);
					}
					keyName = key.getName ();
					if (dpv.showAllDetails () || dpv.showKeyAndIndexColumns ())
					{
						ContainedObject[] columns = key.getElements ();
						keyName += " (";
						String expr = null;
						// function based index case
						if (key instanceof Index)
						{
							Index ind = (Index) key;
							expr = ind.getIndexExpression ();
							// An empty index expression is treated as none, so the column list is
							// shown instead.
							if ("".equals (expr))
							{
								expr = null;
							}
						}
						if (expr == null)
						{
							// Builds "NAME (COL1, COL2)"; a key with no columns gives "NAME ()".
							for (int j = 0; j < columns.length; j++)
							{
								ContainedObject column = columns[j];
								String colName = column.getName ();
								if (j > 0)
								{
									keyName += ", ";
								}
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
						addTextWithClass (keyName, xname, yCursor, sb, CSS_CLASS_COLUMN_NAME); 
					else
						addText (keyName, xname, yCursor, keyColor, sb, keyFont);
					if (yCursor > height)
					{
						int right = width - 4;
						int left = right - 8;
						int center = right - 4;
						int bottom = height - 4;
						int top = bottom - 8;
						int[] xPts =
						{ center, left, right };
						int[] yPts =
						{ bottom, top, top };
						// show that there is more below
						addPolygon (fgcol, xPts, yPts, 1, sb, true);
						break;
					}
				}
			}
		}
		// ======= END KEYS ===========
		// ===== FKEYS =======
		if(dpv instanceof DPVRelational)
		{
			if (dpv.showAllDetails () || dpv.showFKeys ())
			{
				String keyName;
				KeyObject key = null;
				List fKeys = getFKeys (table.getKeys ());
				Iterator it = null;
				if (fKeys.size () > 0)
				{
					if (dpv.showAllDetails () || dpv.showElements ())
					{
						yCursor += 6;
						it = fKeys.iterator ();
						if (it.hasNext ())
						{
							addLine (0, yCursor, width - 2, yCursor, bcol, sb, fgopacity);
						}
					}
					for (it = fKeys.iterator (); it.hasNext ();)
					{
						key = (KeyObject) it.next ();
						final int LEFT = 4;
						fm = getStringDimension (keyFont);
						yCursor += fm.getHeight ();
						int keyIconYOffset = -fm.getHeight () / 2;
						addUseOfDef ("fk_sym", LEFT, yCursor + keyIconYOffset, 8, 8, sb);
						keyName = key.getName ();
						if (dpv.showAllDetails () || dpv.showKeyAndIndexColumns ())
						{
							ContainedObject[] columns = key.getElements ();
							keyName += " (";
							String expr = null;
							// function based index case
							if (key instanceof Index)
							{
								Index ind = (Index) key;
								expr = ind.getIndexExpression ();
								if ("".equals (expr))
								{
									expr = null;
								}
							}
							if (expr == null)
							{
								for (int j = 0; j < columns.length; j++)
								{
									ContainedObject column = columns[j];
									String colName = column.getName ();
									if (j > 0)
									{
										keyName += ", ";
									}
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
						// The link target is the resolved remote table's long name, or the stored
						// referred-table name when the remote table is not resolved. Without an
						// association the foreign key is written with no link.
						FKIndexAssociation fk = key.getFKAssociation ();
						if (fk != null)
						{
							FKContainer rcont = fk.getRemoteTable ();
							String rname = null;
							if (rcont != null)
							{
								rname = rcont.getLongName ();
							}
							else
							{
								rname = fk.getReferredTableLongName ();
							}
							if (dmwebdef)
								addTextWithClass (keyName, xname, yCursor, sb, CSS_CLASS_COLUMN_NAME, createLinks, rname, null);
							else
								addText (keyName, xname, yCursor, keyColor, sb, keyFont, createLinks, rname, null);
						}
						else
						{
							if (dmwebdef)
								addTextWithClass (keyName, xname, yCursor, sb, CSS_CLASS_NNC);
							else
								addText (keyName, xname, yCursor, keyColor, sb, keyFont);
						}
						if (yCursor > height)
						{
							int right = width - 4;
							int left = right - 8;
							int center = right - 4;
							int bottom = height - 4;
							int top = bottom - 8;
							int[] xPts =
							{ center, left, right };
							int[] yPts =
							{ bottom, top, top };
							// show that there is more below
							addPolygon (fgcol, xPts, yPts, 1, sb, true);
							break;
						}
					}
				}
			}
		}
		// ======= END FKEYS ====
		// Used tables and views
		int COLUMN_LEFT = titlePosition / 2;
		if (dpv.showAllDetails ())
		{
			List usedContainers = null;
			// For a view with valid SQL, the tables named in that SQL are listed. Otherwise its
			// used containers are listed.
			if (!table.isIncorrectSQL () && !(table.getUsedTablesAndViews ().isEmpty ()))
			{ // view based on an SQL
				usedContainers = table.getUsedTablesAndViews ();
				if (usedContainers.size () > 0)
				{
					// Extra gap is a fifth of colTextHeight; 16 gives 3, so the separator sits
					// 3+1+3 = 7 px lower.
					int p = colTextHeight / 5;
					yCursor += 3 + borderWidth + p;
					addLine (0, yCursor, width - 2, yCursor, fgcol, sb, fgopacity);
					fm = getStringDimension (colFont);
					for (Iterator it = usedContainers.iterator (); it.hasNext ();)
					{
						SQLNameHelper helper = (SQLNameHelper) it.next ();
						yCursor += 3 + fm.getMaxAscent ();
						String name = helper.getFullName ();
						if (dmwebdef)
							addTextWithClass (name, COLUMN_LEFT, yCursor, sb, CSS_CLASS_COLUMN_NAME);
						else
							addText (name, COLUMN_LEFT, yCursor, elemColor, sb, colFont, createLinks, name, null);
					}
				}
			}
			else
			{
				usedContainers = table.getUsedContainers ();
				if (usedContainers.size () > 0)
				{
					int p = colTextHeight / 5;
					yCursor += 3 + borderWidth + p;
					addLine (0, yCursor, width - 2, yCursor, fgcol, sb, fgopacity);
					for (Iterator it = usedContainers.iterator (); it.hasNext ();)
					{
						AbstractView.ContainerHolder holder = (AbstractView.ContainerHolder) it.next ();
						// fm is whichever font metrics were set last above.
						yCursor += 3 + fm.getMaxAscent ();
						String name = holder.getContainer ().getLongName ();
						if (dmwebdef)
							addTextWithClass (name, COLUMN_LEFT, yCursor, sb, CSS_CLASS_COLUMN_NAME);
						else
							addText (name, COLUMN_LEFT, yCursor, elemColor, sb, colFont, createLinks, name, null);
					}
				}
			}
		}
		try
		{
			// Ends the table's group. A write failure is only logged, so the output may be left
			// incomplete.
			sb.write ("\n</g>");
		}
		catch (IOException e)
		{
			Logger.error (e);
		}
	}

	// Recursively writes the attributes of st, one line each, and returns the advanced yCursor.
	// Names are indented 12 px per nesting level; level 2 starts at 25+24 = 49. Attributes typed
	// by reference are not expanded.
	public static int paintStructuredType (DesignPartView dpv, ContainerObject container, Writer sb, Graphics g, StructuredType st,
			int level, int yCursor, Color fgcol, Color elemColor, Color nnColor, int dtPos, String rdbms, Font colFont, Color dtColor)
	{
		StringDimension fm = getStringDimension (colFont);
		int nnPos = fm.stringWidth ("KW");
		if (!dpv.showAllDetails () && dpv.showDatatype ())
		{
		}
		if (dpv != null)
		{
			TypeElement[] elements = st.getElements ();
			for (int i = 0; i < elements.length; i++)
			{
				TypeElement elm = elements[i];
				yCursor += fm.getHeight ();
				boolean mand = elm.isMandatory ();
				// An optional attribute is still marked "*" when the matching nested element of
				// the container is mandatory.
				if (!mand && container != null)
				{
					ContainedObject co = container.getNestedElementByStructAttributeID (elm.getObjectID ());
					if (co != null)
					{
						mand = co.isMandatory ();
					}
				}
				if (mand)
				{
					addText ("*", nnPos, yCursor, nnColor, sb, colFont);
				}
				// UNION TYPE
				if (StructuredType.UNIONTYPE.equalsIgnoreCase (st.getHiveType ()))
				{
					addText (">" + elm.getName (), 25 + 12 * level, yCursor, elemColor, sb, colFont);
				}
				else
				{
					addText (elm.getName (), 25 + 12 * level, yCursor, elemColor, sb, colFont);
				}
				if (dpv.showAllDetails () || dpv.showDatatype ())
				{
					addText (elm.getDataType (rdbms), dtPos, yCursor, fgcol, sb, colFont);
				}
				if ((elm.getType () instanceof StructuredType) && !(elm.isReference ()))
				{
					StructuredType st2 = (StructuredType) elm.getType ();
					if (st2 != null)
					{
						yCursor = paintStructuredType (dpv, container, sb, g, st2, level + 1, yCursor, fgcol, elemColor, nnColor, dtPos, rdbms,
								colFont, dtColor);
					}
				}
				else if ((elm.getType () instanceof CollectionType) && !elm.isReference ())
				{
					CollectionType ct = (CollectionType) elm.getType ();
					if (ct != null)
					{
						TypeElement te = ct.getElementType ();
						if ((te.getType () instanceof StructuredType) && !te.isReference ())
						{
							yCursor = paintStructuredType (dpv, container, sb, g, (StructuredType) te.getType (), level + 1, yCursor, fgcol,
									elemColor, nnColor, dtPos, rdbms, colFont, dtColor);
						}
					}
				}
			}
		}
		return yCursor;
	}
}
