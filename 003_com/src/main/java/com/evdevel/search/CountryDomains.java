/*
 * Maps a country or language code to the host suffix used with it, such as ".co.uk" for "uk".
 * getDomainSuffix builds a shared static table on its first call and reuses it on every later
 * call. A code found in that table gets its listed suffix, and any other code becomes a dot
 * followed by the lower-cased code. The protected constants name the codes, but only some of them
 * are table keys, and the table also holds a few codes given only as string literals.
 */
package com.evdevel.search;

import java.util.HashMap;

public class CountryDomains {
	/**
	 * Lookup table from code to suffix. It stays null until the first getDomainSuffix call fills
	 * it, and from then on that same instance serves every call. The map is raw, so values are
	 * read back with a cast to String.
	 */
	private static HashMap domainCache = null;
	
	/**
	 * Code constants, mostly two letters. Those that getDomainSuffix puts into the table get a
	 * fixed suffix, and any other one is only handled by the fallback rule.
	 */
	protected final static String CODE_EN = "en";	
	protected final static String CODE_FR = "fr";
	protected final static String CODE_ES = "es";
	protected final static String CODE_DE = "de";
	protected final static String CODE_IT = "it";
	protected final static String CODE_US = "us";
	protected final static String CODE_UK = "uk";
	protected final static String CODE_UR = "ur";
	protected final static String CODE_CS = "cs";
	protected final static String CODE_CZ = "cz";
	protected final static String CODE_SK= "sk";	
	protected final static String CODE_SL = "sl";
	protected final static String CODE_SI = "si";
	protected final static String CODE_EE = "ee";
	protected final static String CODE_ET = "et";
	protected final static String CODE_TL = "tl";
	protected final static String CODE_TI = "ti";
	protected final static String CODE_AR = "ar";
	protected final static String CODE_IW = "iw";
	protected final static String CODE_IL = "il";
	protected final static String CODE_DA = "da";
	protected final static String CODE_DK = "dk";
	protected final static String CODE_AU = "au";
	protected final static String CODE_JA = "ja";
	protected final static String CODE_JP = "jp";
	protected final static String CODE_CH = "ch";
	protected final static String CODE_NL = "nl";
	protected final static String CODE_BE = "be";
	/**
	 * Mixed-case codes like this are lower-cased before lookup, and none of them is a table key,
	 * so "pt-PT" yields ".pt-pt".
	 */
	protected final static String CODE_PT_PT = "pt-PT";
	protected final static String CODE_PT_BR = "pt-BR";
	protected final static String CODE_PT = "pt";
	protected final static String CODE_SV = "sv";
	protected final static String CODE_SE = "se";
	protected final static String CODE_IN = "in";
	protected final static String CODE_JO = "jo";
	protected final static String CODE_MY = "my";
	protected final static String CODE_EC = "ec";
	protected final static String CODE_ZH_CN = "zh-CN";
	protected final static String CODE_CN = "cn";
	protected final static String CODE_AE = "ae";
	protected final static String CODE_SA = "sa";
	protected final static String CODE_OM = "om";
	protected final static String CODE_AT = "at";
	protected final static String CODE_CA = "ca";
	protected final static String CODE_CT = "ct";
	protected final static String CODE_CL = "cl";
	protected final static String CODE_CR = "cr";
	protected final static String CODE_HU = "hu";
	protected final static String CODE_IS = "is";
	protected final static String CODE_ID = "id";
	protected final static String CODE_JE = "je";	
	protected final static String CODE_KO = "ko";
	protected final static String CODE_KR = "kr";
	protected final static String CODE_LS = "ls";
	protected final static String CODE_NZ = "nz";	
	protected final static String CODE_TH = "th";	
	protected final static String CODE_CO = "co";
	protected final static String CODE_BR = "br";
	protected final static String CODE_DO = "do";
	protected final static String CODE_FJ = "fj";	
	protected final static String CODE_EL = "el";
	protected final static String CODE_GR = "gr";
	protected final static String CODE_HK = "hk";
	protected final static String CODE_MX = "mx";
	protected final static String CODE_MT = "mt";	
	protected final static String CODE_NF = "nf";
	protected final static String CODE_NI = "ni";
	protected final static String CODE_NE = "ne";
	protected final static String CODE_NP = "np";
	protected final static String CODE_PA = "pa";
	protected final static String CODE_PE = "pe";
	protected final static String CODE_PK = "pk";
	protected final static String CODE_PR = "pr";
	protected final static String CODE_PY = "py";
	protected final static String CODE_SG = "sg";	
	protected final static String CODE_RU = "ru";
	protected final static String CODE_UA = "ua";
	protected final static String CODE_UY = "uy";	
	protected final static String CODE_TR = "tr";
	/**
	 * Lower-cased to "zh-tw", which has no entry, so it yields ".zh-tw"; the separate key "tw"
	 * gives ".com.tw".
	 */
	protected final static String CODE_ZH_TW = "zh-TW";
	protected final static String CODE_TW = "tw";
	protected final static String CODE_VE = "ve";
	protected final static String CODE_VN = "vn";
	protected final static String CODE_VI = "vi";
	protected final static String CODE_AS = "as";
	protected final static String CODE_BI = "bi";
	protected final static String CODE_CD = "cd";
	protected final static String CODE_DJ = "dj";
	protected final static String CODE_FI = "fi";
	protected final static String CODE_FM = "fm";
	protected final static String CODE_GG = "gg";
	protected final static String CODE_GL = "gl";
	protected final static String CODE_GM = "gm";
	protected final static String CODE_HN = "hn";
	protected final static String CODE_IE = "ie";
	protected final static String CODE_KZ = "kz";
	protected final static String CODE_LI = "li";
	protected final static String CODE_LU = "lu";
	protected final static String CODE_HR = "hr";
	protected final static String CODE_BG = "bg";
	protected final static String CODE_BY = "by";	
	protected final static String CODE_UZ = "uz";	
	protected final static String CODE_LT = "lt";
	protected final static String CODE_LV = "lv";	
	protected final static String CODE_MS = "ms";
	protected final static String CODE_MU = "mu";
	protected final static String CODE_MW = "mw";
	protected final static String CODE_PL = "pl";	
	protected final static String CODE_PN = "pn";	
	protected final static String CODE_RO = "ro";	
	protected final static String CODE_SR = "sr";
	protected final static String CODE_RW = "rw";
	protected final static String CODE_SH = "sh";
	protected final static String CODE_SM = "sm";
	protected final static String CODE_VG = "vg";
	protected final static String CODE_PH = "ph";
	protected final static String CODE_NO = "no";
	protected final static String CODE_ZA = "za";	
	protected final static String CODE_BO = "bo";
	protected final static String CODE_HI = "hi";
	protected final static String CODE_QU = "qu";
	protected final static String CODE_SW = "sw";
	protected final static String CODE_RN = "rn";
	protected final static String CODE_FO = "fo";
	protected final static String CODE_EG = "eg";
	protected final static String CODE_ZU = "zu";
	protected final static String CODE_HA = "ha";
	protected final static String CODE_YO = "yo";
	protected final static String CODE_NN = "nn";
	protected final static String CODE_AF = "af";
	protected final static String CODE_ST = "st";
	protected final static String CODE_XH = "xh";
	protected final static String CODE_EU = "eu";
	protected final static String CODE_RM = "rm";
	protected final static String CODE_SO = "so";
	protected final static String CODE_BN = "bn";
	protected final static String CODE_TE = "te";
	protected final static String CODE_MR = "mr";
	protected final static String CODE_TA = "ta";
	protected final static String CODE_GU = "gu";
	protected final static String CODE_KN = "kn";
	protected final static String CODE_ML = "ml";		
	protected final static String CODE_AD = "ad";
	protected final static String CODE_AG = "ag";
	protected final static String CODE_MD = "md";
	protected final static String CODE_MO = "mo";
	/**
	 * Traced the same way, this code yields ".zh-cn-tw".
	 */
	protected final static String CODE_ZH_CN_TW = "zh-CN-TW";	
	protected final static String CODE_GH = "gh";
	protected final static String CODE_AK = "ak";
	protected final static String CODE_DZ = "dz";
	protected final static String CODE_GT = "gt";	
	protected final static String CODE_FA = "fa";
	protected final static String CODE_HE = "he";
	protected final static String CODE_GA = "ga";
	protected final static String CODE_CM = "cm";
	protected final static String CODE_HY = "hy";
	protected final static String CODE_AM = "am";
	protected final static String CODE_AZ = "az";
	protected final static String CODE_KA = "ka";
	protected final static String CODE_GE = "ge";
	protected final static String CODE_KW = "kw";
	protected final static String CODE_LB = "lb";
	protected final static String CODE_CY = "cy";
	protected final static String CODE_TN = "tn";
	protected final static String CODE_EO = "eo";
	protected final static String CODE_MZ = "mz";
	protected final static String CODE_AO = "ao";
	
	// Codes without an explicit entry fall back to their own top-level domain.
	public static String getDomainSuffix(String domain) {
        
        // Lower-casing first lets any casing of a code match the lower-case keys, and the fallback
        // suffix is also built from this value. A null code throws NullPointerException here,
        // before the table is touched.
        String lowerDomain = domain.toLowerCase();

        // The table is filled once, on the first call, and this null check skips all the puts on
        // every later call.
        if (domainCache == null) {
            // A raw HashMap with String keys and values, looked up with a cast below.
            domainCache = new HashMap();

            // Every value carries its leading dot, the same form as the "." + code fallback, so
            // both kinds of result look alike.
            domainCache.put(CODE_US, ".com");
            domainCache.put(CODE_UK, ".co.uk");
            domainCache.put(CODE_KR, ".co.kr");
            domainCache.put(CODE_LS, ".co.ls");
            domainCache.put(CODE_SV, ".com.sv");
            domainCache.put(CODE_AU, ".com.au");
            domainCache.put(CODE_EG, ".com.eg");
            domainCache.put(CODE_SG, ".com.sg");
            domainCache.put(CODE_UZ, ".co.uz");
            domainCache.put(CODE_GH, ".com.gh");
            domainCache.put(CODE_BR, ".com.br");
            domainCache.put(CODE_MX, ".com.mx");
            domainCache.put(CODE_JP, ".co.jp");
            domainCache.put(CODE_AR, ".com.ar");
            domainCache.put(CODE_KW, ".com.kw");
            // A value need not repeat the code: "ct" maps to ".cat".
            domainCache.put(CODE_CT, ".cat");

            // "ao" maps to ".it.ao", the only entry with "it" as its second level.
            domainCache.put(CODE_AO, ".it.ao");
            domainCache.put(CODE_LB, ".com.lb");
            domainCache.put(CODE_ET, ".com.et");
            domainCache.put(CODE_OM, ".com.om");
            domainCache.put(CODE_MT, ".com.mt");
            domainCache.put(CODE_NP, ".com.np");
            domainCache.put(CODE_NI, ".com.ni");
            domainCache.put(CODE_PK, ".com.pk");
            // "eu" shares ".com" with "us". Two keys may map to one value, while putting the same
            // key twice would keep only the later value.
            domainCache.put(CODE_EU, ".com");
            domainCache.put(CODE_MY, ".com.my");

            domainCache.put(CODE_PH, ".com.ph");
            domainCache.put(CODE_PR, ".com.pr");
            domainCache.put(CODE_MZ, ".co.mz");
            // Both ".co." and ".com." second levels occur, fixed per code: "in" gives ".co.in" but
            // "pk" gives ".com.pk".
            domainCache.put(CODE_IN, ".co.in");
            domainCache.put(CODE_SA, ".com.sa");
            domainCache.put(CODE_ZA, ".co.za");
            domainCache.put(CODE_AG, ".com.ag");
            domainCache.put(CODE_IL, ".co.il");
            domainCache.put(CODE_TH, ".co.th");
            domainCache.put(CODE_CO, ".com.co");

            domainCache.put(CODE_DO, ".com.do");
            domainCache.put(CODE_FJ, ".com.fj");
            domainCache.put(CODE_NF, ".com.nf");
            domainCache.put(CODE_PE, ".com.pe");
            domainCache.put(CODE_BY, ".com.by");
            domainCache.put(CODE_UA, ".com.ua");
            domainCache.put(CODE_UY, ".com.uy");
            domainCache.put(CODE_TR, ".com.tr");
            domainCache.put(CODE_TW, ".com.tw");
            domainCache.put(CODE_VE, ".co.ve");
            
            domainCache.put(CODE_VN, ".com.vn");
            domainCache.put(CODE_EC, ".com.ec");
            domainCache.put(CODE_BO, ".com.bo");
            domainCache.put(CODE_ID, ".co.id");
            domainCache.put(CODE_HK, ".com.hk");
            domainCache.put(CODE_CR, ".co.cr");
            // From here some keys are plain literals with no constant, e.g. "bh" gives ".com.bh".
            // They are looked up exactly like constant keys.
            domainCache.put("bh", ".com.bh");
            domainCache.put("ng", ".com.ng");
            domainCache.put("ly", ".com.ly");
            domainCache.put("ke", ".co.ke");            
            
            domainCache.put("zm", ".co.zm");
            domainCache.put("cu", ".com.cu");
            domainCache.put(CODE_NZ, ".co.nz");
            domainCache.put("qa", ".com.qa");
            domainCache.put(CODE_PA, ".com.pa");
            domainCache.put("bd", ".com.bd");
            domainCache.put("ma", ".co.ma");
            domainCache.put("jm", ".com.jm");
        }

        // Lookup on the lower-cased code: "UK" becomes "uk" and returns ".co.uk", and "KR" returns
        // ".co.kr".
        String res = (String) domainCache.get(lowerDomain);

        // A null here can only mean the code has no entry, because no stored value is null.
        if (res == null) {
            // The fallback is a dot plus the code: "FR" gives ".fr" and "de" gives ".de". An empty
            // code gives just ".".
            res = "." + lowerDomain;
        }

        // The result is never null; it is either a table value or the fallback built above.
        return res;
    }

}
