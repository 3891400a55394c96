/*
 * Holds a report template's name, description, associated class and list of report sections, under
 * an id that is generated when none is supplied.
 */
package oracle.dbtools.crest.swingui.wizards.reports;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.crest.util.GUID;

public class CustomReportTemplate
{
  public static final String TYPE_NAME="CustomReportTemplate";

  private String reportTemplateId; // guid
  private String name;
  private String description;
  private Class clazz;
  private List reportSections;

  public CustomReportTemplate(String name, Class clazz, String description, String templateId)
  {
    // A null or whitespace-only id is replaced by a new GUID string. Any other id is kept exactly
    // as given, without trimming.
    if (templateId==null || templateId.trim().length()==0)
    {
      templateId=new GUID().toString();
    }
    reportTemplateId=templateId;
    this.name=name;
    this.clazz=clazz;
    this.description=description;
  }

  public String getReportTemplateId()
  {
    return reportTemplateId;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name=name;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description=description;
  }

  public Class getClazz()
  {
    return clazz;
  }

  public List getReportSections()
  {
    // The list is created on first access, so callers can add sections without a null check. A
    // list passed to the setter, even null, replaces it.
    if (reportSections==null)
    {
      reportSections=new ArrayList();
    }
    return reportSections;
  }

  public void setReportSections(List reportSections)
  {
    this.reportSections=reportSections;
  }

}
