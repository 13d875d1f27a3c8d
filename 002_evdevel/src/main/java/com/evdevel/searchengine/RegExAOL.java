/*
 * Patterns for one engine's result pages, with regional variants marked UK, DE, FR and MX; group 1
 * of each holds a result link, next-page link, result count or, for the OmitSponsored ones, a
 * block of page text.
 */
package com.evdevel.searchengine;

public class RegExAOL
{
    /**
     * An optional run ending in URN= is skipped so group 1 starts at the target, and the capture
     * stops at the first quote or &amp.
     */
    public static final String kRegEx  					= "<a\\s+class=\"find[^<]*?\"\\s+(?:target='_blank'\\s+)*href=\"(?:\\S+URN=)*(.*?)(?:\"|&amp)";
    /**
     * Redirects through the listed ad hosts are skipped up to markers such as adurl%3d, and the
     * capture stops at a quote or %26.
     */
    public static final String kSponsoredRegEx 			= "<li[^>]*class\\s*=\\s*\"resultItem\"><a.*?href\\s*=\\s*\"(?:\\S+[?]\\S*clickedItemURN=)*(?:http\\S+[.](?:google|googleadservices|mediaplex)[.]\\S+(?:q[%]3d|adurl[%]3d|loc[%]253D))*(.*?)(?:\"|[%]26)";
    
    /**
     * The greedy .* after <html makes the capture the last href before a nextRes span, not the
     * first.
     */
    public static final String kNextRegEx  				= "<html.*<a\\s+href=\"(.*?)\"><span\\s+class=\"nextRes\">";
    
    public static final String kRegExUK  				= "<a\\s+class=\"find[^<]*?\"(?:\\s+target='_blank')*\\s+href=\"(?:\\S+URN=)*(.*?)(?:\"|&amp)";

    public static final String kNextRegExUK  			= "<html.*href=\"(.*?)\"><span\\s+class=\"nextRes\"";

    /**
     * The lazy capture stops at a sponsored links heading or, if there is none, at the end of
     * input.
     */
    public static final String kRegExUKOmitSponsored 	= "Web\\s+Results(.*?)(?:sponsored\\s+links|\\z)";

    /**
     * The possessive "*+" gives up no prefix elements on backtracking. The match must end on
     * "&amp;" followed by more text, so a bare link ending in a quote does not match.
     */
    public static final String kRegExDE  				= "<li\\s+about=\"r\\d+\">(?:<div\\s+class=\"indent\">|<span\\s+class=\"mimetype\">[^<]*?</span>)*+<a\\s+class=\"[^\"]*?\"(?:[^\"]*?)href=\"(?:\\S+?(?:&amp;clickedItemURN=))*(.*?)(?:&amp;\\S+)\"" ;
    
    public static final String kRegExMX					= "<td>\\s*<a\\s+href=\"redir[?]urn=(.*?)(?:\"|&rank=\\d+)";
    
    public static final String kNextRegExDE  			= "<span\\s+class=\"gspPageNext\"><a\\s+href=\"(.*?)\">";
    public static final String kNextRegExFR  			= "<html.*href=\"(.*?)\"><span\\s+class=\"nextRes\">Suivant";
    public static final String kNextRegExMX  			= "<html.*href=\"(.*?)\"><span\\s+class=\"nextRes\">Siguiente";
        
    public static final String kRegExFRLang 			= "class=\"grandvisuel\"><a\\s+href=\"(.*?)\">";
    public static final String kRegExFR  				= "class=\"find\"(?:\\s+target='_blank')*\\s+href=\"(?:\\S+URN=)*(.*?)(?:&amp;|\")";

    // <span id="upperLimit">10</span></b>&nbsp;of&nbsp;about&nbsp;<b>1,503</b>
    public static final String kNoResultsRegEx  		= "<span\\s+id=\"upperLimit\">\\d+</span></b>&nbsp;of&nbsp;about&nbsp;<b>(.*?)</b>";
    public static final String kNoResultsRegExUK  		= "&nbsp;of&nbsp;about&nbsp;<b>(.*?)</b>";
    public static final String kNoResultsRegExFR  		= "sur(?:\\s+|&nbsp;)un\\s+total\\s+de\\s*&nbsp;<b>(.*?)</b>";
    public static final String kNoResultsRegExMX  		= "<span\\s+class=\"MatchingResultsLegend\">Se\\s+encontraron(.*?)resultados\\s+sobre";

    public static final String kNoResultsRegExDE 	= "<span\\s+id=\"upperLimit\">\\d+</span></b>[^<]*?<b>(.*?)</b>";
    
    // special regexes for downloading omitted sponsored results 
    
    public static final String kRegExOmitSponsored 		= "<!--sMSL-->(.*?)(?:<!--eMSL-->)";
    
    /**
     * The greedy .* keeps everything up to the last sSLMS marker or closing html tag.
     */
    public static final String kRegExDEOmitSponsored 	= "<div\\s+class=\"MSL\">(.*)(?:<\\!\\-\\-sSLMS\\-\\-><div\\s+class=\"SLL\">|</html>)";

}
