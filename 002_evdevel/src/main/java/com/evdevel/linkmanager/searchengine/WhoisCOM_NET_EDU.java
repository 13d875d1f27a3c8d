/*
 * Looks up registration data for .com, .net and .edu names and pulls creation, update and expiry
 * dates, contact names and e-mail addresses out of the text reply. Parse cuts the input down to
 * its last two labels and asks the InterNIC server which registrar server holds the record. It
 * fetches that server's reply into mWhoisInfo and dispatches on the server host name to one
 * registrar-specific ParseWhois method. Each of those reads the shared reply with its registrar's
 * label or pattern constants, converts the date strings, and builds mContacts from parallel name
 * and e-mail lists. The ParseWhois methods depend on mWhoisInfo, so Parse must run first.
 */
package com.evdevel.linkmanager.searchengine;

import java.util.Vector;

/**
 * The result fields and the helpers called unqualified below (GetWhoisServer, GetWhois,
 * ParseValue, ParseValues, ParseDate, ParseIntegerDate, GetContactObjects, Log) are inherited from
 * AbstractWhois. This class adds only the per-registrar constants and parsers.
 */
public class WhoisCOM_NET_EDU
	extends AbstractWhois
{
	//-Enom
	private static final String kRegistrarEnom 			= "whois.enom.com";			
	/**
	 * Captures lazily from after 'Creation date:' up to the first run of non-space characters
	 * ending in a colon, usually the next label, so the capture can carry trailing whitespace; the
	 * parser trims it before applying 'dd MMM yyyy', which fits a value such as '05 Jan 2004'.
	 */
	private static final String kRegDateEnom 			= "Creation date[:]\\s*(.*?)\\S+[:]";
	private static final String kExpirationEnom 		= "Expiration date[:]\\s*(.*?)\\S+[:]";
	/**
	 * Shared by both Enom dates; the Enom update date is copied from the registration date, so
	 * there is no separate update format.
	 */
	private static final String kDateFormatEnom 		= "dd MMM yyyy";
	/**
	 * Needs a 'Domain name:' label somewhere before a 'Contact:' label, then captures the words
	 * after 'Contact:' up to the whitespace in front of the first token that contains '@'.
	 */
	private static final String kNameEnom 				= "Domain name[:].*Contact[:]\\s*(.*?)\\s+\\S+@";
	private static final String kEmailEnom 				= "(?:.[^[:]])\\s+(\\S+@\\S+)\\s+";

	// - Gkg
	private static final String kRegistrarGkg 			= "whois.gkg.net";			
	/**
	 * Gkg dates are located by bare labels passed to ParseValue with false, whereas constants that
	 * carry their own capture group are passed with true throughout this class.
	 */
	private static final String kRegDateGkg 			= "Created on..............:";
	private static final String kUpdateGkg 				= "Record last updated on..:";
	private static final String kExpirationGkg 			= "Expires on..............:";
	/**
	 * Day, abbreviated month and four-digit year joined by dashes, shaped like '05-Jan-2004'; Gkg
	 * uses it for all three dates.
	 */
	private static final String kDateFormatGkg 			= "dd-MMM-yyyy";
	/**
	 * Skips the first non-empty line after a 'Contact:' line ending and captures the line after
	 * it, so for 'Admin Contact:\nHANDLE1\nAdmin Name\n' the value is 'Admin Name'.
	 */
	private static final String kNameGkg 				= "Contact[:]\n(?:.*?[^\n])\n(.*?)\n";

	//-Moniker
	private static final String kRegistrarMoniker 		= "whois.moniker.com";
	/**
	 * The lazy group followed by whitespace captures just the first whitespace-free token after
	 * the label, so 'Record created on: 2004-01-05 10:00' yields '2004-01-05', which fits the
	 * yyyy-MM-dd Moniker format.
	 */
	private static final String kRegDateMoniker 		= "Record created on[:]\\s*(.*?)\\s+";
	private static final String kUpdateMoniker 			= "Database last updated on[:]\\s*(.*?)\\s+";
	private static final String kExpirationMoniker 		= "Domain Expires on[:]\\s*(.*?)\\s+";
	private static final String kDateFormatMoniker 		= "yyyy-MM-dd";
	private static final String kNameMoniker 			= "Contact\\s+\\[\\S+\\][:]\\s*(.*?)\\s*\\S+@";
	
	// - Whois registrar AOL
	private static final String kRegistrarRegAol 		= "whois.registrar.aol.com";
	/**
	 * AOL dates are found by bare labels, and the same three labels are reused for AAAQ.
	 */
	private static final String kRegDateRegAol 			= "Creation Date:";
	private static final String kUpdateDateRegAol 		= "Updated Date:";
	private static final String kExpirationRegAol 		= "Expiration Date:";
	/**
	 * All three AOL dates use this one dd-MMM-yyyy format.
	 */
	private static final String kDateFormatAol 			= "dd-MMM-yyyy";
	/**
	 * Takes the rest of the line after 'Contact:' as the name, so any text on that line, not only
	 * the name, ends up in the value.
	 */
	private static final String kNameRegAol 			= "Contact[:]\\s*(.*?)\n";
	/**
	 * Captures the first whitespace-free token after 'Email:' as the address.
	 */
	private static final String kEmailRegAol 			= "Email[:]\\s*(.*?)\\s+";
	
	// - Pairnic
	private static final String kRegistrarPairnic 		= "whois.pairnic.com";
	/**
	 * Pairnic has no date format constant; its parser converts these values with ParseIntegerDate
	 * instead of ParseDate.
	 */
	private static final String kRegDatePairnic 		= "Created:";
	private static final String kUpdateDatePairnic 		= "Modified:";
	private static final String kExpirationPairnic 		= "Expires:";
	/**
	 * Same rest-of-line capture as the AOL name pattern.
	 */
	private static final String kNamePairnic 			= "Contact[:]\\s*(.*?)\n";
	/**
	 * The greedy '.*' after 'Contact:' lets the match run ahead to a later address token before
	 * capturing it.
	 */
	private static final String kEmailPairnic 			= "Contact[:].*\\s+(\\S*@\\S*)\\s+";
	
	// - Open SRS (OPENSRS.NET)
	private static final String kRegistrarOpenSrsNet 	= "whois.opensrs.net";
	/**
	 * These three labels are shared with RegisterFly, Dotregistrar, In2net and Itsyourdomain, and
	 * the created/expires pair also with Directnic and Nominalia.
	 */
	private static final String kRegDateOpenSrsNet 		= "Record created on";
	private static final String kUpdateDateOpenSrsNet 	= "Record last updated on";
	private static final String kExpirationOpenSrsNet 	= "Record expires on";
	/**
	 * Tried first for each OpenSRS date; when it yields null the parser falls back to
	 * ParseIntegerDate.
	 */
	private static final String kDateFormatOpenSrsNet 	= "dd-MMM-yyyy";
	private static final String kNameOpenSrs 			= "Contact[:]\\s*(.*?)\\s*\\S+@";
	
	// - NetworkSolutions
	private static final String kRegistrarNetworksolutions 		= "whois.networksolutions.com";
	private static final String kRegDateNetworksolutions 		= "Record created on";
	/**
	 * The only NetworkSolutions date constant with its own capture group, which is why its
	 * ParseValue call passes true while the creation and expiry labels pass false; it captures the
	 * first token after the label.
	 */
	private static final String kUpdateDateNetworksolutions 	= "Database last updated on\\s*(.*?)\\s+";
	private static final String kExpirationNetworksolutions 	= "Record expires on";
	private static final String kDateFormatNetworksolutions 	= "dd-MMM-yyyy";
	/**
	 * Identical to the OpenSRS name pattern.
	 */
	private static final String kNameNetworkSolutions 			= "Contact[:]\\s*(.*?)\\s*\\S+@";
	
	//-Netnames
	private static final String kRegistrarNetnames 		= "whois.netnames.com";
	/**
	 * Netnames reads both creation and update from the same 'Created on:' label, so its update
	 * date always equals its creation date.
	 */
	private static final String kRegDateNetnames 		= "Created on:";
	private static final String kUpdateDateNetnames 	= "Created on:";
	private static final String kExpirationNetnames 	= "Expires on:";
	/**
	 * Year-month-day with dashes, such as '2004-01-05', used for all three Netnames dates.
	 */
	private static final String kDateFormatNetNames 	= "yyyy-MM-dd";
	/**
	 * Uses lowercase 'contact:' and takes the rest of that line as the name.
	 */
	private static final String kNameNetNames 			= "contact[:]\\s*(.*?)\n";
	
	//-Names4ever
	private static final String kRegistrarNames4EverCom 	= "whois.names4ever.com";
	/**
	 * Each Names4ever date pattern captures the first token after its label, for example
	 * '2004-01-05' from 'Record created on 2004-01-05 by'.
	 */
	private static final String kRegDateNames4EverCom 		= "Record created on\\s*(.*?)\\s+";
	private static final String kUpdateDateNames4EverCom 	= "Record last updated on\\s*(.*?)\\s+";
	private static final String kExpirationNames4EverCom 	= "Record expires on\\s*(.*?)\\s+";
	private static final String kDateFormatNames4EverCom 	= "yyyy-MM-dd";
	/**
	 * Captures the text after 'Contact:' up to an opening parenthesis, trimming the whitespace
	 * before it.
	 */
	private static final String kNameNames4Ever 			= "Contact[:]\\s*(.*?)\\s*\\(";	
	
	//-Melbourneit
	private static final String kRegistrarMelbourneit 		= "whois.melbourneit.com";
	/**
	 * Melbourneit labels include their dot leaders, and the update date is read from the
	 * 'Registration Date' line.
	 */
	private static final String kRegDateMelbourneit 		= "Creation Date........";
	private static final String kUpdateDateMelbourneit 		= "Registration Date....";
	private static final String kExpirationMelbourneit 		= "Expiry Date..........";
	private static final String kDateFormatMelbourneit 		= "yyyy-MM-dd";
	/**
	 * Accepts either an Admin or a Tech name line with any number of leader dots and captures the
	 * rest of the line after the whitespace.
	 */
	private static final String kNameMelbourneit 			= "(?:Admin|Tech)\\s+Name[.]*\\s+(.*?)\n";	
	
	//- Markmonitor.com
	private static final String kRegistrarMarkmonitorCom 	= "whois.markmonitor.com";
	/**
	 * Markmonitor creation and expiry are bare labels, while the update date uses the
	 * capture-group pattern on the next line.
	 */
	private static final String kRegDateMarkmonitorCom 		= "Created on..............:";
	/**
	 * The bracketed dots are literal, so exactly two dots must sit between 'on' and the colon; the
	 * capture is the first token after it.
	 */
	private static final String kUpdateDateMarkmonitorCom 	= "Record last updated on[.][.][:]\\s*(.*?)\\s+";
	private static final String kExpirationMarkmonitorCom 	= "Expires on..............:";
	private static final String kDateFormatMarkmonitorCom 	= "yyy-MMM-dd";
	/**
	 * Captures the name after 'Contact:' up to the literal '(NIC-' that follows it.
	 */
	private static final String kNameMarkmonitorCom 		= "Contact[:]\\s*(.*?)\\s*\\(NIC-";	
	/**
	 * Captures any whitespace-delimited token that contains '@'; the same pattern is used inline
	 * by several parsers and as Dotster, DomainDiscover, RegisterFly and other e-mail constants.
	 */
	private static final String kEmailMarkmonitorCom 		= "\\s+(\\S+@\\S+)\\s+";
	
	//- Joker 
	private static final String kRegistrarJoker 			= "whois.joker.com";
	/**
	 * Joker labels are lowercase and each pattern captures the first token after its label, so
	 * 'created: 2004-01-05' gives '2004-01-05'.
	 */
	private static final String kRegDateJoker 				= "created[:]\\s*(.*?)\\s+";
	private static final String kUpdateDateJoker 			= "modified[:]\\s*(.*?)\\s+";
	private static final String kExpirationJoker 			= "expires[:]\\s*(.*?)\\s+";
	private static final String kDateFormatJoker 			= "yyyy-MM-dd";
	/**
	 * Captures everything after 'owner:' or 'person:' to the end of the line, including the
	 * leading space, which is left in the value.
	 */
	private static final String kNameJoker 					= "(?:owner[:]|person[:])(.*?)\n";	
	/**
	 * A bare label passed to ParseValues with 1, the mode every plain-label e-mail or name
	 * constant in this class is used with.
	 */
	private static final String kEmailJoker 				= "email:";
	
	// - GoDaddy.com
	private static final String kRegistrarGoDaddyCom 		= "whois.godaddy.com";
	/**
	 * GoDaddy, Dotster and 000domains share these three labels and the dd-MMM-yy format.
	 */
	private static final String kRegDateGoDaddyCom 			= "Created on:";
	private static final String kUpdateDateGoDaddyCom 		= "Last Updated on:";
	private static final String kExpirationGoDaddyCom 		= "Expires on:";
	/**
	 * Two-digit year, so a value looks like '05-Jan-04'.
	 */
	private static final String kDateFormatGoDaddyCom 		= "dd-MMM-yy";
	/**
	 * Same name shape as OpenSRS, capturing up to the first address token.
	 */
	private static final String kNameGoDaddy 				= "Contact[:]\\s*(.*?)\\s*\\S+@";
	
	//- www.educause.net
	private static final String kRegistrarEduCauseNet 		= "whois.educause.net";
	/**
	 * EduCause labels are bare text followed by the date, read with ParseValue and false.
	 */
	private static final String kRegDateEduCauseNet 		= "Domain record activated:";
	private static final String kUpdateDateEduCauseNet 		= "Domain record last updated:";
	private static final String kExpirationEduCauseNet 		= "Domain expires:";
	private static final String kDateFormatEduCauseNet 		= "dd-MMM-yyyy";	
	/**
	 * Takes the rest of the line after 'Contact:' as the name.
	 */
	private static final String kNameEduCauseNet			= "Contact[:]\\s*(.*?)\n";

	/**
	 * Ebrandsecure has no name constant; its parser passes an empty name list and only collects
	 * addresses.
	 */
	private static final String kRegistrarEbrandsecure 			= "whois.ebrandsecure.com";
	/**
	 * Each Ebrandsecure date pattern captures the first token after its label, then the MM/dd/yyyy
	 * format reads values such as '01/05/2004'.
	 */
	private static final String kRegDateEbrandsecure 			= "Created[:]\\s*(.*?)\\s+";
	private static final String kUpdateDateEbrandsecure 		= "Updated[:]\\s*(.*?)\\s+";
	private static final String kExpirationEbrandsecure 		= "Expires[:]\\s*(.*?)\\s+";
	private static final String kDateFormatEbrandsecure 		= "MM/dd/yyyy";
	/**
	 * A bare label read through ParseValues with mode 1.
	 */
	private static final String kEmailAddressEbrandsecure 		= "E-Mail:";
	
	// - dotster.com
	private static final String kRegistrarDotster 		= "whois.dotster.com";
	private static final String kRegDateDotster 		= "Created on:";
	private static final String kUpdateDateDotster 		= "Last Updated on:";
	private static final String kExpirationDotster 		= "Expires on:";
	private static final String kDateFormatDotster 		= "dd-MMM-yy";
	/**
	 * Same name pattern as OpenSRS and GoDaddy.
	 */
	private static final String kNameDoster 			= "Contact[:]\\s*(.*?)\\s*\\S+@";
	/**
	 * Same address token pattern as Markmonitor.
	 */
	private static final String kEmailAddressDotster 	= "\\s+(\\S+@\\S+)\\s+";
	
	/**
	 * Doregi dates use dot-leader labels and a 'MMM dd, yyyy' format such as 'Jan 05, 2004'.
	 */
	private static final String kRegistrarDoregi 		= "whois.doregi.com";
	private static final String kRegDateDoregi 			= "Record created on.......:";
	private static final String kUpdateDateDoregi 		= "Record last updated on..:";
	private static final String kExpirationDoregi 		= "Record expires on.......:";
	private static final String kDateFormatDoregi 		= "MMM dd, yyyy";
	/**
	 * Unlike the OpenSRS-style pattern there is no '\s*' before the address token, so the
	 * whitespace in front of it stays inside the captured name.
	 */
	private static final String kNameDoregi 			= "Contact[:]\\s*(.*?)\\S+@";	
	
	/**
	 * Aitdomains reads dates by dot-leader labels and both names and addresses by bare labels with
	 * mode 1.
	 */
	private static final String kRegistrarAitdomains 		= "whois.aitdomains.com";
	private static final String kRegDateAitdomains 			= "Record Created on........";
	private static final String kUpdateDateAitdomains 		= "Record last updated on...";
	private static final String kExpirationAitdomains 		= "Expire on................";
	/**
	 * Includes a time of day after the date, so a value such as '2004-01-05 10:20:30' is expected
	 * rather than a bare date.
	 */
	private static final String kDateFormatAitdomains 		= "yyyy-MM-dd hh:mm:ss";	
	/**
	 * Read with mode 1 like the e-mail label below it.
	 */
	private static final String kNameAitdomains 			= "Name:";
	private static final String kEmailAddressAitdomains 	= "Email Address:";

	//- register.com
	private static final String kRegistrarRegisterCom 				= "whois.register.com";
	/**
	 * Register.com reads both creation and update from the 'Created on' line, so those two dates
	 * always match.
	 */
	private static final String kRegDateRegisterCom 				= "Created on..............:";
	private static final String kUpdateDateRegisterCom 				= "Created on..............:";
	private static final String kExpirationRegisterCom 				= "Expires on..............:";
	/**
	 * Tried first for every Register.com date, for values shaped like '05 Jan 2004 10:20:30'.
	 */
	private static final String kDateFormatRegisterCom1 			= "dd MMM yyyy hh:mm:ss";
	/**
	 * Fallback when the first format yields null, for values with a weekday such as 'Mon, Jan 05,
	 * 2004'.
	 */
	private static final String kDateFormatRegisterCom2 			= "E, MMM dd, yyyy";	
	/**
	 * Skips the first line after 'Contact:' and captures the following line as the name.
	 */
	private static final String kNameRegisterCom 					= "Contact[:]\\s*(?:.*?[^\n])\n(.*?)\n";
	/**
	 * After a lowercase 'contact:' it finds the next 'Email:' and captures the token after it.
	 */
	private static final String kEmailRegisterCom 					= "contact[:](?:.*?)Email[:]\\s*(.*?)\\s+";
	
	//-registerfly.com	
	private static final String kRegistrarRegisterFly 				= "whois.registerfly.com";
	private static final String kRegDateRegisterFly 				= "Record created on";
	private static final String kUpdateDateRegisterFly 				= "Record last updated on";
	private static final String kExpirationORegisterFly 			= "Record expires on";
	/**
	 * Captures everything between 'Contact:' and the first comma, so a name written 'Name,
	 * Company' yields just the name.
	 */
	private static final String kNameRegisterFly					= "Contact[:](.*?),";
	private static final String kEmailAddressRegisterFly 			= "\\s+(\\S+@\\S+)\\s+";
	/**
	 * Same dd-MMM-yyyy format as OpenSRS and Dotregistrar.
	 */
	private static final String kDateFormatRegisterFly 	            = "dd-MMM-yyyy";
	
	//-Domain Discover
	private static final String kRegistrarDomainDiscover        = "whois.domaindiscover.com";
	/**
	 * DomainDiscover labels start with 'Domain' or 'Last', unlike the 'Record ...' family above.
	 */
	private static final String kRegDateDomainDiscover          = "Domain created on";
	private static final String kUpdateDomainDiscover           = "Last updated on";
	private static final String kExpirationDomainDiscover       = "Domain expires on";
	/**
	 * Rest of the line after 'Contact:', without trimming leading space.
	 */
	private static final String kNameDomainDiscover             = "Contact[:](.*?)\n";
	private static final String kEmailAddressDomainDiscover     = "\\s+(\\S+@\\S+)\\s+";
	private static final String kDateFormatDomainDiscover       = "dd-MMM-yyyy";
//-000domains
	private static final String kRegistrar000domains            = "whois.000domains.com";
	/**
	 * Same three labels and dd-MMM-yy format as GoDaddy and Dotster.
	 */
	private static final String kRegDate000domains              = "Created on:";
	private static final String kUpdate000domains               = "Last Updated on:";
	private static final String kExpiration000domains           = "Expires on:";
	/**
	 * Captures from 'Contact:' to the whitespace before the first address token, keeping any
	 * leading space.
	 */
	private static final String kName000domains                 = "Contact[:](.*?)\\s+\\S+@";
	/**
	 * The greedy '.*' after 'Registrant:' lets the match run ahead to a later address token before
	 * capturing it.
	 */
	private static final String kEmailAddress000domains         = "Registrant[:].*\\s+(\\S+@\\S+)\\s+";
	private static final String kDateFormat000domains           = "dd-MMM-yy";
//-AAAQ
	private static final String kRegistrarAaaq                  = "whois.aaaq.com";
	/**
	 * Same three labels as AOL, but with a year-first format.
	 */
	private static final String kRegDateAaaq                    = "Creation Date:";
	private static final String kUpdateAaaq                     = "Updated Date:";
	private static final String kExpirationAaaq                 = "Expiration Date:";
	/**
	 * Same capture shape as the 000domains name pattern.
	 */
	private static final String kNameAaaq                       = "Contact[:](.*?)\\s+\\S+@";
	private static final String kEmailAddressAaaq               = "Contact[:].*\\s+(\\S+@\\S+)\\s+";
	private static final String kDateFormatAaaq                 = "yyyy-MM-dd";
	
//-Bizcn
	private static final String kRegistrarBizcn                 = "whois.bizcn.com";
	/**
	 * Bizcn reads creation and update from the same 'Created:' label, so the two dates match.
	 */
	private static final String kRegDateBizcn                   = "Created:";
	private static final String kUpdateBizcn                    = "Created:";
	private static final String kExpirationBizcn                = "Expires:";
	/**
	 * Accepts the Administrative, Technical or Billing contact heading and captures up to that
	 * contact's address token.
	 */
	private static final String kNameBizcn                      = "(?:Administrative|Technical|Billing) Contact[:](.*?)\\s+\\S+@";
	/**
	 * Same headings as the name pattern, then the greedy '.*' lets the match run ahead to a later
	 * address token before capturing it.
	 */
	private static final String kEmailAddressBizcn              = "(?:Administrative|Technical|Billing) Contact[:].*\\s+(\\S+@\\S+)\\s+";
	private static final String kDateFormatBizcn                = "yyyy-MM-dd";

//-Corenic                         
	private static final String kRegistrarCorenic               = "whois.corenic.net";
	/**
	 * Corenic date patterns capture from the label up to the next token ending in a colon, so the
	 * following label bounds the value and the parser trims the space left behind.
	 */
	private static final String kRegDateCorenic					= "Creation Date[:]\\s*(.*?)\\s*\\S+[:]";
	private static final String kUpdateCorenic					= "Last Modification Date[:]\\s*(.*?)\\s*\\S+[:]";
	private static final String kExpirationCorenic				= "Expiration Date[:]\\s*(.*?)\\s*\\S+[:]";
	/**
	 * Both Corenic name and e-mail take the rest of the line after their label.
	 */
	private static final String kNameCorenic					= "Name[:](.*?)\n";
	private static final String kEmailAddressCorenic			= "Email[:](.*?)\n";
	private static final String kDateFormatCorenic				= "yyyy-MM-dd";
	
//-Directnic
	private static final String kRegistrarDirectnic             = "whois.directnic.com";
	/**
	 * Directnic creation and expiry are bare labels; the update pattern has its own capture group
	 * and is passed with true.
	 */
	private static final String kRegDateDirectnic               = "Record created on";
	/**
	 * Has no 'on' after 'updated', and captures up to the next token ending in a colon.
	 */
	private static final String kUpdateDirectnic                = "Record last updated\\s*(.*?)\\s*\\S+[:]";
	private static final String kExpirationDirectnic            = "Record expires on";
	private static final String kNameDirectnic                  = "Contact[:]\\s*(.*?)\\s*\\S+@";
	private static final String kEmailAddressDirectnic          = "\\s+(\\S+@\\S+)\\s+";
	/**
	 * Month first, such as '01-05-2004', shared with Domainsite.
	 */
	private static final String kDateFormatDirectnic            = "MM-dd-yyyy";

//-Domain Site
	private static final String kRegistrarDomainsite            = "whois.domainsite.com";
	/**
	 * Domainsite creation and update use the same pattern, so they always yield the same value.
	 */
	private static final String kRegDateDomainsite              = "Creation Date[:]\\s*(.*?)\\s*\\S+[:]";
	private static final String kUpdateDomainsite               = "Creation Date[:]\\s*(.*?)\\s*\\S+[:]";
	private static final String kExpirationDomainsite           = "Expiration Date[:]\\s*(.*?)\\s*\\S+[:]";
	/**
	 * Captures the two lines after the 'CONTACT INFO' heading as one value; it is the only name
	 * pattern spanning a line break, and its parser is the only one passing a newline separator to
	 * GetContactObjects.
	 */
	private static final String kNameDomainsite                 = "CONTACT INFO\n(.*?\n.*?)\n";
	/**
	 * Rest of the line after 'Email Address:'.
	 */
	private static final String kEmailAddressDomainsite         = "Email Address[:](.*?)\n";
	private static final String kDateFormatDomainsite           = "MM-dd-yyyy";
	
// Dotregistrar
	private static final String kRegistrarDotregistrar          = "whois.dotregistrar.com";
	/**
	 * Dotregistrar uses the same three 'Record ...' labels and dd-MMM-yyyy format as OpenSRS.
	 */
	private static final String kRegDateDotregistrar            = "Record created on";
	private static final String kUpdateDotregistrar             = "Record last updated on";
	private static final String kExpirationDotregistrar         = "Record expires on";
	private static final String kNameDotregistrar               = "Contact[:]\\s*(.*?)\\s*\\S+@";
	/**
	 * The greedy '.*' after 'Contact:' lets the match run ahead to a later address token before
	 * capturing it.
	 */
	private static final String kEmailAddressDotregistrar       = "Contact[:].*\\s+(\\S+@\\S+)\\s+";
	private static final String kDateFormatDotregistrar         = "dd-MMM-yyyy";
	
//-Eastdomains
	private static final String kRegistrarEstdomains            = "whois.estdomains.com";
	/**
	 * Creation and update share the 'Creation Date:' label, so both dates come out equal.
	 */
	private static final String kRegDateEastdomains             = "Creation Date:";
	private static final String kUpdateEastdomains              = "Creation Date:";
	private static final String kExpirationEastdomains          = "Expiration Date:";
	/**
	 * Skips the rest of the 'Contact:' line and captures the next line up to an opening
	 * parenthesis that is directly followed by an address.
	 */
	private static final String kNameEastdomains                = "Contact[:]\\s*(?:.*[^\n])\n(.*?)\\s*\\(\\S+@";
	private static final String kEmailAddressEastdomains        = "Contact[:].*\\s+(\\S+@\\S+)\\s+";
	private static final String kDateFormatEastdomains          = "dd-MMM-yyyy";	
	
//-In2net
	private static final String kRegistrarIn2net                = "whois.in2net.com";
	/**
	 * In2net uses the same 'Record ...' label family and dd-MMM-yyyy format as OpenSRS.
	 */
	private static final String kRegDateIn2net                  = "Record created on";
	private static final String kUpdateIn2net                   = "Record last updated on";
	private static final String kExpirationIn2net               = "Record expires on";
	private static final String kNameIn2net                     = "Contact[:]\\s*(.*?)\\s*\\S+@";
	private static final String kEmailAddressIn2net             = "\\s+(\\S+@\\S+)\\s+";
	private static final String kDateFormatIn2net               = "dd-MMM-yyyy";	
	
//-isregistrar
	private static final String kRegistrarIsregistrar               = "whois.isregistrar.com";
	/**
	 * Isregistrar and PublicDomainRegistry use identical constants; creation and update share one
	 * label here too.
	 */
	private static final String kRegDateIsregistrar                 = "Creation Date:";
	private static final String kUpdateIsregistrar                  = "Creation Date:";
	private static final String kExpirationIsregistrar              = "Expiration Date:";
	/**
	 * The space before 'Contact' means headings like 'Admin Contact:' match, as does
	 * 'Registrant:'; the line after the heading line is captured up to an opening parenthesis.
	 */
	private static final String kNameIsregistrar                    = "(?: Contact|Registrant)[:]\\s*(?:.*?[^\n])\n(.*?)\\(";
	private static final String kEmailAddressIsregistrar            = "\\s+(\\S+@\\S+)\\s+";
	private static final String kDateFormatIsregistrar              = "dd-MMM-yyyy";	
	
//-itsyourdomain
	private static final String kRegistrarItsyourdomain             = "whois.itsyourdomain.com";
	/**
	 * Itsyourdomain has no date format constant; its parser converts these with ParseIntegerDate.
	 */
	private static final String kRegDateItsyourdomain               = "Record created on";
	private static final String kUpdateItsyourdomain                = "Record last updated on";
	private static final String kExpirationItsyourdomain            = "Record expires on";
	/**
	 * The role word need not be followed by a colon; the capture runs up to the first address
	 * token after it.
	 */
	private static final String kNameItsyourdomain                  = "(?:Registrant|Administrative|Billing|Technical)\\s*(.*?)\\s*\\S+@";
	private static final String kEmailAddressItsyourdomain          = "\\s+(\\S+@\\S+)\\s+";

//-OMNIS
	private static final String kRegistrarOmnis                     = "whois.omnis.com";
	/**
	 * Omnis date patterns capture from the label up to the next colon-terminated token, and the
	 * parser converts them with ParseIntegerDate.
	 */
	private static final String kRegDateOmnis                       = "Domain Record Created[:](.*?)\\S+[:]";
	private static final String kUpdateOmnis                        = "Domain Record Updated[:](.*?)\\S+[:]";
	private static final String kExpirationOmnis                    = "Domain Record Expires[:](.*?)\\S+[:]";
	/**
	 * Skips the rest of the 'Contact:' line and captures the next line up to an opening square
	 * bracket.
	 */
	private static final String kNameOmnis                          = "Contact[:]\\s*(?:.*[^\n])\n(.*?)\\s*\\[";
	private static final String kEmailAddressOmnis                  = "\\s+(\\S+@\\S+)\\s+";
	
//-ONLINENIC	
	private static final String kRegistrarOnlinenic                 = "whois.onlinenic.com";
	/**
	 * Onlinenic labels say 'expired' rather than 'expires', and the update pattern says 'at'
	 * rather than 'on'.
	 */
	private static final String kRegDateOnlinenic                   = "Record created on";
	/**
	 * The only Onlinenic date pattern with a capture group, so only the update date is read with
	 * true.
	 */
	private static final String kUpdateOnlinenic                    = "Record last updated at(.*?)\\S+[:]";
	private static final String kExpirationOnlinenic                = "Record expired on";
	/**
	 * Matches an 'Administrator:' or 'Contactor:' heading followed by 'name:', capturing up to the
	 * next colon-terminated token.
	 */
	private static final String kNameOnlinenic                      = "(?:Administrator|Contactor)[:]\\s*name[:](.*?)\\s*\\S+[:]";
	/**
	 * 'mail:' also matches inside 'email:' or 'e-mail:' lines, capturing the first token after it.
	 */
	private static final String kEmailAddressOnlinenic              = "mail[:]\\s*(.*?)\\s+";
	/**
	 * Used only for the Onlinenic update date, which looks like '2004-01-05'.
	 */
	private static final String kDateFormatOnlinenic1               = "yyyy-MM-dd";
	/**
	 * Used for Onlinenic creation and expiry, which use slashes, such as '2004/01/05'.
	 */
	private static final String kDateFormatOnlinenic2               = "yyyy/MM/dd";
	
//-PUBLICDOMAINREGISTRY	
	private static final String kRegistrarPublicdomainregistry      = "whois.publicdomainregistry.com";
	/**
	 * Same constants as Isregistrar; creation and update share the 'Creation Date:' label.
	 */
	private static final String kRegDatePublicdomainregistry        = "Creation Date:";
	private static final String kUpdatePublicdomainregistry         = "Creation Date:";
	private static final String kExpirationPublicdomainregistry     = "Expiration Date:";
	private static final String kNamePublicdomainregistry           = "(?: Contact|Registrant)[:]\\s*(?:.*?[^\n])\n(.*?)\\(";
	private static final String kEmailAddressPublicdomainregistry   = "\\s+(\\S+@\\S+)\\s+";
	private static final String kDateFormatPublicdomainregistry     = "dd-MMM-yyyy";
	
//-Rrpproxy
	private static final String kRegistrarRrpproxy                  = "whois.rrpproxy.net";
	/**
	 * Rrpproxy labels are hyphenated lowercase keys.
	 */
	private static final String kRegDateRrpproxy                    = "created-date:";
	private static final String kUpdateRrpproxy                     = "updated-date:";
        private static final String kExpirationRrpproxy                 = "registration-expiration-date:";
        /**
         * Captures from 'fname:' to the next token ending in '-street:', so any '-lname:' field
         * between them stays inside the value; those last-name labels are the separators the
         * parser passes to GetContactObjects.
         */
        private static final String kNameRrpproxy                       = "fname[:](.*?)\\s*\\S+-street[:]";
	/**
	 * Requires whitespace after 'email:' and captures the address token.
	 */
	private static final String kEmailAddressRrpproxy               = "email[:]\\s+(\\S+@\\S+)\\s+";
	private static final String kDateFormatRrpproxy                 = "yyyy-MM-dd";

//-Schlund
	private static final String kRegistrarSchlund                   = "whois.schlund.info";
        /**
         * Schlund labels are lowercase keys, paired with a dd-MMM-yyyy format.
         */
        private static final String kRegDateSchlund                     = "created:";
	private static final String kUpdateSchlund                      = "last-changed:";
	private static final String kExpirationSchlund                  = "registration-expiration:";
	/**
	 * Captures from a '-firstname:' key to the next '-street1:' key, so the matching '-lastname:'
	 * field stays inside the value and is split out by the separator labels in the parser.
	 */
	private static final String kNameSchlund                        = "-firstname[:](.*?)\\s*\\S+-street1[:]";
	private static final String kEmailAddressSchlund                = "email[:]\\s+(\\S+@\\S+)\\s+";
	private static final String kDateFormatSchlund                  = "dd-MMM-yyyy";
	
//-Nominalia
	private static final String kRegistrarNominalia                   = "whois.nominalia.com";
	/**
	 * Nominalia creation and update share the 'Record created on' label, so those two dates match.
	 */
	private static final String kRegDateNominalia                     = "Record created on";
	private static final String kUpdateNominalia                      = "Record created on";
	private static final String kExpirationNominalia                  = "Record expires on";
	/**
	 * Captures the text after 'contact:' up to a literal '[NO', trimming the whitespace before it.
	 */
	private static final String kNameNominalia                        = "contact[:]\\s*(.*?)\\s*\\[NO";
	private static final String kEmailAddressNominalia                = "e-mail[:]\\s+(\\S+@\\S+)\\s+";
	/**
	 * For creation and update, which include a time such as '2004-01-05 10:20:30'.
	 */
	private static final String kDateFormatNominalia                  = "yyyy-MM-dd hh:mm:ss";
	/**
	 * For the expiry date only, day first with slashes, such as '05/01/2004'.
	 */
	private static final String kDateFormatNominalia1                 = "dd/MM/yyyy";	
	
        /**
         * Every lookup first goes to this host to learn which registrar server holds the record.
         */
        private static final String kWhoisInternic              = "whois.internic.net";
	/**
	 * Static and shared by every instance.
	 */
	private static final String[] kDomainExt 					= { ".com", ".net", ".edu" }; 
    
	/**
	 * Returns the static extension array itself rather than a copy, so all instances see the same
	 * array.
	 */
	public String[] GetDomainExtensions()
	{
		return kDomainExt;
	}

	/**
	 * Runs one full lookup for aDomain and leaves its results in the inherited fields; it returns
	 * nothing, and callers read the results through the accessors afterward.
	 */
	public void Parse(String aDomain)
	{
		// All result fields are cleared first so a failed or unmatched lookup cannot leave values
		// from a previous domain behind.
		mWhoisInfo = null;
		mRegistrationDate = null;
		mUpdateDate = null;
		mExpirationDate = null;
		mRegistrationDateInteger = null;
		mUpdateDateInteger = null;
		mExpirationDateInteger = null;
		mContacts = null;

		if ( aDomain.startsWith("www.") ) { 
			aDomain = aDomain.substring("www.".length()); 
		}

		// keep only the last two labels of the domain (name + extension)
		boolean oneDot = false;
		// Collects characters from the right end of the name, so its contents are backwards until
		// reversed.
		StringBuffer reversed = new StringBuffer();

		// For 'mail.example.com' the loop appends 'moc', the first dot and 'elpmaxe', then stops
		// at the second dot, leaving 'moc.elpmaxe'; a name with one dot or none is copied whole.
		for ( int i = aDomain.length() - 1; i >= 0; i-- ) {
			char c = aDomain.charAt(i);
			// The first dot seen from the right is kept as the separator between name and
			// extension; reaching a second dot ends the scan.
			if ( c == '.' ) {
				if ( oneDot ) {
					break;
				}
				oneDot = true;
				reversed.append( c ); 
			} else {
				reversed.append( c );
			}
		}

		// Reversing restores reading order, giving 'example.com' in the traced case.
		aDomain = reversed.reverse().toString();

		// The query text sent to the InterNIC server is the domain prefixed by 'dom '.
		String server = GetWhoisServer(kWhoisInternic, "dom " + aDomain);
		// With no registrar server found, Parse returns with every result field still null,
		// including mWhoisInfo.
		if ( server == null ) { return; }

		// The reply text is stored in mWhoisInfo, the single input every ParseWhois method below
		// reads.
		mWhoisInfo = GetWhois( server, aDomain );

		// If any parser step throws, for example trim on a null date string, the exception is
		// logged and the fields assigned before that step keep their values while the rest stay
		// null.
		try {
			// Host names are compared case-insensitively, and since each constant is distinct, at
			// most one branch runs.
			if ( server.equalsIgnoreCase(kRegistrarAitdomains) ) {
				ParseWhoisAitdomains();

			} else if ( server.equalsIgnoreCase(kRegistrarDoregi) ) {
				ParseWhoisDoregi();
						
			} else if ( server.equalsIgnoreCase(kRegistrarDotster) ) {
				ParseWhoisDotster();				
				
			} else if ( server.equalsIgnoreCase(kRegistrarEbrandsecure) ) {
				ParseWhoisEbrandsecure();

			} else if ( server.equalsIgnoreCase(kRegistrarEduCauseNet) ) {
				ParseWhoisEduCauseNet();

			} else if ( server.equalsIgnoreCase(kRegistrarGoDaddyCom) ) {
				ParseWhoisGoDaddyCom();

			} else if ( server.equalsIgnoreCase(kRegistrarJoker) ) {
				ParseWhoisJoker();
				
			} else if ( server.equalsIgnoreCase(kRegistrarMarkmonitorCom) ) {
				ParseWhoisMarkmonitorCom();
				
			} else if ( server.equalsIgnoreCase(kRegistrarMelbourneit) ) {
				ParseWhoisMelbourneit();
				
			} else if ( server.equalsIgnoreCase(kRegistrarNames4EverCom) ) {
				ParseWhoisNames4EverCom();
				
			} else if ( server.equalsIgnoreCase(kRegistrarNetnames) ) {
			   ParseWhoisNetnames();
			   
		  } else if ( server.equalsIgnoreCase(kRegistrarNetworksolutions) ) {
			  ParseWhoisNetworksolutions();
			  
			} else if ( server.equalsIgnoreCase(kRegistrarOpenSrsNet) ) {
				ParseWhoisOpenSrsNet();
		
			} else if ( server.equalsIgnoreCase( kRegistrarPairnic )) {
				ParseWhoisPairnic();	
			
			} else if ( server.equalsIgnoreCase( kRegistrarRegAol )) {
                ParseWhoisRegAol();	

            } else if ( server.equalsIgnoreCase( kRegistrarRegisterCom )) {
                ParseWhoisRegisterCom();	
                	
			} else if ( server.equalsIgnoreCase( kRegistrarMoniker )) {
                ParseWhoisMoniker();
                
			} else if ( server.equalsIgnoreCase( kRegistrarGkg )) {
				ParseWhoisGkg();

			} else if ( server.equalsIgnoreCase( kRegistrarEnom )) {
				ParseWhoisEnom();
				
			} else if ( server.equalsIgnoreCase( kRegistrarRegisterFly )) {
                ParseWhoisRegisterFly();
                
			} else if ( server.equalsIgnoreCase( kRegistrarDomainDiscover )) {
                  ParseWhoisDomainDiscover();
                  
			} else if ( server.equalsIgnoreCase( kRegistrar000domains )) {
                    ParseWhois000domains();
                    
			} else if ( server.equalsIgnoreCase( kRegistrarAaaq )) {
                      ParseWhoisAaaq();
                      
			} else if ( server.equalsIgnoreCase( kRegistrarBizcn )) {
                        ParseWhoisBizcn();
            } else if ( server.equalsIgnoreCase( kRegistrarCorenic )) {
                        ParseWhoisCorenic();
            } else if ( server.equalsIgnoreCase( kRegistrarDirectnic )) {
                        ParseWhoisDirectnic();
            } else if ( server.equalsIgnoreCase( kRegistrarDomainsite )) {
                        ParseWhoisDomainsite();
            } else if ( server.equalsIgnoreCase( kRegistrarDotregistrar )) {
                        ParseWhoisDotregistrar();
            } else if ( server.equalsIgnoreCase( kRegistrarEstdomains )) {
                        ParseWhoisEastdomains();
            } else if ( server.equalsIgnoreCase( kRegistrarIn2net )) {
                        ParseWhoisIn2net();
            } else if ( server.equalsIgnoreCase( kRegistrarIsregistrar )) {
                        ParseWhoisIsregistrar();
            } else if ( server.equalsIgnoreCase( kRegistrarItsyourdomain )) {
                        ParseWhoisItsyourdomain();
            } else if ( server.equalsIgnoreCase( kRegistrarOmnis )) {
                        ParseWhoisOmnis();
            } else if ( server.equalsIgnoreCase( kRegistrarOnlinenic )) {
                        ParseWhoisOnlinenic();
            } else if ( server.equalsIgnoreCase( kRegistrarPublicdomainregistry )) {
                        ParseWhoisPublicdomainregistry();
            } else if ( server.equalsIgnoreCase( kRegistrarRrpproxy )) {
                        ParseWhoisRrpproxy();
            } else if ( server.equalsIgnoreCase( kRegistrarSchlund )) {
                        ParseWhoisSchlund();  
            } else if ( server.equalsIgnoreCase( kRegistrarNominalia )) {
                        ParseWhoisNominalia();                  
			} else {
				Log("Parsing sequence not available for domain=" + aDomain + 
					" and whoisserver=" + server );
				
			}

		} catch (Exception e) { Log(e.getMessage(), e); }
	}
		
	/**
	 * Reads Enom creation and expiry with capture-group patterns, copies the creation values into
	 * the update fields, then builds contacts.
	 */
	public void ParseWhoisEnom()
	{
		mRegistrationDate 		= ParseValue(kRegDateEnom, true, mWhoisInfo);
		mUpdateDate 			= mRegistrationDate; // cannot be parsed
		mExpirationDate 		= ParseValue(kExpirationEnom, true, mWhoisInfo);
		// The date strings are trimmed because the capture groups can keep surrounding whitespace;
		// if ParseValue gave null here, trim would throw before any contact is built.
		mRegistrationDateInteger = ParseDate(kDateFormatEnom,mRegistrationDate.trim());
		mUpdateDateInteger      = mRegistrationDateInteger;
		// Converted only after both date strings are read, since each conversion needs its string.
		mExpirationDateInteger = ParseDate(kDateFormatEnom,mExpirationDate.trim());
		Vector names			= ParseValues(kNameEnom, 0, mWhoisInfo);
		Vector emails			= ParseValues(kEmailEnom, 0, mWhoisInfo);
		// Names and e-mails are separate lists; GetContactObjects combines them using a space
		// separator and true, the arguments most parsers in this class pass.
		mContacts 				= GetContactObjects(names, emails, " ", true);
	}

	/**
	 * Reads the three dates by bare label, converts them with the shared Gkg format, and collects
	 * addresses with the '@' marker in mode 2.
	 */
	public void ParseWhoisGkg()
	{
		mRegistrationDate 		= ParseValue(kRegDateGkg, false, mWhoisInfo);
		mUpdateDate 			= ParseValue(kUpdateGkg, false, mWhoisInfo);
		mExpirationDate 		= ParseValue(kExpirationGkg, false, mWhoisInfo);
		mRegistrationDateInteger = ParseDate(kDateFormatGkg,mRegistrationDate.trim());
		mUpdateDateInteger      = ParseDate(kDateFormatGkg,mUpdateDate.trim());
		mExpirationDateInteger  = ParseDate(kDateFormatGkg,mExpirationDate.trim());
		Vector names			= ParseValues(kNameGkg, 0, mWhoisInfo);
		// Passes the single character '@' with mode 2; EduCause and Doregi are the only other
		// parsers using this form.
		Vector emails			= ParseValues("@", 2, mWhoisInfo);
		mContacts 				= GetContactObjects(names, emails, " ", true);
	}

	/**
	 * All three Moniker dates come from capture-group patterns, hence true on each call.
	 */
	public void ParseWhoisMoniker()
	{
		mRegistrationDate 		= ParseValue(kRegDateMoniker, true, mWhoisInfo);
		mUpdateDate 			= ParseValue(kUpdateMoniker, true, mWhoisInfo);
		mExpirationDate 		= ParseValue(kExpirationMoniker, true, mWhoisInfo);
		mRegistrationDateInteger = ParseDate(kDateFormatMoniker, mRegistrationDate.trim());
		mUpdateDateInteger      = ParseDate(kDateFormatMoniker, mUpdateDate.trim());
		mExpirationDateInteger  = ParseDate(kDateFormatMoniker, mExpirationDate.trim());
		Vector names			= ParseValues(kNameMoniker, 0, mWhoisInfo);
		// The address pattern is written inline here rather than as a constant; it captures
		// whitespace-delimited tokens containing '@'.
		Vector emails			= ParseValues("\\s+(\\S+@\\S+)\\s+", 0, mWhoisInfo);
		mContacts 				= GetContactObjects(names, emails, " ", true);
	}
	
	/**
	 * AOL dates are read by bare label and share one format; names and addresses each come from
	 * their own line-based pattern.
	 */
	public void ParseWhoisRegAol()
	{
		mRegistrationDate 		= ParseValue(kRegDateRegAol, false, mWhoisInfo);
		mUpdateDate 			= ParseValue(kUpdateDateRegAol, false, mWhoisInfo);
		mExpirationDate 		= ParseValue(kExpirationRegAol, false, mWhoisInfo);
		mRegistrationDateInteger = ParseDate(kDateFormatAol,mRegistrationDate.trim());
		mUpdateDateInteger      = ParseDate(kDateFormatAol,mUpdateDate.trim());
		mExpirationDateInteger  = ParseDate(kDateFormatAol,mExpirationDate.trim());
		Vector names			= ParseValues(kNameRegAol, 0, mWhoisInfo);
		Vector emails			= ParseValues(kEmailRegAol, 0, mWhoisInfo);
		mContacts 				= GetContactObjects(names, emails, " ", true);
	}

	/**
	 * Pairnic dates go straight to ParseIntegerDate with no format string.
	 */
	public void ParseWhoisPairnic()
	{
		mRegistrationDate 		= ParseValue(kRegDatePairnic, false, mWhoisInfo);
		mUpdateDate 			= ParseValue(kUpdateDatePairnic, false, mWhoisInfo);
		mExpirationDate 		= ParseValue(kExpirationPairnic, false, mWhoisInfo);
		mRegistrationDateInteger = ParseIntegerDate(mRegistrationDate.trim());
		mUpdateDateInteger      = ParseIntegerDate(mUpdateDate.trim());
		mExpirationDateInteger  = ParseIntegerDate(mExpirationDate.trim());
		Vector names			= ParseValues(kNamePairnic, 0, mWhoisInfo);
		Vector emails			= ParseValues(kEmailPairnic, 0, mWhoisInfo);
		mContacts 				= GetContactObjects(names, emails, " ", true);
	}

	/**
	 * Each OpenSRS date is tried with the dd-MMM-yyyy format first and falls back to
	 * ParseIntegerDate when that yields null, so either value shape is accepted.
	 */
	public void ParseWhoisOpenSrsNet()
	{
		mRegistrationDate 		= ParseValue(kRegDateOpenSrsNet, false, mWhoisInfo);
		mUpdateDate 			= ParseValue(kUpdateDateOpenSrsNet, false, mWhoisInfo);
		mExpirationDate 		= ParseValue(kExpirationOpenSrsNet, false, mWhoisInfo);
		mRegistrationDateInteger = ParseDate(kDateFormatOpenSrsNet, mRegistrationDate.trim());
		// A null result here means the first format did not apply, which triggers the fallback.
		if (mRegistrationDateInteger == null) {
			mRegistrationDateInteger = ParseIntegerDate(mRegistrationDate.trim());
		}
		mUpdateDateInteger      = ParseDate(kDateFormatOpenSrsNet, mUpdateDate.trim());
		if (mUpdateDateInteger == null) {
			mUpdateDateInteger = ParseIntegerDate(mUpdateDate.trim());
		}
		mExpirationDateInteger  = ParseDate(kDateFormatOpenSrsNet, mExpirationDate.trim());
		if (mExpirationDateInteger == null) {
			mExpirationDateInteger = ParseIntegerDate(mExpirationDate.trim());
		}		
		Vector names			= ParseValues(kNameOpenSrs, 0, mWhoisInfo);
		Vector emails			= ParseValues("\\s+(\\S+@\\S+)\\s+", 0, mWhoisInfo);
		// Passes a comma separator and false, the combination shared by NetworkSolutions, GoDaddy,
		// 000domains, Directnic, Dotregistrar, In2net and Omnis.
		mContacts 				= GetContactObjects(names, emails, ",", false);
	}
	
	/**
	 * Only the update date uses a capture-group pattern, so only that call passes true.
	 */
	public void ParseWhoisNetworksolutions()
	{
		mRegistrationDate 			= ParseValue(kRegDateNetworksolutions, false, mWhoisInfo);
		mUpdateDate 				= ParseValue(kUpdateDateNetworksolutions, true, mWhoisInfo);
		mExpirationDate 			= ParseValue(kExpirationNetworksolutions, false, mWhoisInfo);
		mRegistrationDateInteger 	= ParseDate(kDateFormatNetworksolutions, mRegistrationDate.trim());
		mUpdateDateInteger          = ParseDate(kDateFormatNetworksolutions, mUpdateDate.trim());
		mExpirationDateInteger      = ParseDate(kDateFormatNetworksolutions, mExpirationDate.trim());		
		Vector names			= ParseValues(kNameNetworkSolutions, 0, mWhoisInfo);
		Vector emails			= ParseValues("\\s+(\\S+@\\S+)\\s+", 0, mWhoisInfo);
		mContacts 				= GetContactObjects(names, emails, ",", false);
	}

	/**
	 * The update fields receive the same text and value as the creation fields because both read
	 * 'Created on:'.
	 */
	public void ParseWhoisNetnames()
	{
		mRegistrationDate 			= ParseValue(kRegDateNetnames, false, mWhoisInfo);
		mUpdateDate 				= ParseValue(kUpdateDateNetnames, false, mWhoisInfo);
		mExpirationDate 			= ParseValue(kExpirationNetnames, false, mWhoisInfo);
		mRegistrationDateInteger 	= ParseDate(kDateFormatNetNames, mRegistrationDate.trim());
		mUpdateDateInteger          = ParseDate(kDateFormatNetNames, mUpdateDate.trim());
		mExpirationDateInteger      = ParseDate(kDateFormatNetNames, mExpirationDate.trim());
		Vector names			= ParseValues(kNameNetNames, 0, mWhoisInfo);
		Vector emails			= ParseValues("\\s+(\\S+@\\S+)\\s+", 0, mWhoisInfo);
		mContacts 				= GetContactObjects(names, emails, " ", true);
	}
	/**
	 * Dates come from first-token capture patterns; the inline e-mail pattern requires a closing
	 * parenthesis before the address, matching the name pattern that stops at the opening one.
	 */
	public void ParseWhoisNames4EverCom()
	{
		mRegistrationDate 			= ParseValue(kRegDateNames4EverCom, true, mWhoisInfo);
		mUpdateDate 				= ParseValue(kUpdateDateNames4EverCom, true, mWhoisInfo);
		mExpirationDate 			= ParseValue(kExpirationNames4EverCom, true, mWhoisInfo);
		mRegistrationDateInteger 	= ParseDate(kDateFormatNames4EverCom, mRegistrationDate.trim());
		mUpdateDateInteger          = ParseDate(kDateFormatNames4EverCom, mUpdateDate.trim());
		mExpirationDateInteger      = ParseDate(kDateFormatNames4EverCom, mExpirationDate.trim());
		Vector names			= ParseValues(kNameNames4Ever, 0, mWhoisInfo);
		Vector emails			= ParseValues("\\)\\s+(\\S+@\\S+)\\s+", 0, mWhoisInfo);
		mContacts 				= GetContactObjects(names, emails, " ", true);
	}
	/**
	 * Melbourneit's update value comes from the 'Registration Date' line; names may come from both
	 * Admin and Tech lines.
	 */
	public void ParseWhoisMelbourneit()
	{
		mRegistrationDate 			= ParseValue(kRegDateMelbourneit, false, mWhoisInfo);
		mUpdateDate 				= ParseValue(kUpdateDateMelbourneit, false, mWhoisInfo);
		mExpirationDate 			= ParseValue(kExpirationMelbourneit, false, mWhoisInfo);
		mRegistrationDateInteger 	= ParseDate(kDateFormatMelbourneit, mRegistrationDate.trim());
		mUpdateDateInteger          = ParseDate(kDateFormatMelbourneit, mUpdateDate.trim());
		mExpirationDateInteger      = ParseDate(kDateFormatMelbourneit, mExpirationDate.trim());
		Vector names			= ParseValues(kNameMelbourneit, 0, mWhoisInfo);
		Vector emails			= ParseValues("\\s+(\\S+@\\S+)\\s+", 0, mWhoisInfo);
		mContacts 				= GetContactObjects(names, emails, " ", true);
	}
	/**
	 * Mixes bare labels for creation and expiry with a capture-group pattern for the update date,
	 * matching the true and false flags below.
	 */
	public void ParseWhoisMarkmonitorCom()
	{
		mRegistrationDate 			= ParseValue(kRegDateMarkmonitorCom, false, mWhoisInfo);
		mUpdateDate 				= ParseValue(kUpdateDateMarkmonitorCom, true, mWhoisInfo);
		mExpirationDate 			= ParseValue(kExpirationMarkmonitorCom, false, mWhoisInfo);
		mRegistrationDateInteger 	= ParseDate(kDateFormatMarkmonitorCom, mRegistrationDate.trim());
		mUpdateDateInteger          = ParseDate(kDateFormatMarkmonitorCom, mUpdateDate.trim());
		mExpirationDateInteger      = ParseDate(kDateFormatMarkmonitorCom, mExpirationDate.trim());
		Vector names			= ParseValues(kNameMarkmonitorCom, 0, mWhoisInfo);
		Vector emails			= ParseValues(kEmailMarkmonitorCom, 0, mWhoisInfo);
		mContacts 				= GetContactObjects(names, emails, " ", true);
	}
	/**
	 * Every Joker date uses a capture-group pattern; addresses come from the 'email:' label in
	 * mode 1.
	 */
	public void ParseWhoisJoker()
	{
		mRegistrationDate 			= ParseValue(kRegDateJoker, true, mWhoisInfo);
		mUpdateDate 				= ParseValue(kUpdateDateJoker, true, mWhoisInfo);
		mExpirationDate 			= ParseValue(kExpirationJoker, true, mWhoisInfo);
		mRegistrationDateInteger 	= ParseDate(kDateFormatJoker, mRegistrationDate.trim());
		mUpdateDateInteger          = ParseDate(kDateFormatJoker, mUpdateDate.trim());
		mExpirationDateInteger      = ParseDate(kDateFormatJoker, mExpirationDate.trim());
		Vector names			= ParseValues(kNameJoker, 0, mWhoisInfo);
		Vector emails			= ParseValues(kEmailJoker, 1, mWhoisInfo);
		mContacts 				= GetContactObjects(names, emails, " ", true);
	}
	/**
	 * Reads GoDaddy dates with the two-digit-year format and builds contacts with a comma
	 * separator and false.
	 */
	public void ParseWhoisGoDaddyCom()
	{
		mRegistrationDate 			= ParseValue(kRegDateGoDaddyCom, false, mWhoisInfo);
		mUpdateDate 				= ParseValue(kUpdateDateGoDaddyCom, false, mWhoisInfo);
		mExpirationDate 			= ParseValue(kExpirationGoDaddyCom, false, mWhoisInfo);
		mRegistrationDateInteger 	= ParseDate(kDateFormatGoDaddyCom, mRegistrationDate.trim());
		mUpdateDateInteger          = ParseDate(kDateFormatGoDaddyCom, mUpdateDate.trim());
		mExpirationDateInteger      = ParseDate(kDateFormatGoDaddyCom, mExpirationDate.trim());
		Vector names			= ParseValues(kNameGoDaddy, 0, mWhoisInfo);
		Vector emails			= ParseValues("\\s+(\\S+@\\S+)\\s+", 0, mWhoisInfo);
		mContacts 				= GetContactObjects(names, emails, ",", false);
	}
	/**
	 * EduCause names are whole lines after 'Contact:', and addresses are collected with the '@'
	 * marker in mode 2.
	 */
	public void ParseWhoisEduCauseNet()
	{
		mRegistrationDate 		= ParseValue(kRegDateEduCauseNet, false, mWhoisInfo);
		mUpdateDate 			= ParseValue(kUpdateDateEduCauseNet, false, mWhoisInfo);
		mExpirationDate 		= ParseValue(kExpirationEduCauseNet, false, mWhoisInfo);
		mRegistrationDateInteger = ParseDate(kDateFormatEduCauseNet,mRegistrationDate.trim());
		mUpdateDateInteger      = ParseDate(kDateFormatEduCauseNet,mUpdateDate.trim());
		mExpirationDateInteger  = ParseDate(kDateFormatEduCauseNet,mExpirationDate.trim());
		Vector names			= ParseValues(kNameEduCauseNet, 0, mWhoisInfo);
		Vector emails			= ParseValues("@", 2, mWhoisInfo);
		mContacts 				= GetContactObjects(names, emails, " ", true);
	}
	/**
	 * Ebrandsecure supplies addresses only; the empty names vector keeps the call shape the same
	 * as the other parsers.
	 */
	public void ParseWhoisEbrandsecure()
	{
		mRegistrationDate 		= ParseValue(kRegDateEbrandsecure, true, mWhoisInfo);
		mUpdateDate 			= ParseValue(kUpdateDateEbrandsecure, true, mWhoisInfo);
		mExpirationDate 		= ParseValue(kExpirationEbrandsecure, true, mWhoisInfo);
		mRegistrationDateInteger = ParseDate(kDateFormatEbrandsecure,mRegistrationDate.trim());
		mUpdateDateInteger      = ParseDate(kDateFormatEbrandsecure,mUpdateDate.trim());
		mExpirationDateInteger  = ParseDate(kDateFormatEbrandsecure,mExpirationDate.trim());
		// A fresh empty vector rather than null is passed, so GetContactObjects always receives a
		// list here.
		Vector names			= new Vector();
		Vector emails			= ParseValues(kEmailAddressEbrandsecure, 1, mWhoisInfo);
		mContacts 				= GetContactObjects(names, emails, " ", true);
	}
	
	/**
	 * Dotster passes a comma separator with true, a combination no other parser uses.
	 */
	public void ParseWhoisDotster()
   {
		mRegistrationDate 			= ParseValue(kRegDateDotster, false, mWhoisInfo);
		mUpdateDate 				= ParseValue(kUpdateDateDotster, false, mWhoisInfo);
		mExpirationDate 			= ParseValue(kExpirationDotster, false, mWhoisInfo);
		mRegistrationDateInteger 	= ParseDate(kDateFormatDotster, mRegistrationDate.trim());
		mUpdateDateInteger          = ParseDate(kDateFormatDotster, mUpdateDate.trim());
		mExpirationDateInteger      = ParseDate(kDateFormatDotster, mExpirationDate.trim());
		Vector names				= ParseValues(kNameDoster, 0, mWhoisInfo);
		Vector emails				= ParseValues(kEmailAddressDotster, 0, mWhoisInfo);
		mContacts 					= GetContactObjects(names, emails, ",", true);
		
	} 
	/**
	 * Doregi dates use a month-name-first format; addresses come from the '@' marker in mode 2.
	 */
	public void ParseWhoisDoregi()
   {
		mRegistrationDate 			= ParseValue(kRegDateDoregi, false, mWhoisInfo);
		mUpdateDate 				= ParseValue(kUpdateDateDoregi, false, mWhoisInfo);
		mExpirationDate 			= ParseValue(kExpirationDoregi, false, mWhoisInfo);
		mRegistrationDateInteger 	= ParseDate(kDateFormatDoregi, mRegistrationDate.trim());
		mUpdateDateInteger          = ParseDate(kDateFormatDoregi, mUpdateDate.trim());
		mExpirationDateInteger      = ParseDate(kDateFormatDoregi, mExpirationDate.trim());
		Vector names				= ParseValues(kNameDoregi, 0, mWhoisInfo);
		Vector emails				= ParseValues("@", 2, mWhoisInfo);
		mContacts 					= GetContactObjects(names, emails, " ", true);
	} 
	
	/**
	 * Both names and addresses come from bare labels in mode 1, and dates include a time of day.
	 */
	public void ParseWhoisAitdomains()
   {
		mRegistrationDate 			= ParseValue(kRegDateAitdomains, false, mWhoisInfo);
		mUpdateDate 				= ParseValue(kUpdateDateAitdomains, false, mWhoisInfo);
		mExpirationDate 			= ParseValue(kExpirationAitdomains, false, mWhoisInfo);
		mRegistrationDateInteger 	= ParseDate(kDateFormatAitdomains, mRegistrationDate.trim());
		mUpdateDateInteger          = ParseDate(kDateFormatAitdomains, mUpdateDate.trim());
		mExpirationDateInteger      = ParseDate(kDateFormatAitdomains, mExpirationDate.trim());
		Vector names				= ParseValues(kNameAitdomains, 1, mWhoisInfo);
		Vector emails				= ParseValues(kEmailAddressAitdomains, 1, mWhoisInfo);
		mContacts 					= GetContactObjects(names, emails, " ", true);
		
	} 
    /**
     * Each date is tried with the timed format first and, on null, with the weekday format, so
     * both layouts parse.
     */
    public void ParseWhoisRegisterCom()
   {
		mRegistrationDate 			= ParseValue(kRegDateRegisterCom, false, mWhoisInfo);
		mUpdateDate 				= ParseValue(kUpdateDateRegisterCom, false, mWhoisInfo);
		mExpirationDate 			= ParseValue(kExpirationRegisterCom, false, mWhoisInfo);
		mRegistrationDateInteger 	= ParseDate(kDateFormatRegisterCom1, mRegistrationDate.trim());
		// Null from the first format triggers the second; the update block below repeats the same
		// two-step order.
		if (mRegistrationDateInteger == null) {
			mRegistrationDateInteger 	= ParseDate(kDateFormatRegisterCom2, mRegistrationDate.trim());
		}
		mUpdateDateInteger          = ParseDate(kDateFormatRegisterCom1, mUpdateDate.trim());
		if (mUpdateDateInteger == null) {
		mUpdateDateInteger          = ParseDate(kDateFormatRegisterCom2, mUpdateDate.trim());
		}
		mExpirationDateInteger      = ParseDate(kDateFormatRegisterCom1, mExpirationDate.trim());
		if (mExpirationDateInteger == null) {
		mExpirationDateInteger      = ParseDate(kDateFormatRegisterCom2, mExpirationDate.trim());
		}
		Vector names				= ParseValues(kNameRegisterCom, 0, mWhoisInfo);
		Vector emails				= ParseValues(kEmailRegisterCom, 0, mWhoisInfo);
		mContacts 					= GetContactObjects(names, emails, " ", true);
		
	} 
	/**
	 * RegisterFly dates are read from the 'Record ...' labels; names run up to the first comma.
	 */
	public void ParseWhoisRegisterFly()
   {
       mRegistrationDate          = ParseValue(kRegDateRegisterFly, false, mWhoisInfo);
       mUpdateDate                = ParseValue(kUpdateDateRegisterFly, false, mWhoisInfo);
       mExpirationDate            = ParseValue(kExpirationORegisterFly, false, mWhoisInfo);
       mRegistrationDateInteger   = ParseDate(kDateFormatRegisterFly, mRegistrationDate.trim());
       mUpdateDateInteger          = ParseDate(kDateFormatRegisterFly, mUpdateDate.trim());
       mExpirationDateInteger      = ParseDate(kDateFormatRegisterFly, mExpirationDate.trim());
       Vector names              = ParseValues(kNameRegisterFly, 0, mWhoisInfo);
       Vector emails             = ParseValues(kEmailAddressRegisterFly, 0, mWhoisInfo);
       mContacts                 = GetContactObjects(names, emails, " ", true);
       
   }
   /**
    * DomainDiscover reads dates by bare labels and names as whole lines after 'Contact:'.
    */
   public void ParseWhoisDomainDiscover()
   {
       mRegistrationDate = ParseValue(kRegDateDomainDiscover, false, mWhoisInfo);
       mUpdateDate = ParseValue(kUpdateDomainDiscover, false, mWhoisInfo);
       mExpirationDate = ParseValue(kExpirationDomainDiscover, false, mWhoisInfo);
       mRegistrationDateInteger = ParseDate(kDateFormatDomainDiscover, mRegistrationDate.trim());
       mUpdateDateInteger = ParseDate(kDateFormatDomainDiscover, mUpdateDate.trim());
       mExpirationDateInteger = ParseDate(kDateFormatDomainDiscover, mExpirationDate.trim());
       Vector names = ParseValues(kNameDomainDiscover, 0, mWhoisInfo);
       Vector emails = ParseValues(kEmailAddressDomainDiscover, 0, mWhoisInfo);
       mContacts = GetContactObjects(names, emails, " ", true);
   }
   /**
    * Shares labels and the two-digit-year format with GoDaddy but reads addresses only after
    * 'Registrant:'.
    */
   public void ParseWhois000domains()
   {
        mRegistrationDate = ParseValue(kRegDate000domains, false, mWhoisInfo);
        mUpdateDate = ParseValue(kUpdate000domains, false, mWhoisInfo);
        mExpirationDate = ParseValue(kExpiration000domains, false, mWhoisInfo);
        mRegistrationDateInteger = ParseDate(kDateFormat000domains, mRegistrationDate.trim());
        mUpdateDateInteger = ParseDate(kDateFormat000domains, mUpdateDate.trim());
        mExpirationDateInteger = ParseDate(kDateFormat000domains, mExpirationDate.trim());
        Vector names = ParseValues(kName000domains, 0, mWhoisInfo);
        Vector emails = ParseValues(kEmailAddress000domains, 0, mWhoisInfo);
        mContacts = GetContactObjects(names, emails, ",", false);
   }
    /**
     * AAAQ dates use the AOL labels with a year-first format.
     */
    public void ParseWhoisAaaq()
   {
        mRegistrationDate = ParseValue(kRegDateAaaq, false, mWhoisInfo);
        mUpdateDate = ParseValue(kUpdateAaaq, false, mWhoisInfo);
        mExpirationDate = ParseValue(kExpirationAaaq, false, mWhoisInfo);
        mRegistrationDateInteger = ParseDate(kDateFormatAaaq, mRegistrationDate.trim());
        mUpdateDateInteger = ParseDate(kDateFormatAaaq, mUpdateDate.trim());
        mExpirationDateInteger = ParseDate(kDateFormatAaaq, mExpirationDate.trim());
        Vector names = ParseValues(kNameAaaq, 0, mWhoisInfo);
        Vector emails = ParseValues(kEmailAddressAaaq, 0, mWhoisInfo);
        mContacts = GetContactObjects(names, emails, " ", true);
   }
   /**
    * Creation and update read the same 'Created:' label, so both fields end up equal.
    */
   public void ParseWhoisBizcn()
   {
        mRegistrationDate = ParseValue(kRegDateBizcn, false, mWhoisInfo);
        mUpdateDate = ParseValue(kUpdateBizcn, false, mWhoisInfo);
        mExpirationDate = ParseValue(kExpirationBizcn, false, mWhoisInfo);
        mRegistrationDateInteger = ParseDate(kDateFormatBizcn, mRegistrationDate.trim());
        mUpdateDateInteger = ParseDate(kDateFormatBizcn, mUpdateDate.trim());
        mExpirationDateInteger = ParseDate(kDateFormatBizcn, mExpirationDate.trim());
        Vector names = ParseValues(kNameBizcn, 0, mWhoisInfo);
        Vector emails = ParseValues(kEmailAddressBizcn, 0, mWhoisInfo);
        mContacts = GetContactObjects(names, emails, " ", true);
   }
   /**
    * Corenic dates use capture-group patterns bounded by the next label, hence true on every call.
    */
   public void ParseWhoisCorenic()
   {
        mRegistrationDate = ParseValue(kRegDateCorenic, true, mWhoisInfo);
        mUpdateDate = ParseValue(kUpdateCorenic, true, mWhoisInfo);
        mExpirationDate = ParseValue(kExpirationCorenic, true, mWhoisInfo);
        mRegistrationDateInteger = ParseDate(kDateFormatCorenic, mRegistrationDate.trim());
        mUpdateDateInteger = ParseDate(kDateFormatCorenic, mUpdateDate.trim());
        mExpirationDateInteger = ParseDate(kDateFormatCorenic, mExpirationDate.trim());
        Vector names = ParseValues(kNameCorenic, 0, mWhoisInfo);
        Vector emails = ParseValues(kEmailAddressCorenic, 0, mWhoisInfo);
        mContacts = GetContactObjects(names, emails, " ", true);
   }
    /**
     * Only the update date is read through a capture-group pattern.
     */
    public void ParseWhoisDirectnic()
   {
        mRegistrationDate = ParseValue(kRegDateDirectnic, false, mWhoisInfo);
        mUpdateDate = ParseValue(kUpdateDirectnic, true, mWhoisInfo);
        mExpirationDate = ParseValue(kExpirationDirectnic, false, mWhoisInfo);
        mRegistrationDateInteger = ParseDate(kDateFormatDirectnic, mRegistrationDate.trim());
        mUpdateDateInteger = ParseDate(kDateFormatDirectnic, mUpdateDate.trim());
        mExpirationDateInteger = ParseDate(kDateFormatDirectnic, mExpirationDate.trim());
        Vector names = ParseValues(kNameDirectnic, 0, mWhoisInfo);
        Vector emails = ParseValues(kEmailAddressDirectnic, 0, mWhoisInfo);
        mContacts = GetContactObjects(names, emails, ",", false);
   }
   /**
    * Creation and update come from the same pattern; the newline separator pairs with the two-line
    * name capture.
    */
   public void ParseWhoisDomainsite()
   {
        mRegistrationDate = ParseValue(kRegDateDomainsite, true, mWhoisInfo);
        mUpdateDate = ParseValue(kUpdateDomainsite, true, mWhoisInfo);
        mExpirationDate = ParseValue(kExpirationDomainsite, true, mWhoisInfo);
        mRegistrationDateInteger = ParseDate(kDateFormatDomainsite, mRegistrationDate.trim());
        mUpdateDateInteger = ParseDate(kDateFormatDomainsite, mUpdateDate.trim());
        mExpirationDateInteger = ParseDate(kDateFormatDomainsite, mExpirationDate.trim());
        Vector names = ParseValues(kNameDomainsite, 0, mWhoisInfo);
        Vector emails = ParseValues(kEmailAddressDomainsite, 0, mWhoisInfo);
        mContacts = GetContactObjects(names, emails, "\n", true);
   }
   /**
    * Dotregistrar uses the 'Record ...' labels and the comma separator with false.
    */
   public void ParseWhoisDotregistrar()
   {
        mRegistrationDate = ParseValue(kRegDateDotregistrar, false, mWhoisInfo);
        mUpdateDate = ParseValue(kUpdateDotregistrar, false, mWhoisInfo);
        mExpirationDate = ParseValue(kExpirationDotregistrar, false, mWhoisInfo);
        mRegistrationDateInteger = ParseDate(kDateFormatDotregistrar, mRegistrationDate.trim());
        mUpdateDateInteger = ParseDate(kDateFormatDotregistrar, mUpdateDate.trim());
        mExpirationDateInteger = ParseDate(kDateFormatDotregistrar, mExpirationDate.trim());
        Vector names = ParseValues(kNameDotregistrar, 0, mWhoisInfo);
        Vector emails = ParseValues(kEmailAddressDotregistrar, 0, mWhoisInfo);
        mContacts = GetContactObjects(names, emails, ",", false);
   }
   /**
    * Creation and update share one label, and names come from the line after each contact heading.
    */
   public void ParseWhoisEastdomains()
   {
        mRegistrationDate = ParseValue(kRegDateEastdomains, false, mWhoisInfo);
        mUpdateDate = ParseValue(kUpdateEastdomains, false, mWhoisInfo);
        mExpirationDate = ParseValue(kExpirationEastdomains, false, mWhoisInfo);
        mRegistrationDateInteger = ParseDate(kDateFormatEastdomains, mRegistrationDate.trim());
        mUpdateDateInteger = ParseDate(kDateFormatEastdomains, mUpdateDate.trim());
        mExpirationDateInteger = ParseDate(kDateFormatEastdomains, mExpirationDate.trim());
        Vector names = ParseValues(kNameEastdomains, 0, mWhoisInfo);
        Vector emails = ParseValues(kEmailAddressEastdomains, 0, mWhoisInfo);
        mContacts = GetContactObjects(names, emails, " ", true);
   }
   /**
    * Same label family and separator choice as OpenSRS, without the integer-date fallback.
    */
   public void ParseWhoisIn2net()
   {
        mRegistrationDate = ParseValue(kRegDateIn2net, false, mWhoisInfo);
        mUpdateDate = ParseValue(kUpdateIn2net, false, mWhoisInfo);
        mExpirationDate = ParseValue(kExpirationIn2net, false, mWhoisInfo);
        mRegistrationDateInteger = ParseDate(kDateFormatIn2net, mRegistrationDate.trim());
        mUpdateDateInteger = ParseDate(kDateFormatIn2net, mUpdateDate.trim());
        mExpirationDateInteger = ParseDate(kDateFormatIn2net, mExpirationDate.trim());
        Vector names = ParseValues(kNameIn2net, 0, mWhoisInfo);
        Vector emails = ParseValues(kEmailAddressIn2net, 0, mWhoisInfo);
        mContacts = GetContactObjects(names, emails, ",", false);
   }
   /**
    * Creation and update share one label; its constants are identical to those of
    * PublicDomainRegistry.
    */
   public void ParseWhoisIsregistrar()
   {
        mRegistrationDate = ParseValue(kRegDateIsregistrar, false, mWhoisInfo);
        mUpdateDate = ParseValue(kUpdateIsregistrar, false, mWhoisInfo);
        mExpirationDate = ParseValue(kExpirationIsregistrar, false, mWhoisInfo);
        mRegistrationDateInteger = ParseDate(kDateFormatIsregistrar, mRegistrationDate.trim());
        mUpdateDateInteger = ParseDate(kDateFormatIsregistrar, mUpdateDate.trim());
        mExpirationDateInteger = ParseDate(kDateFormatIsregistrar, mExpirationDate.trim());
        Vector names = ParseValues(kNameIsregistrar, 0, mWhoisInfo);
        Vector emails = ParseValues(kEmailAddressIsregistrar, 0, mWhoisInfo);
        mContacts = GetContactObjects(names, emails, " ", true);
   }
   /**
    * No format is tried; every date goes straight to ParseIntegerDate.
    */
   public void ParseWhoisItsyourdomain()
   {
        mRegistrationDate = ParseValue(kRegDateItsyourdomain, false, mWhoisInfo);
        mUpdateDate = ParseValue(kUpdateItsyourdomain, false, mWhoisInfo);
        mExpirationDate = ParseValue(kExpirationItsyourdomain, false, mWhoisInfo);
        mRegistrationDateInteger = ParseIntegerDate(mRegistrationDate.trim());
        mUpdateDateInteger = ParseIntegerDate(mUpdateDate.trim());
        mExpirationDateInteger = ParseIntegerDate(mExpirationDate.trim());
        Vector names = ParseValues(kNameItsyourdomain, 0, mWhoisInfo);
        Vector emails = ParseValues(kEmailAddressItsyourdomain, 0, mWhoisInfo);
        mContacts = GetContactObjects(names, emails, " ", true);
   }
    /**
     * Dates come from capture-group patterns and go straight to ParseIntegerDate.
     */
    public void ParseWhoisOmnis()
   {
        mRegistrationDate = ParseValue(kRegDateOmnis, true, mWhoisInfo);
        mUpdateDate = ParseValue(kUpdateOmnis, true, mWhoisInfo);
        mExpirationDate = ParseValue(kExpirationOmnis, true, mWhoisInfo);
        mRegistrationDateInteger = ParseIntegerDate(mRegistrationDate.trim());
        mUpdateDateInteger = ParseIntegerDate(mUpdateDate.trim());
        mExpirationDateInteger = ParseIntegerDate(mExpirationDate.trim());
        Vector names = ParseValues(kNameOmnis, 0, mWhoisInfo);
        Vector emails = ParseValues(kEmailAddressOmnis, 0, mWhoisInfo);
        mContacts = GetContactObjects(names, emails, ",", false);
   }
   /**
    * Creation and expiry use the slash format while the update date uses the dash format.
    */
   public void ParseWhoisOnlinenic()
   {
        mRegistrationDate = ParseValue(kRegDateOnlinenic, false, mWhoisInfo);
        mUpdateDate = ParseValue(kUpdateOnlinenic, true, mWhoisInfo);
        mExpirationDate = ParseValue(kExpirationOnlinenic, false, mWhoisInfo);
        mRegistrationDateInteger = ParseDate(kDateFormatOnlinenic2, mRegistrationDate.trim());
        mUpdateDateInteger = ParseDate(kDateFormatOnlinenic1, mUpdateDate.trim());
        mExpirationDateInteger = ParseDate(kDateFormatOnlinenic2, mExpirationDate.trim());
        Vector names = ParseValues(kNameOnlinenic, 0, mWhoisInfo);
        Vector emails = ParseValues(kEmailAddressOnlinenic, 0, mWhoisInfo);
        mContacts = GetContactObjects(names, emails, " ", true);
   }
    /**
     * Same steps and constants as ParseWhoisIsregistrar.
     */
    public void ParseWhoisPublicdomainregistry()
   {
        mRegistrationDate = ParseValue(kRegDatePublicdomainregistry, false, mWhoisInfo);
        mUpdateDate = ParseValue(kUpdatePublicdomainregistry, false, mWhoisInfo);
        mExpirationDate = ParseValue(kExpirationPublicdomainregistry, false, mWhoisInfo);
        mRegistrationDateInteger = ParseDate(kDateFormatPublicdomainregistry, mRegistrationDate.trim());
        mUpdateDateInteger = ParseDate(kDateFormatPublicdomainregistry, mUpdateDate.trim());
        mExpirationDateInteger = ParseDate(kDateFormatPublicdomainregistry, mExpirationDate.trim());
        Vector names = ParseValues(kNamePublicdomainregistry, 0, mWhoisInfo);
        Vector emails = ParseValues(kEmailAddressPublicdomainregistry, 0, mWhoisInfo);
        mContacts = GetContactObjects(names, emails, " ", true);
   }
   /**
    * Names span from first-name to street fields, so the array of last-name labels is passed in
    * place of a single separator string.
    */
   public void ParseWhoisRrpproxy()
   {
        mRegistrationDate = ParseValue(kRegDateRrpproxy, false, mWhoisInfo);
        mUpdateDate = ParseValue(kUpdateRrpproxy, false, mWhoisInfo);
        mExpirationDate = ParseValue(kExpirationRrpproxy, false, mWhoisInfo);
        mRegistrationDateInteger = ParseDate(kDateFormatRrpproxy, mRegistrationDate.trim());
        mUpdateDateInteger = ParseDate(kDateFormatRrpproxy, mUpdateDate.trim());
        mExpirationDateInteger = ParseDate(kDateFormatRrpproxy, mExpirationDate.trim());
        Vector names = ParseValues(kNameRrpproxy, 0, mWhoisInfo);
        Vector emails = ParseValues(kEmailAddressRrpproxy, 0, mWhoisInfo);
        // The order is owner, admin, tech, billing.
        String[] nameSeparators = new String[]{"owner-lname:", "admin-lname:", "tech-lname:", "billing-lname:"};
        mContacts = GetContactObjects(names, emails, nameSeparators, true);
   }
   /**
    * Mirrors the Rrpproxy parser with Schlund's key names; the separator array lists the four
    * last-name keys.
    */
   public void ParseWhoisSchlund()
   {
        mRegistrationDate = ParseValue(kRegDateSchlund, false, mWhoisInfo);
        mUpdateDate = ParseValue(kUpdateSchlund, false, mWhoisInfo);
        mExpirationDate = ParseValue(kExpirationSchlund, false, mWhoisInfo);
        mRegistrationDateInteger = ParseDate(kDateFormatSchlund, mRegistrationDate.trim());
        mUpdateDateInteger = ParseDate(kDateFormatSchlund, mUpdateDate.trim());
        mExpirationDateInteger = ParseDate(kDateFormatSchlund, mExpirationDate.trim());
        Vector names = ParseValues(kNameSchlund, 0, mWhoisInfo);
        Vector emails = ParseValues(kEmailAddressSchlund, 0, mWhoisInfo);
        String[] nameSeparators = new String[]{"registrant-lastname:", "admin-c-lastname:", "tech-c-lastname:", "bill-c-lastname:"};
        mContacts = GetContactObjects(names, emails, nameSeparators, true);
   }
   /**
    * Creation and update use the timed format and expiry uses the day-first slash format; the
    * separator array is the same one the Schlund parser passes.
    */
   public void ParseWhoisNominalia()
   {
        mRegistrationDate = ParseValue(kRegDateNominalia, false, mWhoisInfo);
        mUpdateDate = ParseValue(kUpdateNominalia, false, mWhoisInfo);
        mExpirationDate = ParseValue(kExpirationNominalia, false, mWhoisInfo);
        mRegistrationDateInteger = ParseDate(kDateFormatNominalia, mRegistrationDate.trim());
        mUpdateDateInteger = ParseDate(kDateFormatNominalia, mUpdateDate.trim());
        mExpirationDateInteger = ParseDate(kDateFormatNominalia1, mExpirationDate.trim());
        Vector names = ParseValues(kNameNominalia, 0, mWhoisInfo);
        Vector emails = ParseValues(kEmailAddressNominalia, 0, mWhoisInfo);
        String[] nameSeparators = new String[]{"registrant-lastname:", "admin-c-lastname:", "tech-c-lastname:", "bill-c-lastname:"};
        mContacts = GetContactObjects(names, emails, nameSeparators, true);
   }
   /**
    * Runs one lookup and prints the three date strings and then each contact on its own line.
    */
   public static void main(String[] arg) {
	     String domain = "sample-domain.example";	   
         WhoisCOM_NET_EDU w = new WhoisCOM_NET_EDU();
	     w.Parse(domain);
         // GetContacts returns the vector that Parse left in mContacts, which is null when the
         // lookup stopped early or a parser threw.
         Vector mVector=w.GetContacts();
	     System.out.println(w.GetRegistrationDate());
         System.out.println(w.GetUpdateDate());
	     System.out.println(w.GetExpirationDate());
	     // Without this guard a null contact list would throw in the loop.
	     if (mVector!=null)
	     for (int i=0;i<mVector.size();i++){
	       // Each contact entry is treated as a String array; any other element type would throw
	       // ClassCastException here.
	       String[] str=(String[])mVector.get(i);
	       for (int j=0;j<str.length;j++)
	    	   System.out.print (str[j] + " ");
	     // Runs once per contact, after the inner loop has printed that contact's fields separated
	     // by spaces.
	     System.out.println();
	     }
	    }
}
