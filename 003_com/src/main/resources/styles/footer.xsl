<?xml version="1.0" encoding="UTF-8"?>
<!-- Report footer: the named template "footer" that the report transforms call. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template name="footer">
    <div class="footer"></div>
  </xsl:template>
</xsl:stylesheet>
