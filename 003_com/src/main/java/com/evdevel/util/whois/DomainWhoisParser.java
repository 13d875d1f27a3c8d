/*
 * Looks up a domain in two hops and turns the registrar's free-text reply into dates and contacts.
 * lookup first cuts the name down to its last two labels and asks the InterNIC server which
 * registrar server holds the record. It then queries that server and stores the reply in
 * whoisText. A chain of case-insensitive host-name comparisons picks one parse method, which reads
 * whoisText with that registrar's label or regex constants and fills the raw-date, parsed-date and
 * contacts fields inherited from WhoisBase. All results live in instance fields that are cleared
 * at the start of every lookup, so the getters show only the latest call.
 */
package com.evdevel.util.whois;

import java.util.Vector;

public class DomainWhoisParser extends WhoisBase
{
   /**
    * Enom replies are read with capture-group regexes, so parseEnom passes true to extractField
    * for both dates. The same layout repeats for every registrar below: host name, then date
    * labels or patterns, then the date format, then the contact and e-mail patterns.
    */
   private static final String ENOM_SERVER =          "whois.enom.com";
   /**
    * The lazy group stops just before the next whitespace-free token ending in a colon, which is
    * the following label. The capture can therefore carry trailing spaces, and parseEnom trims it
    * before parsing.
    */
   private static final String ENOM_CREATED_PATTERN =        "Creation date[:]\\s*(.*?)\\S+[:]";
   private static final String ENOM_EXPIRES_PATTERN =        "Expiration date[:]\\s*(.*?)\\S+[:]";
   private static final String ENOM_DATE_FORMAT =         "dd MMM yyyy";
   /**
    * Starts at "Domain name:" and skips ahead to a "Contact:" label. It captures the text after
    * that label up to the whitespace before the first token containing an @, so the name is taken
    * without its address.
    */
   private static final String ENOM_DOMAIN_CONTACT_PATTERN =   "Domain name[:].*Contact[:]\\s*(.*?)\\s+\\S+@";
   private static final String ENOM_EMAIL_PATTERN =       "(?:.[^[:]])\\s+(\\S+@\\S+)\\s+";

   /**
    * GKG dates use literal labels with flag false in parseGkg. Each of the three date labels is 24
    * characters long before the colon, padded with dots.
    */
   private static final String GKG_SERVER =           "whois.gkg.net";
   private static final String GKG_CREATED_PATTERN =         "Created on..............:";
   private static final String GKG_UPDATED_PATTERN =         "Record last updated on..:";
   private static final String GKG_EXPIRES_PATTERN =         "Expires on..............:";
   private static final String GKG_DATE_FORMAT =          "dd-MMM-yyyy";
   /**
    * Matches a "Contact:" line and skips the next whole line, whose non-capturing part must hold
    * at least one character before its newline. It then captures the line after that.
    */
   private static final String GKG_CONTACT_PATTERN =          "Contact[:]\n(?:.*?[^\n])\n(.*?)\n";

   private static final String MONIKER_SERVER =          "whois.moniker.com";
   /**
    * Each Moniker value is captured lazily up to the first whitespace, so only one token is kept.
    * The yyyy-MM-dd format below has no spaces and fits in that token.
    */
   private static final String MONIKER_CREATED_PATTERN =        "Record created on[:]\\s*(.*?)\\s+";
   private static final String MONIKER_UPDATED_PATTERN =        "Database last updated on[:]\\s*(.*?)\\s+";
   private static final String MONIKER_EXPIRES_PATTERN =        "Domain Expires on[:]\\s*(.*?)\\s+";
   private static final String MONIKER_DATE_FORMAT =         "yyyy-MM-dd";
   /**
    * Matches "Contact", whitespace, a bracketed token and a colon, then captures the name up to
    * the first token holding an @. The \s* on both sides of the group keeps surrounding spaces out
    * of the capture.
    */
   private static final String MONIKER_CONTACT_PATTERN =        "Contact\\s+\\[\\S+\\][:]\\s*(.*?)\\s*\\S+@";

   /**
    * AOL dates use plain labels read with flag false. Contacts and e-mails are matched separately,
    * with one regex each.
    */
   private static final String AOL_SERVER =           "whois.registrar.aol.com";
   private static final String AOL_CREATED_PATTERN =         "Creation Date:";
   private static final String AOL_UPDATED_PATTERN =         "Updated Date:";
   private static final String AOL_EXPIRES_PATTERN =         "Expiration Date:";
   private static final String AOL_DATE_FORMAT =          "dd-MMM-yyyy";
   /**
    * Captures the rest of the line after "Contact:" and any following spaces.
    */
   private static final String AOL_CONTACT_PATTERN =          "Contact[:]\\s*(.*?)\n";
   /**
    * Captures the first token after "Email:", because the lazy group ends at the next whitespace.
    */
   private static final String AOL_EMAIL_PATTERN =          "Email[:]\\s*(.*?)\\s+";

   /**
    * There is no date format for PairNIC; parsePairnic sends its three label values to
    * parseDateDefault instead.
    */
   private static final String PAIRNIC_SERVER =       "whois.pairnic.com";
   private static final String PAIRNIC_CREATED_LABEL =       "Created:";
   private static final String PAIRNIC_MODIFIED_LABEL =      "Modified:";
   private static final String PAIRNIC_EXPIRES_LABEL =       "Expires:";
   private static final String PAIRNIC_CONTACT_PATTERN =     "Contact[:]\\s*(.*?)\n";
   /**
    * The greedy .* after "Contact:" pushes the match to the last address it can reach that has
    * whitespace on both sides, not the first.
    */
   private static final String PAIRNIC_EMAIL_PATTERN =       "Contact[:].*\\s+(\\S*@\\S*)\\s+";

   /**
    * OpenSRS uses bare labels. parseOpensrs tries the dd-MMM-yyyy format below and falls back to
    * parseDateDefault when that yields null.
    */
   private static final String OPENSRS_SERVER =       "whois.opensrs.net";
   private static final String OPENSRS_CREATED_PATTERN =     "Record created on";
   private static final String OPENSRS_UPDATED_PATTERN =     "Record last updated on";
   private static final String OPENSRS_EXPIRES_PATTERN =     "Record expires on";
   private static final String OPENSRS_DATE_FORMAT =      "dd-MMM-yyyy";
   /**
    * Captures the contact name between "Contact:" and the token containing an @, with spaces on
    * both sides left out.
    */
   private static final String OPENSRS_CONTACT_PATTERN =      "Contact[:]\\s*(.*?)\\s*\\S+@";

   /**
    * Network Solutions mixes styles: created and expiry are labels read with flag false, while
    * NSOL_UPDATED_PATTERN carries a group and is read with flag true.
    */
   private static final String NSOL_SERVER =          "whois.networksolutions.com";
   private static final String NSOL_CREATED_PATTERN =        "Record created on";
   /**
    * The group takes the single token after the label and ends at the first whitespace.
    */
   private static final String NSOL_UPDATED_PATTERN =       "Database last updated on\\s*(.*?)\\s+";
   private static final String NSOL_EXPIRES_PATTERN =        "Record expires on";
   private static final String NSOL_DATE_FORMAT =         "dd-MMM-yyyy";
   private static final String NSOL_CONTACT_PATTERN =         "Contact[:]\\s*(.*?)\\s*\\S+@";

   /**
    * NETNAMES_CREATED_PATTERN_ALT has the same text as the created label, so parseNetnames also
    * stores the creation value as the updated value.
    */
   private static final String NETNAMES_SERVER =       "whois.netnames.com";
   private static final String NETNAMES_CREATED_PATTERN =     "Created on:";
   private static final String NETNAMES_CREATED_PATTERN_ALT =       "Created on:";
   private static final String NETNAMES_EXPIRES_PATTERN =     "Expires on:";
   private static final String NETNAMES_DATE_FORMAT =      "yyyy-MM-dd";
   private static final String NETNAMES_CONTACT_PATTERN =     "contact[:]\\s*(.*?)\n";

   private static final String NAMES4EVER_SERVER =       "whois.names4ever.com";
   /**
    * Each Names4ever pattern captures one whitespace-free token after its label and is read with
    * flag true.
    */
   private static final String NAMES4EVER_CREATED_PATTERN =  "Record created on\\s*(.*?)\\s+";
   private static final String NAMES4EVER_UPDATED_PATTERN =  "Record last updated on\\s*(.*?)\\s+";
   private static final String NAMES4EVER_EXPIRES_PATTERN =  "Record expires on\\s*(.*?)\\s+";
   private static final String NAMES4EVER_DATE_FORMAT =      "yyyy-MM-dd";
   /**
    * Captures the name up to the opening parenthesis. parseNames4ever pairs it with an e-mail
    * regex that needs a closing parenthesis right before the address.
    */
   private static final String NAMES4EVER_CONTACT_PATTERN =  "Contact[:]\\s*(.*?)\\s*\\(";

   private static final String MELBOURNEIT_SERVER =         "whois.melbourneit.com";
   /**
    * MelbourneIT labels are padded with dots to 21 characters. parseMelbourneIt stores the value
    * after the registration label as the updated date.
    */
   private static final String MELBOURNEIT_CREATED_PATTERN =  "Creation Date........";
   private static final String MELBOURNEIT_REGISTRATION_PATTERN =   "Registration Date....";
   private static final String MELBOURNEIT_EXPIRY_PATTERN =   "Expiry Date..........";
   private static final String MELBOURNEIT_DATE_FORMAT =      "yyyy-MM-dd";
   /**
    * Matches "Admin" or "Tech", whitespace, "Name", any run of dots and whitespace, then captures
    * the rest of that line. Both roles can therefore yield a name.
    */
   private static final String MELBOURNEIT_CONTACT_PATTERN =  "(?:Admin|Tech)\\s+Name[.]*\\s+(.*?)\n";

   private static final String MARKMONITOR_SERVER =         "whois.markmonitor.com";
   /**
    * The group starts right after the colon and ends at the first literal dot. Any leading space
    * stays in the capture and is removed by the trim in parseMarkMonitor.
    */
   private static final String MARKMONITOR_CREATED_PATTERN =        "Created on[.]+[:](.*?)[.]";
   /**
    * Unlike the created and expiry patterns, this one needs exactly two dots before the colon and
    * skips spaces before the group.
    */
   private static final String MARKMONITOR_UPDATED_PATTERN =        "Record last updated on[.][.][:]\\s*(.*?)[.]";
   private static final String MARKMONITOR_EXPIRES_PATTERN =        "Expires on[.]+[:](.*?)[.]";
   private static final String MARKMONITOR_DATE_FORMAT =         "yyyy-MM-dd";
   /**
    * Captures the name up to the parenthesised handle that begins with "(NIC-", with trailing
    * spaces left out.
    */
   private static final String MARKMONITOR_CONTACT_PATTERN =        "Contact[:]\\s*(.*?)\\s*\\(NIC-";
   private static final String MARKMONITOR_EMAIL_PATTERN =    "\\s+(\\S+@\\S+)\\s+";

   private static final String JOKER_SERVER =          "whois.joker.com";
   /**
    * Joker values follow lower-case labels. Each group takes one token, is read with flag true and
    * is parsed as yyyy-MM-dd.
    */
   private static final String JOKER_CREATED_PATTERN =    "created[:]\\s*(.*?)\\s+";
   private static final String JOKER_MODIFIED_PATTERN =   "modified[:]\\s*(.*?)\\s+";
   private static final String JOKER_EXPIRES_PATTERN =    "expires[:]\\s*(.*?)\\s+";
   private static final String JOKER_DATE_FORMAT =    "yyyy-MM-dd";
   /**
    * Takes everything after "owner:" or "person:" to the end of the line, leading spaces included.
    */
   private static final String JOKER_CONTACT_PATTERN =     "(?:owner[:]|person[:])(.*?)\n";
   private static final String JOKER_EMAIL_LABEL =   "email:";

   /**
    * Go Daddy and Dotster use the same labels and the same two-digit-year format. Between
    * parseGoDaddy and parseDotster, only the flag passed to joinValues differs.
    */
   private static final String GODADDY_SERVER =          "whois.godaddy.com";
   private static final String GODADDY_CREATED_PATTERN =     "Created on:";
   private static final String GODADDY_UPDATED_PATTERN =     "Last Updated on:";
   private static final String GODADDY_EXPIRES_PATTERN =     "Expires on:";
   /**
    * dd-MMM-yy reads a two-digit year, unlike the four-digit formats used by most other registrars
    * here.
    */
   private static final String GODADDY_DATE_FORMAT =      "dd-MMM-yy";
   private static final String GODADDY_CONTACT_PATTERN =    "Contact[:]\\s*(.*?)\\s*\\S+@";

   private static final String EDUCAUSE_SERVER =      "whois.educause.net";
   /**
    * Educause labels are read with flag false. The e-mail side of its contacts comes from
    * extractGroup in its "@" mode, not from a regex.
    */
   private static final String EDUCAUSE_CREATED_PATTERN =        "Domain record activated:";
   private static final String EDUCAUSE_UPDATED_PATTERN =        "Domain record last updated:";
   private static final String EDUCAUSE_EXPIRES_PATTERN =        "Domain expires:";
   private static final String EDUCAUSE_DATE_FORMAT =    "dd-MMM-yyyy";
   private static final String EDUCAUSE_CONTACT_PATTERN =  "Contact[:]\\s*(.*?)\n";

   private static final String EBRAND_SERVER =   "whois.ebrandsecure.com";
   /**
    * Each eBrand pattern captures one token. The format below puts the month first: two-digit
    * month, day and four-digit year, separated by slashes.
    */
   private static final String EBRAND_CREATED_PATTERN =  "Created[:]\\s*(.*?)\\s+";
   private static final String EBRAND_UPDATED_PATTERN =  "Updated[:]\\s*(.*?)\\s+";
   private static final String EBRAND_EXPIRES_PATTERN =  "Expires[:]\\s*(.*?)\\s+";
   private static final String EBRAND_DATE_FORMAT =      "MM/dd/yyyy";
   /**
    * There is no contact regex for this registrar; parseEbrandSecure reads e-mails with this label
    * alone, through extractGroup mode 1.
    */
   private static final String EBRAND_EMAIL_LABEL =      "E-Mail:";


   private static final String DOTSTER_SERVER =          "whois.dotster.com";
   private static final String DOTSTER_CREATED_PATTERN =     "Created on:";
   private static final String DOTSTER_UPDATED_PATTERN =     "Last Updated on:";
   private static final String DOTSTER_EXPIRES_PATTERN =     "Expires on:";
   private static final String DOTSTER_DATE_FORMAT =      "dd-MMM-yy";
   private static final String DOTSTER_CONTACT_PATTERN =    "Contact[:]\\s*(.*?)\\s*\\S+@";
   /**
    * A whitespace-bounded token holding an @; several parsers use the same text inline instead of
    * a constant.
    */
   private static final String DOTSTER_EMAIL_PATTERN =    "\\s+(\\S+@\\S+)\\s+";

   private static final String DOREGI_SERVER =      "whois.doregi.com";
   /**
    * Doregi labels are padded with dots to 24 characters before the colon. The date format expects
    * a month abbreviation, a day, a comma and a year.
    */
   private static final String DOREGI_CREATED_PATTERN =     "Record created on.......:";
   private static final String DOREGI_UPDATED_PATTERN =     "Record last updated on..:";
   private static final String DOREGI_EXPIRES_PATTERN =     "Record expires on.......:";
   private static final String DOREGI_DATE_FORMAT =      "MMM dd, yyyy";
   /**
    * There is no \s* before the address token, so the capture keeps any spaces that come before
    * the address.
    */
   private static final String DOREGI_CONTACT_PATTERN =    "Contact[:]\\s*(.*?)\\S+@";

   private static final String AITDOMAINS_SERVER =      "whois.aitdomains.com";
   /**
    * The AitDomains labels end in dot padding, 25 characters in all, with no colon. The values
    * after them are read with flag false.
    */
   private static final String AITDOMAINS_CREATED_PATTERN =     "Record Created on........";
   private static final String AITDOMAINS_UPDATED_PATTERN =     "Record last updated on...";
   private static final String AITDOMAINS_EXPIRES_PATTERN =     "Expire on................";
   private static final String AITDOMAINS_DATE_FORMAT =    "yyyy-mm-dd hh:mm:ss";
   /**
    * Names and e-mails come from these plain labels through extractGroup mode 1, not from regexes.
    */
   private static final String AITDOMAINS_NAME_LABEL =   "Name:";
   private static final String AITDOMAINS_EMAIL_LABEL =   "Email Address:";

   private static final String REGISTER_SERVER =   "whois.register.com";
   /**
    * The created label is reused for the updated value, so the updated fields repeat the creation
    * entry. parseRegister tries the two formats below in turn.
    */
   private static final String REGISTER_CREATED_PATTERN =  "Created on..............:";
   private static final String REGISTER_CREATED_PATTERN_ALT =  "Created on..............:";
   private static final String REGISTER_EXPIRES_PATTERN =  "Expires on..............:";
   private static final String REGISTER_DATE_FORMAT =      "dd MMM yyyy hh:mm:ss";
   /**
    * Fallback format that starts with an abbreviated weekday name and a comma. It is used only
    * when the first format yields null.
    */
   private static final String REGISTER_DATE_FORMAT_ALT =      "E, MMM dd, yyyy";
   /**
    * Skips the rest of the "Contact:" line and captures the whole line after it.
    */
   private static final String REGISTER_CONTACT_PATTERN =  "Contact[:]\\s*(?:.*?[^\n])\n(.*?)\n";
   /**
    * Needs a lower-case "contact:" somewhere before "Email:". The group is the first token after
    * the Email label.
    */
   private static final String REGISTER_EMAIL_PATTERN =  "contact[:](?:.*?)Email[:]\\s*(.*?)\\s+";


   private static final String REGISTERFLY_SERVER =    "whois.registerfly.com";
   private static final String REGISTERFLY_CREATED_PATTERN =   "Record created on";
   private static final String REGISTERFLY_UPDATED_PATTERN =   "Record last updated on";
   private static final String REGISTERFLY_EXPIRES_PATTERN =   "Record expires on";
   /**
    * Captures everything after "Contact:" up to the first comma, leading spaces included.
    */
   private static final String REGISTERFLY_CONTACT_PATTERN =   "Contact[:](.*?),";
   private static final String REGISTERFLY_EMAIL_PATTERN =   "\\s+(\\S+@\\S+)\\s+";
   private static final String REGISTERFLY_DATE_FORMAT =    "dd-MMM-yyyy";

   private static final String DOMAINDISCOVER_SERVER =   "whois.domaindiscover.com";
   private static final String DOMAINDISCOVER_CREATED_PATTERN = "Domain created on";
   private static final String DOMAINDISCOVER_UPDATED_PATTERN = "Last updated on";
   private static final String DOMAINDISCOVER_EXPIRES_PATTERN = "Domain expires on";
   /**
    * Captures the rest of the "Contact:" line. E-mails come separately from the whitespace-bounded
    * address regex.
    */
   private static final String DOMAINDISCOVER_CONTACT_PATTERN =  "Contact[:](.*?)\n";
   private static final String DOMAINDISCOVER_EMAIL_PATTERN =  "\\s+(\\S+@\\S+)\\s+";
   private static final String DOMAINDISCOVER_DATE_FORMAT =      "dd-MMM-yyyy";

   private static final String DOMAINS000_SERVER ="whois.000domains.com";
   private static final String DOMAINS000_CREATED_PATTERN = "Created on:";
   private static final String DOMAINS000_UPDATED_PATTERN = "Last Updated on:";
   private static final String DOMAINS000_EXPIRES_PATTERN = "Expires on:";
   /**
    * Captures from "Contact:" up to the whitespace before the first address token.
    */
   private static final String DOMAINS000_CONTACT_PATTERN = "Contact[:](.*?)\\s+\\S+@";
   /**
    * The greedy .* after "Registrant:" makes this return the last address reachable from that
    * label, not the first.
    */
   private static final String DOMAINS000_REGISTRANT_EMAIL_PATTERN =  "Registrant[:].*\\s+(\\S+@\\S+)\\s+";
   private static final String DOMAINS000_DATE_FORMAT =      "dd-MMM-yy";

   private static final String AAAQ_SERVER =        "whois.aaaq.com";
   private static final String AAAQ_CREATED_PATTERN =       "Creation Date:";
   private static final String AAAQ_UPDATED_PATTERN =       "Updated Date:";
   private static final String AAAQ_EXPIRES_PATTERN =       "Expiration Date:";
   /**
    * AAAQ pairs a lazy name capture with a greedy e-mail capture, and both are anchored on
    * "Contact:".
    */
   private static final String AAAQ_CONTACT_PATTERN =       "Contact[:](.*?)\\s+\\S+@";
   private static final String AAAQ_EMAIL_PATTERN =  "Contact[:].*\\s+(\\S+@\\S+)\\s+";
   private static final String AAAQ_DATE_FORMAT =      "yyyy-MM-dd";

   private static final String BIZCN_SERVER =       "whois.bizcn.com";
   private static final String BIZCN_CREATED_PATTERN =     "Created:";
   private static final String BIZCN_CREATED_PATTERN_ALT =       "Created:";
   private static final String BIZCN_EXPIRES_PATTERN =     "Expires:";
   /**
    * Only the three role headings count: a "Contact:" not preceded by one of these role words and
    * a space does not match.
    */
   private static final String BIZCN_CONTACT_PATTERN =     "(?:Administrative|Technical|Billing) Contact[:](.*?)\\s+\\S+@";
   private static final String BIZCN_EMAIL_PATTERN =    "(?:Administrative|Technical|Billing) Contact[:].*\\s+(\\S+@\\S+)\\s+";
   private static final String BIZCN_DATE_FORMAT =      "yyyy-MM-dd";

   private static final String CORENIC_SERVER = "whois.corenic.net";
   /**
    * The lazy group shrinks, so trailing spaces fall to the \s* outside it. The group ends before
    * the next token that ends in a colon.
    */
   private static final String CORENIC_CREATED_PATTERN =      "Creation Date[:]\\s*(.*?)\\s*\\S+[:]";
   private static final String CORENIC_MODIFIED_PATTERN =      "Last Modification Date[:]\\s*(.*?)\\s*\\S+[:]";
   private static final String CORENIC_EXPIRES_PATTERN =      "Expiration Date[:]\\s*(.*?)\\s*\\S+[:]";
   /**
    * Both capture the rest of their line. Each group starts right after the colon, so a leading
    * space is kept.
    */
   private static final String CORENIC_NAME_PATTERN =     "Name[:](.*?)\n";
   private static final String CORENIC_EMAIL_PATTERN =     "Email[:](.*?)\n";
   private static final String CORENIC_DATE_FORMAT =      "yyyy-MM-dd";

   private static final String DIRECTNIC_SERVER =       "whois.directnic.com";
   private static final String DIRECTNIC_CREATED_PATTERN =     "Record created on";
   /**
    * Directnic's updated value needs a regex that takes the text after "Record last updated" up to
    * the next label, while created and expiry are plain labels.
    */
   private static final String DIRECTNIC_UPDATED_PATTERN =  "Record last updated\\s*(.*?)\\s*\\S+[:]";
   private static final String DIRECTNIC_EXPIRES_PATTERN =    "Record expires on";
   private static final String DIRECTNIC_CONTACT_PATTERN =    "Contact[:]\\s*(.*?)\\s*\\S+@";
   private static final String DIRECTNIC_EMAIL_PATTERN =    "\\s+(\\S+@\\S+)\\s+";
   /**
    * Month-first format with hyphens; DomainSite uses the same format.
    */
   private static final String DIRECTNIC_DATE_FORMAT =      "MM-dd-yyyy";

   private static final String DOMAINSITE_SERVER =       "whois.domainsite.com";
   /**
    * The created pattern and its _ALT twin are identical, so parseDomainSite stores the creation
    * text as the updated value too.
    */
   private static final String DOMAINSITE_CREATED_PATTERN =    "Creation Date[:]\\s*(.*?)\\s*\\S+[:]";
   private static final String DOMAINSITE_CREATED_PATTERN_ALT =    "Creation Date[:]\\s*(.*?)\\s*\\S+[:]";
   private static final String DOMAINSITE_EXPIRES_PATTERN =    "Expiration Date[:]\\s*(.*?)\\s*\\S+[:]";
   /**
    * Captures the two lines after the "CONTACT INFO" heading as one value with an embedded
    * newline. parseDomainSite passes "\n" as its separator.
    */
   private static final String DOMAINSITE_CONTACT_PATTERN =    "CONTACT INFO\n(.*?\n.*?)\n";
   private static final String DOMAINSITE_EMAIL_PATTERN =    "Email Address[:](.*?)\n";
   private static final String DOMAINSITE_DATE_FORMAT =      "MM-dd-yyyy";

   private static final String DOTREGISTRAR_SERVER =       "whois.dotregistrar.com";
   private static final String DOTREGISTRAR_CREATED_PATTERN =    "Record created on";
   private static final String DOTREGISTRAR_UPDATED_PATTERN =     "Record last updated on";
   private static final String DOTREGISTRAR_EXPIRES_PATTERN =    "Record expires on";
   private static final String DOTREGISTRAR_CONTACT_PATTERN =    "Contact[:]\\s*(.*?)\\s*\\S+@";
   /**
    * The greedy .* picks the last address reachable after "Contact:" rather than the first.
    */
   private static final String DOTREGISTRAR_EMAIL_PATTERN =    "Contact[:].*\\s+(\\S+@\\S+)\\s+";
   private static final String DOTREGISTRAR_DATE_FORMAT =      "dd-MMM-yyyy";

   private static final String ESTDOMAINS_SERVER =       "whois.estdomains.com";
   private static final String ESTDOMAINS_CREATED_PATTERN =       "Creation Date:";
   private static final String ESTDOMAINS_CREATED_PATTERN_ALT =       "Creation Date:";
   private static final String ESTDOMAINS_EXPIRES_PATTERN =       "Expiration Date:";
   /**
    * Skips the rest of the "Contact:" line, greedily up to its last non-newline character. It then
    * captures the next line up to the whitespace before a "(" that opens an address.
    */
   private static final String ESTDOMAINS_CONTACT_PATTERN =    "Contact[:]\\s*(?:.*[^\n])\n(.*?)\\s*\\(\\S+@";
   private static final String ESTDOMAINS_EMAIL_PATTERN =  "Contact[:].*\\s+(\\S+@\\S+)\\s+";
   private static final String ESTDOMAINS_DATE_FORMAT =      "dd-MMM-yyyy";

   private static final String IN2NET_SERVER =    "whois.in2net.com";
   private static final String IN2NET_CREATED_PATTERN =    "Record created on";
   private static final String IN2NET_UPDATED_PATTERN =     "Record last updated on";
   private static final String IN2NET_EXPIRES_PATTERN =    "Record expires on";
   private static final String IN2NET_CONTACT_PATTERN =    "Contact[:]\\s*(.*?)\\s*\\S+@";
   private static final String IN2NET_EMAIL_PATTERN =    "\\s+(\\S+@\\S+)\\s+";
   private static final String IN2NET_DATE_FORMAT =      "dd-MMM-yyyy";

   private static final String ISREGISTRAR_SERVER =       "whois.isregistrar.com";
   private static final String ISREGISTRAR_CREATED_PATTERN =    "Creation Date:";
   private static final String ISREGISTRAR_CREATED_PATTERN_ALT =    "Creation Date:";
   private static final String ISREGISTRAR_EXPIRES_PATTERN =    "Expiration Date:";
   /**
    * The alternation needs a space before "Contact", so "Administrative Contact:" matches but
    * "Contact:" at the very start of a line does not; "Registrant:" needs no space. After the
    * header line, the name runs up to the first "(".
    */
   private static final String ISREGISTRAR_CONTACT_PATTERN =    "(?: Contact|Registrant)[:]\\s*(?:.*?[^\n])\n(.*?)\\(";
   private static final String ISREGISTRAR_EMAIL_PATTERN =  "\\s+(\\S+@\\S+)\\s+";
   private static final String ISREGISTRAR_DATE_FORMAT =      "dd-MMM-yyyy";

   private static final String ITSYOURDOMAIN_SERVER =       "whois.itsyourdomain.com";
   private static final String ITSYOURDOMAIN_CREATED_PATTERN =    "Record created on";
   private static final String ITSYOURDOMAIN_UPDATED_PATTERN =     "Record last updated on";
   private static final String ITSYOURDOMAIN_EXPIRES_PATTERN =    "Record expires on";
   /**
    * There is no date format: parseItsYourDomain relies on parseDateDefault. The contact regex has
    * no colon after the role word, so it captures whatever follows the word up to the first
    * address token.
    */
   private static final String ITSYOURDOMAIN_CONTACT_PATTERN =    "(?:Registrant|Administrative|Billing|Technical)\\s*(.*?)\\s*\\S+@";
   private static final String ITSYOURDOMAIN_EMAIL_PATTERN =  "\\s+(\\S+@\\S+)\\s+";

   private static final String OMNIS_SERVER =       "whois.omnis.com";
   /**
    * Omnis dates also go to parseDateDefault. The groups have no \s*, so leading and trailing
    * spaces stay until parseOmnis trims them.
    */
   private static final String OMNIS_CREATED_PATTERN =       "Domain Record Created[:](.*?)\\S+[:]";
   private static final String OMNIS_UPDATED_PATTERN =       "Domain Record Updated[:](.*?)\\S+[:]";
   private static final String OMNIS_EXPIRES_PATTERN =       "Domain Record Expires[:](.*?)\\S+[:]";
   /**
    * Skips the header line and captures the next line up to the opening bracket.
    */
   private static final String OMNIS_CONTACT_PATTERN =    "Contact[:]\\s*(?:.*[^\n])\n(.*?)\\s*\\[";
   private static final String OMNIS_EMAIL_PATTERN =    "\\s+(\\S+@\\S+)\\s+";

   private static final String ONLINENIC_SERVER =       "whois.onlinenic.com";
   private static final String ONLINENIC_CREATED_PATTERN =       "Record created on";
   /**
    * Needs "at" rather than "on". The group runs up to the next label token.
    */
   private static final String ONLINENIC_UPDATED_PATTERN =       "Record last updated at(.*?)\\S+[:]";
   private static final String ONLINENIC_EXPIRED_PATTERN =       "Record expired on";
   /**
    * Matches "Administrator:" or "Contactor:", then "name:", and captures the name up to the next
    * label, leaving out the spaces before that label.
    */
   private static final String ONLINENIC_CONTACT_PATTERN =    "(?:Administrator|Contactor)[:]\\s*name[:](.*?)\\s*\\S+[:]";
   private static final String ONLINENIC_EMAIL_PATTERN =    "mail[:]\\s*(.*?)\\s+";
   /**
    * The dash format is used for the updated value; the slash format in the next constant is used
    * for created and expiry.
    */
   private static final String ONLINENIC_DATE_FORMAT =      "yyyy-MM-dd";
   private static final String ONLINENIC_DATE_FORMAT_ALT =      "yyyy/MM/dd";

   private static final String PUBLICDOMAINREGISTRY_SERVER =       "whois.publicdomainregistry.com";
   private static final String PUBLICDOMAINREGISTRY_CREATED_PATTERN =    "Creation Date:";
   private static final String PUBLICDOMAINREGISTRY_CREATED_PATTERN_ALT =    "Creation Date:";
   private static final String PUBLICDOMAINREGISTRY_EXPIRES_PATTERN =    "Expiration Date:";
   private static final String PUBLICDOMAINREGISTRY_CONTACT_PATTERN =    "(?: Contact|Registrant)[:]\\s*(?:.*?[^\n])\n(.*?)\\(";
   private static final String PUBLICDOMAINREGISTRY_EMAIL_PATTERN =  "\\s+(\\S+@\\S+)\\s+";
   private static final String PUBLICDOMAINREGISTRY_DATE_FORMAT =      "dd-MMM-yyyy";

   private static final String RRPPROXY_SERVER =     "whois.rrpproxy.net";
   /**
    * RRPproxy labels are hyphenated lower-case keys, read with flag false.
    */
   private static final String RRPPROXY_CREATED_LABEL =    "created-date:";
   private static final String RRPPROXY_UPDATED_LABEL =    "updated-date:";
   private static final String RRPPROXY_EXPIRES_LABEL =    "registration-expiration-date:";
   /**
    * Captures everything after "fname:" up to the next token ending in "-street:", leaving out the
    * spaces before that token.
    */
   private static final String RRPPROXY_FNAME_PATTERN =  "fname[:](.*?)\\s*\\S+-street[:]";
   private static final String RRPPROXY_EMAIL_PATTERN =  "email[:]\\s+(\\S+@\\S+)\\s+";
   private static final String RRPPROXY_DATE_FORMAT =    "yyyy-MM-dd";

   private static final String SCHLUND_SERVER =      "whois.schlund.info";
   private static final String SCHLUND_CREATED_LABEL =     "created:";
   private static final String SCHLUND_UPDATED_LABEL =     "last-changed:";
   private static final String SCHLUND_EXPIRES_LABEL =     "registration-expiration:";
   /**
    * Captures the first name after a key ending in "-firstname:" up to the next key ending in
    * "-street1:".
    */
   private static final String SCHLUND_FIRSTNAME_PATTERN =  "-firstname[:](.*?)\\s*\\S+-street1[:]";
   private static final String SCHLUND_EMAIL_PATTERN =  "email[:]\\s+(\\S+@\\S+)\\s+";
   private static final String SCHLUND_DATE_FORMAT =      "dd-MMM-yyyy";

   private static final String NOMINALIA_SERVER =    "whois.nominalia.com";
   private static final String NOMINALIA_CREATED_PATTERN =    "Record created on";
   private static final String NOMINALIA_CREATED_PATTERN_ALT =    "Record created on";
   private static final String NOMINALIA_EXPIRES_PATTERN =    "Record expires on";
   /**
    * Captures the name up to the bracketed handle that starts with "[NO".
    */
   private static final String NOMINALIA_CONTACT_PATTERN =  "contact[:]\\s*(.*?)\\s*\\[NO";
   /**
    * Takes the first token after "e-mail:" and the whitespace that follows it.
    */
   private static final String NOMINALIA_EMAIL_PATTERN =  "e-mail[:]\\s+(\\S+@\\S+)\\s+";
   /**
    * Created and updated use this date-time format; expiry uses the day/month/year format below.
    */
   private static final String NOMINALIA_DATE_FORMAT =      "yyyy-MM-dd hh:mm:ss";
   private static final String NOMINALIA_DATE_FORMAT_ALT =      "dd/MM/yyyy";

   private static final String ACTIVE24_SERVER =    "whois.active24.com";
   /**
    * Active24 labels are padded with dots to 13 characters before the colon. They go straight to
    * extractField, and to extractGroup in mode 1.
    */
   private static final String ACTIVE24_CREATED_LABEL =    "Created......:";
   private static final String ACTIVE24_AMENDED_LABEL =    "Amended......:";
   private static final String ACTIVE24_EXPIRES_LABEL =    "Expires......:";
   private static final String ACTIVE24_NAME_LABEL =  "Name.........:";
   private static final String ACTIVE24_EMAIL_LABEL =  "Email........:";
   private static final String ACTIVE24_DATE_FORMAT =      "yyyy-MM-dd hh:mm:ss";

   /**
    * First hop of every lookup: this server receives a "dom " query and answers with the registrar
    * server that holds the domain.
    */
   private static final String INTERNIC_SERVER =       "whois.internic.net";

   /**
    * Suffixes this parser declares through getSuffixes; lookup itself does not check the suffix.
    */
   private static final String[] SUPPORTED_SUFFIXES = new String[] {
      ".com",
      ".net",
      ".edu"
   };

   /** The registrar server that held the record of the last lookup. */
   private String whoisServer;

   /**
    * Null before the first lookup and after a lookup whose InterNIC query returned null. Otherwise
    * it is the host name that query returned, even when no parser matched that host.
    */
   public String getWhoisServer()
   {
      return whoisServer;
   }

   /**
    * Returns the static array itself, so every instance hands out the same array object.
    */
   public String [] getSuffixes()
   {
      return SUPPORTED_SUFFIXES;
   }

   /**
    * Main parser method. This method does
    * the Whois lookup at the InterNIC Whois
    * server and then forwards the request to
    * the Whois sever that really holds the
    * information for a specified domain. The
    * request is parsed and the results can be
    * retrieved using the getters available
    */
   public void lookup(String domainName)
   {
      // Clears every result first, so an early return or an exception leaves no values from the
      // previous lookup behind.
      whoisServer = null;
      whoisText = null;
      createdRaw = null;
      updatedRaw = null;
      expiresRaw = null;
      createdDate = null;
      updatedDate = null;
      expiresDate = null;
      contacts = null;

      // cut the www prefix
      if (domainName.startsWith("www." ))
      {
         domainName = domainName.substring("www." .length());
      }

      // keep only the last two labels of the name
      boolean dotFound = false;
      // Scans the name from its end, copying characters until a second dot is seen. For
      // "mail.example.com", the buffer collects "moc.elpmaxe" and stops at the dot before "mail",
      // which is not copied.
      StringBuffer tempBuf = new StringBuffer();
      for (int pos = domainName.length() - 1; pos >= 0; pos --) {
         char c = domainName.charAt(pos);
         if (c == '.') {
            // Breaking before the append keeps the second dot out of the result. A name with one
            // dot or none is copied whole.
            if (dotFound) break;
            dotFound = true;
            tempBuf.append(c);
         } else {
            tempBuf.append(c);
         }
      }

      // Reversing restores reading order: "moc.elpmaxe" becomes "example.com".
      domainName = tempBuf.reverse().toString();

      // lookup where is the whois server for this domain
      whoisServer = query(INTERNIC_SERVER, "dom " + domainName);
      // A null answer ends the lookup with every result still null from the reset above.
      if (whoisServer == null)
      {
         return;
      }

      // lookup the domain in the proper whois server
      whoisText = query(whoisServer, domainName, "");
      // Server names are compared case-insensitively, so "WHOIS.GODADDY.COM" still reaches
      // parseGoDaddy. Exactly one branch runs, and a server with no branch goes to
      // reportUnsupported with the shortened name and the server. Any exception a parse method
      // throws, including one from trim when an extracted value is null, is caught below.
      try
      {
         // parse it by using the proper parsing mechanism
         // set all the results
         if (whoisServer.equalsIgnoreCase(AITDOMAINS_SERVER) )
            parseAitDomains();
         else if (whoisServer.equalsIgnoreCase(DOREGI_SERVER) )
            parseDoregi();
         else if (whoisServer.equalsIgnoreCase(DOTSTER_SERVER) )
            parseDotster();
         else if (whoisServer.equalsIgnoreCase(EBRAND_SERVER) )
            parseEbrandSecure();
         else if (whoisServer.equalsIgnoreCase(EDUCAUSE_SERVER) )
            parseEducause();
         else if (whoisServer.equalsIgnoreCase(GODADDY_SERVER) )
            parseGoDaddy();
         else if (whoisServer.equalsIgnoreCase(JOKER_SERVER) )
            parseJoker();
         else if (whoisServer.equalsIgnoreCase(MARKMONITOR_SERVER) )
            parseMarkMonitor();
         else if (whoisServer.equalsIgnoreCase(MELBOURNEIT_SERVER) )
            parseMelbourneIt();
         else if (whoisServer.equalsIgnoreCase(NAMES4EVER_SERVER) )
            parseNames4ever();
         else if (whoisServer.equalsIgnoreCase(NETNAMES_SERVER) )
            parseNetnames();
         else if (whoisServer.equalsIgnoreCase(NSOL_SERVER) )
            parseNetworkSolutions();
         else if (whoisServer.equalsIgnoreCase(OPENSRS_SERVER) )
            parseOpensrs();
         else if (whoisServer.equalsIgnoreCase(PAIRNIC_SERVER) )
            parsePairnic();
         else if (whoisServer.equalsIgnoreCase(AOL_SERVER) )
            parseAol();
         else if (whoisServer.equalsIgnoreCase(REGISTER_SERVER) )
            parseRegister();
         else if (whoisServer.equalsIgnoreCase(MONIKER_SERVER) )
            parseMoniker();
         else if (whoisServer.equalsIgnoreCase(GKG_SERVER) )
            parseGkg();
         else if (whoisServer.equalsIgnoreCase(ENOM_SERVER) )
            parseEnom();
         else if (whoisServer.equalsIgnoreCase( REGISTERFLY_SERVER ) )
            parseRegisterfly();
         else if (whoisServer.equalsIgnoreCase( DOMAINDISCOVER_SERVER ) )
            parseDomainDiscover();
         else if (whoisServer.equalsIgnoreCase( DOMAINS000_SERVER ) )
            parse000Domains();
         else if (whoisServer.equalsIgnoreCase( AAAQ_SERVER ) )
            parseAaaq();
         else if (whoisServer.equalsIgnoreCase( BIZCN_SERVER ) )
            parseBizcn();
         else if (whoisServer.equalsIgnoreCase( CORENIC_SERVER ) )
            parseCorenic();
         else if (whoisServer.equalsIgnoreCase( DIRECTNIC_SERVER ) )
            parseDirectnic();
         else if (whoisServer.equalsIgnoreCase( DOMAINSITE_SERVER ) )
            parseDomainSite();
         else if (whoisServer.equalsIgnoreCase( DOTREGISTRAR_SERVER ) )
            parseDotRegistrar();
         else if (whoisServer.equalsIgnoreCase( ESTDOMAINS_SERVER ) )
            parseEstDomains();
         else if (whoisServer.equalsIgnoreCase( IN2NET_SERVER ) )
            parseIn2net();
         else if (whoisServer.equalsIgnoreCase( ISREGISTRAR_SERVER ) )
            parseIsRegistrar();
         else if (whoisServer.equalsIgnoreCase( ITSYOURDOMAIN_SERVER ) )
            parseItsYourDomain();
         else if (whoisServer.equalsIgnoreCase( OMNIS_SERVER ) )
            parseOmnis();
         else if (whoisServer.equalsIgnoreCase( ONLINENIC_SERVER ) )
            parseOnlinenic();
         else if (whoisServer.equalsIgnoreCase( PUBLICDOMAINREGISTRY_SERVER ) )
            parsePublicDomainRegistry();
         else if (whoisServer.equalsIgnoreCase( RRPPROXY_SERVER ) )
            parseRrpproxy();
         else if (whoisServer.equalsIgnoreCase( SCHLUND_SERVER ) )
            parseSchlund();
         else if (whoisServer.equalsIgnoreCase( NOMINALIA_SERVER ) )
            parseNominalia();
         else if (whoisServer.equalsIgnoreCase( ACTIVE24_SERVER ) )
            parseActive24();
         else
            reportUnsupported("Parsing sequence not available for domain=" + domainName + " and whoisserver=" + whoisServer);
      }
      catch(Exception ex)
      {
         // Only the message and the exception are passed on. Fields set before the failure keep
         // their values, and the rest stay null.
         handleError(ex.getMessage(), ex);
      }
   }

   /**
    * Needs whoisText from lookup. Dates come from regex groups. Names come from
    * ENOM_DOMAIN_CONTACT_PATTERN and addresses from ENOM_EMAIL_PATTERN, both through extractGroup
    * mode 0, the mode every one-group regex in this class uses.
    */
   public void parseEnom() {
      createdRaw = extractField(ENOM_CREATED_PATTERN, true, whoisText);
      updatedRaw = createdRaw; // do not parse it
      expiresRaw = extractField(ENOM_EXPIRES_PATTERN, true, whoisText);

      // Trimming removes the whitespace the lazy group keeps before the next label. If
      // extractField gives null here, trim throws and the remaining fields stay unset.
      createdDate = parseDate(ENOM_DATE_FORMAT, createdRaw.trim());
      updatedDate = createdDate; // do not parse it
      expiresDate = parseDate(ENOM_DATE_FORMAT, expiresRaw.trim());

      Vector v_id = extractGroup(ENOM_DOMAIN_CONTACT_PATTERN, 0, whoisText);
      Vector v_email = extractGroup(ENOM_EMAIL_PATTERN, 0, whoisText);
      contacts = joinValues(v_id, v_email, " ", true);
   }

   /**
    * All three dates come from plain labels parsed with one format. Names come from the line two
    * below each "Contact:" header. Addresses come from extractGroup in its "@" mode (2).
    */
   public void parseGkg() {
      createdRaw = extractField(GKG_CREATED_PATTERN, false, whoisText);
      updatedRaw = extractField(GKG_UPDATED_PATTERN, false, whoisText);
      expiresRaw = extractField(GKG_EXPIRES_PATTERN, false, whoisText);

      createdDate = parseDate(GKG_DATE_FORMAT, createdRaw.trim());
      updatedDate = parseDate(GKG_DATE_FORMAT, updatedRaw.trim());
      expiresDate = parseDate(GKG_DATE_FORMAT, expiresRaw.trim());

      Vector v_id = extractGroup(GKG_CONTACT_PATTERN, 0, whoisText);
      Vector v_email = extractGroup("@", 2, whoisText);
      contacts = joinValues(v_id, v_email, " ", true);
   }

   /**
    * Each date is a single token captured after its label. Addresses use an inline
    * whitespace-bounded regex instead of a constant.
    */
   public void parseMoniker() {
      createdRaw = extractField(MONIKER_CREATED_PATTERN, true, whoisText);
      updatedRaw = extractField(MONIKER_UPDATED_PATTERN, true, whoisText);
      expiresRaw = extractField(MONIKER_EXPIRES_PATTERN, true, whoisText);

      createdDate = parseDate(MONIKER_DATE_FORMAT, createdRaw.trim());
      updatedDate = parseDate(MONIKER_DATE_FORMAT, updatedRaw.trim());
      expiresDate = parseDate(MONIKER_DATE_FORMAT, expiresRaw.trim());

      Vector v_id = extractGroup(MONIKER_CONTACT_PATTERN, 0, whoisText);
      Vector v_email = extractGroup("\\s+(\\S+@\\S+)\\s+", 0, whoisText);
      contacts = joinValues(v_id, v_email, " ", true);
   }

   /**
    * Dates come from labels. Names and addresses come from two separate regexes, one taking the
    * rest of each "Contact:" line and one taking the token after "Email:".
    */
   public void parseAol() {
      createdRaw = extractField(AOL_CREATED_PATTERN, false, whoisText);
      updatedRaw = extractField(AOL_UPDATED_PATTERN, false, whoisText);
      expiresRaw = extractField(AOL_EXPIRES_PATTERN, false, whoisText);

      createdDate = parseDate(AOL_DATE_FORMAT, createdRaw.trim());
      updatedDate = parseDate(AOL_DATE_FORMAT, updatedRaw.trim());
      expiresDate = parseDate(AOL_DATE_FORMAT, expiresRaw.trim());

      Vector v_id = extractGroup(AOL_CONTACT_PATTERN, 0, whoisText);
      Vector v_email = extractGroup(AOL_EMAIL_PATTERN, 0, whoisText);
      contacts = joinValues(v_id, v_email, " ", true);
   }

   /**
    * Like parseItsYourDomain and parseOmnis, this uses parseDateDefault alone, with no
    * registrar-specific format.
    */
   public void parsePairnic() {
      createdRaw = extractField(PAIRNIC_CREATED_LABEL, false, whoisText);
      updatedRaw = extractField(PAIRNIC_MODIFIED_LABEL, false, whoisText);
      expiresRaw = extractField(PAIRNIC_EXPIRES_LABEL, false, whoisText);

      createdDate = parseDateDefault(createdRaw.trim());
      updatedDate = parseDateDefault(updatedRaw.trim());
      expiresDate = parseDateDefault(expiresRaw.trim());

      Vector v_id = extractGroup(PAIRNIC_CONTACT_PATTERN, 0, whoisText);
      Vector v_email = extractGroup(PAIRNIC_EMAIL_PATTERN, 0, whoisText);
      contacts = joinValues(v_id, v_email, " ", true);
   }

   /**
    * Each date is tried first with dd-MMM-yyyy. A null result sends the same trimmed text to
    * parseDateDefault, so a second parser gets a chance.
    */
   public void parseOpensrs() {
      createdRaw = extractField(OPENSRS_CREATED_PATTERN, false, whoisText);
      updatedRaw = extractField(OPENSRS_UPDATED_PATTERN, false, whoisText);
      expiresRaw = extractField(OPENSRS_EXPIRES_PATTERN, false, whoisText);

      createdDate = parseDate(OPENSRS_DATE_FORMAT, createdRaw.trim());
      if ( createdDate == null )
         createdDate = parseDateDefault(createdRaw.trim());

      updatedDate = parseDate(OPENSRS_DATE_FORMAT, updatedRaw.trim());
      if ( updatedDate == null )
         updatedDate = parseDateDefault(updatedRaw.trim());

      expiresDate = parseDate(OPENSRS_DATE_FORMAT, expiresRaw.trim());
      if ( expiresDate == null )
         expiresDate = parseDateDefault(expiresRaw.trim());

      Vector v_id = extractGroup(OPENSRS_CONTACT_PATTERN, 0, whoisText);
      Vector v_email = extractGroup("\\s+(\\S+@\\S+)\\s+", 0, whoisText);
      // Contacts use a comma separator with flag false, the same arguments used by
      // parseNetworkSolutions, parseGoDaddy, parse000Domains, parseDirectnic, parseDotRegistrar,
      // parseIn2net and parseOmnis.
      contacts = joinValues(v_id, v_email, ",", false);
   }

   /**
    * Created and expiry are labels and updated is a regex group, hence the mixed flags. All three
    * dates use dd-MMM-yyyy with no fallback.
    */
   public void parseNetworkSolutions() {
      createdRaw = extractField(NSOL_CREATED_PATTERN, false, whoisText);
      updatedRaw = extractField(NSOL_UPDATED_PATTERN, true, whoisText);
      expiresRaw = extractField(NSOL_EXPIRES_PATTERN, false, whoisText);

      createdDate = parseDate(NSOL_DATE_FORMAT, createdRaw.trim());
      updatedDate = parseDate(NSOL_DATE_FORMAT, updatedRaw.trim());
      expiresDate = parseDate(NSOL_DATE_FORMAT, expiresRaw.trim());

      Vector v_id = extractGroup(NSOL_CONTACT_PATTERN, 0, whoisText);
      Vector v_email = extractGroup("\\s+(\\S+@\\S+)\\s+", 0, whoisText);
      contacts = joinValues(v_id, v_email, ",", false);
   }

   /**
    * The updated value is read with a label identical to the created one, so updatedRaw and
    * updatedDate equal their created counterparts.
    */
   public void parseNetnames() {
      createdRaw = extractField(NETNAMES_CREATED_PATTERN, false, whoisText);
      updatedRaw = extractField(NETNAMES_CREATED_PATTERN_ALT, false, whoisText);
      expiresRaw = extractField(NETNAMES_EXPIRES_PATTERN, false, whoisText);

      createdDate = parseDate(NETNAMES_DATE_FORMAT, createdRaw.trim());
      updatedDate = parseDate(NETNAMES_DATE_FORMAT, updatedRaw.trim());
      expiresDate = parseDate(NETNAMES_DATE_FORMAT, expiresRaw.trim());

      Vector v_id = extractGroup(NETNAMES_CONTACT_PATTERN, 0, whoisText);
      Vector v_email = extractGroup("\\s+(\\S+@\\S+)\\s+", 0, whoisText);
      contacts = joinValues(v_id, v_email, " ", true);
   }

   /**
    * Every date is a captured token. The e-mail regex accepts an address only right after a
    * closing parenthesis, the same parenthesised text at which the contact regex stops.
    */
   public void parseNames4ever() {
      createdRaw = extractField(NAMES4EVER_CREATED_PATTERN, true, whoisText);
      updatedRaw = extractField(NAMES4EVER_UPDATED_PATTERN, true, whoisText);
      expiresRaw = extractField(NAMES4EVER_EXPIRES_PATTERN, true, whoisText);

      createdDate = parseDate(NAMES4EVER_DATE_FORMAT, createdRaw.trim());
      updatedDate = parseDate(NAMES4EVER_DATE_FORMAT, updatedRaw.trim());
      expiresDate = parseDate(NAMES4EVER_DATE_FORMAT, expiresRaw.trim());

      Vector v_id = extractGroup(NAMES4EVER_CONTACT_PATTERN, 0, whoisText);
      Vector v_email = extractGroup("\\)\\s+(\\S+@\\S+)\\s+", 0, whoisText);
      contacts = joinValues(v_id, v_email, " ", true);
   }

   /**
    * The registration date is stored as the updated date. Names come from both the Admin and the
    * Tech name lines.
    */
   public void parseMelbourneIt() {
      createdRaw = extractField(MELBOURNEIT_CREATED_PATTERN, false, whoisText);
      updatedRaw = extractField(MELBOURNEIT_REGISTRATION_PATTERN, false, whoisText);
      expiresRaw = extractField(MELBOURNEIT_EXPIRY_PATTERN, false, whoisText);

      createdDate = parseDate(MELBOURNEIT_DATE_FORMAT, createdRaw.trim());
      updatedDate = parseDate(MELBOURNEIT_DATE_FORMAT, updatedRaw.trim());
      expiresDate = parseDate(MELBOURNEIT_DATE_FORMAT, expiresRaw.trim());

      Vector v_id = extractGroup(MELBOURNEIT_CONTACT_PATTERN, 0, whoisText);
      Vector v_email = extractGroup("\\s+(\\S+@\\S+)\\s+", 0, whoisText);
      contacts = joinValues(v_id, v_email, " ", true);
   }

   /**
    * Each date is captured up to the first dot after its label and trimmed before it is parsed.
    */
   public void parseMarkMonitor() {
      createdRaw = extractField(MARKMONITOR_CREATED_PATTERN, true, whoisText);
      updatedRaw = extractField(MARKMONITOR_UPDATED_PATTERN, true, whoisText);
      expiresRaw = extractField(MARKMONITOR_EXPIRES_PATTERN, true, whoisText);

      createdDate = parseDate(MARKMONITOR_DATE_FORMAT, createdRaw.trim());
      updatedDate = parseDate(MARKMONITOR_DATE_FORMAT, updatedRaw.trim());
      expiresDate = parseDate(MARKMONITOR_DATE_FORMAT, expiresRaw.trim());

      Vector v_id = extractGroup(MARKMONITOR_CONTACT_PATTERN, 0, whoisText);
      Vector v_email = extractGroup(MARKMONITOR_EMAIL_PATTERN, 0, whoisText);
      contacts = joinValues(v_id, v_email, " ", true);
   }

   /**
    * Addresses come from extractGroup in label mode (1) with the literal "email:". Names come from
    * owner and person lines.
    */
   public void parseJoker() {
      createdRaw = extractField(JOKER_CREATED_PATTERN, true, whoisText);
      updatedRaw = extractField(JOKER_MODIFIED_PATTERN, true, whoisText);
      expiresRaw = extractField(JOKER_EXPIRES_PATTERN, true, whoisText);

      createdDate = parseDate(JOKER_DATE_FORMAT, createdRaw.trim());
      updatedDate = parseDate(JOKER_DATE_FORMAT, updatedRaw.trim());
      expiresDate = parseDate(JOKER_DATE_FORMAT, expiresRaw.trim());

      Vector v_id = extractGroup(JOKER_CONTACT_PATTERN, 0, whoisText);
      Vector v_email = extractGroup("email:", 1, whoisText);
      contacts = joinValues(v_id, v_email, " ", true);
   }

   /**
    * Dates use a two-digit year. Contacts use the comma separator with flag false.
    */
   public void parseGoDaddy() {
      createdRaw = extractField(GODADDY_CREATED_PATTERN, false, whoisText);
      updatedRaw = extractField(GODADDY_UPDATED_PATTERN, false, whoisText);
      expiresRaw = extractField(GODADDY_EXPIRES_PATTERN, false, whoisText);

      createdDate = parseDate(GODADDY_DATE_FORMAT, createdRaw.trim());
      updatedDate = parseDate(GODADDY_DATE_FORMAT, updatedRaw.trim());
      expiresDate = parseDate(GODADDY_DATE_FORMAT, expiresRaw.trim());

      Vector v_id = extractGroup(GODADDY_CONTACT_PATTERN, 0, whoisText);
      Vector v_email = extractGroup("\\s+(\\S+@\\S+)\\s+", 0, whoisText);
      contacts = joinValues(v_id, v_email, ",", false);
   }

   /**
    * Dates come from labels. Names are the rest of each "Contact:" line, and addresses come from
    * the "@" mode.
    */
   public void parseEducause() {
      createdRaw = extractField(EDUCAUSE_CREATED_PATTERN, false, whoisText);
      updatedRaw = extractField(EDUCAUSE_UPDATED_PATTERN, false, whoisText);
      expiresRaw = extractField(EDUCAUSE_EXPIRES_PATTERN, false, whoisText);

      createdDate = parseDate(EDUCAUSE_DATE_FORMAT, createdRaw.trim());
      updatedDate = parseDate(EDUCAUSE_DATE_FORMAT, updatedRaw.trim());
      expiresDate = parseDate(EDUCAUSE_DATE_FORMAT, expiresRaw.trim());

      Vector v_id = extractGroup(EDUCAUSE_CONTACT_PATTERN, 0, whoisText);
      Vector v_email = extractGroup("@", 2, whoisText);
      contacts = joinValues(v_id, v_email, " ", true);
   }

   /**
    * The names vector is always empty, so the contacts rest on the addresses found after "E-Mail:"
    * labels alone.
    */
   public void parseEbrandSecure() {
      createdRaw = extractField(EBRAND_CREATED_PATTERN, true, whoisText);
      updatedRaw = extractField(EBRAND_UPDATED_PATTERN, true, whoisText);
      expiresRaw = extractField(EBRAND_EXPIRES_PATTERN, true, whoisText);

      createdDate = parseDate(EBRAND_DATE_FORMAT, createdRaw.trim());
      updatedDate = parseDate(EBRAND_DATE_FORMAT, updatedRaw.trim());
      expiresDate = parseDate(EBRAND_DATE_FORMAT, expiresRaw.trim());

      // no contact patterns in this whois list
      Vector v_id = new Vector();
      Vector v_email = extractGroup(EBRAND_EMAIL_LABEL, 1, whoisText);
      contacts = joinValues(v_id, v_email, " ", true);
   }

   /**
    * Reads the same way as parseGoDaddy, except that the flag passed to joinValues is true.
    */
   public void parseDotster() {
      createdRaw = extractField(DOTSTER_CREATED_PATTERN, false, whoisText);
      updatedRaw = extractField(DOTSTER_UPDATED_PATTERN, false, whoisText);
      expiresRaw = extractField(DOTSTER_EXPIRES_PATTERN, false, whoisText);

      createdDate = parseDate(DOTSTER_DATE_FORMAT, createdRaw.trim());
      updatedDate = parseDate(DOTSTER_DATE_FORMAT, updatedRaw.trim());
      expiresDate = parseDate(DOTSTER_DATE_FORMAT, expiresRaw.trim());

      Vector v_id = extractGroup(DOTSTER_CONTACT_PATTERN, 0, whoisText);
      Vector v_email = extractGroup("\\s+(\\S+@\\S+)\\s+", 0, whoisText);
      contacts = joinValues(v_id, v_email, ",", true );
   }

   /**
    * Dates use the month-abbreviation, day, comma, year format. Addresses come from the "@" mode,
    * as in parseGkg and parseEducause.
    */
   public void parseDoregi() {
      createdRaw = extractField(DOREGI_CREATED_PATTERN, false, whoisText);
      updatedRaw = extractField(DOREGI_UPDATED_PATTERN, false, whoisText);
      expiresRaw = extractField(DOREGI_EXPIRES_PATTERN, false, whoisText);

      createdDate = parseDate(DOREGI_DATE_FORMAT, createdRaw.trim());
      updatedDate = parseDate(DOREGI_DATE_FORMAT, updatedRaw.trim());
      expiresDate = parseDate(DOREGI_DATE_FORMAT, expiresRaw.trim());

      Vector v_id = extractGroup(DOREGI_CONTACT_PATTERN, 0, whoisText);
      Vector v_email = extractGroup("@", 2, whoisText);
      contacts = joinValues(v_id, v_email, " ", true);
   }

   /**
    * Dates, names and addresses all come from plain labels; none of them uses a regex constant.
    */
   public void parseAitDomains() {
      createdRaw = extractField(AITDOMAINS_CREATED_PATTERN, false, whoisText);
      updatedRaw = extractField(AITDOMAINS_UPDATED_PATTERN, false, whoisText);
      expiresRaw = extractField(AITDOMAINS_EXPIRES_PATTERN, false, whoisText);

      createdDate = parseDate(AITDOMAINS_DATE_FORMAT, createdRaw.trim());
      updatedDate = parseDate(AITDOMAINS_DATE_FORMAT, updatedRaw.trim());
      expiresDate = parseDate(AITDOMAINS_DATE_FORMAT, expiresRaw.trim());

      Vector v_id = extractGroup(AITDOMAINS_NAME_LABEL, 1, whoisText);
      Vector v_email = extractGroup(AITDOMAINS_EMAIL_LABEL, 1, whoisText);
      contacts = joinValues(v_id, v_email, " ", true);
   }

   /**
    * Each date is tried with the day-month-year-time format and then, on null, with the weekday
    * format. The updated value uses the created label, so it repeats the creation date.
    */
   public void parseRegister() {
      createdRaw = extractField(REGISTER_CREATED_PATTERN, false, whoisText);
      updatedRaw = extractField(REGISTER_CREATED_PATTERN_ALT, false, whoisText);
      expiresRaw = extractField(REGISTER_EXPIRES_PATTERN, false, whoisText);

      createdDate = parseDate(REGISTER_DATE_FORMAT, createdRaw.trim());
      if ( createdDate == null )
         createdDate = parseDate(REGISTER_DATE_FORMAT_ALT, createdRaw.trim());

      updatedDate = parseDate(REGISTER_DATE_FORMAT, updatedRaw.trim());
      if ( updatedDate == null )
         updatedDate = parseDate(REGISTER_DATE_FORMAT_ALT, updatedRaw.trim());

      expiresDate = parseDate(REGISTER_DATE_FORMAT, expiresRaw.trim());
      if ( expiresDate == null )
         expiresDate = parseDate(REGISTER_DATE_FORMAT_ALT, expiresRaw.trim());

      Vector v_id = extractGroup(REGISTER_CONTACT_PATTERN, 0, whoisText);
      Vector v_email = extractGroup(REGISTER_EMAIL_PATTERN, 0, whoisText);
      contacts = joinValues(v_id, v_email, " ", true );
   }

   /**
    * Names stop at the first comma after "Contact:". Addresses use the whitespace-bounded regex.
    */
   public void parseRegisterfly() {
      createdRaw = extractField(REGISTERFLY_CREATED_PATTERN, false, whoisText);
      updatedRaw = extractField(REGISTERFLY_UPDATED_PATTERN, false, whoisText);
      expiresRaw = extractField(REGISTERFLY_EXPIRES_PATTERN, false, whoisText);

      createdDate = parseDate(REGISTERFLY_DATE_FORMAT, createdRaw.trim());
      updatedDate = parseDate(REGISTERFLY_DATE_FORMAT, updatedRaw.trim());
      expiresDate = parseDate(REGISTERFLY_DATE_FORMAT, expiresRaw.trim());

      Vector v_id = extractGroup(REGISTERFLY_CONTACT_PATTERN, 0, whoisText);
      Vector v_email = extractGroup(REGISTERFLY_EMAIL_PATTERN, 0, whoisText);
      contacts = joinValues(v_id, v_email, " ", true );
   }

   /**
    * Dates come from labels. Names are the rest of each "Contact:" line, and addresses come from
    * the whitespace-bounded regex.
    */
   public void parseDomainDiscover() {
      createdRaw = extractField(DOMAINDISCOVER_CREATED_PATTERN, false, whoisText);
      updatedRaw = extractField(DOMAINDISCOVER_UPDATED_PATTERN, false, whoisText);
      expiresRaw = extractField(DOMAINDISCOVER_EXPIRES_PATTERN, false, whoisText);

      createdDate = parseDate(DOMAINDISCOVER_DATE_FORMAT, createdRaw.trim());
      updatedDate = parseDate(DOMAINDISCOVER_DATE_FORMAT, updatedRaw.trim());
      expiresDate = parseDate(DOMAINDISCOVER_DATE_FORMAT, expiresRaw.trim());

      Vector v_id = extractGroup(DOMAINDISCOVER_CONTACT_PATTERN, 0, whoisText);
      Vector v_email = extractGroup(DOMAINDISCOVER_EMAIL_PATTERN, 0, whoisText);
      contacts = joinValues(v_id, v_email, " ", true );
   }

   /**
    * Addresses are taken from the Registrant section with a greedy regex. Names run from each
    * "Contact:" up to its address.
    */
   public void parse000Domains() {
      createdRaw = extractField(DOMAINS000_CREATED_PATTERN, false, whoisText);
      updatedRaw = extractField(DOMAINS000_UPDATED_PATTERN, false, whoisText);
      expiresRaw = extractField(DOMAINS000_EXPIRES_PATTERN, false, whoisText);

      createdDate = parseDate(DOMAINS000_DATE_FORMAT, createdRaw.trim());
      updatedDate = parseDate(DOMAINS000_DATE_FORMAT, updatedRaw.trim());
      expiresDate = parseDate(DOMAINS000_DATE_FORMAT, expiresRaw.trim());

      Vector v_id = extractGroup(DOMAINS000_CONTACT_PATTERN, 0, whoisText);
      Vector v_email = extractGroup(DOMAINS000_REGISTRANT_EMAIL_PATTERN, 0, whoisText);
      contacts = joinValues(v_id, v_email, "," , false );

   }

   /**
    * Dates come from labels and are parsed as yyyy-MM-dd. Names and addresses are both anchored on
    * "Contact:".
    */
   public void parseAaaq() {
      createdRaw = extractField(AAAQ_CREATED_PATTERN, false, whoisText);
      updatedRaw = extractField(AAAQ_UPDATED_PATTERN, false, whoisText);
      expiresRaw = extractField(AAAQ_EXPIRES_PATTERN, false, whoisText);

      createdDate = parseDate(AAAQ_DATE_FORMAT, createdRaw.trim());
      updatedDate = parseDate(AAAQ_DATE_FORMAT, updatedRaw.trim());
      expiresDate = parseDate(AAAQ_DATE_FORMAT, expiresRaw.trim());

      Vector v_id = extractGroup(AAAQ_CONTACT_PATTERN, 0, whoisText);
      Vector v_email = extractGroup(AAAQ_EMAIL_PATTERN, 0, whoisText);
      contacts = joinValues(v_id, v_email, " " , true );
   }

   /**
    * The updated value repeats the created one because the labels are identical. Only contact
    * headings with a role word are read.
    */
   public void parseBizcn() {
      createdRaw = extractField(BIZCN_CREATED_PATTERN, false, whoisText);
      updatedRaw = extractField(BIZCN_CREATED_PATTERN_ALT, false, whoisText);
      expiresRaw = extractField(BIZCN_EXPIRES_PATTERN, false, whoisText);

      createdDate = parseDate(BIZCN_DATE_FORMAT, createdRaw.trim());
      updatedDate = parseDate(BIZCN_DATE_FORMAT, updatedRaw.trim());
      expiresDate = parseDate(BIZCN_DATE_FORMAT, expiresRaw.trim());

      Vector v_id = extractGroup(BIZCN_CONTACT_PATTERN, 0, whoisText);
      Vector v_email = extractGroup(BIZCN_EMAIL_PATTERN, 0, whoisText);
      contacts = joinValues(v_id, v_email, " " , true );
   }

   /**
    * Dates come from groups that end before the next label. Names and addresses are the rest of
    * each "Name:" and "Email:" line.
    */
   public void parseCorenic() {
      createdRaw = extractField(CORENIC_CREATED_PATTERN, true, whoisText);
      updatedRaw = extractField(CORENIC_MODIFIED_PATTERN, true, whoisText);
      expiresRaw = extractField(CORENIC_EXPIRES_PATTERN, true, whoisText);

      createdDate = parseDate(CORENIC_DATE_FORMAT, createdRaw.trim());
      updatedDate = parseDate(CORENIC_DATE_FORMAT, updatedRaw.trim());
      expiresDate = parseDate(CORENIC_DATE_FORMAT, expiresRaw.trim());

      Vector v_id = extractGroup(CORENIC_NAME_PATTERN, 0, whoisText);
      Vector v_email = extractGroup(CORENIC_EMAIL_PATTERN, 0, whoisText);
      contacts = joinValues(v_id, v_email, " " , true );
   }

   /**
    * Updated comes from a regex group (flag true), while created and expiry come from labels. All
    * three use the month-first format.
    */
   public void parseDirectnic() {
      createdRaw = extractField(DIRECTNIC_CREATED_PATTERN, false, whoisText);
      updatedRaw = extractField(DIRECTNIC_UPDATED_PATTERN, true, whoisText);
      expiresRaw = extractField(DIRECTNIC_EXPIRES_PATTERN, false, whoisText);

      createdDate = parseDate(DIRECTNIC_DATE_FORMAT, createdRaw.trim());
      updatedDate = parseDate(DIRECTNIC_DATE_FORMAT, updatedRaw.trim());
      expiresDate = parseDate(DIRECTNIC_DATE_FORMAT, expiresRaw.trim());

      Vector v_id = extractGroup(DIRECTNIC_CONTACT_PATTERN, 0, whoisText);
      Vector v_email = extractGroup(DIRECTNIC_EMAIL_PATTERN, 0, whoisText);
      contacts = joinValues(v_id, v_email, "," , false );
   }

   /**
    * All dates come from regex groups, and updated repeats created. Each contact name spans two
    * lines, and the newline separator is passed to joinValues.
    */
   public void parseDomainSite() {
      createdRaw = extractField(DOMAINSITE_CREATED_PATTERN, true, whoisText);
      updatedRaw = extractField(DOMAINSITE_CREATED_PATTERN_ALT, true, whoisText);
      expiresRaw = extractField(DOMAINSITE_EXPIRES_PATTERN, true, whoisText);

      createdDate = parseDate(DOMAINSITE_DATE_FORMAT, createdRaw.trim());
      updatedDate = parseDate(DOMAINSITE_DATE_FORMAT, updatedRaw.trim());
      expiresDate = parseDate(DOMAINSITE_DATE_FORMAT, expiresRaw.trim());

      Vector v_id = extractGroup(DOMAINSITE_CONTACT_PATTERN, 0, whoisText);
      Vector v_email = extractGroup(DOMAINSITE_EMAIL_PATTERN, 0, whoisText);
      contacts = joinValues(v_id, v_email, "\n" , true );
   }

   /**
    * Label dates with dd-MMM-yyyy. The addresses come from a greedy regex after "Contact:", and
    * the comma separator is used with flag false.
    */
   public void parseDotRegistrar() {
      createdRaw = extractField(DOTREGISTRAR_CREATED_PATTERN, false, whoisText);
      updatedRaw = extractField(DOTREGISTRAR_UPDATED_PATTERN, false, whoisText);
      expiresRaw = extractField(DOTREGISTRAR_EXPIRES_PATTERN, false, whoisText);

      createdDate = parseDate(DOTREGISTRAR_DATE_FORMAT, createdRaw.trim());
      updatedDate = parseDate(DOTREGISTRAR_DATE_FORMAT, updatedRaw.trim());
      expiresDate = parseDate(DOTREGISTRAR_DATE_FORMAT, expiresRaw.trim());

      Vector v_id = extractGroup(DOTREGISTRAR_CONTACT_PATTERN, 0, whoisText);
      Vector v_email = extractGroup(DOTREGISTRAR_EMAIL_PATTERN, 0, whoisText);
      contacts = joinValues(v_id, v_email, "," , false );
   }

   /**
    * The updated value repeats created because the labels are identical. Names come from the line
    * below each "Contact:" header, up to the parenthesised address.
    */
   public void parseEstDomains() {
      createdRaw = extractField(ESTDOMAINS_CREATED_PATTERN, false, whoisText);
      updatedRaw = extractField(ESTDOMAINS_CREATED_PATTERN_ALT, false, whoisText);
      expiresRaw = extractField(ESTDOMAINS_EXPIRES_PATTERN, false, whoisText);

      createdDate = parseDate(ESTDOMAINS_DATE_FORMAT, createdRaw.trim());
      updatedDate = parseDate(ESTDOMAINS_DATE_FORMAT, updatedRaw.trim());
      expiresDate = parseDate(ESTDOMAINS_DATE_FORMAT, expiresRaw.trim());

      Vector v_id = extractGroup(ESTDOMAINS_CONTACT_PATTERN, 0, whoisText);
      Vector v_email = extractGroup(ESTDOMAINS_EMAIL_PATTERN, 0, whoisText);
      contacts = joinValues(v_id, v_email, " " , true );
   }

   /**
    * Label dates with dd-MMM-yyyy. Contacts are joined with the comma separator and flag false.
    */
   public void parseIn2net() {
      createdRaw = extractField(IN2NET_CREATED_PATTERN, false, whoisText);
      updatedRaw = extractField(IN2NET_UPDATED_PATTERN, false, whoisText);
      expiresRaw = extractField(IN2NET_EXPIRES_PATTERN, false, whoisText);

      createdDate = parseDate(IN2NET_DATE_FORMAT, createdRaw.trim());
      updatedDate = parseDate(IN2NET_DATE_FORMAT, updatedRaw.trim());
      expiresDate = parseDate(IN2NET_DATE_FORMAT, expiresRaw.trim());

      Vector v_id = extractGroup(IN2NET_CONTACT_PATTERN, 0, whoisText);
      Vector v_email = extractGroup(IN2NET_EMAIL_PATTERN, 0, whoisText);
      contacts = joinValues(v_id, v_email, "," , false );
   }

   /**
    * Uses the same pattern and format text as parsePublicDomainRegistry, so both registrars are
    * read identically, with updated repeating created.
    */
   public void parseIsRegistrar() {
      createdRaw = extractField(ISREGISTRAR_CREATED_PATTERN, false, whoisText);
      updatedRaw = extractField(ISREGISTRAR_CREATED_PATTERN_ALT, false, whoisText);
      expiresRaw = extractField(ISREGISTRAR_EXPIRES_PATTERN, false, whoisText);

      createdDate = parseDate(ISREGISTRAR_DATE_FORMAT, createdRaw.trim());
      updatedDate = parseDate(ISREGISTRAR_DATE_FORMAT, updatedRaw.trim());
      expiresDate = parseDate(ISREGISTRAR_DATE_FORMAT, expiresRaw.trim());

      Vector v_id = extractGroup(ISREGISTRAR_CONTACT_PATTERN, 0, whoisText);
      Vector v_email = extractGroup(ISREGISTRAR_EMAIL_PATTERN, 0, whoisText);
      contacts = joinValues(v_id, v_email, " " , true );
   }

   /**
    * Dates rely entirely on parseDateDefault. Names are the text after each role word up to its
    * address.
    */
   public void parseItsYourDomain() {
      createdRaw = extractField(ITSYOURDOMAIN_CREATED_PATTERN, false, whoisText);
      updatedRaw = extractField(ITSYOURDOMAIN_UPDATED_PATTERN, false, whoisText);
      expiresRaw = extractField(ITSYOURDOMAIN_EXPIRES_PATTERN, false, whoisText);

      createdDate = parseDateDefault(createdRaw.trim());
      updatedDate = parseDateDefault(updatedRaw.trim());
      expiresDate = parseDateDefault(expiresRaw.trim());

      Vector v_id = extractGroup(ITSYOURDOMAIN_CONTACT_PATTERN, 0, whoisText);
      Vector v_email = extractGroup(ITSYOURDOMAIN_EMAIL_PATTERN, 0, whoisText);
      contacts = joinValues(v_id, v_email, " " , true );
   }

   /**
    * Dates are regex groups handed to parseDateDefault after trimming. Names come from the line
    * below each "Contact:" header, up to the bracket.
    */
   public void parseOmnis() {
      createdRaw = extractField(OMNIS_CREATED_PATTERN, true, whoisText);
      updatedRaw = extractField(OMNIS_UPDATED_PATTERN, true, whoisText);
      expiresRaw = extractField(OMNIS_EXPIRES_PATTERN, true, whoisText);

      createdDate = parseDateDefault(createdRaw.trim());
      updatedDate = parseDateDefault(updatedRaw.trim());
      expiresDate = parseDateDefault(expiresRaw.trim());

      Vector v_id = extractGroup(OMNIS_CONTACT_PATTERN, 0, whoisText);
      Vector v_email = extractGroup(OMNIS_EMAIL_PATTERN, 0, whoisText);
      contacts = joinValues(v_id, v_email, "," , false );
   }

   /**
    * Created and expiry use the "Record created on" and "Record expired on" labels with the slash
    * format. Updated comes from a regex group parsed with the dash format.
    */
   public void parseOnlinenic() {
      createdRaw = extractField(ONLINENIC_CREATED_PATTERN, false, whoisText);
      updatedRaw = extractField(ONLINENIC_UPDATED_PATTERN, true, whoisText);
      expiresRaw = extractField(ONLINENIC_EXPIRED_PATTERN, false, whoisText);

      createdDate = parseDate(ONLINENIC_DATE_FORMAT_ALT, createdRaw.trim());
      updatedDate = parseDate(ONLINENIC_DATE_FORMAT, updatedRaw.trim());
      expiresDate = parseDate(ONLINENIC_DATE_FORMAT_ALT, expiresRaw.trim());

      Vector v_id = extractGroup(ONLINENIC_CONTACT_PATTERN, 0, whoisText);
      Vector v_email = extractGroup(ONLINENIC_EMAIL_PATTERN, 0, whoisText);
      contacts = joinValues(v_id, v_email, " " , true );
   }

   /**
    * Reads the same way as parseIsRegistrar, with updated repeating created.
    */
   public void parsePublicDomainRegistry() {
      createdRaw = extractField(PUBLICDOMAINREGISTRY_CREATED_PATTERN, false, whoisText);
      updatedRaw = extractField(PUBLICDOMAINREGISTRY_CREATED_PATTERN_ALT, false, whoisText);
      expiresRaw = extractField(PUBLICDOMAINREGISTRY_EXPIRES_PATTERN, false, whoisText);

      createdDate = parseDate(PUBLICDOMAINREGISTRY_DATE_FORMAT, createdRaw.trim());
      updatedDate = parseDate(PUBLICDOMAINREGISTRY_DATE_FORMAT, updatedRaw.trim());
      expiresDate = parseDate(PUBLICDOMAINREGISTRY_DATE_FORMAT, expiresRaw.trim());

      Vector v_id = extractGroup(PUBLICDOMAINREGISTRY_CONTACT_PATTERN, 0, whoisText);
      Vector v_email = extractGroup(PUBLICDOMAINREGISTRY_EMAIL_PATTERN, 0, whoisText);
      contacts = joinValues(v_id, v_email, " " , true );
   }

   /**
    * Instead of a separator string, joinValues receives the four last-name keys for owner, admin,
    * tech and billing. First names come from fname keys and addresses from email keys.
    */
   public void parseRrpproxy() {
      createdRaw = extractField(RRPPROXY_CREATED_LABEL, false, whoisText);
      updatedRaw = extractField(RRPPROXY_UPDATED_LABEL, false, whoisText);
      expiresRaw = extractField(RRPPROXY_EXPIRES_LABEL, false, whoisText);

      createdDate = parseDate(RRPPROXY_DATE_FORMAT, createdRaw.trim());
      updatedDate = parseDate(RRPPROXY_DATE_FORMAT, updatedRaw.trim());
      expiresDate = parseDate(RRPPROXY_DATE_FORMAT, expiresRaw.trim());

      Vector v_id = extractGroup(RRPPROXY_FNAME_PATTERN, 0, whoisText);
      Vector v_email = extractGroup(RRPPROXY_EMAIL_PATTERN, 0, whoisText);
      contacts = joinValues(v_id, v_email, new String[] {"owner-lname:", "admin-lname:", "tech-lname:", "billing-lname:"}, true );
   }

   /**
    * Passes joinValues the four last-name keys for registrant, admin-c, tech-c and bill-c. First
    * names come from firstname keys.
    */
   public void parseSchlund() {
      createdRaw = extractField(SCHLUND_CREATED_LABEL, false, whoisText);
      updatedRaw = extractField(SCHLUND_UPDATED_LABEL, false, whoisText);
      expiresRaw = extractField(SCHLUND_EXPIRES_LABEL, false, whoisText);

      createdDate = parseDate(SCHLUND_DATE_FORMAT, createdRaw.trim());
      updatedDate = parseDate(SCHLUND_DATE_FORMAT, updatedRaw.trim());
      expiresDate = parseDate(SCHLUND_DATE_FORMAT, expiresRaw.trim());

      Vector v_id = extractGroup(SCHLUND_FIRSTNAME_PATTERN, 0, whoisText);
      Vector v_email = extractGroup(SCHLUND_EMAIL_PATTERN, 0, whoisText);
      contacts = joinValues(v_id, v_email, new String[] {"registrant-lastname:", "admin-c-lastname:", "tech-c-lastname:", "bill-c-lastname:"}, true );
   }

   /**
    * Passes the same last-name key array as parseSchlund to joinValues. Expiry is parsed with the
    * day/month/year format and the other two dates with the date-time format.
    */
   public void parseNominalia() {
      createdRaw = extractField(NOMINALIA_CREATED_PATTERN, false, whoisText);
      updatedRaw = extractField(NOMINALIA_CREATED_PATTERN_ALT, false, whoisText);
      expiresRaw = extractField(NOMINALIA_EXPIRES_PATTERN, false, whoisText);

      createdDate = parseDate(NOMINALIA_DATE_FORMAT, createdRaw.trim());
      updatedDate = parseDate(NOMINALIA_DATE_FORMAT, updatedRaw.trim());
      expiresDate = parseDate(NOMINALIA_DATE_FORMAT_ALT, expiresRaw.trim());

      Vector v_id = extractGroup(NOMINALIA_CONTACT_PATTERN, 0, whoisText);
      Vector v_email = extractGroup(NOMINALIA_EMAIL_PATTERN, 0, whoisText);
      contacts = joinValues(v_id, v_email, new String[] {"registrant-lastname:", "admin-c-lastname:", "tech-c-lastname:", "bill-c-lastname:"}, true );
   }

   /**
    * Dates, names and addresses all come from the dot-padded labels, and every date uses the
    * date-time format.
    */
   public void parseActive24() {
      createdRaw = extractField(ACTIVE24_CREATED_LABEL, false, whoisText);
      updatedRaw = extractField(ACTIVE24_AMENDED_LABEL, false, whoisText);
      expiresRaw = extractField(ACTIVE24_EXPIRES_LABEL, false, whoisText);

      createdDate = parseDate(ACTIVE24_DATE_FORMAT, createdRaw.trim());
      updatedDate = parseDate(ACTIVE24_DATE_FORMAT, updatedRaw.trim());
      expiresDate = parseDate(ACTIVE24_DATE_FORMAT, expiresRaw.trim());

      Vector v_id = extractGroup(ACTIVE24_NAME_LABEL, 1, whoisText);
      Vector v_email = extractGroup(ACTIVE24_EMAIL_LABEL, 1, whoisText);
      contacts = joinValues(v_id, v_email, " ", true );
   }


   /**
    * Runs one lookup on a fixed domain and prints the server, the raw created and updated text and
    * each contact; args is not read.
    */
   public static void printWhoisDemo(String [] args)
   {
      String domainName = "google.com";
      DomainWhoisParser generalParser = new DomainWhoisParser();
      generalParser.lookup(domainName);

      // Contacts stay null when the InterNIC query returns null or when a parse fails before
      // assigning them, hence the check below.
      Vector contacts = generalParser.getContacts();
      System.out.println(generalParser.getWhoisServer());
      System.out.println(generalParser.getCreatedRaw());
      System.out.println(generalParser.getUpdatedRaw());
      if (contacts != null)
      {
         for (int i = 0; i < contacts.size(); i++)
         {
            // Each contact element is cast to String[], so this loop expects joinValues to store
            // string arrays.
            String[] contact = (String [])contacts.get(i);
            for (int j = 0; j < contact.length; j++)
            {
               System.out.print(contact[j] + " ");
            }
            System.out.println();
         }
      }
   }
}
