<?xml version="1.0" encoding="UTF-8"?>
<!--
  Report of tables (and views): the XML the report generator writes, whatever its namespace, as
  HTML. The root's leaf elements are the report header; each object of a collection (TableDetails,
  TableViewDetails) is a section with its properties and a table per nested collection (columns,
  indexes, foreign keys). The parameters p1, p2, ... name the style sheets of the page.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" indent="yes"/>
  <xsl:param name="p1"/>
  <xsl:param name="p2"/>

  <xsl:template match="/">
    <html>
      <head>
        <meta charset="UTF-8"/>
        <title><xsl:value-of select="normalize-space(*/*[local-name()='ReportCaption'])"/></title>
        <xsl:if test="$p1 != ''"><link rel="stylesheet" type="text/css" href="../resources/{$p1}"/></xsl:if>
        <xsl:if test="$p2 != ''"><link rel="stylesheet" type="text/css" href="../resources/{$p2}"/></xsl:if>
      </head>
      <body>
        <xsl:apply-templates select="*"/>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="/*">
    <div class="report">
      <h1><xsl:value-of select="*[local-name()='ReportCaption']"/></h1>
      <table class="header">
        <xsl:for-each select="*[not(*)][local-name()!='ReportCaption' and local-name()!='UsePageBreaks'][normalize-space(.)!='']">
          <tr><th><xsl:value-of select="local-name()"/></th><td><xsl:value-of select="."/></td></tr>
        </xsl:for-each>
      </table>
      <xsl:for-each select="*[*]">
        <xsl:call-template name="collection"/>
      </xsl:for-each>
    </div>
  </xsl:template>

  <!-- A collection: of objects (their details hold collections) or of rows. -->
  <xsl:template name="collection">
    <xsl:choose>
      <xsl:when test="*/*[*]">
        <xsl:for-each select="*">
          <xsl:call-template name="object"/>
        </xsl:for-each>
      </xsl:when>
      <xsl:otherwise>
        <xsl:variable name="c" select="."/>
        <h3><xsl:value-of select="substring-before(concat(local-name(), 'Collection'), 'Collection')"/></h3>
        <table class="details">
          <tr>
            <xsl:for-each select="$c/*/*">
              <xsl:if test="not(../preceding-sibling::*/*[local-name()=local-name(current())])">
                <th><xsl:value-of select="local-name()"/></th>
              </xsl:if>
            </xsl:for-each>
          </tr>
          <xsl:for-each select="$c/*">
            <xsl:variable name="row" select="."/>
            <tr>
              <xsl:for-each select="$c/*/*">
                <xsl:if test="not(../preceding-sibling::*/*[local-name()=local-name(current())])">
                  <xsl:variable name="n" select="local-name()"/>
                  <td><xsl:value-of select="$row/*[local-name()=$n]"/></td>
                </xsl:if>
              </xsl:for-each>
            </tr>
          </xsl:for-each>
        </table>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <!-- An object: its name, anchored by its encoded id, its properties and its collections. -->
  <xsl:template name="object">
    <xsl:variable name="id" select="*[starts-with(local-name(), 'Encoded')]"/>
    <div class="object" id="{$id}">
      <a name="{$id}"/>
      <h2><xsl:value-of select="*[not(*)][1]"/></h2>
      <table class="properties">
        <xsl:for-each select="*[not(*)][position() &gt; 1][not(starts-with(local-name(), 'Encoded'))][normalize-space(.)!='']">
          <tr><th><xsl:value-of select="local-name()"/></th><td><xsl:value-of select="."/></td></tr>
        </xsl:for-each>
      </table>
      <xsl:for-each select="*[*]">
        <xsl:call-template name="collection"/>
      </xsl:for-each>
    </div>
  </xsl:template>
</xsl:stylesheet>
