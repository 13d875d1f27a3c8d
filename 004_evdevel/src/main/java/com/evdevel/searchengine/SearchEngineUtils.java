package com.evdevel.searchengine;

import java.util.HashMap;

/**
 * Holds two-letter and regional codes used as search language or country identifiers, and maps
 * country codes to the domain suffix appended to a search host.
 */
public class SearchEngineUtils
{
	/**
	 * Raw HashMap from country code strings to domain suffix strings, filled once by
	 * GetDomainForCountryCode; values are cast back to String on read.
	 */
	private static HashMap mCountryToDomain = null;
    
	/**
	 * Codes are kept as given, mostly lower case; the locale-style ones such as "pt-PT" and
	 * "zh-CN" keep their upper-case region part.
	 */
	protected static final String kEN = "en"; // English
	protected static final String kFR = "fr"; // French
	protected static final String kES = "es"; // Spanish
	protected static final String kDE = "de"; // German
	protected static final String kIT = "it"; // Italian
	
	protected static final String kUS = "us"; // United States English
	protected static final String kUK = "uk"; // United Kingdom English
	
	protected static final String kUR = "ur"; // Urdu
	
	protected static final String kCS = "cs";
	protected static final String kCZ = "cz"; // Czech
	
	protected static final String kSK = "sk"; // Slovak
	
	protected static final String kSL = "sl";
	protected static final String kSI = "si"; // Slovenian
	
	protected static final String kEE = "ee"; // Estonian
	protected static final String kET = "et"; // Estonian
	
	protected static final String kTL = "tl";
	protected static final String kTI = "ti"; // Filipino
	
	protected static final String kAR = "ar"; // Arabic
	
	/**
	 * Both "iw" and "he" are defined for Hebrew; only "il" has a domain entry, giving ".co.il".
	 */
	protected static final String kIW = "iw"; //Hebrew 
	protected static final String kIL = "il"; //Hebrew
	
	protected static final String kDA = "da"; //Danish
	protected static final String kDK = "dk"; //Danish
	
	protected static final String kAU = "au"; // Australian English
	
	protected static final String kJA = "ja"; // Japanese
	protected static final String kJP = "jp"; // Japanese
	
	protected static final String kCH = "ch"; // Switzerland
	
	protected static final String kNL = "nl"; // Dutch 
	protected static final String kBE = "be"; // Dutch-Belgian
	
	/**
	 * These locale-style codes contain a hyphen; passed to GetDomainForCountryCode they are
	 * lowered and, having no entry, give e.g. ".pt-pt".
	 */
	protected static final String kPTPT = "pt-PT"; // Portuguese-Portugal
	protected static final String kPTBR = "pt-BR"; // Portuguese-Brasil
	protected static final String kPT = "pt"; // Portuguese
	
	protected static final String kSV = "sv"; //Swedish; Svenska
	protected static final String kSE = "se"; //Sweden
	
	protected static final String kIN = "in"; //India
	protected static final String kJO = "jo"; //Jordan
	protected static final String kMY = "my"; // Malaysia
	protected static final String kEC = "ec"; // Ecuador
	
	protected static final String kZHCN = "zh-CN"; // Simplified Chinese; China
	protected static final String kCN = "cn"; // Simplified Chinese; China
	
	protected static final String kAE = "ae"; // United Arab Emirates
	protected static final String kSA = "sa"; // Saudi Arabia
	protected static final String kOM = "om"; // Oman
	
	protected static final String kAT = "at"; // Austria
	protected static final String kCA = "ca"; // Canada
	
	// Constant for the Catalan language.
	protected static final String kCT = "ct"; // Catalan
	
	protected static final String kCL = "cl"; // Chile
	protected static final String kCR = "cr"; // Costa-Rica
	
	protected static final String kHU = "hu"; // Hungarian
	
	protected static final String kIS = "is"; // Iceland
	protected static final String kID = "id"; // Indonesia
	
	protected static final String kJE = "je"; // Jersey
	
	protected static final String kKO = "ko"; // ko-KR
	protected static final String kKR = "kr"; // ko-KR
	
	protected static final String kLS = "ls"; // Lesotho
	protected static final String kNZ = "nz"; // New Zealand
	
	protected static final String kTH = "th"; // Thailand
	
	// Constant for the Colombian country.
	protected static final String kCO = "co"; // Colombia
	
	protected static final String kBR = "br"; // Brazil
	protected static final String kDO = "do"; // Dominican Republic
	protected static final String kFJ = "fj"; // Fiji
	protected static final String kEL = "el"; // Greek
	protected static final String kGR = "gr"; // Greece
	protected static final String kHK = "hk"; // Hong Kong
	
	protected static final String kMX = "mx"; // Mexican Spanish
	protected static final String kMT = "mt"; // Malta
	protected static final String kNF = "nf"; // Norfolk Island
	protected static final String kNI = "ni"; // Nicaragua
	protected static final String kNE = "ne"; // Niger
	protected static final String kNP = "np"; // Nepal
	protected static final String kPA = "pa"; // Panama
	protected static final String kPE = "pe"; // Peru
	protected static final String kPK = "pk"; // Pakistan
	protected static final String kPR = "pr"; // Puerto Rico
	protected static final String kPY = "py"; // Paraguay
	protected static final String kSG = "sg"; // Singapore
	
	protected static final String kRU = "ru"; // Russian
	protected static final String kUA = "ua"; // Ukraine
	protected static final String kUY = "uy"; // Uruguay
	
	protected static final String kTR = "tr"; // Turkish
	
	protected static final String kZHTW = "zh-TW"; // Traditional Chinese
	protected static final String kTW = "tw"; // Traditional Chinese
	
	protected static final String kVE = "ve"; // Venezuela
	protected static final String kVN = "vn"; // Vietnam
	protected static final String kVI = "vi"; // Virgin Islands
	
	protected static final String kAS = "as"; // American Samoa
	protected static final String kBI = "bi"; // Burundi
	protected static final String kCD = "cd"; // Congo, Democratic Republic of the
	protected static final String kDJ = "dj"; // Djibouti
	protected static final String kFI = "fi"; // Finland
	protected static final String kFM = "fm"; // Micronesia, Federated States of
	protected static final String kGG = "gg"; // Guernsey
	protected static final String kGL = "gl"; // Greenland
	protected static final String kGM = "gm"; // Gambia
	protected static final String kHN = "hn"; // Honduras
	protected static final String kIE = "ie"; // Ireland
	protected static final String kKZ = "kz"; // Kazakhstan
	protected static final String kLI = "li"; // Liechtenstein
	protected static final String kLU = "lu"; // Luxembourg
	protected static final String kHR = "hr"; // Croatian
	protected static final String kBG = "bg"; // Bulgarian
	protected static final String kBY = "by"; // Belarusian
	protected static final String kUZ = "uz"; // Uzbek
	protected static final String kLT = "lt"; // Lithuanian
	protected static final String kLV = "lv"; // Latvian
	protected static final String kMS = "ms"; // Malay
	protected static final String kMU = "mu"; // Mauritius
	protected static final String kMW = "mw"; // Malawi
	protected static final String kPL = "pl"; // Polish
	protected static final String kPN = "pn"; // Pitcairn Island
	protected static final String kRO = "ro"; // Romanian
	protected static final String kSR = "sr"; // Serbian
	protected static final String kRW = "rw"; // Rwanda
	protected static final String kSH = "sh"; // Saint Helena, Ascension and Tristan da Cunha
	protected static final String kSM = "sm"; // San Marino
	protected static final String kVG = "vg"; // Virgin Islands, British
	
	protected static final String kPH = "ph"; //  Philippines
	
	protected static final String kNO = "no"; // Norwegian
	protected static final String kZA = "za"; // South Africa
	
	protected static final String kBO = "bo"; // Bolivia
	
	protected static final String kHI = "hi";
	
	// Quechua language (Peru).
	protected static final String kQU = "qu";
	
	protected static final String kSW = "sw"; // Swahili (Kenya)
	
	protected static final String kRN = "rn"; // Rundi (Burundi)
	
	protected static final String kFO = "fo"; // Farose (Faroe Islands)
	
	protected static final String kEG = "eg"; // Egyptian Arabic (Egypt)
	
	protected static final String kZU = "zu"; // Zulu (South Africa)
	
	protected static final String kHA = "ha"; // Hausa (Niger)
	protected static final String kYO = "yo"; // Yoruba (Nigeria)
	
	protected static final String kNN = "nn"; // Norwegian Simplified (Norway)
	
	protected static final String kAF = "af"; // Afrikan (South-Africa, Namibia)
	protected static final String kST = "st"; // Sesotho (Lesotho, South-Africa)
	protected static final String kXH = "xh"; // Xhosa (South-Africa)
	
	protected static final String kEU = "eu"; // Basque (Spain)
	
	protected static final String kRM = "rm"; // Rhaeto-Romanic
	
	protected static final String kSO = "so"; // Somali
	
	protected static final String kBN = "bn"; // Bangla
	
	protected static final String kTE = "te"; // Telugu
	
	protected static final String kMR = "mr"; // Marathi
	
	protected static final String kTA = "ta"; // Tamil
	
	protected static final String kGU = "gu"; // Gujarati
	
	protected static final String kKN = "kn"; // Kannada
	
	protected static final String kML = "ml"; // Malayalam
	
	protected static final String kAD = "ad"; // Andorra
	
	protected static final String kAG = "ag"; // Antigua and Barbuda
	
	protected static final String kMD = "md"; // Moldova, Republic of
	protected static final String kMO = "mo"; // Macao
	
	/**
	 * Has no domain entry; lowering gives ".zh-cn-tw" if passed to GetDomainForCountryCode.
	 */
	protected static final String kZHCNTW = "zh-CN-TW";  // Simplified Chinese; China,  Taiwan, - used to search in the CJK Unicode interval
	
	protected static final String kGH = "gh"; // Ghana
	
	protected static final String kAK = "ak"; // Akan
	
	protected static final String kDZ = "dz"; // Algeria.
	
	protected static final String kGT = "gt"; // Guatemala.
	
	protected static final String kFA = "fa"; // Farsi
	
	protected static final String kHE = "he"; // Hebrew.
	
	protected static final String kGA = "ga";
	
	protected static final String kCM = "cm"; // Cameroon
	
	protected static final String kHY = "hy"; // Armenian (Armenia)

	protected static final String kAM = "am"; // Armenian (Armenia)

	protected static final String kAZ = "az"; // Azerbaijan
	
	protected static final String kKA = "ka"; // Georgian (Georgia)
	
	protected static final String kGE = "ge"; // Georgia
	
	protected static final String kKW = "kw"; // Kuwait
	
	protected static final String kLB = "lb"; // Lebanon
	
	// Welsh language and country.
	protected static final String kCY = "cy";
	
	protected static final String kTN = "tn"; // Tunisia
	
	protected static final String kEO = "eo"; // Esperanto (addressed as International on some search engines).
	protected static final String kMZ = "mz"; // Mozambique
	
	protected static final String kAO = "ao"; // Angola
	
  /// <summary>
  /// Returns the string that specifies the domain for the given country.
  /// </summary>
  /// <param name="countryCode">The country code; it is converted to lower case.</param>
  /// <returns>The domain for the given country.</returns>
	
  public static String GetDomainForCountryCode(String countryCode)
  {
	// A null countryCode throws NullPointerException here, before any lookup. toLowerCase() uses
	// the default locale, so under a Turkish locale a code such as "IN" or "ID" becomes a
	// dotted-less-i variant that matches no key and falls to the default suffix.
	String lowerCaseCountryCode = countryCode.toLowerCase();
		
	// The table is built lazily on the first call and reused afterwards. The null check and the
	// puts are not synchronized, so two threads on the first call can each build a map; the later
	// assignment wins and a reader may see a map still being filled.
	if (mCountryToDomain==null)
	{
		mCountryToDomain = new HashMap();
		// Only codes whose domain is not simply "." plus the code need an entry; every other code
		// is served by the default below. "us" maps to the bare ".com".
		mCountryToDomain.put(kUS, ".com");
		mCountryToDomain.put(kUK, ".co.uk");
		mCountryToDomain.put(kKR, ".co.kr");
		mCountryToDomain.put(kLS, ".co.ls");
		// kSV is commented as Swedish, but the key here is just "sv", so this entry maps the code
		// "sv" to ".com.sv".
		mCountryToDomain.put(kSV, ".com.sv");
		mCountryToDomain.put(kAU, ".com.au");
		mCountryToDomain.put(kEG, ".com.eg");
		mCountryToDomain.put(kSG, ".com.sg");
        mCountryToDomain.put(kUZ, ".co.uz");
		mCountryToDomain.put(kGH, ".com.gh");
		mCountryToDomain.put(kBR, ".com.br");
		mCountryToDomain.put(kMX, ".com.mx");
		mCountryToDomain.put(kJP, ".co.jp");
		mCountryToDomain.put(kAR, ".com.ar");
		mCountryToDomain.put(kKW, ".com.kw");
		// "ct" maps to ".cat", a suffix that is not built from the code itself, so the default "."
		// plus code rule could not produce it.
		mCountryToDomain.put(kCT, ".cat");
		// "ao" maps to ".it.ao", a different second-level label from the ".co." and ".com."
		// pattern used by most entries.
		mCountryToDomain.put(kAO, ".it.ao");
		mCountryToDomain.put(kLB, ".com.lb");
		// kET is commented as Estonian, yet "et" maps to ".com.et" here.
		mCountryToDomain.put(kET, ".com.et");
		mCountryToDomain.put(kOM, ".com.om");
		mCountryToDomain.put(kMT, ".com.mt");
		mCountryToDomain.put(kNP, ".com.np");
		mCountryToDomain.put(kNI, ".com.ni");
		mCountryToDomain.put(kPK, ".com.pk");
		// Keyed by the literal "eu" rather than kEU; both are the same string, so this entry is
		// what kEU resolves to. Changing kEU's value would not move this mapping.
		mCountryToDomain.put("eu", ".com");
		mCountryToDomain.put(kMY, ".com.my");
		mCountryToDomain.put(kPH, ".com.ph");
		mCountryToDomain.put(kPR, ".com.pr");
		mCountryToDomain.put(kMZ, ".co.mz");
		mCountryToDomain.put(kIN, ".co.in");
		mCountryToDomain.put(kSA, ".com.sa");
		mCountryToDomain.put(kZA, ".co.za");
		mCountryToDomain.put(kAG, ".com.ag");
		mCountryToDomain.put(kIL, ".co.il");
		mCountryToDomain.put(kTH, ".co.th");
		mCountryToDomain.put(kCO, ".com.co");
		mCountryToDomain.put(kDO, ".com.do");
		mCountryToDomain.put(kFJ, ".com.fj");
		mCountryToDomain.put(kNF, ".com.nf");
		mCountryToDomain.put(kPE, ".com.pe");
		mCountryToDomain.put(kBY, ".com.by");
		mCountryToDomain.put(kUA, ".com.ua");
		mCountryToDomain.put(kUY, ".com.uy");
		mCountryToDomain.put(kTR, ".com.tr");
		mCountryToDomain.put(kTW, ".com.tw");
		mCountryToDomain.put(kVE, ".co.ve");
		mCountryToDomain.put(kVN, ".com.vn");
		mCountryToDomain.put(kEC, ".com.ec");
		mCountryToDomain.put(kBO, ".com.bo");
		mCountryToDomain.put(kID, ".co.id");
		mCountryToDomain.put(kHK, ".com.hk");
		mCountryToDomain.put(kCR, ".co.cr");
		mCountryToDomain.put("bh", ".com.bh");
		mCountryToDomain.put("ng", ".com.ng");
		mCountryToDomain.put("ly", ".com.ly");
		mCountryToDomain.put("ke", ".co.ke");
		mCountryToDomain.put("zm", ".co.zm");
		mCountryToDomain.put("cu", ".com.cu");
		// Keyed by the literal "nz" though kNZ holds the same value; the other literal keys in
		// this block have no constant.
		mCountryToDomain.put("nz", ".co.nz");
		mCountryToDomain.put("qa", ".com.qa");
		mCountryToDomain.put("pa", ".com.pa");
		mCountryToDomain.put("bd", ".com.bd");
		mCountryToDomain.put("ma", ".co.ma");
		mCountryToDomain.put("jm", ".com.jm");
	}
		
    // Keys are all lower case, so the lookup relies on the lowering above; "UK" and "uk" both give
    // ".co.uk".
    String countryDomain = (String) mCountryToDomain.get(lowerCaseCountryCode);
    
    // Codes missing from the table get "." plus the lowered code, e.g. "fr" gives ".fr" and "de"
    // gives ".de". An empty code yields just ".".
    if (countryDomain == null) 
    { // If no specific domain was found return the default.
    	// Built with StringBuffer; the result is equivalent to "." + lowerCaseCountryCode.
    	countryDomain = new StringBuffer().append(".").append(lowerCaseCountryCode).toString();
    }
    
    return countryDomain;
  }
}
