/*
 * Looks up the creation, update and expiry dates and the contact names and emails of a .com, .net
 * or .edu domain from WHOIS text. Parse cuts the host down to its last two labels, asks the server
 * in kWhoisInfo-style constant kWhoisInternic which registrar server holds the record, fetches
 * that record into mWhoisInfo, and then calls the one ParseWhois method whose registrar host
 * matches. Each of those methods reads only mWhoisInfo, using its own block of pattern constants,
 * and writes the shared result fields: three date strings, three converted dates and the contacts
 * Vector. The ParseWhois methods therefore depend on Parse having stored the text first. Any
 * exception they throw is caught and logged by Parse.
 */
package com.evdevel.linkmanager.searchengine;

import java.util.Vector;

/**
 * Results live in instance fields that each Parse call overwrites, so read them through the
 * getters before calling Parse again on the same object.
 */
public class WhoisCOM_NET_EDU extends AbstractWhois
{
    // 1
    // whois.enom.com

    private static final String kRegistrarEnom = "whois.enom.com";
    /**
     * Group 1 lazily takes what follows the colon and its spaces, up to the next run of non-space
     * characters ending in a colon, which is the following label. Because this pattern has a
     * group, ParseWhoisEnom passes it with the flag set to true.
     */
    private static final String kRegDateEnom = "Creation date[:]\\s*(.*?)\\S+[:]";
    private static final String kExpirationEnom = "Expiration date[:]\\s*(.*?)\\S+[:]";
    /**
     * Day, three-letter month and four-digit year, separated by spaces. It serves both stored
     * dates, because ParseWhoisEnom copies the creation date into the update date.
     */
    private static final String kDateFormatEnom = "dd MMM yyyy";
    /**
     * Needs a 'Domain name:' label before the 'Contact:' label. Group 1 is the lazy text after
     * that Contact: up to the whitespace in front of the first token that leads to an '@'.
     */
    private static final String kNameEnom = "Domain name[:].*Contact[:]\\s*(.*?)\\s+\\S+@";
    /**
     * Group 1 is a token containing '@' with at least one whitespace character on each side, so an
     * address that ends the text with no trailing whitespace is not captured.
     */
    private static final String kEmailEnom = "(?:.[^[:]])\\s+(\\S+@\\S+)\\s+";


    // 2
    // whois.gkg.net

    private static final String kRegistrarGkg = "whois.gkg.net";
    /**
     * A plain label with no capture group, so ParseWhoisGkg passes it with the flag false. The
     * dotted leader is part of the label text.
     */
    private static final String kRegDateGkg = "Created on..............:";
    private static final String kUpdateGkg = "Record last updated on..:";
    private static final String kExpirationGkg = "Expires on..............:";
    private static final String kDateFormatGkg = "dd-MMM-yyyy";
    /**
     * Skips the first line after 'Contact:' and captures the second. Both quantifiers are lazy, so
     * each part stops at the first newline it can. Emails for this registrar are taken separately,
     * through the bare '@' in mode 2.
     */
    private static final String kNameGkg = "Contact[:]\n(?:.*?[^\n])\n(.*?)\n";


    // 3
    // whois.moniker.com

    private static final String kRegistrarMoniker = "whois.moniker.com";
    /**
     * The lazy group is followed by a required \s+, so group 1 is the first run of non-space
     * characters after the colon. That fits a date with no inner spaces, such as the yyyy-MM-dd
     * shape in kDateFormatMoniker.
     */
    private static final String kRegDateMoniker = "Record created on[:]\\s*(.*?)\\s+";
    private static final String kUpdateMoniker = "Database last updated on[:]\\s*(.*?)\\s+";
    private static final String kExpirationMoniker = "Domain Expires on[:]\\s*(.*?)\\s+";
    private static final String kDateFormatMoniker = "yyyy-MM-dd";
    /**
     * Matches a 'Contact' label with a bracketed token before its colon. The name runs lazily up
     * to the optional whitespace before the token that reaches an '@'.
     */
    private static final String kNameMoniker = "Contact\\s+\\[\\S+\\][:]\\s*(.*?)\\s*\\S+@";


    // 4
    // whois.registrar.aol.com

    private static final String kRegistrarRegAol = "whois.registrar.aol.com";
    private static final String kRegDateRegAol = "Creation Date:";
    private static final String kUpdateDateRegAol = "Updated Date:";
    private static final String kExpirationRegAol = "Expiration Date:";
    private static final String kDateFormatAol = "dd-MMM-yyyy";
    /**
     * The \s* can cross a line break, so if the colon ends its line, group 1 is the next line,
     * without its leading whitespace.
     */
    private static final String kNameRegAol = "Contact[:]\\s*(.*?)\n";
    /**
     * Takes the first whitespace-free run after 'Email:'. The run needs whitespace after it to be
     * captured.
     */
    private static final String kEmailRegAol = "Email[:]\\s*(.*?)\\s+";


    // 5
    // whois.pairnic.com

    private static final String kRegistrarPairnic = "whois.pairnic.com";
    private static final String kRegDatePairnic = "Created:";
    private static final String kUpdateDatePairnic = "Modified:";
    private static final String kExpirationPairnic = "Expires:";
    private static final String kNamePairnic = "Contact[:]\\s*(.*?)\n";
    /**
     * The greedy '.*' after 'Contact:' pushes the match to the last whitespace-bounded '@' token
     * that '.*' can reach, rather than the first.
     */
    private static final String kEmailPairnic = "Contact[:].*\\s+(\\S*@\\S*)\\s+";


    // 6
    // whois.opensrs.net

    private static final String kRegistrarOpenSrsNet = "whois.opensrs.net";
    private static final String kRegDateOpenSrsNet = "Record created on";
    private static final String kUpdateDateOpenSrsNet = "Record last updated on";
    private static final String kExpirationOpenSrsNet = "Record expires on";
    private static final String kDateFormatOpenSrsNet = "dd-MMM-yyyy";
    /**
     * Same shape as the GoDaddy, Dotster, Directnic, Dotregistrar and In2net name patterns. In
     * text like 'Contact:' then a newline and 'Doe, Jane   x@y', the \s* eats the newline and
     * group 1 stops before the spaces ahead of 'x@', giving 'Doe, Jane'.
     */
    private static final String kNameOpenSrs = "Contact[:]\\s*(.*?)\\s*\\S+@";


    // 7
    // whois.networksolutions.com

    private static final String kRegistrarNetworksolutions = "whois.networksolutions.com";
    private static final String kRegDateNetworksolutions = "Record created on";
    /**
     * Unlike its neighbouring labels, this one carries a group, which is why
     * ParseWhoisNetworksolutions passes true only for the update date. Group 1 is the first
     * non-space run after the label.
     */
    private static final String kUpdateDateNetworksolutions = "Database last updated on\\s*(.*?)\\s+";
    private static final String kExpirationNetworksolutions = "Record expires on";
    private static final String kDateFormatNetworksolutions = "dd-MMM-yyyy";
    private static final String kNameNetworkSolutions = "Contact[:]\\s*(.*?)\\s*\\S+@";


    // 8
    // whois.netnames.com

    private static final String kRegistrarNetnames = "whois.netnames.com";
    private static final String kRegDateNetnames = "Created on:";
    /**
     * The same label as the creation date, so the update date taken for this registrar is the
     * creation value.
     */
    private static final String kUpdateDateNetnames = "Created on:";
    private static final String kExpirationNetnames = "Expires on:";
    private static final String kDateFormatNetNames = "yyyy-MM-dd";
    /**
     * Lowercase 'contact:' followed by the rest of that line. As in kNameRegAol, a colon at the
     * end of a line makes \s* move the capture to the next line.
     */
    private static final String kNameNetNames = "contact[:]\\s*(.*?)\n";


    // 9
    // whois.names4ever.com

    private static final String kRegistrarNames4EverCom = "whois.names4ever.com";
    /**
     * Each of these three patterns ends in a lazy group and \s+, so each captures the first
     * non-space run after its label.
     */
    private static final String kRegDateNames4EverCom = "Record created on\\s*(.*?)\\s+";
    private static final String kUpdateDateNames4EverCom = "Record last updated on\\s*(.*?)\\s+";
    private static final String kExpirationNames4EverCom = "Record expires on\\s*(.*?)\\s+";
    private static final String kDateFormatNames4EverCom = "yyyy-MM-dd";
    /**
     * The name is everything after 'Contact:' up to the whitespace before the first '('.
     */
    private static final String kNameNames4Ever = "Contact[:]\\s*(.*?)\\s*\\(";


    // 10
    // whois.melbourneit.com

    private static final String kRegistrarMelbourneit = "whois.melbourneit.com";
    /**
     * Labels with dot leaders of different lengths, matched as given. The update date is read from
     * the 'Registration Date' label.
     */
    private static final String kRegDateMelbourneit = "Creation Date........";
    private static final String kUpdateDateMelbourneit = "Registration Date....";
    private static final String kExpirationMelbourneit = "Expiry Date..........";
    private static final String kDateFormatMelbourneit = "yyyy-MM-dd";
    /**
     * Takes the rest of the line after an 'Admin' or 'Tech' 'Name' label. The \s+ after the dots
     * means a label with nothing but a newline after it moves the capture to the next line.
     */
    private static final String kNameMelbourneit = "(?:Admin|Tech)\\s+Name[.]*\\s+(.*?)\n";


    // 11
    // whois.markmonitor.com

    private static final String kRegistrarMarkmonitorCom = "whois.markmonitor.com";
    /**
     * There is no \s* after the colon, so leading spaces stay in group 1 until the parser trims
     * them. The capture stops at the first literal period, so a value that itself contains a
     * period is cut short.
     */
    private static final String kRegDateMarkmonitorCom = "Created on[.]+[:](.*?)[.]";
    /**
     * Exactly two dots before the colon, unlike the one-or-more dots of the creation and expiry
     * patterns.
     */
    private static final String kUpdateDateMarkmonitorCom = "Record last updated on[.][.][:]\\s*(.*?)[.]";
    private static final String kExpirationMarkmonitorCom = "Expires on[.]+[:](.*?)[.]";
    private static final String kDateFormatMarkmonitorCom = "yyyy-MM-dd";
    /**
     * The name stops at the whitespace before '(NIC-'.
     */
    private static final String kNameMarkmonitorCom = "Contact[:]\\s*(.*?)\\s*\\(NIC-";
    private static final String kEmailMarkmonitorCom = "\\s+(\\S+@\\S+)\\s+";


    // 12
    // whois.joker.com

    private static final String kRegistrarJoker = "whois.joker.com";
    private static final String kRegDateJoker = "created[:]\\s*(.*?)\\s+";
    private static final String kUpdateDateJoker = "modified[:]\\s*(.*?)\\s+";
    private static final String kExpirationJoker = "expires[:]\\s*(.*?)\\s+";
    private static final String kDateFormatJoker = "yyyy-MM-dd";
    /**
     * The name is the rest of the line after 'owner:' or 'person:'. With no \s*, leading spaces
     * stay in the captured name.
     */
    private static final String kNameJoker = "(?:owner[:]|person[:])(.*?)\n";
    /**
     * A plain label, which ParseWhoisJoker passes with mode 1 instead of the mode 0 used for
     * grouped patterns.
     */
    private static final String kEmailJoker = "email:";


    // 13
    // whois.godaddy.com

    private static final String kRegistrarGoDaddyCom = "whois.godaddy.com";
    private static final String kRegDateGoDaddyCom = "Created on:";
    private static final String kUpdateDateGoDaddyCom = "Last Updated on:";
    private static final String kExpirationGoDaddyCom = "Expires on:";
    /**
     * A two-digit year. GoDaddy, Dotster and 000domains use this pattern; the other registrars
     * here use four digits.
     */
    private static final String kDateFormatGoDaddyCom = "dd-MMM-yy";
    private static final String kNameGoDaddy = "Contact[:]\\s*(.*?)\\s*\\S+@";


    // 14
    // whois.educause.net

    private static final String kRegistrarEduCauseNet = "whois.educause.net";
    private static final String kRegDateEduCauseNet = "Domain record activated:";
    private static final String kUpdateDateEduCauseNet = "Domain record last updated:";
    private static final String kExpirationEduCauseNet = "Domain expires:";
    private static final String kDateFormatEduCauseNet = "dd-MMM-yyyy";
    /**
     * The same 'Contact:' rest-of-line shape as for AOL and Pairnic. Emails come from the bare '@'
     * in mode 2.
     */
    private static final String kNameEduCauseNet = "Contact[:]\\s*(.*?)\n";


    // 15
    // whois.ebrandsecure.com

    private static final String kRegistrarEbrandsecure = "whois.ebrandsecure.com";
    private static final String kRegDateEbrandsecure = "Created[:]\\s*(.*?)\\s+";
    private static final String kUpdateDateEbrandsecure = "Updated[:]\\s*(.*?)\\s+";
    private static final String kExpirationEbrandsecure = "Expires[:]\\s*(.*?)\\s+";
    /**
     * Month first, then day and a four-digit year, separated by slashes.
     */
    private static final String kDateFormatEbrandsecure = "MM/dd/yyyy";
    /**
     * The only contact source for this registrar. No name pattern exists, so the parser passes an
     * empty name Vector.
     */
    private static final String kEmailAddressEbrandsecure = "E-Mail:";


    // 16
    // whois.dotster.com

    private static final String kRegistrarDotster = "whois.dotster.com";
    private static final String kRegDateDotster = "Created on:";
    private static final String kUpdateDateDotster = "Last Updated on:";
    private static final String kExpirationDotster = "Expires on:";
    private static final String kDateFormatDotster = "dd-MMM-yy";
    /**
     * Same shape as kNameOpenSrs, but ParseWhoisDotster pairs it with a ',' separator and true,
     * not ',' and false.
     */
    private static final String kNameDoster = "Contact[:]\\s*(.*?)\\s*\\S+@";
    private static final String kEmailAddressDotster = "\\s+(\\S+@\\S+)\\s+";


    // 17
    // whois.doregi.com

    private static final String kRegistrarDoregi = "whois.doregi.com";
    private static final String kRegDateDoregi = "Record created on.......:";
    private static final String kUpdateDateDoregi = "Record last updated on..:";
    private static final String kExpirationDoregi = "Record expires on.......:";
    /**
     * Abbreviated month, day, a comma, then a four-digit year.
     */
    private static final String kDateFormatDoregi = "MMM dd, yyyy";
    /**
     * Lacks the \s* that the similar patterns place before \S+@, so any whitespace in front of the
     * address token stays at the end of group 1.
     */
    private static final String kNameDoregi = "Contact[:]\\s*(.*?)\\S+@";


    // 18
    // whois.aitdomains.com

    private static final String kRegistrarAitdomains = "whois.aitdomains.com";
    private static final String kRegDateAitdomains = "Record Created on........";
    private static final String kUpdateDateAitdomains = "Record last updated on...";
    private static final String kExpirationAitdomains = "Expire on................";
    /**
     * A date with a time part. Every value fed to ParseDate for this registrar uses this single
     * pattern.
     */
    private static final String kDateFormatAitdomains = "yyyy-MM-dd hh:mm:ss";
    /**
     * A plain label passed in mode 1, as is kEmailAddressAitdomains.
     */
    private static final String kNameAitdomains = "Name:";
    private static final String kEmailAddressAitdomains = "Email Address:";


    // 19
    // whois.register.com

    private static final String kRegistrarRegisterCom = "whois.register.com";
    private static final String kRegDateRegisterCom = "Created on..............:";
    /**
     * Identical to the creation label, so the update date equals the creation value.
     */
    private static final String kUpdateDateRegisterCom = "Created on..............:";
    private static final String kExpirationRegisterCom = "Expires on..............:";
    /**
     * Tried first for each date. kDateFormatRegisterCom2, which adds a day-of-week name, is used
     * only when this one gives null.
     */
    private static final String kDateFormatRegisterCom1 = "dd MMM yyyy hh:mm:ss";
    private static final String kDateFormatRegisterCom2 = "E, MMM dd, yyyy";
    /**
     * After 'Contact:' and optional spaces, skips the rest of that line and captures the next one.
     * Both steps are lazy, so each ends at its first newline.
     */
    private static final String kNameRegisterCom = "Contact[:]\\s*(?:.*?[^\n])\n(.*?)\n";
    /**
     * From a lowercase 'contact:', skips lazily to the first following 'Email:' and takes the
     * first non-space run after it.
     */
    private static final String kEmailRegisterCom = "contact[:](?:.*?)Email[:]\\s*(.*?)\\s+";


    // 20
    //whois.registerfly.com

    private static final String kRegistrarRegisterFly = "whois.registerfly.com";
    private static final String kRegDateRegisterFly = "Record created on";
    private static final String kUpdateDateRegisterFly = "Record last updated on";
    private static final String kExpirationORegisterFly = "Record expires on";
    /**
     * The name is everything between 'Contact:' and the first comma after it, with no trimming of
     * spaces in the pattern.
     */
    private static final String kNameRegisterFly = "Contact[:](.*?),";
    private static final String kEmailAddressRegisterFly = "\\s+(\\S+@\\S+)\\s+";
    private static final String kDateFormatRegisterFly = "dd-MMM-yyyy";


    // 21
    //whois.domaindiscover.com

    private static final String kRegistrarDomainDiscover = "whois.domaindiscover.com";
    private static final String kRegDateDomainDiscover = "Domain created on";
    private static final String kUpdateDomainDiscover = "Last updated on";
    private static final String kExpirationDomainDiscover = "Domain expires on";
    /**
     * The rest of the line after 'Contact:'. With no \s*, the captured text keeps its leading
     * spaces.
     */
    private static final String kNameDomainDiscover = "Contact[:](.*?)\n";
    private static final String kEmailAddressDomainDiscover = "\\s+(\\S+@\\S+)\\s+";
    private static final String kDateFormatDomainDiscover = "dd-MMM-yyyy";


    // 22
    //whois.000domains.com

    private static final String kRegistrar000domains = "whois.000domains.com";
    private static final String kRegDate000domains = "Created on:";
    private static final String kUpdate000domains = "Last Updated on:";
    private static final String kExpiration000domains = "Expires on:";
    /**
     * Like kNameOpenSrs, but it needs whitespace before the address token and has no \s* after the
     * colon.
     */
    private static final String kName000domains = "Contact[:](.*?)\\s+\\S+@";
    /**
     * Anchored at 'Registrant:'. The greedy '.*' makes this take the last address token it can
     * reach after that label.
     */
    private static final String kEmailAddress000domains =  "Registrant[:].*\\s+(\\S+@\\S+)\\s+";
    private static final String kDateFormat000domains = "dd-MMM-yy";


    // 23
    // whois.aaaq.com

    private static final String kRegistrarAaaq = "whois.aaaq.com";
    private static final String kRegDateAaaq = "Creation Date:";
    private static final String kUpdateAaaq = "Updated Date:";
    private static final String kExpirationAaaq = "Expiration Date:";
    private static final String kNameAaaq = "Contact[:](.*?)\\s+\\S+@";
    /**
     * The greedy '.*' after 'Contact:' takes the last reachable whitespace-bounded '@' token, not
     * the first.
     */
    private static final String kEmailAddressAaaq = "Contact[:].*\\s+(\\S+@\\S+)\\s+";
    private static final String kDateFormatAaaq = "yyyy-MM-dd";


    // 24
    // whois.bizcn.com

    private static final String kRegistrarBizcn = "whois.bizcn.com";
    private static final String kRegDateBizcn = "Created:";
    /**
     * The same label as the creation date, so the update date repeats the creation value.
     */
    private static final String kUpdateBizcn = "Created:";
    private static final String kExpirationBizcn = "Expires:";
    /**
     * One alternation covers the administrative, technical and billing blocks. Each match yields
     * the text between that label and the token leading to '@'.
     */
    private static final String kNameBizcn = "(?:Administrative|Technical|Billing) Contact[:](.*?)\\s+\\S+@";
    private static final String kEmailAddressBizcn = "(?:Administrative|Technical|Billing) Contact[:].*\\s+(\\S+@\\S+)\\s+";
    private static final String kDateFormatBizcn = "yyyy-MM-dd";


    // 25
    // whois.corenic.net

    private static final String kRegistrarCorenic = "whois.corenic.net";
    /**
     * Like the Enom date pattern, but with \s* before the next colon-ended token, so trailing
     * spaces are left out of group 1.
     */
    private static final String kRegDateCorenic = "Creation Date[:]\\s*(.*?)\\s*\\S+[:]";
    private static final String kUpdateCorenic = "Last Modification Date[:]\\s*(.*?)\\s*\\S+[:]";
    private static final String kExpirationCorenic = "Expiration Date[:]\\s*(.*?)\\s*\\S+[:]";
    /**
     * Rest of the line after 'Name:', with leading spaces kept. kEmailAddressCorenic does the same
     * after 'Email:'.
     */
    private static final String kNameCorenic = "Name[:](.*?)\n";
    private static final String kEmailAddressCorenic = "Email[:](.*?)\n";
    private static final String kDateFormatCorenic = "yyyy-MM-dd";


    // 26
    // whois.directnic.com

    private static final String kRegistrarDirectnic = "whois.directnic.com";
    private static final String kRegDateDirectnic = "Record created on";
    /**
     * A grouped pattern, hence the true flag for the update date. It reads up to the next
     * colon-ended token instead of using an 'on' label.
     */
    private static final String kUpdateDirectnic = "Record last updated\\s*(.*?)\\s*\\S+[:]";
    private static final String kExpirationDirectnic = "Record expires on";
    private static final String kNameDirectnic = "Contact[:]\\s*(.*?)\\s*\\S+@";
    private static final String kEmailAddressDirectnic = "\\s+(\\S+@\\S+)\\s+";

    /**
     * Month first, with dashes. Directnic and Domainsite both use it.
     */
    private static final String kDateFormatDirectnic = "MM-dd-yyyy";


    // 27
    // whois.domainsite.com

    private static final String kRegistrarDomainsite = "whois.domainsite.com";
    private static final String kRegDateDomainsite = "Creation Date[:]\\s*(.*?)\\s*\\S+[:]";
    /**
     * The same pattern as the creation date, so the update date duplicates it.
     */
    private static final String kUpdateDomainsite = "Creation Date[:]\\s*(.*?)\\s*\\S+[:]";
    private static final String kExpirationDomainsite = "Expiration Date[:]\\s*(.*?)\\s*\\S+[:]";
    /**
     * Captures two lines after a 'CONTACT INFO' heading, newline included. This is why
     * ParseWhoisDomainsite passes "\n" as the separator.
     */
    private static final String kNameDomainsite = "CONTACT INFO\n(.*?\n.*?)\n";
    private static final String kEmailAddressDomainsite = "Email Address[:](.*?)\n";

    private static final String kDateFormatDomainsite = "MM-dd-yyyy";


    // 28
    // whois.dotregistrar.com

    private static final String kRegistrarDotregistrar = "whois.dotregistrar.com";
    private static final String kRegDateDotregistrar = "Record created on";
    private static final String kUpdateDotregistrar = "Record last updated on";
    private static final String kExpirationDotregistrar = "Record expires on";
    private static final String kNameDotregistrar = "Contact[:]\\s*(.*?)\\s*\\S+@";
    private static final String kEmailAddressDotregistrar = "Contact[:].*\\s+(\\S+@\\S+)\\s+";

    private static final String kDateFormatDotregistrar = "dd-MMM-yyyy";


    // 29
    // whois.estdomains.com

    private static final String kRegistrarEstdomains = "whois.estdomains.com";
    private static final String kRegDateEastdomains = "Creation Date:";
    private static final String kUpdateEastdomains = "Creation Date:";
    private static final String kExpirationEastdomains = "Expiration Date:";
    /**
     * Skips the line after 'Contact:', then takes the lazy text up to the whitespace and '(' that
     * come before the address token.
     */
    private static final String kNameEastdomains = "Contact[:]\\s*(?:.*[^\n])\n(.*?)\\s*\\(\\S+@";
    private static final String kEmailAddressEastdomains = "Contact[:].*\\s+(\\S+@\\S+)\\s+";

    private static final String kDateFormatEastdomains = "dd-MMM-yyyy";


    // 30
    // whois.in2net.com

    private static final String kRegistrarIn2net = "whois.in2net.com";
    private static final String kRegDateIn2net = "Record created on";
    private static final String kUpdateIn2net = "Record last updated on";
    private static final String kExpirationIn2net = "Record expires on";
    private static final String kNameIn2net = "Contact[:]\\s*(.*?)\\s*\\S+@";
    private static final String kEmailAddressIn2net = "\\s+(\\S+@\\S+)\\s+";

    private static final String kDateFormatIn2net = "dd-MMM-yyyy";


    // 31
    // whois.isregistrar.com

    private static final String kRegistrarIsregistrar = "whois.isregistrar.com";
    private static final String kRegDateIsregistrar = "Creation Date:";
    /**
     * The same label as the creation date, so the update date repeats it.
     */
    private static final String kUpdateIsregistrar = "Creation Date:";
    private static final String kExpirationIsregistrar = "Expiration Date:";
    /**
     * The leading space in ' Contact' requires a character before 'Contact', so 'Administrative
     * Contact:' matches but 'Contact:' at the start of the text does not. The capture is the next
     * line up to '('.
     */
    private static final String kNameIsregistrar = "(?: Contact|Registrant)[:]\\s*(?:.*?[^\n])\n(.*?)\\(";
    private static final String kEmailAddressIsregistrar = "\\s+(\\S+@\\S+)\\s+";

    private static final String kDateFormatIsregistrar = "dd-MMM-yyyy";


    // 32
    // whois.itsyourdomain.com

    private static final String kRegistrarItsyourdomain = "whois.itsyourdomain.com";
    private static final String kRegDateItsyourdomain = "Record created on";
    private static final String kUpdateItsyourdomain = "Record last updated on";
    private static final String kExpirationItsyourdomain = "Record expires on";
    /**
     * Needs no colon after the block name. The name runs from the label to the whitespace before
     * the first token leading to '@'.
     */
    private static final String kNameItsyourdomain = "(?:Registrant|Administrative|Billing|Technical)\\s*(.*?)\\s*\\S+@";
    /**
     * There is no date format constant, because ParseWhoisItsyourdomain converts its dates with
     * ParseIntegerDate.
     */
    private static final String kEmailAddressItsyourdomain = "\\s+(\\S+@\\S+)\\s+";


    // 33
    // whois.omnis.com

    private static final String kRegistrarOmnis = "whois.omnis.com";
    /**
     * There is no \s* after the colon, so group 1 keeps its leading spaces and runs up to the next
     * colon-ended token. The parser trims before ParseIntegerDate.
     */
    private static final String kRegDateOmnis = "Domain Record Created[:](.*?)\\S+[:]";
    private static final String kUpdateOmnis = "Domain Record Updated[:](.*?)\\S+[:]";
    private static final String kExpirationOmnis = "Domain Record Expires[:](.*?)\\S+[:]";
    /**
     * Skips the line after 'Contact:', then takes text up to the whitespace before the first '['.
     */
    private static final String kNameOmnis = "Contact[:]\\s*(?:.*[^\n])\n(.*?)\\s*\\[";
    private static final String kEmailAddressOmnis = "\\s+(\\S+@\\S+)\\s+";


    // 34
    // whois.onlinenic.com

    private static final String kRegistrarOnlinenic = "whois.onlinenic.com";
    private static final String kRegDateOnlinenic = "Record created on";
    /**
     * The update label reads 'at' and carries a group, so this date is passed with true while
     * creation and expiry use plain labels.
     */
    private static final String kUpdateOnlinenic = "Record last updated at(.*?)\\S+[:]";
    private static final String kExpirationOnlinenic = "Record expired on";
    /**
     * Needs 'Administrator:' or 'Contactor:' followed by 'name:'. The capture ends before the next
     * colon-ended token.
     */
    private static final String kNameOnlinenic = "(?:Administrator|Contactor)[:]\\s*name[:](.*?)\\s*\\S+[:]";
    private static final String kEmailAddressOnlinenic = "mail[:]\\s*(.*?)\\s+";

    /**
     * Applied only to the update date. Creation and expiry use kDateFormatOnlinenic2, which has
     * slashes instead of dashes.
     */
    private static final String kDateFormatOnlinenic1 = "yyyy-MM-dd";
    private static final String kDateFormatOnlinenic2 = "yyyy/MM/dd";


    // 35
    // whois.publicdomainregistry.com

    private static final String kRegistrarPublicdomainregistry = "whois.publicdomainregistry.com";
    private static final String kRegDatePublicdomainregistry = "Creation Date:";
    private static final String kUpdatePublicdomainregistry = "Creation Date:";
    private static final String kExpirationPublicdomainregistry = "Expiration Date:";
    /**
     * The same pattern as kNameIsregistrar, including the required space before 'Contact'.
     */
    private static final String kNamePublicdomainregistry = "(?: Contact|Registrant)[:]\\s*(?:.*?[^\n])\n(.*?)\\(";
    private static final String kEmailAddressPublicdomainregistry = "\\s+(\\S+@\\S+)\\s+";

    private static final String kDateFormatPublicdomainregistry = "dd-MMM-yyyy";


    // 36
    // whois.rrpproxy.net

    private static final String kRegistrarRrpproxy = "whois.rrpproxy.net";
    private static final String kRegDateRrpproxy = "created-date:";
    private static final String kUpdateRrpproxy = "updated-date:";
    private static final String kExpirationRrpproxy = "registration-expiration-date:";
    /**
     * Matches 'fname:' inside the prefixed labels, such as an owner or admin first-name field. The
     * capture stops before the next '...-street:' label.
     */
    private static final String kNameRrpproxy = "fname[:](.*?)\\s*\\S+-street[:]";
    /**
     * Requires at least one whitespace character after 'email:' before the address token.
     */
    private static final String kEmailAddressRrpproxy = "email[:]\\s+(\\S+@\\S+)\\s+";

    private static final String kDateFormatRrpproxy = "yyyy-MM-dd";


    // 37
    // whois.schlund.info

    private static final String kRegistrarSchlund = "whois.schlund.info";
    private static final String kRegDateSchlund = "created:";
    private static final String kUpdateSchlund = "last-changed:";
    private static final String kExpirationSchlund = "registration-expiration:";
    /**
     * A first-name field up to the matching '...-street1:' label. The last-name labels are handed
     * separately to GetContactObjects in ParseWhoisSchlund.
     */
    private static final String kNameSchlund = "-firstname[:](.*?)\\s*\\S+-street1[:]";
    private static final String kEmailAddressSchlund = "email[:]\\s+(\\S+@\\S+)\\s+";

    private static final String kDateFormatSchlund = "dd-MMM-yyyy";


    // 38
    // whois.nominalia.com

    private static final String kRegistrarNominalia = "whois.nominalia.com";
    private static final String kRegDateNominalia = "Record created on";
    private static final String kUpdateNominalia = "Record created on";
    private static final String kExpirationNominalia = "Record expires on";
    /**
     * Text after a lowercase 'contact:' up to the whitespace before '[NO'.
     */
    private static final String kNameNominalia = "contact[:]\\s*(.*?)\\s*\\[NO";
    private static final String kEmailAddressNominalia = "e-mail[:]\\s+(\\S+@\\S+)\\s+";

    /**
     * Used for creation and update. The expiry date uses kDateFormatNominalia1, which is day first
     * with slashes.
     */
    private static final String kDateFormatNominalia = "yyyy-MM-dd hh:mm:ss";
    private static final String kDateFormatNominalia1 = "dd/MM/yyyy";


    // 39
    // whois.active24.com

    private static final String kRegistrarActive24 = "whois.active24.com";
    private static final String kRegDateActive24 = "Created......:";
    private static final String kUpdateActive24 = "Amended......:";
    private static final String kExpirationActive24 = "Expires......:";
    /**
     * Plain labels with dot leaders, passed in mode 1 like those of Aitdomains.
     */
    private static final String kNameActive24 = "Name.........:";
    private static final String kEmailAddressActive24 = "Email........:";

    private static final String kDateFormatActive24 = "yyyy-MM-dd hh:mm:ss";


    /**
     * The first server queried. It answers which registrar WHOIS server holds the domain's record.
     */
    private static final String kWhoisInternic = "whois.internic.net";
    /**
     * The top-level domains this parser handles.
     */
    private static final String[] kDomainExt = new String[]{".com", ".net", ".edu"};


    /**
     * Returns the static array itself rather than a copy, so every instance shares it and callers
     * should treat it as read-only.
     */
    public String[] GetDomainExtensions()
    {
        return kDomainExt;
    }


    /**
     * The domain must not be null: startsWith runs before the try block, so a NullPointerException
     * would reach the caller. Each call first clears the string results, so a lookup that stops
     * early leaves them null rather than stale.
     */
    public void Parse(String domain)
    {
        mWhoisInfo = null;
        mRegistrationDate = null;
        mUpdateDate = null;
        mExpirationDate = null;
        mContacts = null;

        if (domain.startsWith("www."))
        {
            domain = domain.substring("www.".length());
        }

        // keep only the last two labels of the host name (second level domain + extension)
        int index;
        // Set at the first dot met from the right. A second dot ends the scan, so that dot and
        // everything left of it are dropped.
        boolean dotIsFound = false;
        char chr;
        StringBuffer b = new StringBuffer();

        // Scans right to left, collecting characters backwards. For 'mail.google.com' it collects
        // 'moc.elgoog' and stops at the dot before 'mail'. A name without dots is kept whole, and
        // an empty name stays empty. A trailing dot counts as the first dot, so 'google.com.'
        // becomes 'com.'.
        for (index = domain.length() - 1; index >= 0; index--)
        {
            chr = domain.charAt(index);
            if (chr == '.')
            {
                if (dotIsFound)
                    break;
                else
                {
                    dotIsFound = true;
                    b.append(chr);
                }
            }
            else
                b.append(chr);
        }

        // Reversing the buffer restores reading order, for example 'moc.elgoog' becomes
        // 'google.com'.
        domain = b.reverse().toString();

        // The query sent to the first server is the trimmed domain prefixed with 'dom '.
        String whoisServer =
                GetWhoisServer(kWhoisInternic, "dom " + domain);
        // With no registrar server, the method returns with all string results still null.
        if (whoisServer == null)
        {
            return;
        }

        // The text fetched here is the single input read by whichever ParseWhois method runs next.
        mWhoisInfo = GetWhois(whoisServer, domain, "");

        // Every registrar parser runs inside this try block, so an exception from a missing label
        // or an unparsable date is logged here instead of reaching the caller.
        try
        {
            // Matching ignores case. Each registrar host appears once in the chain, so the order
            // of the branches does not change which parser runs.
            if (whoisServer.equalsIgnoreCase(kRegistrarAitdomains))
            {
                ParseWhoisAitdomains();
            }
            else if (whoisServer.equalsIgnoreCase(kRegistrarDoregi))
            {
                ParseWhoisDoregi();
            }
            else if (whoisServer.equalsIgnoreCase(kRegistrarDotster))
            {
                ParseWhoisDotster();
            }
            else if (whoisServer.equalsIgnoreCase(kRegistrarEbrandsecure))
            {
                ParseWhoisEbrandsecure();
            }
            else if (whoisServer.equalsIgnoreCase(kRegistrarEduCauseNet))
            {
                ParseWhoisEduCauseNet();
            }
            else if (whoisServer.equalsIgnoreCase(kRegistrarGoDaddyCom))
            {
                ParseWhoisGoDaddyCom();
            }
            else if (whoisServer.equalsIgnoreCase(kRegistrarJoker))
            {
                ParseWhoisJoker();
            }
            else if (whoisServer.equalsIgnoreCase(kRegistrarMarkmonitorCom))
            {
                ParseWhoisMarkmonitorCom();
            }
            else if (whoisServer.equalsIgnoreCase(kRegistrarMelbourneit))
            {
                ParseWhoisMelbourneit();
            }
            else if (whoisServer.equalsIgnoreCase(kRegistrarNames4EverCom))
            {
                ParseWhoisNames4EverCom();
            }
            else if (whoisServer.equalsIgnoreCase(kRegistrarNetnames))
            {
                ParseWhoisNetnames();
            }
            else if (whoisServer.equalsIgnoreCase(kRegistrarNetworksolutions))
            {
                ParseWhoisNetworksolutions();
            }
            else if (whoisServer.equalsIgnoreCase(kRegistrarOpenSrsNet))
            {
                ParseWhoisOpenSrsNet();
            }
            else if (whoisServer.equalsIgnoreCase(kRegistrarPairnic))
            {
                ParseWhoisPairnic();
            }
            else if (whoisServer.equalsIgnoreCase(kRegistrarRegAol))
            {
                ParseWhoisRegAol();
            }
            else if (whoisServer.equalsIgnoreCase(kRegistrarRegisterCom))
            {
                ParseWhoisRegisterCom();
            }
            else if (whoisServer.equalsIgnoreCase(kRegistrarMoniker))
            {
                ParseWhoisMoniker();
            }
            else if (whoisServer.equalsIgnoreCase(kRegistrarGkg))
            {
                ParseWhoisGkg();
            }
            else if (whoisServer.equalsIgnoreCase(kRegistrarEnom))
            {
                ParseWhoisEnom();
            }
            else if (whoisServer.equalsIgnoreCase(kRegistrarRegisterFly))
            {
                ParseWhoisRegisterFly();
            }
            else if (whoisServer.equalsIgnoreCase(kRegistrarDomainDiscover))
            {
                ParseWhoisDomainDiscover();
            }
            else if (whoisServer.equalsIgnoreCase(kRegistrar000domains))
            {
                ParseWhois000domains();
            }
            else if (whoisServer.equalsIgnoreCase(kRegistrarAaaq))
            {
                ParseWhoisAaaq();
            }
            else if (whoisServer.equalsIgnoreCase(kRegistrarBizcn))
            {
                ParseWhoisBizcn();
            }
            else if (whoisServer.equalsIgnoreCase(kRegistrarCorenic))
            {
                ParseWhoisCorenic();
            }
            else if (whoisServer.equalsIgnoreCase(kRegistrarDirectnic))
            {
                ParseWhoisDirectnic();
            }
            else if (whoisServer.equalsIgnoreCase(kRegistrarDomainsite))
            {
                ParseWhoisDomainsite();
            }
            else if (whoisServer.equalsIgnoreCase(kRegistrarDotregistrar))
            {
                ParseWhoisDotregistrar();
            }
            else if (whoisServer.equalsIgnoreCase(kRegistrarEstdomains))
            {
                ParseWhoisEastdomains();
            }
            else if (whoisServer.equalsIgnoreCase(kRegistrarIn2net))
            {
                ParseWhoisIn2net();
            }
            else if (whoisServer.equalsIgnoreCase(kRegistrarIsregistrar))
            {
                ParseWhoisIsregistrar();
            }
            else if (whoisServer.equalsIgnoreCase(kRegistrarItsyourdomain))
            {
                ParseWhoisItsyourdomain();
            }
            else if (whoisServer.equalsIgnoreCase(kRegistrarOmnis))
            {
                ParseWhoisOmnis();
            }
            else if (whoisServer.equalsIgnoreCase(kRegistrarOnlinenic))
            {
                ParseWhoisOnlinenic();
            }
            else if (whoisServer.equalsIgnoreCase(kRegistrarPublicdomainregistry))
            {
                ParseWhoisPublicdomainregistry();
            }
            else if (whoisServer.equalsIgnoreCase(kRegistrarRrpproxy))
            {
                ParseWhoisRrpproxy();
            }
            else if (whoisServer.equalsIgnoreCase(kRegistrarSchlund))
            {
                ParseWhoisSchlund();
            }
            else if (whoisServer.equalsIgnoreCase(kRegistrarNominalia))
            {
                ParseWhoisNominalia();
            }
            else if (whoisServer.equalsIgnoreCase(kRegistrarActive24))
            {
                ParseWhoisActive24();
			}
            else
            {
                // An unlisted registrar server leaves the dates and contacts null but keeps the
                // fetched text in mWhoisInfo.
                Log("Parsing sequence not available for domain="
                        + domain + " and whoisserver=" + whoisServer);
            }
        }
        catch (Exception ex)
        {
            // Fields assigned before the exception keep their values, and those after it stay as
            // they were. A failed date conversion can therefore leave mContacts null.
            Log(ex.getMessage(), ex);
        }
    }


    // PARSE METHODS

    public void ParseWhoisEnom()
    {
        // In every parser here, ParseValue's flag is true for a pattern with a capture group and
        // false for a plain label. If ParseValue yields null, the trim calls below throw, and
        // Parse logs the exception.
        mRegistrationDate =
                ParseValue(kRegDateEnom, true, mWhoisInfo);
        // The Enom block has no update label, so the update date, and its converted form below,
        // copy the creation date.
        mUpdateDate = mRegistrationDate;
        mExpirationDate =
                ParseValue(kExpirationEnom, true, mWhoisInfo);

        // The value is trimmed before conversion because the grouped patterns can leave spaces
        // around the captured date.
        mRegistrationDateInteger =
                ParseDate(kDateFormatEnom, mRegistrationDate.trim());
        mUpdateDateInteger = mRegistrationDateInteger;
        mExpirationDateInteger =
                ParseDate(kDateFormatEnom, mExpirationDate.trim());

        // ParseValues mode 0 goes with grouped patterns, mode 1 with plain labels and mode 2 with
        // the bare '@'. The names and emails go to GetContactObjects with a separator and a flag,
        // here " " and true.
        mContacts = GetContactObjects(
                ParseValues(kNameEnom, 0, mWhoisInfo),
                ParseValues(kEmailEnom, 0, mWhoisInfo), " ", true);
    }


    /**
     * Three plain labels and one day-month-year format. The contact names come from the second
     * line of each 'Contact:' block.
     */
    public void ParseWhoisGkg()
    {
        mRegistrationDate =
                ParseValue(kRegDateGkg, false, mWhoisInfo);

        mUpdateDate =
                ParseValue(kUpdateGkg, false, mWhoisInfo);

        mExpirationDate =
                ParseValue(kExpirationGkg, false, mWhoisInfo);

        mRegistrationDateInteger =
                ParseDate(kDateFormatGkg, mRegistrationDate.trim());

        mUpdateDateInteger =
                ParseDate(kDateFormatGkg, mUpdateDate.trim());

        mExpirationDateInteger =
                ParseDate(kDateFormatGkg, mExpirationDate.trim());

        // Emails are gathered with the bare '@' in mode 2 instead of an address pattern.
        mContacts = GetContactObjects(
                ParseValues(kNameGkg, 0, mWhoisInfo),
                ParseValues("@", 2, mWhoisInfo), " ", true);
    }


    /**
     * All three Moniker dates use grouped patterns, so each ParseValue call here passes true.
     */
    public void ParseWhoisMoniker()
    {
        mRegistrationDate =
                ParseValue(kRegDateMoniker, true, mWhoisInfo);

        mUpdateDate =
                ParseValue(kUpdateMoniker, true, mWhoisInfo);

        mExpirationDate =
                ParseValue(kExpirationMoniker, true, mWhoisInfo);

        mRegistrationDateInteger =
                ParseDate(kDateFormatMoniker, mRegistrationDate.trim());

        mUpdateDateInteger =
                ParseDate(kDateFormatMoniker, mUpdateDate.trim());

        mExpirationDateInteger =
                ParseDate(kDateFormatMoniker, mExpirationDate.trim());

        // A literal whitespace-bounded address pattern supplies the emails.
        mContacts = GetContactObjects(
                ParseValues(kNameMoniker, 0, mWhoisInfo),
                ParseValues("\\s+(\\S+@\\S+)\\s+", 0, mWhoisInfo), " ", true);
    }


    /**
     * Plain labels for the dates. The names and emails come from separate 'Contact:' and 'Email:'
     * line patterns.
     */
    public void ParseWhoisRegAol()
    {
        mRegistrationDate =
                ParseValue(kRegDateRegAol, false, mWhoisInfo);

        mUpdateDate =
                ParseValue(kUpdateDateRegAol, false, mWhoisInfo);

        mExpirationDate =
                ParseValue(kExpirationRegAol, false, mWhoisInfo);

        mRegistrationDateInteger =
                ParseDate(kDateFormatAol, mRegistrationDate.trim());

        mUpdateDateInteger =
                ParseDate(kDateFormatAol, mUpdateDate.trim());

        mExpirationDateInteger =
                ParseDate(kDateFormatAol, mExpirationDate.trim());

        mContacts = GetContactObjects(
                ParseValues(kNameRegAol, 0, mWhoisInfo),
                ParseValues(kEmailRegAol, 0, mWhoisInfo), " ", true);
    }


    /**
     * No date format is involved: all three dates go through ParseIntegerDate.
     */
    public void ParseWhoisPairnic()
    {
        mRegistrationDate =
                ParseValue(kRegDatePairnic, false, mWhoisInfo);

        mUpdateDate =
                ParseValue(kUpdateDatePairnic, false, mWhoisInfo);

        mExpirationDate =
                ParseValue(kExpirationPairnic, false, mWhoisInfo);

        mRegistrationDateInteger = ParseIntegerDate(mRegistrationDate.trim());

        mUpdateDateInteger = ParseIntegerDate(mUpdateDate.trim());

        mExpirationDateInteger = ParseIntegerDate(mExpirationDate.trim());

        mContacts = GetContactObjects(
                ParseValues(kNamePairnic, 0, mWhoisInfo),
                ParseValues(kEmailPairnic, 0, mWhoisInfo), " ", true);
    }


    /**
     * Each date is tried first with the day-month-year format. ParseIntegerDate is the fallback
     * whenever ParseDate gives null.
     */
    public void ParseWhoisOpenSrsNet()
    {
        mRegistrationDate =
                ParseValue(kRegDateOpenSrsNet, false, mWhoisInfo);

        mUpdateDate =
                ParseValue(kUpdateDateOpenSrsNet, false, mWhoisInfo);

        mExpirationDate =
                ParseValue(kExpirationOpenSrsNet, false, mWhoisInfo);

        mRegistrationDateInteger =
                ParseDate(kDateFormatOpenSrsNet, mRegistrationDate.trim());

        if (mRegistrationDateInteger == null)
            mRegistrationDateInteger =
                    ParseIntegerDate(mRegistrationDate.trim());

        mUpdateDateInteger =
                ParseDate(kDateFormatOpenSrsNet, mUpdateDate.trim());

        if (mUpdateDateInteger == null)
            mUpdateDateInteger = ParseIntegerDate(mUpdateDate.trim());

        mExpirationDateInteger =
                ParseDate(kDateFormatOpenSrsNet, mExpirationDate.trim());

        if (mExpirationDateInteger == null)
            mExpirationDateInteger =
                    ParseIntegerDate(mExpirationDate.trim());

        // The names come from 'Contact:' up to the address token. They are combined using the ','
        // separator and false.
        mContacts = GetContactObjects(
                ParseValues(kNameOpenSrs, 0, mWhoisInfo),
                ParseValues("\\s+(\\S+@\\S+)\\s+", 0, mWhoisInfo), ",", false);
    }


    /**
     * Creation and expiry use plain labels, while the update date uses a grouped pattern, hence
     * the mixed flags.
     */
    public void ParseWhoisNetworksolutions()
    {
        mRegistrationDate =
                ParseValue(kRegDateNetworksolutions, false, mWhoisInfo);

        mUpdateDate =
                ParseValue(kUpdateDateNetworksolutions, true, mWhoisInfo);

        mExpirationDate =
                ParseValue(kExpirationNetworksolutions, false, mWhoisInfo);

        mRegistrationDateInteger =
                ParseDate(kDateFormatNetworksolutions, mRegistrationDate.trim());

        mUpdateDateInteger =
                ParseDate(kDateFormatNetworksolutions, mUpdateDate.trim());

        mExpirationDateInteger =
                ParseDate(kDateFormatNetworksolutions, mExpirationDate.trim());

        mContacts = GetContactObjects(
                ParseValues(kNameNetworkSolutions, 0, mWhoisInfo),
                ParseValues("\\s+(\\S+@\\S+)\\s+", 0, mWhoisInfo), ",", false);
    }


    /**
     * The update label equals the creation label, so the stored update date mirrors the creation
     * date.
     */
    public void ParseWhoisNetnames()
    {
        mRegistrationDate =
                ParseValue(kRegDateNetnames, false, mWhoisInfo);

        mUpdateDate =
                ParseValue(kUpdateDateNetnames, false, mWhoisInfo);

        mExpirationDate =
                ParseValue(kExpirationNetnames, false, mWhoisInfo);

        mRegistrationDateInteger =
                ParseDate(kDateFormatNetNames, mRegistrationDate.trim());

        mUpdateDateInteger =
                ParseDate(kDateFormatNetNames, mUpdateDate.trim());

        mExpirationDateInteger =
                ParseDate(kDateFormatNetNames, mExpirationDate.trim());

        mContacts = GetContactObjects(
                ParseValues(kNameNetNames, 0, mWhoisInfo),
                ParseValues("\\s+(\\S+@\\S+)\\s+", 0, mWhoisInfo), " ", true);
    }


    /**
     * All three dates use grouped patterns that capture the first non-space run after each label.
     */
    public void ParseWhoisNames4EverCom()
    {
        mRegistrationDate =
                ParseValue(kRegDateNames4EverCom, true, mWhoisInfo);

        mUpdateDate =
                ParseValue(kUpdateDateNames4EverCom, true, mWhoisInfo);

        mExpirationDate =
                ParseValue(kExpirationNames4EverCom, true, mWhoisInfo);

        mRegistrationDateInteger =
                ParseDate(kDateFormatNames4EverCom, mRegistrationDate.trim());

        mUpdateDateInteger =
                ParseDate(kDateFormatNames4EverCom, mUpdateDate.trim());

        mExpirationDateInteger =
                ParseDate(kDateFormatNames4EverCom, mExpirationDate.trim());

        // The email pattern requires a ')' just before the whitespace, so only addresses that
        // follow a closing parenthesis are taken.
        mContacts = GetContactObjects(
                ParseValues(kNameNames4Ever, 0, mWhoisInfo),
                ParseValues("\\)\\s+(\\S+@\\S+)\\s+", 0, mWhoisInfo), " ", true);
    }


    /**
     * Admin and Tech name lines supply the names, and a generic address pattern supplies the
     * emails.
     */
    public void ParseWhoisMelbourneit()
    {
        mRegistrationDate =
                ParseValue(kRegDateMelbourneit, false, mWhoisInfo);

        mUpdateDate =
                ParseValue(kUpdateDateMelbourneit, false, mWhoisInfo);

        mExpirationDate =
                ParseValue(kExpirationMelbourneit, false, mWhoisInfo);

        mRegistrationDateInteger =
                ParseDate(kDateFormatMelbourneit, mRegistrationDate.trim());

        mUpdateDateInteger =
                ParseDate(kDateFormatMelbourneit, mUpdateDate.trim());

        mExpirationDateInteger =
                ParseDate(kDateFormatMelbourneit, mExpirationDate.trim());

        mContacts = GetContactObjects(
                ParseValues(kNameMelbourneit, 0, mWhoisInfo),
                ParseValues("\\s+(\\S+@\\S+)\\s+", 0, mWhoisInfo), " ", true);
    }


    /**
     * The dates are captured up to the first period, so the trims below remove the leading spaces
     * the patterns keep.
     */
    public void ParseWhoisMarkmonitorCom()
    {
        mRegistrationDate =
                ParseValue(kRegDateMarkmonitorCom, true, mWhoisInfo);

        mUpdateDate =
                ParseValue(kUpdateDateMarkmonitorCom, true, mWhoisInfo);

        mExpirationDate =
                ParseValue(kExpirationMarkmonitorCom, true, mWhoisInfo);

        mRegistrationDateInteger =
                ParseDate(kDateFormatMarkmonitorCom, mRegistrationDate.trim());

        mUpdateDateInteger =
                ParseDate(kDateFormatMarkmonitorCom, mUpdateDate.trim());

        mExpirationDateInteger =
                ParseDate(kDateFormatMarkmonitorCom, mExpirationDate.trim());

        mContacts = GetContactObjects(
                ParseValues(kNameMarkmonitorCom, 0, mWhoisInfo),
                ParseValues(kEmailMarkmonitorCom, 0, mWhoisInfo), " ", true);
    }


    /**
     * Grouped lowercase labels for the dates. The emails come from the plain 'email:' label in
     * mode 1.
     */
    public void ParseWhoisJoker()
    {
        mRegistrationDate =
                ParseValue(kRegDateJoker, true, mWhoisInfo);

        mUpdateDate =
                ParseValue(kUpdateDateJoker, true, mWhoisInfo);

        mExpirationDate =
                ParseValue(kExpirationJoker, true, mWhoisInfo);

        mRegistrationDateInteger =
                ParseDate(kDateFormatJoker, mRegistrationDate.trim());

        mUpdateDateInteger =
                ParseDate(kDateFormatJoker, mUpdateDate.trim());

        mExpirationDateInteger =
                ParseDate(kDateFormatJoker, mExpirationDate.trim());

        mContacts = GetContactObjects(
                ParseValues(kNameJoker, 0, mWhoisInfo),
                ParseValues(kEmailJoker, 1, mWhoisInfo), " ", true);
    }


    /**
     * Dates use the two-digit-year format. The names are passed with the ',' separator and false,
     * like OpenSrs.
     */
    public void ParseWhoisGoDaddyCom()
    {
        mRegistrationDate =
                ParseValue(kRegDateGoDaddyCom, false, mWhoisInfo);

        mUpdateDate =
                ParseValue(kUpdateDateGoDaddyCom, false, mWhoisInfo);

        mExpirationDate =
                ParseValue(kExpirationGoDaddyCom, false, mWhoisInfo);

        mRegistrationDateInteger =
                ParseDate(kDateFormatGoDaddyCom, mRegistrationDate.trim());

        mUpdateDateInteger =
                ParseDate(kDateFormatGoDaddyCom, mUpdateDate.trim());

        mExpirationDateInteger =
                ParseDate(kDateFormatGoDaddyCom, mExpirationDate.trim());

        mContacts = GetContactObjects(
                ParseValues(kNameGoDaddy, 0, mWhoisInfo),
                ParseValues("\\s+(\\S+@\\S+)\\s+", 0, mWhoisInfo), ",", false);
    }


    /**
     * The name comes from the 'Contact:' line, and the emails from the bare '@' in mode 2.
     */
    public void ParseWhoisEduCauseNet()
    {
        mRegistrationDate =
                ParseValue(kRegDateEduCauseNet, false, mWhoisInfo);

        mUpdateDate =
                ParseValue(kUpdateDateEduCauseNet, false, mWhoisInfo);

        mExpirationDate =
                ParseValue(kExpirationEduCauseNet, false, mWhoisInfo);

        mRegistrationDateInteger =
                ParseDate(kDateFormatEduCauseNet, mRegistrationDate.trim());

        mUpdateDateInteger =
                ParseDate(kDateFormatEduCauseNet, mUpdateDate.trim());

        mExpirationDateInteger =
                ParseDate(kDateFormatEduCauseNet, mExpirationDate.trim());

        mContacts = GetContactObjects(
                ParseValues(kNameEduCauseNet, 0, mWhoisInfo),
                ParseValues("@", 2, mWhoisInfo), " ", true);
    }


    /**
     * The dates are month-first with slashes and all come from grouped patterns.
     */
    public void ParseWhoisEbrandsecure()
    {
        mRegistrationDate =
                ParseValue(kRegDateEbrandsecure, true, mWhoisInfo);

        mUpdateDate =
                ParseValue(kUpdateDateEbrandsecure, true, mWhoisInfo);

        mExpirationDate =
                ParseValue(kExpirationEbrandsecure, true, mWhoisInfo);

        mRegistrationDateInteger =
                ParseDate(kDateFormatEbrandsecure, mRegistrationDate.trim());

        mUpdateDateInteger =
                ParseDate(kDateFormatEbrandsecure, mUpdateDate.trim());

        mExpirationDateInteger =
                ParseDate(kDateFormatEbrandsecure, mExpirationDate.trim());

        // No name pattern exists for this registrar, so a new empty Vector stands in for the
        // names, and only 'E-Mail:' values are passed.
        mContacts = GetContactObjects(
                new Vector(),
                ParseValues(kEmailAddressEbrandsecure, 1, mWhoisInfo), " ", true);
    }


    /**
     * The two-digit-year format is used. This is the one parser that combines the ',' separator
     * with true.
     */
    public void ParseWhoisDotster()
    {
        mRegistrationDate =
                ParseValue(kRegDateDotster, false, mWhoisInfo);

        mUpdateDate =
                ParseValue(kUpdateDateDotster, false, mWhoisInfo);

        mExpirationDate =
                ParseValue(kExpirationDotster, false, mWhoisInfo);

        mRegistrationDateInteger =
                ParseDate(kDateFormatDotster, mRegistrationDate.trim());

        mUpdateDateInteger =
                ParseDate(kDateFormatDotster, mUpdateDate.trim());

        mExpirationDateInteger =
                ParseDate(kDateFormatDotster, mExpirationDate.trim());

        mContacts = GetContactObjects(
                ParseValues(kNameDoster, 0, mWhoisInfo),
                ParseValues(kEmailAddressDotster, 0, mWhoisInfo), ",", true);
    }


    /**
     * The date format has a comma inside it. The emails come from the bare '@' in mode 2.
     */
    public void ParseWhoisDoregi()
    {
        mRegistrationDate =
                ParseValue(kRegDateDoregi, false, mWhoisInfo);

        mUpdateDate =
                ParseValue(kUpdateDateDoregi, false, mWhoisInfo);

        mExpirationDate =
                ParseValue(kExpirationDoregi, false, mWhoisInfo);

        mRegistrationDateInteger =
                ParseDate(kDateFormatDoregi, mRegistrationDate.trim());

        mUpdateDateInteger =
                ParseDate(kDateFormatDoregi, mUpdateDate.trim());

        mExpirationDateInteger =
                ParseDate(kDateFormatDoregi, mExpirationDate.trim());

        mContacts = GetContactObjects(
                ParseValues(kNameDoregi, 0, mWhoisInfo),
                ParseValues("@", 2, mWhoisInfo), " ", true);
    }


    /**
     * Both names and emails come from plain labels in mode 1, and the dates carry a time part.
     */
    public void ParseWhoisAitdomains()
    {
        mRegistrationDate =
                ParseValue(kRegDateAitdomains, false, mWhoisInfo);

        mUpdateDate =
                ParseValue(kUpdateDateAitdomains, false, mWhoisInfo);

        mExpirationDate =
                ParseValue(kExpirationAitdomains, false, mWhoisInfo);

        mRegistrationDateInteger =
                ParseDate(kDateFormatAitdomains, mRegistrationDate.trim());

        mUpdateDateInteger =
                ParseDate(kDateFormatAitdomains, mUpdateDate.trim());

        mExpirationDateInteger =
                ParseDate(kDateFormatAitdomains, mExpirationDate.trim());

        mContacts = GetContactObjects(
                ParseValues(kNameAitdomains, 1, mWhoisInfo),
                ParseValues(kEmailAddressAitdomains, 1, mWhoisInfo), " ", true);
    }


    /**
     * Each of the three dates is parsed with format 1 first and falls back to format 2 only when
     * the first gives null.
     */
    public void ParseWhoisRegisterCom()
    {
        mRegistrationDate =
                ParseValue(kRegDateRegisterCom, false, mWhoisInfo);

        mUpdateDate =
                ParseValue(kUpdateDateRegisterCom, false, mWhoisInfo);

        mExpirationDate =
                ParseValue(kExpirationRegisterCom, false, mWhoisInfo);

        mRegistrationDateInteger =
                ParseDate(kDateFormatRegisterCom1, mRegistrationDate.trim());

        // The fallback runs only on a null result. An exception from the first format would go
        // straight to Parse's catch.
        if (mRegistrationDateInteger == null)
        {
            mRegistrationDateInteger =
                    ParseDate(kDateFormatRegisterCom2, mRegistrationDate.trim());
        }

        mUpdateDateInteger =
                ParseDate(kDateFormatRegisterCom1, mUpdateDate.trim());

        if (mUpdateDateInteger == null)
        {
            mUpdateDateInteger =
                    ParseDate(kDateFormatRegisterCom2, mUpdateDate.trim());
        }

        mExpirationDateInteger =
                ParseDate(kDateFormatRegisterCom1, mExpirationDate.trim());

        if (mExpirationDateInteger == null)
        {
            mExpirationDateInteger =
                    ParseDate(kDateFormatRegisterCom2, mExpirationDate.trim());
        }

        mContacts = GetContactObjects(
                ParseValues(kNameRegisterCom, 0, mWhoisInfo),
                ParseValues(kEmailRegisterCom, 0, mWhoisInfo), " ", true);

    }


    /**
     * Plain labels and a day-month-year format. The names end at the first comma after 'Contact:'.
     */
    public void ParseWhoisRegisterFly()
    {
        mRegistrationDate =
                ParseValue(kRegDateRegisterFly, false, mWhoisInfo);

        mUpdateDate =
                ParseValue(kUpdateDateRegisterFly, false, mWhoisInfo);

        mExpirationDate =
                ParseValue(kExpirationORegisterFly, false, mWhoisInfo);

        mRegistrationDateInteger = ParseDate(kDateFormatRegisterFly, mRegistrationDate.trim());

        mUpdateDateInteger = ParseDate(kDateFormatRegisterFly, mUpdateDate.trim());

        mExpirationDateInteger = ParseDate(kDateFormatRegisterFly, mExpirationDate.trim());

        mContacts = GetContactObjects(
                ParseValues(kNameRegisterFly, 0, mWhoisInfo),
                ParseValues(kEmailAddressRegisterFly, 0, mWhoisInfo), " ", true);
    }


    /**
     * Plain labels, and names from the rest of each 'Contact:' line.
     */
    public void ParseWhoisDomainDiscover()
    {
        mRegistrationDate =
                ParseValue(kRegDateDomainDiscover, false, mWhoisInfo);

        mUpdateDate =
                ParseValue(kUpdateDomainDiscover, false, mWhoisInfo);

        mExpirationDate =
                ParseValue(kExpirationDomainDiscover, false, mWhoisInfo);

        mRegistrationDateInteger =
                ParseDate(kDateFormatDomainDiscover, mRegistrationDate.trim());

        mUpdateDateInteger =
                ParseDate(kDateFormatDomainDiscover, mUpdateDate.trim());

        mExpirationDateInteger =
                ParseDate(kDateFormatDomainDiscover, mExpirationDate.trim());

        mContacts = GetContactObjects(
                ParseValues(kNameDomainDiscover, 0, mWhoisInfo),
                ParseValues(kEmailAddressDomainDiscover, 0, mWhoisInfo), " ", true);
    }


    /**
     * The emails come only from the 'Registrant:' anchor. Names are combined with ',' and false.
     */
    public void ParseWhois000domains()
    {
        mRegistrationDate =
                ParseValue(kRegDate000domains, false, mWhoisInfo);

        mUpdateDate =
                ParseValue(kUpdate000domains, false, mWhoisInfo);

        mExpirationDate =
                ParseValue(kExpiration000domains, false, mWhoisInfo);

        mRegistrationDateInteger =
                ParseDate(kDateFormat000domains, mRegistrationDate.trim());

        mUpdateDateInteger =
                ParseDate(kDateFormat000domains, mUpdateDate.trim());

        mExpirationDateInteger =
                ParseDate(kDateFormat000domains, mExpirationDate.trim());

        mContacts = GetContactObjects(
                ParseValues(kName000domains, 0, mWhoisInfo),
                ParseValues(kEmailAddress000domains, 0, mWhoisInfo), ",", false);
    }


    /**
     * Plain labels with a year-first format. The emails are the last address token reachable after
     * 'Contact:'.
     */
    public void ParseWhoisAaaq()
    {
        mRegistrationDate =
                ParseValue(kRegDateAaaq, false, mWhoisInfo);

        mUpdateDate =
                ParseValue(kUpdateAaaq, false, mWhoisInfo);

        mExpirationDate =
                ParseValue(kExpirationAaaq, false, mWhoisInfo);

        mRegistrationDateInteger =
                ParseDate( kDateFormatAaaq, mRegistrationDate.trim());

        mUpdateDateInteger =
                ParseDate(kDateFormatAaaq, mUpdateDate.trim());

        mExpirationDateInteger =
                ParseDate(kDateFormatAaaq, mExpirationDate.trim());

        mContacts = GetContactObjects(
                ParseValues(kNameAaaq, 0, mWhoisInfo),
                ParseValues(kEmailAddressAaaq, 0, mWhoisInfo), " ", true);
    }


    /**
     * The update label is the creation label again. Names and emails come from the three labelled
     * contact blocks.
     */
    public void ParseWhoisBizcn()
    {
        mRegistrationDate =
                ParseValue(kRegDateBizcn, false, mWhoisInfo);

        mUpdateDate =
                ParseValue(kUpdateBizcn, false, mWhoisInfo);

        mExpirationDate =
                ParseValue(kExpirationBizcn, false, mWhoisInfo);

        mRegistrationDateInteger =
                ParseDate(kDateFormatBizcn, mRegistrationDate.trim());

        mUpdateDateInteger =
                ParseDate(kDateFormatBizcn, mUpdateDate.trim());

        mExpirationDateInteger =
                ParseDate(kDateFormatBizcn, mExpirationDate.trim());

        mContacts = GetContactObjects(
                ParseValues(kNameBizcn, 0, mWhoisInfo),
                ParseValues(kEmailAddressBizcn, 0, mWhoisInfo), " ", true);
    }


    /**
     * All dates come from grouped patterns that stop before the next colon-ended label.
     */
    public void ParseWhoisCorenic()
    {
        mRegistrationDate =
                ParseValue(kRegDateCorenic, true, mWhoisInfo);

        mUpdateDate =
                ParseValue(kUpdateCorenic, true, mWhoisInfo);

        mExpirationDate =
                ParseValue(kExpirationCorenic, true, mWhoisInfo);

        mRegistrationDateInteger =
                ParseDate(kDateFormatCorenic, mRegistrationDate.trim());

        mUpdateDateInteger =
                ParseDate(kDateFormatCorenic, mUpdateDate.trim());

        mExpirationDateInteger =
                ParseDate(kDateFormatCorenic, mExpirationDate.trim());

        mContacts = GetContactObjects(
                ParseValues(kNameCorenic, 0, mWhoisInfo),
                ParseValues(kEmailAddressCorenic, 0, mWhoisInfo), " ", true);
    }


    /**
     * Only the update date comes from a grouped pattern. The dates are month-first with dashes.
     */
    public void ParseWhoisDirectnic()
    {
        mRegistrationDate =
                ParseValue(kRegDateDirectnic, false, mWhoisInfo);

        mUpdateDate =
                ParseValue(kUpdateDirectnic, true, mWhoisInfo);

        mExpirationDate =
                ParseValue(kExpirationDirectnic, false, mWhoisInfo);

        mRegistrationDateInteger =
                ParseDate(kDateFormatDirectnic, mRegistrationDate.trim());

        mUpdateDateInteger =
                ParseDate(kDateFormatDirectnic, mUpdateDate.trim());

        mExpirationDateInteger =
                ParseDate(kDateFormatDirectnic, mExpirationDate.trim());

        mContacts = GetContactObjects(
                ParseValues(kNameDirectnic, 0, mWhoisInfo),
                ParseValues(kEmailAddressDirectnic, 0, mWhoisInfo), ",", false);
    }


    /**
     * The update pattern equals the creation pattern. The two-line names are combined with "\n".
     */
    public void ParseWhoisDomainsite()
    {
        mRegistrationDate =
                ParseValue(kRegDateDomainsite, true, mWhoisInfo);

        mUpdateDate =
                ParseValue(kUpdateDomainsite, true, mWhoisInfo);

        mExpirationDate =
                ParseValue(kExpirationDomainsite, true, mWhoisInfo);

        mRegistrationDateInteger =
                ParseDate(kDateFormatDomainsite, mRegistrationDate.trim());

        mUpdateDateInteger =
                ParseDate(kDateFormatDomainsite, mUpdateDate.trim());

        mExpirationDateInteger =
                ParseDate(kDateFormatDomainsite, mExpirationDate.trim());

        mContacts = GetContactObjects(
                ParseValues(kNameDomainsite, 0, mWhoisInfo),
                ParseValues(kEmailAddressDomainsite, 0, mWhoisInfo), "\n", true);
    }


    /**
     * Plain labels, and names combined with ',' and false.
     */
    public void ParseWhoisDotregistrar()
    {
        mRegistrationDate =
                ParseValue(kRegDateDotregistrar, false, mWhoisInfo);

        mUpdateDate =
                ParseValue(kUpdateDotregistrar, false, mWhoisInfo);

        mExpirationDate =
                ParseValue(kExpirationDotregistrar, false, mWhoisInfo);

        mRegistrationDateInteger =
                ParseDate(kDateFormatDotregistrar, mRegistrationDate.trim());

        mUpdateDateInteger =
                ParseDate(kDateFormatDotregistrar, mUpdateDate.trim());

        mExpirationDateInteger =
                ParseDate(kDateFormatDotregistrar, mExpirationDate.trim());

        mContacts = GetContactObjects(
                ParseValues(kNameDotregistrar, 0, mWhoisInfo),
                ParseValues(kEmailAddressDotregistrar, 0, mWhoisInfo), ",", false);
    }


    /**
     * The update date repeats the creation date. The names are the lines that come before a
     * parenthesised address.
     */
    public void ParseWhoisEastdomains()
    {
        mRegistrationDate =
                ParseValue(kRegDateEastdomains, false, mWhoisInfo);

        mUpdateDate =
                ParseValue(kUpdateEastdomains, false, mWhoisInfo);

        mExpirationDate =
                ParseValue(kExpirationEastdomains, false, mWhoisInfo);

        mRegistrationDateInteger =
                ParseDate(kDateFormatEastdomains, mRegistrationDate.trim());

        mUpdateDateInteger =
                ParseDate(kDateFormatEastdomains, mUpdateDate.trim());

        mExpirationDateInteger =
                ParseDate(kDateFormatEastdomains, mExpirationDate.trim());

        mContacts = GetContactObjects(
                ParseValues(kNameEastdomains, 0, mWhoisInfo),
                ParseValues(kEmailAddressEastdomains, 0, mWhoisInfo), " ", true);
    }


    /**
     * The same date labels and name shape as Dotregistrar, with a generic address pattern for the
     * emails.
     */
    public void ParseWhoisIn2net()
    {
        mRegistrationDate =
                ParseValue(kRegDateIn2net, false, mWhoisInfo);

        mUpdateDate =
                ParseValue(kUpdateIn2net, false, mWhoisInfo);

        mExpirationDate =
                ParseValue(kExpirationIn2net, false, mWhoisInfo);

        mRegistrationDateInteger =
                ParseDate(kDateFormatIn2net, mRegistrationDate.trim());

        mUpdateDateInteger =
                ParseDate(kDateFormatIn2net, mUpdateDate.trim());

        mExpirationDateInteger =
                ParseDate(kDateFormatIn2net, mExpirationDate.trim());

        mContacts = GetContactObjects(
                ParseValues(kNameIn2net, 0, mWhoisInfo),
                ParseValues(kEmailAddressIn2net, 0, mWhoisInfo), ",", false);
    }


    /**
     * The update date repeats the creation date. The names come from the line after a ' Contact:'
     * or 'Registrant:' label.
     */
    public void ParseWhoisIsregistrar()
    {
        mRegistrationDate =
                ParseValue(kRegDateIsregistrar, false, mWhoisInfo);

        mUpdateDate =
                ParseValue(kUpdateIsregistrar, false, mWhoisInfo);

        mExpirationDate =
                ParseValue(kExpirationIsregistrar, false, mWhoisInfo);

        mRegistrationDateInteger =
                ParseDate(kDateFormatIsregistrar, mRegistrationDate.trim());

        mUpdateDateInteger =
                ParseDate(kDateFormatIsregistrar, mUpdateDate.trim());

        mExpirationDateInteger =
                ParseDate(kDateFormatIsregistrar, mExpirationDate.trim());

        mContacts = GetContactObjects(
                ParseValues(kNameIsregistrar, 0, mWhoisInfo),
                ParseValues(kEmailAddressIsregistrar, 0, mWhoisInfo), " ", true);
    }


    /**
     * Plain labels, and all three dates converted with ParseIntegerDate, without any format.
     */
    public void ParseWhoisItsyourdomain()
    {
        mRegistrationDate =
                ParseValue(kRegDateItsyourdomain, false, mWhoisInfo);

        mUpdateDate =
                ParseValue(kUpdateItsyourdomain, false, mWhoisInfo);

        mExpirationDate =
                ParseValue(kExpirationItsyourdomain, false, mWhoisInfo);

        mRegistrationDateInteger =
                ParseIntegerDate(mRegistrationDate.trim());

        mUpdateDateInteger =
                ParseIntegerDate(mUpdateDate.trim());

        mExpirationDateInteger =
                ParseIntegerDate(mExpirationDate.trim());

        mContacts = GetContactObjects(
                ParseValues(kNameItsyourdomain, 0, mWhoisInfo),
                ParseValues(kEmailAddressItsyourdomain, 0, mWhoisInfo), " ", true);
    }


    /**
     * Grouped date patterns whose values go through ParseIntegerDate after trimming.
     */
    public void ParseWhoisOmnis()
    {
        mRegistrationDate =
                ParseValue(kRegDateOmnis, true, mWhoisInfo);

        mUpdateDate =
                ParseValue(kUpdateOmnis, true, mWhoisInfo);

        mExpirationDate =
                ParseValue(kExpirationOmnis, true, mWhoisInfo);

        mRegistrationDateInteger =
                ParseIntegerDate(mRegistrationDate.trim());

        mUpdateDateInteger =
                ParseIntegerDate(mUpdateDate.trim());

        mExpirationDateInteger =
                ParseIntegerDate(mExpirationDate.trim());

        mContacts = GetContactObjects(
                ParseValues(kNameOmnis, 0, mWhoisInfo),
                ParseValues(kEmailAddressOmnis, 0, mWhoisInfo) , ",", false);
    }


    /**
     * The creation and expiry dates use the slash format, and the update date uses the dash
     * format.
     */
    public void ParseWhoisOnlinenic()
    {
        mRegistrationDate =
                ParseValue(kRegDateOnlinenic, false, mWhoisInfo);

        mUpdateDate =
                ParseValue(kUpdateOnlinenic, true, mWhoisInfo);

        mExpirationDate =
                ParseValue(kExpirationOnlinenic, false, mWhoisInfo);

        mRegistrationDateInteger =
                ParseDate(kDateFormatOnlinenic2, mRegistrationDate.trim());

        mUpdateDateInteger =
                ParseDate(kDateFormatOnlinenic1, mUpdateDate.trim());

        mExpirationDateInteger =
                ParseDate(kDateFormatOnlinenic2, mExpirationDate.trim());

        mContacts = GetContactObjects(
                ParseValues(kNameOnlinenic, 0, mWhoisInfo),
                ParseValues(kEmailAddressOnlinenic, 0, mWhoisInfo), " ", true);
    }


    /**
     * The same patterns and format as Isregistrar, with the update date repeating the creation
     * date.
     */
    public void ParseWhoisPublicdomainregistry()
    {
        mRegistrationDate =
                ParseValue(kRegDatePublicdomainregistry, false, mWhoisInfo);

        mUpdateDate =
                ParseValue(kUpdatePublicdomainregistry, false, mWhoisInfo);

        mExpirationDate =
                ParseValue(kExpirationPublicdomainregistry, false, mWhoisInfo);

        mRegistrationDateInteger =
                ParseDate(kDateFormatPublicdomainregistry, mRegistrationDate.trim());

        mUpdateDateInteger =
                ParseDate(kDateFormatPublicdomainregistry, mUpdateDate.trim());

        mExpirationDateInteger =
                ParseDate(kDateFormatPublicdomainregistry, mExpirationDate.trim());

        mContacts = GetContactObjects(
                ParseValues(kNamePublicdomainregistry, 0, mWhoisInfo),
                ParseValues(kEmailAddressPublicdomainregistry, 0, mWhoisInfo),
                " ", true);
    }


    /**
     * Instead of a separator string, a list of four last-name labels goes to GetContactObjects,
     * one for each fname block.
     */
    public void ParseWhoisRrpproxy()
    {
        mRegistrationDate =
                ParseValue(kRegDateRrpproxy, false, mWhoisInfo);

        mUpdateDate =
                ParseValue(kUpdateRrpproxy, false, mWhoisInfo);

        mExpirationDate =
                ParseValue(kExpirationRrpproxy, false, mWhoisInfo);

        mRegistrationDateInteger =
                ParseDate(kDateFormatRrpproxy, mRegistrationDate.trim());

        mUpdateDateInteger =
                ParseDate(kDateFormatRrpproxy, mUpdateDate.trim());

        mExpirationDateInteger =
                ParseDate(kDateFormatRrpproxy, mExpirationDate.trim());

        mContacts =
                GetContactObjects(
                        ParseValues(kNameRrpproxy, 0, mWhoisInfo),
                        ParseValues(kEmailAddressRrpproxy, 0, mWhoisInfo),
                        new String[]{"owner-lname:", "admin-lname:",
                                     "tech-lname:", "billing-lname:"}, true);
    }


    /**
     * Like Rrpproxy, a list of last-name labels goes along with the first-name captures.
     */
    public void ParseWhoisSchlund()
    {
        mRegistrationDate =
                ParseValue(kRegDateSchlund, false, mWhoisInfo);

        mUpdateDate =
                ParseValue(kUpdateSchlund, false, mWhoisInfo);

        mExpirationDate =
                ParseValue(kExpirationSchlund, false, mWhoisInfo);

        mRegistrationDateInteger =
                ParseDate(kDateFormatSchlund, mRegistrationDate.trim());

        mUpdateDateInteger =
                ParseDate(kDateFormatSchlund, mUpdateDate.trim());

        mExpirationDateInteger =
                ParseDate(kDateFormatSchlund, mExpirationDate.trim());

        mContacts =
                GetContactObjects(
                        ParseValues(kNameSchlund, 0, mWhoisInfo),
                        ParseValues(kEmailAddressSchlund, 0, mWhoisInfo),
                        new String[]{"registrant-lastname:",
                                     "admin-c-lastname:", "tech-c-lastname:",
                                     "bill-c-lastname:"}, true);
    }


    /**
     * The update date repeats the creation date. It reuses the same four last-name labels as
     * Schlund.
     */
    public void ParseWhoisNominalia()
    {
        mRegistrationDate =
                ParseValue(kRegDateNominalia, false, mWhoisInfo);

        mUpdateDate =
                ParseValue(kUpdateNominalia, false, mWhoisInfo);

        mExpirationDate =
                ParseValue(kExpirationNominalia, false, mWhoisInfo);

        mRegistrationDateInteger =
                ParseDate( kDateFormatNominalia, mRegistrationDate.trim());

        mUpdateDateInteger =
                ParseDate( kDateFormatNominalia, mUpdateDate.trim());

        // Expiry is the one date read with the day-first slash format.
        mExpirationDateInteger =
                ParseDate( kDateFormatNominalia1, mExpirationDate.trim());

        mContacts =
                GetContactObjects(
                        ParseValues(kNameNominalia, 0, mWhoisInfo),
                        ParseValues(kEmailAddressNominalia, 0, mWhoisInfo),
                        new String[]{"registrant-lastname:",
                                     "admin-c-lastname:", "tech-c-lastname:",
                                     "bill-c-lastname:"}, true);
    }


    /**
     * Names and emails come from dotted plain labels in mode 1, and all dates use a single
     * date-and-time format.
     */
    public void ParseWhoisActive24()
    {
        mRegistrationDate =
                ParseValue(kRegDateActive24, false, mWhoisInfo);

        mUpdateDate =
                ParseValue(kUpdateActive24, false, mWhoisInfo);

        mExpirationDate =
                ParseValue(kExpirationActive24, false, mWhoisInfo);

        mRegistrationDateInteger =
                ParseDate( kDateFormatActive24, mRegistrationDate.trim());

        mUpdateDateInteger =
                ParseDate( kDateFormatActive24, mUpdateDate.trim());

        mExpirationDateInteger =
                ParseDate( kDateFormatActive24, mExpirationDate.trim());

        mContacts = GetContactObjects(
                ParseValues(kNameActive24, 1, mWhoisInfo),
                ParseValues(kEmailAddressActive24, 1, mWhoisInfo), " ", true);
    }


    /**
     * A demonstration entry point: it runs one lookup and prints the three date strings and each
     * contact.
     */
    public static void main(String[] argv)
    {
        String testDomain = "google.com";

        WhoisCOM_NET_EDU w = new WhoisCOM_NET_EDU();

        w.Parse(testDomain);

        Vector contacts = w.GetContacts();
        String[] props;

        System.out.println(w.GetRegistrationDate());
        System.out.println(w.GetUpdateDate());
        System.out.println(w.GetExpirationDate());

        // The contacts can be null, for example when no registrar server is found or a parser
        // throws before assigning them.
        if (contacts != null)
        {
            for (int i = 0; i < contacts.size(); i++)
            {
                // Each element is taken to be a String[], so any other element type would throw
                // ClassCastException here.
                props = (String[]) contacts.get(i);
                for (int j = 0; j < props.length; j++)
                {
                    System.out.print(props[j] + " ");
                }

                System.out.println();
            }
        }
    }
}
