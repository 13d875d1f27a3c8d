<?xml version="1.0" encoding="UTF-8"?>
<!-- Report header: the named template "header" that the report transforms call. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template name="header">
    <div class="header"></div>
  </xsl:template>
</xsl:stylesheet>
