<?xml version="1.0" encoding="UTF-8"?>
<!-- Default transform of the search engine rank report XML into HTML: every element with child elements
     becomes a titled section, its plain children the rows of a table (name, value). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="header.xslt"/>
  <xsl:include href="footer.xslt"/>
  <xsl:output method="html" encoding="UTF-8" indent="yes"/>

  <xsl:template match="/">
    <html>
      <head>
        <title>Search engine rank</title>
        <link rel="stylesheet" type="text/css" href="styles.css"/>
      </head>
      <body>
        <xsl:call-template name="header"/>
        <h1>Search engine rank</h1>
        <xsl:apply-templates select="*"/>
        <xsl:call-template name="footer"/>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="*[*]">
    <div class="section">
      <h3><xsl:value-of select="local-name()"/></h3>
      <xsl:if test="@* | *[not(*)]">
        <table>
          <xsl:for-each select="@*">
            <tr><th><xsl:value-of select="local-name()"/></th><td><xsl:value-of select="."/></td></tr>
          </xsl:for-each>
          <xsl:for-each select="*[not(*)]">
            <tr><th><xsl:value-of select="local-name()"/></th><td><xsl:value-of select="."/></td></tr>
          </xsl:for-each>
        </table>
      </xsl:if>
      <xsl:apply-templates select="*[*]"/>
    </div>
  </xsl:template>

  <xsl:template match="*">
    <p><xsl:value-of select="local-name()"/>: <xsl:value-of select="."/></p>
  </xsl:template>
</xsl:stylesheet>
