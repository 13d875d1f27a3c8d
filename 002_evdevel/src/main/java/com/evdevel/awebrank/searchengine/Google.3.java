package com.evdevel.awebrank.searchengine;

import java.util.Hashtable;

/**
 * Registers every Google variant under a string key such as "Google.co.uk" or
 * "Google.AdWords.ch.fr". The same key is used in mImagePaths, mDefaultLanguages, mProperties and
 * mPrefixHash, so a variant added to one table usually needs matching entries in the others.
 */
public class Google
  extends SearchEngine
  implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEngine3, ISearchEnginePageN, 
    ISearchEngineParser, ISubmitter, ISearchEngine4, ISearchEngineWithLocalSettings, ISearchEngineBan
{
  /**
   * Maps an engine key to a default language code, for example "Google.co.jp" to "ja". The field
   * is static but assigned in the constructor, so every new Google instance replaces the table
   * that all instances share.
   */
  private static Hashtable mDefaultLanguages = null;
  /**
   * Maps an engine key to the host (and, for "Google.base", a path) its queries are sent to. Like
   * mDefaultLanguages, it is static and rebuilt by every constructor call, so the last instance
   * built decides what all instances see.
   */
  private static Hashtable mPrefixHash = null;
  
  public Google()
  {
    // Runs before any table is filled. Anything this call reads from mImagePaths, mProperties or
    // the two static tables will only see what earlier instances left behind.
    InitHashRegEx();
    
    this.mImagePaths.put("Google.Accessible", "com/evdevel/awebrank/searchengine/google.gif");
    this.mImagePaths.put("Google.Scholar", "com/evdevel/awebrank/searchengine/google.gif");
    this.mImagePaths.put("Google.Mobile", "com/evdevel/awebrank/searchengine/google.gif");
    this.mImagePaths.put("Google.Mobile.Web", "com/evdevel/awebrank/searchengine/google.gif");
    this.mImagePaths.put("Google.Mobile.Fr", "com/evdevel/awebrank/searchengine/fr.gif");
    this.mImagePaths.put("Google.Mobile.Fr.Web", "com/evdevel/awebrank/searchengine/fr.gif");
    this.mImagePaths.put("Google.Mobile.Uk", "com/evdevel/awebrank/searchengine/uk.gif");
    this.mImagePaths.put("Google.Mobile.Uk.Web", "com/evdevel/awebrank/searchengine/uk.gif");
    this.mImagePaths.put("Google.Mobile.Es", "com/evdevel/awebrank/searchengine/es.gif");
    this.mImagePaths.put("Google.Mobile.Es.Web", "com/evdevel/awebrank/searchengine/es.gif");
    this.mImagePaths.put("Google.Mobile.De", "com/evdevel/awebrank/searchengine/de.gif");
    this.mImagePaths.put("Google.Mobile.De.Web", "com/evdevel/awebrank/searchengine/de.gif");
    this.mImagePaths.put("Google.Mobile.It", "com/evdevel/awebrank/searchengine/it.gif");
    this.mImagePaths.put("Google.Mobile.It.Web", "com/evdevel/awebrank/searchengine/it.gif");
    
    this.mImagePaths.put("Google.spanish", "com/evdevel/awebrank/searchengine/es.gif");
    this.mImagePaths.put("Google.italian", "com/evdevel/awebrank/searchengine/it.gif");
    this.mImagePaths.put("Google.german", "com/evdevel/awebrank/searchengine/de.gif");
    this.mImagePaths.put("Google.cz", "com/evdevel/awebrank/searchengine/cz.gif");
    this.mImagePaths.put("Google.sk", "com/evdevel/awebrank/searchengine/sk.gif");
    this.mImagePaths.put("Google.si", "com/evdevel/awebrank/searchengine/sk.gif");
    this.mImagePaths.put("Google.blog", "com/evdevel/awebrank/searchengine/google.gif");
    this.mImagePaths.put("Google.News.uk", "com/evdevel/awebrank/searchengine/uk.gif");
    this.mImagePaths.put("Google.News", "com/evdevel/awebrank/searchengine/google.gif");
    this.mImagePaths.put("Google", "com/evdevel/awebrank/searchengine/google.gif");
    this.mImagePaths.put("Google.Directory", "com/evdevel/awebrank/searchengine/google.gif");
    this.mImagePaths.put("Google.Arabic", "com/evdevel/awebrank/searchengine/google.gif");
    
    this.mImagePaths.put("Google.AdWords", "com/evdevel/awebrank/searchengine/google.gif");
    this.mImagePaths.put("Google.AdWords.co.uk", "com/evdevel/awebrank/searchengine/uk.gif");
    this.mImagePaths.put("Google.AdWords.ie", "com/evdevel/awebrank/searchengine/ie.gif");
    this.mImagePaths.put("Google.AdWords.de", "com/evdevel/awebrank/searchengine/de.gif");
    this.mImagePaths.put("Google.AdWords.co.il", "com/evdevel/awebrank/searchengine/il.gif");
    this.mImagePaths.put("Google.AdWords.dk", "com/evdevel/awebrank/searchengine/dk.gif");
    this.mImagePaths.put("Google.AdWords.fr", "com/evdevel/awebrank/searchengine/fr.gif");
    this.mImagePaths.put("Google.AdWords.it", "com/evdevel/awebrank/searchengine/it.gif");
    this.mImagePaths.put("Google.AdWords.es", "com/evdevel/awebrank/searchengine/es.gif");
    this.mImagePaths.put("Google.AdWords.com.au", "com/evdevel/awebrank/searchengine/au.gif");
    this.mImagePaths.put("Google.AdWords.co.jp", "com/evdevel/awebrank/searchengine/jp.gif");
    this.mImagePaths.put("Google.AdWords.ch", "com/evdevel/awebrank/searchengine/ch.gif");
    this.mImagePaths.put("Google.AdWords.ch.fr", "com/evdevel/awebrank/searchengine/ch.gif");
    this.mImagePaths.put("Google.AdWords.ch.it", "com/evdevel/awebrank/searchengine/ch.gif");
    this.mImagePaths.put("Google.AdWords.nl", "com/evdevel/awebrank/searchengine/nl.gif");
    this.mImagePaths.put("Google.AdWords.be.fr", "com/evdevel/awebrank/searchengine/be.gif");
    this.mImagePaths.put("Google.AdWords.be", "com/evdevel/awebrank/searchengine/be.gif");
    this.mImagePaths.put("Google.AdWords.pt", "com/evdevel/awebrank/searchengine/pt.gif");
    this.mImagePaths.put("Google.AdWords.se", "com/evdevel/awebrank/searchengine/se.gif");
    this.mImagePaths.put("Google.AdWords.ae", "com/evdevel/awebrank/searchengine/ae.gif");
    this.mImagePaths.put("Google.AdWords.jo", "com/evdevel/awebrank/searchengine/ae.gif");
    this.mImagePaths.put("Google.AdWords.co.in", "com/evdevel/awebrank/searchengine/in.gif");
    this.mImagePaths.put("Google.AdWords.co.za", "com/evdevel/awebrank/searchengine/za.gif");
    this.mImagePaths.put("Google.AdWords.pl", "com/evdevel/awebrank/searchengine/pl.gif");
    this.mImagePaths.put("Google.AdWords.ca", "com/evdevel/awebrank/searchengine/ca.gif");
    this.mImagePaths.put("Google.com.my", "com/evdevel/awebrank/searchengine/my.gif");
    this.mImagePaths.put("Google.com.ec", "com/evdevel/awebrank/searchengine/ec.gif");
    this.mImagePaths.put("Google.cn", "com/evdevel/awebrank/searchengine/cn.gif");
    this.mImagePaths.put("Google.ae", "com/evdevel/awebrank/searchengine/ae.gif");
    this.mImagePaths.put("Google.jo", "com/evdevel/awebrank/searchengine/ae.gif");
    this.mImagePaths.put("Google.com.sa", "com/evdevel/awebrank/searchengine/sa.gif");
    this.mImagePaths.put("Google.com.om", "com/evdevel/awebrank/searchengine/sa.gif");
    this.mImagePaths.put("Google.AdWords.com.sa", "com/evdevel/awebrank/searchengine/sa.gif");
    this.mImagePaths.put("Google.AdWords.com.om", "com/evdevel/awebrank/searchengine/sa.gif");
    this.mImagePaths.put("Google.AdWords.ca.fr", "com/evdevel/awebrank/searchengine/ca.gif");
    this.mImagePaths.put("Google.at", "com/evdevel/awebrank/searchengine/at.gif");
    this.mImagePaths.put("Google.be", "com/evdevel/awebrank/searchengine/be.gif");
    this.mImagePaths.put("Google.be.fr", "com/evdevel/awebrank/searchengine/be.gif");
    this.mImagePaths.put("Google.ca", "com/evdevel/awebrank/searchengine/ca.gif");
    this.mImagePaths.put("Google.ca.fr", "com/evdevel/awebrank/searchengine/ca.gif");
    this.mImagePaths.put("Google.ch", "com/evdevel/awebrank/searchengine/ch.gif");
    this.mImagePaths.put("Google.ch.fr", "com/evdevel/awebrank/searchengine/ch.gif");
    this.mImagePaths.put("Google.ch.it", "com/evdevel/awebrank/searchengine/ch.gif");
    this.mImagePaths.put("Google.cl", "com/evdevel/awebrank/searchengine/cl.gif");
    this.mImagePaths.put("Google.es", "com/evdevel/awebrank/searchengine/es.gif");
    this.mImagePaths.put("Google.co.cr", "com/evdevel/awebrank/searchengine/cr.gif");
    this.mImagePaths.put("Google.co.hu", "com/evdevel/awebrank/searchengine/hu.gif");
    this.mImagePaths.put("Google.co.il", "com/evdevel/awebrank/searchengine/il.gif");
    this.mImagePaths.put("Google.co.in", "com/evdevel/awebrank/searchengine/in.gif");
    this.mImagePaths.put("Google.co.je", "com/evdevel/awebrank/searchengine/je.gif");
    this.mImagePaths.put("Google.co.jp", "com/evdevel/awebrank/searchengine/jp.gif");
    this.mImagePaths.put("Google.co.kr", "com/evdevel/awebrank/searchengine/kr.gif");
    this.mImagePaths.put("Google.co.ls", "com/evdevel/awebrank/searchengine/ls.gif");
    this.mImagePaths.put("Google.co.nz", "com/evdevel/awebrank/searchengine/nz.gif");
    this.mImagePaths.put("Google.co.uk", "com/evdevel/awebrank/searchengine/uk.gif");
    this.mImagePaths.put("Google.co.th", "com/evdevel/awebrank/searchengine/th.gif");
    this.mImagePaths.put("Google.com.ar", "com/evdevel/awebrank/searchengine/ar.gif");
    this.mImagePaths.put("Google.com.au", "com/evdevel/awebrank/searchengine/au.gif");
    this.mImagePaths.put("Google.AdWords.com.br", "com/evdevel/awebrank/searchengine/br.gif");
    this.mImagePaths.put("Google.com.br", "com/evdevel/awebrank/searchengine/br.gif");
    this.mImagePaths.put("Google.com.co", "com/evdevel/awebrank/searchengine/co.gif");
    this.mImagePaths.put("Google.com.do", "com/evdevel/awebrank/searchengine/do.gif");
    this.mImagePaths.put("Google.com.fj", "com/evdevel/awebrank/searchengine/fj.gif");
    this.mImagePaths.put("Google.com.gr", "com/evdevel/awebrank/searchengine/gr.gif");
    this.mImagePaths.put("Google.com.hk", "com/evdevel/awebrank/searchengine/hk.gif");
    this.mImagePaths.put("Google.com.mx", "com/evdevel/awebrank/searchengine/mx.gif");
    this.mImagePaths.put("Google.AdWords.com.mx", "com/evdevel/awebrank/searchengine/mx.gif");
    this.mImagePaths.put("Google.com.mt", "com/evdevel/awebrank/searchengine/mt.gif");
    this.mImagePaths.put("Google.com.nf", "com/evdevel/awebrank/searchengine/nf.gif");
    this.mImagePaths.put("Google.com.ni", "com/evdevel/awebrank/searchengine/ni.gif");
    this.mImagePaths.put("Google.com.np", "com/evdevel/awebrank/searchengine/np.gif");
    this.mImagePaths.put("Google.com.pa", "com/evdevel/awebrank/searchengine/pa.gif");
    this.mImagePaths.put("Google.com.pe", "com/evdevel/awebrank/searchengine/pe.gif");
    this.mImagePaths.put("Google.com.pk", "com/evdevel/awebrank/searchengine/pk.gif");
    this.mImagePaths.put("Google.com.pr", "com/evdevel/awebrank/searchengine/pr.gif");
    this.mImagePaths.put("Google.com.py", "com/evdevel/awebrank/searchengine/py.gif");
    this.mImagePaths.put("Google.com.sg", "com/evdevel/awebrank/searchengine/sg.gif");
    this.mImagePaths.put("Google.com.ua", "com/evdevel/awebrank/searchengine/ua.gif");
    this.mImagePaths.put("Google.com.uy", "com/evdevel/awebrank/searchengine/uy.gif");
    this.mImagePaths.put("Google.com.tr", "com/evdevel/awebrank/searchengine/tr.gif");
    this.mImagePaths.put("Google.com.tw", "com/evdevel/awebrank/searchengine/tw.gif");
    this.mImagePaths.put("Google.co.ve", "com/evdevel/awebrank/searchengine/ve.gif");
    this.mImagePaths.put("Google.com.vn", "com/evdevel/awebrank/searchengine/vn.gif");
    this.mImagePaths.put("Google.as", "com/evdevel/awebrank/searchengine/as.gif");
    this.mImagePaths.put("Google.bi", "com/evdevel/awebrank/searchengine/bi.gif");
    this.mImagePaths.put("Google.cd", "com/evdevel/awebrank/searchengine/cd.gif");
    this.mImagePaths.put("Google.de", "com/evdevel/awebrank/searchengine/de.gif");
    this.mImagePaths.put("Google.dj", "com/evdevel/awebrank/searchengine/dj.gif");
    this.mImagePaths.put("Google.dk", "com/evdevel/awebrank/searchengine/dk.gif");
    this.mImagePaths.put("Google.fi", "com/evdevel/awebrank/searchengine/fi.gif");
    this.mImagePaths.put("Google.fm", "com/evdevel/awebrank/searchengine/fm.gif");
    this.mImagePaths.put("Google.fr", "com/evdevel/awebrank/searchengine/fr.gif");
    this.mImagePaths.put("Google.gg", "com/evdevel/awebrank/searchengine/gg.gif");
    this.mImagePaths.put("Google.gl", "com/evdevel/awebrank/searchengine/gl.gif");
    this.mImagePaths.put("Google.gm", "com/evdevel/awebrank/searchengine/gm.gif");
    this.mImagePaths.put("Google.hn", "com/evdevel/awebrank/searchengine/hn.gif");
    this.mImagePaths.put("Google.ie", "com/evdevel/awebrank/searchengine/ie.gif");
    this.mImagePaths.put("Google.it", "com/evdevel/awebrank/searchengine/it.gif");
    this.mImagePaths.put("Google.kz", "com/evdevel/awebrank/searchengine/kz.gif");
    this.mImagePaths.put("Google.li", "com/evdevel/awebrank/searchengine/li.gif");
    this.mImagePaths.put("Google.lu", "com/evdevel/awebrank/searchengine/lu.gif");
    this.mImagePaths.put("Google.ee", "com/evdevel/awebrank/searchengine/ee.gif");
    this.mImagePaths.put("Google.lt", "com/evdevel/awebrank/searchengine/lt.gif");
    this.mImagePaths.put("Google.lv", "com/evdevel/awebrank/searchengine/lv.gif");
    this.mImagePaths.put("Google.ms", "com/evdevel/awebrank/searchengine/ms.gif");
    this.mImagePaths.put("Google.mu", "com/evdevel/awebrank/searchengine/mu.gif");
    this.mImagePaths.put("Google.mw", "com/evdevel/awebrank/searchengine/mw.gif");
    this.mImagePaths.put("Google.nl", "com/evdevel/awebrank/searchengine/nl.gif");
    this.mImagePaths.put("Google.pl", "com/evdevel/awebrank/searchengine/pl.gif");
    this.mImagePaths.put("Google.pn", "com/evdevel/awebrank/searchengine/pn.gif");
    this.mImagePaths.put("Google.pt", "com/evdevel/awebrank/searchengine/pt.gif");
    this.mImagePaths.put("Google.ro", "com/evdevel/awebrank/searchengine/ro.gif");
    this.mImagePaths.put("Google.ru", "com/evdevel/awebrank/searchengine/ru.gif");
    this.mImagePaths.put("Google.by", "com/evdevel/awebrank/searchengine/by.gif");
    this.mImagePaths.put("Google.co.uz", "com/evdevel/awebrank/searchengine/uz.gif");
    this.mImagePaths.put("Google.rw", "com/evdevel/awebrank/searchengine/rw.gif");
    this.mImagePaths.put("Google.se", "com/evdevel/awebrank/searchengine/se.gif");
    this.mImagePaths.put("Google.sh", "com/evdevel/awebrank/searchengine/sh.gif");
    this.mImagePaths.put("Google.sm", "com/evdevel/awebrank/searchengine/sm.gif");
    this.mImagePaths.put("Google.vg", "com/evdevel/awebrank/searchengine/vg.gif");
    this.mImagePaths.put("Google.com.ph", "com/evdevel/awebrank/searchengine/ph.gif");
    this.mImagePaths.put("Google.no", "com/evdevel/awebrank/searchengine/no.gif");
    this.mImagePaths.put("Google.co.za", "com/evdevel/awebrank/searchengine/za.gif");
    this.mImagePaths.put("Google.com.bo", "com/evdevel/awebrank/searchengine/bo.gif");
    this.mImagePaths.put("Google.french", "com/evdevel/awebrank/searchengine/fr.gif");
    this.mImagePaths.put("Google.swedish", "com/evdevel/awebrank/searchengine/se.gif");
    this.mImagePaths.put("Google.portuguese", "com/evdevel/awebrank/searchengine/pt.gif");
    this.mImagePaths.put("Google.AdWords.at", "com/evdevel/awebrank/searchengine/at.gif");
    this.mImagePaths.put("Google.bg", "com/evdevel/awebrank/searchengine/bg.gif");
    this.mImagePaths.put("Google.hr", "com/evdevel/awebrank/searchengine/hr.gif");
    this.mImagePaths.put("Google.AdWords.no", "com/evdevel/awebrank/searchengine/no.gif");
    // This key ends with a space, so Hashtable treats it as a different key from "Google.com.tw"
    // above. Lookups must use the exact string, trailing space included. The same spaced key
    // appears again in mProperties and mPrefixHash.
    this.mImagePaths.put("Google.com.tw ", "com/evdevel/awebrank/searchengine/tw.gif");
    this.mImagePaths.put("Google.mu.fr", "com/evdevel/awebrank/searchengine/mu.gif");
    
    // Rebuilt from empty on every construction, so entries can never carry over from an earlier
    // instance. Only the puts below define the table's contents.
    mDefaultLanguages = new Hashtable();
    mDefaultLanguages.put("Google.sk", "sk");
    mDefaultLanguages.put("Google.cz", "cs");
    mDefaultLanguages.put("Google.si", "sl");
    mDefaultLanguages.put("Google.Accessible", "en");
    mDefaultLanguages.put("Google.Scholar", "en");
    mDefaultLanguages.put("Google.Mobile", "en");
    mDefaultLanguages.put("Google.Mobile.Web", "en");
    mDefaultLanguages.put("Google.Mobile.Fr", "fr");
    mDefaultLanguages.put("Google.Mobile.Fr.Web", "fr");
    mDefaultLanguages.put("Google.Mobile.Uk", "uk");
    mDefaultLanguages.put("Google.Mobile.Uk.Web", "uk");
    // The Spanish mobile keys map to "uk" here, while mProperties below gives the same keys the
    // "es" array. Both tables are read by key, so the two can hold different codes for one engine.
    mDefaultLanguages.put("Google.Mobile.Es", "uk");
    mDefaultLanguages.put("Google.Mobile.Es.Web", "uk");
    mDefaultLanguages.put("Google.Mobile.De", "de");
    mDefaultLanguages.put("Google.Mobile.De.Web", "de");
    mDefaultLanguages.put("Google.Mobile.It", "it");
    mDefaultLanguages.put("Google.Mobile.It.Web", "it");
    mDefaultLanguages.put("Google.Directory", "en");
    mDefaultLanguages.put("Google.News", "en");
    mDefaultLanguages.put("Google.blog", "en");
    mDefaultLanguages.put("Google.News.uk", "en");
    mDefaultLanguages.put("Google.Arabic", "ar");
    mDefaultLanguages.put("Google.cn", "zh-CN");
    mDefaultLanguages.put("Google.com.my", "en");
    mDefaultLanguages.put("Google.co.za", "en");
    
    mDefaultLanguages.put("Google.ae", "en");
    mDefaultLanguages.put("Google.jo", "ar");
    mDefaultLanguages.put("Google.com.sa", "ar");
    mDefaultLanguages.put("Google.AdWords.com.sa", "ar");
    mDefaultLanguages.put("Google.AdWords.com.om", "ar");
    mDefaultLanguages.put("Google.AdWords.ae", "en");
    // The AdWords Jordan entry maps to "jo", while "Google.jo" above maps to "ar". Each key's
    // value is stored exactly as written; nothing derives one entry from the other.
    mDefaultLanguages.put("Google.AdWords.jo", "jo");
    
    mDefaultLanguages.put("Google.co.hu", "hu");
    mDefaultLanguages.put("Google.co.il", "iw");
    mDefaultLanguages.put("Google.AdWords.co.il", "iw");
    mDefaultLanguages.put("Google.co.jp", "ja");
    mDefaultLanguages.put("Google.AdWords.co.jp", "ja");
    mDefaultLanguages.put("Google.co.kr", "ko");
    mDefaultLanguages.put("Google.co.th", "th");
    mDefaultLanguages.put("Google.com.br", "pt-BR");
    mDefaultLanguages.put("Google.AdWords.com.br", "pt-BR");
    mDefaultLanguages.put("Google.com.gr", "el");
    mDefaultLanguages.put("Google.com.hk", "en");
    mDefaultLanguages.put("Google.com.mt", "mt");
    mDefaultLanguages.put("Google.com.ua", "ru");
    mDefaultLanguages.put("Google.com.tr", "tr");
    mDefaultLanguages.put("Google.com.tw", "zh-TW");
    mDefaultLanguages.put("Google.com.vn", "vi");
    mDefaultLanguages.put("Google.dk", "da");
    mDefaultLanguages.put("Google.gl", "da");
    mDefaultLanguages.put("Google.ie", "en");
    mDefaultLanguages.put("Google.lt", "lt");
    mDefaultLanguages.put("Google.ee", "et");
    mDefaultLanguages.put("Google.lv", "lv");
    mDefaultLanguages.put("Google.pl", "pl");
    mDefaultLanguages.put("Google.pt", "pt-PT");
    mDefaultLanguages.put("Google.se", "sv");
    mDefaultLanguages.put("Google.AdWords.se", "sv");
    mDefaultLanguages.put("Google.com.np", "ne");
    mDefaultLanguages.put("Google.fi", "fi");
    mDefaultLanguages.put("Google.ro", "ro");
    
    mDefaultLanguages.put("Google.bg", "bg");
    mDefaultLanguages.put("Google.hr", "hr");
    
    mDefaultLanguages.put("Google.com.ph", "en");
    mDefaultLanguages.put("Google.no", "no");
    mDefaultLanguages.put("Google.AdWords.no", "no");
    mDefaultLanguages.put("Google.AdWords.pt", "pt-PT");
    mDefaultLanguages.put("Google.AdWords.co.za", "en");
    mDefaultLanguages.put("Google.AdWords.pl", "pl");
    
    // Many keys from here on have no entry in mImagePaths or mProperties. Their other data comes
    // from the AddSubSearchEngine calls near the end of the constructor, and the language passed
    // there matches the value stored here. For example, "Google.qa" is "ar" both here and in its
    // AddSubSearchEngine call.
    mDefaultLanguages.put("Google.eg", "ar");
    mDefaultLanguages.put("Google.qa", "ar");
    mDefaultLanguages.put("Google.AdWords.qa", "ar");
    mDefaultLanguages.put("Google.ba", "bs");
    mDefaultLanguages.put("Google.iran", "fa");
    mDefaultLanguages.put("Google.al", "sq");
    mDefaultLanguages.put("Google.images.jp", "ja");
    mDefaultLanguages.put("Google.cat", "ca");
    mDefaultLanguages.put("Google.rs", "sr");
    mDefaultLanguages.put("Google.ly", "ar");
    mDefaultLanguages.put("Google.tamil", "ta");
    mDefaultLanguages.put("Google.singhalese", "si");
    mDefaultLanguages.put("Google.bh", "ar");
    mDefaultLanguages.put("Google.ke.kiswahili", "sw");
    mDefaultLanguages.put("Google.ba.hr", "hr");
    
    mDefaultLanguages.put("Google.co.id", "id");
    mDefaultLanguages.put("Google.et", "am");
    mDefaultLanguages.put("Google.ba.sr", "sr");
    
    mDefaultLanguages.put("Google.AdWords.fi", "fi");
    
    mDefaultLanguages.put("Google.is", "is");
    
    mDefaultLanguages.put("Google.ma.ma", "ar");
    mDefaultLanguages.put("Google.com.om", "ar");
    // "Google.cat" is put a second time with the same value. Hashtable.put replaces the earlier
    // value, so the table is unchanged and still holds one "Google.cat" entry.
    mDefaultLanguages.put("Google.cat", "ca");
    
    mDefaultLanguages.put("Google.AdWords.dk", "da");
    mDefaultLanguages.put("Google.nl", "nl");
    mDefaultLanguages.put("Google.be", "nl");
    mDefaultLanguages.put("Google.AdWords.nl", "nl");
    mDefaultLanguages.put("Google.AdWords.be", "nl");
    
    mDefaultLanguages.put("Google.ru", "ru");
    mDefaultLanguages.put("Google.by", "ru");
    mDefaultLanguages.put("Google.kz", "ru");
    mDefaultLanguages.put("Google.co.uz", "ru");
    mDefaultLanguages.put("Google.AdWords.ru", "ru");
    
    mDefaultLanguages.put("Google.sm", "it");
    mDefaultLanguages.put("Google.it", "it");
    mDefaultLanguages.put("Google.AdWords.it", "it");
    mDefaultLanguages.put("Google.ch.it", "it");
    mDefaultLanguages.put("Google.AdWords.ch.it", "it");
    mDefaultLanguages.put("Google.italian", "it");
    
    mDefaultLanguages.put("Google.de", "de");
    mDefaultLanguages.put("Google.AdWords.de", "de");
    mDefaultLanguages.put("Google.at", "de");
    mDefaultLanguages.put("Google.AdWords.at", "de");
    mDefaultLanguages.put("Google.ch", "de");
    mDefaultLanguages.put("Google.AdWords.ch", "de");
    mDefaultLanguages.put("Google.li", "de");
    mDefaultLanguages.put("Google.lu", "de");
    mDefaultLanguages.put("Google.News.De", "de");
    mDefaultLanguages.put("Google.images.de", "de");
    mDefaultLanguages.put("Google.german", "de");
    mDefaultLanguages.put("Google.blog.de", "de");
    
    mDefaultLanguages.put("Google.bi", "fr");
    mDefaultLanguages.put("Google.cd", "fr");
    mDefaultLanguages.put("Google.fr", "fr");
    mDefaultLanguages.put("Google.ch.fr", "fr");
    mDefaultLanguages.put("Google.ca.fr", "fr");
    mDefaultLanguages.put("Google.AdWords.ca.fr", "fr");
    mDefaultLanguages.put("Google.french", "fr");
    mDefaultLanguages.put("Google.swedish", "sv");
    mDefaultLanguages.put("Google.portuguese", "pt-PT");
    mDefaultLanguages.put("Google.be.fr", "fr");
    mDefaultLanguages.put("Google.AdWords.be.fr", "fr");
    mDefaultLanguages.put("Google.AdWords.fr", "fr");
    mDefaultLanguages.put("Google.AdWords.ch.fr", "fr");
    mDefaultLanguages.put("Google.dj", "fr");
    mDefaultLanguages.put("Google.sn", "fr");
    mDefaultLanguages.put("Google.ci", "fr");
    mDefaultLanguages.put("Google.gp", "fr");
    mDefaultLanguages.put("Google.lu.fr", "fr");
    mDefaultLanguages.put("Google.ma.fr", "fr");
    mDefaultLanguages.put("Google.mu.fr", "fr");
    
    mDefaultLanguages.put("Google.spanish", "es");
    mDefaultLanguages.put("Google.com.bo", "es");
    mDefaultLanguages.put("Google.com.ec", "es");
    mDefaultLanguages.put("Google.com.ar", "es");
    mDefaultLanguages.put("Google.cl", "es");
    mDefaultLanguages.put("Google.es", "es");
    mDefaultLanguages.put("Google.AdWords.es", "es");
    mDefaultLanguages.put("Google.co.cr", "es");
    mDefaultLanguages.put("Google.hn", "es");
    mDefaultLanguages.put("Google.com.uy", "es");
    mDefaultLanguages.put("Google.com.co", "es");
    mDefaultLanguages.put("Google.com.do", "es");
    mDefaultLanguages.put("Google.com.mx", "es");
    mDefaultLanguages.put("Google.AdWords.com.mx", "es");
    mDefaultLanguages.put("Google.com.ni", "es");
    mDefaultLanguages.put("Google.com.pa", "es");
    mDefaultLanguages.put("Google.com.pe", "es");
    mDefaultLanguages.put("Google.com.pr", "es");
    mDefaultLanguages.put("Google.com.py", "es");
    mDefaultLanguages.put("Google.com.sv", "es");
    mDefaultLanguages.put("Google.images.es", "es");
    mDefaultLanguages.put("Google.co.ve", "es");
    mDefaultLanguages.put("Google.AdWords.spanish", "es");
    mDefaultLanguages.put("Google.AdWords.cl", "es");
    
    mDefaultLanguages.put("Google.com.nf", "en");
    mDefaultLanguages.put("Google.as", "en");
    mDefaultLanguages.put("Google.fm", "en");
    mDefaultLanguages.put("Google.fj", "en");
    mDefaultLanguages.put("Google.gm", "en");
    mDefaultLanguages.put("Google.ms", "en");
    mDefaultLanguages.put("Google.mw", "en");
    mDefaultLanguages.put("Google.vg", "en");
    mDefaultLanguages.put("Google.sh", "en");
    // Same for "Google.mw": the repeated put writes the same "en", so the table is unchanged.
    mDefaultLanguages.put("Google.mw", "en");
    mDefaultLanguages.put("Google.ca", "en");
    mDefaultLanguages.put("Google.com.sg", "en");
    mDefaultLanguages.put("Google.co.nz", "en");
    mDefaultLanguages.put("Google.co.uk", "en");
    mDefaultLanguages.put("Google.AdWords.co.uk", "en");
    mDefaultLanguages.put("Google.AdWords.ie", "en");
    mDefaultLanguages.put("Google.com.au", "en");
    mDefaultLanguages.put("Google.AdWords.com.au", "en");
    mDefaultLanguages.put("Google.com.pk", "en");
    mDefaultLanguages.put("Google.co.in", "en");
    mDefaultLanguages.put("Google.AdWords.co.in", "en");
    mDefaultLanguages.put("Google.News.au", "en");
    mDefaultLanguages.put("Google.News.In", "en");
    mDefaultLanguages.put("Google.co.je", "en");
    mDefaultLanguages.put("Google.co.ls", "en");
    mDefaultLanguages.put("Google.gg", "en");
    mDefaultLanguages.put("Google.rw", "en");
    mDefaultLanguages.put("Google.mu", "en");
    mDefaultLanguages.put("Google.AdWords.ca", "en");
    mDefaultLanguages.put("Google.video", "en");
    mDefaultLanguages.put("Google.unfiltered", "en");
    mDefaultLanguages.put("Google.image", "en");
    mDefaultLanguages.put("Google.gf", "en");
    mDefaultLanguages.put("Google.lk", "en");
    mDefaultLanguages.put("Google.ng", "en");
    mDefaultLanguages.put("Google.ke", "en");
    mDefaultLanguages.put("Google.et.en", "en");
    mDefaultLanguages.put("Google.is.en", "en");
    mDefaultLanguages.put("Google.com.fj", "en");
    mDefaultLanguages.put("Google.pn", "en");
    mDefaultLanguages.put("Google.ch.en", "en");
    
    // Shared code arrays. One instance is passed to many SearchEngineProperties entries; for
    // instance, searchEngineLangages goes to every English-language variant. Changing an element
    // of one of these arrays after construction would therefore be seen through every entry that
    // received it.
    String[] searchEngineLangages = { "en" };
    // In this file the first constructor argument is always the array whose name ends in "_Shown"
    // or "New", which holds a country-style code. The second holds a language code. For example,
    // "Google.co.jp" gets {"jp"} then {"ja"}, and "Google.dk" gets {"dk"} then {"da"}.
    String[] searchEngineLangagesNew = { "us" };
    String[] searchEngineLangagesFR = { "fr" };
    String[] searchEngineLangagesFR_new = { "fr" };
    String[] searchEngineLangagesUK = { "uk" };
    String[] searchEngineLangagesES = { "es" };
    String[] searchEngineLangagesES_new = { "es" };
    String[] searchEngineLangagesDE = { "de" };
    String[] searchEngineLangagesDE_new = { "de" };
    String[] searchEngineLangagesIT = { "it" };
    String[] searchEngineLangagesIT_new = { "it" };
    // The third argument groups variants: "gen" for ordinary search, "mobile" for the mobile keys,
    // "ppp" for every AdWords key and "blog" only for "Google.blog". The two booleans differ per
    // variant and follow no single rule in this file, so copy them from a similar existing entry
    // when adding one.
    mProperties.put("Google", new SearchEngineProperties(searchEngineLangagesNew, searchEngineLangages, "gen", true, false));
    mProperties.put("Google.Directory", new SearchEngineProperties(searchEngineLangagesNew, searchEngineLangages, "gen", false, false));
    mProperties.put("Google.Accessible", new SearchEngineProperties(searchEngineLangagesNew, searchEngineLangages, "gen", false, false));
    mProperties.put("Google.Scholar", new SearchEngineProperties(searchEngineLangagesNew, searchEngineLangages, "gen", false, false));
    mProperties.put("Google.Mobile", new SearchEngineProperties(searchEngineLangagesNew, searchEngineLangages, "mobile", false, false));
    mProperties.put("Google.Mobile.Web", new SearchEngineProperties(searchEngineLangagesNew, searchEngineLangages, "mobile", false, false));
    mProperties.put("Google.Mobile.Fr", new SearchEngineProperties(searchEngineLangagesFR_new, searchEngineLangagesFR, "mobile", false, false));
    mProperties.put("Google.Mobile.Fr.Web", new SearchEngineProperties(searchEngineLangagesFR_new, searchEngineLangagesFR, "mobile", false, false));
    mProperties.put("Google.Mobile.Uk", new SearchEngineProperties(searchEngineLangagesUK, searchEngineLangages, "mobile", false, false));
    mProperties.put("Google.Mobile.Uk.Web", new SearchEngineProperties(searchEngineLangagesUK, searchEngineLangages, "mobile", false, false));
    // Unlike the other mobile pairs, the Spanish ones pass searchEngineLangagesES first and the
    // "_new" array second. Both arrays hold "es", so swapping them here changes nothing in the
    // stored values.
    mProperties.put("Google.Mobile.Es", new SearchEngineProperties(searchEngineLangagesES, searchEngineLangagesES_new, "mobile", false, false));
    mProperties.put("Google.Mobile.Es.Web", new SearchEngineProperties(searchEngineLangagesES, searchEngineLangagesES_new, "mobile", false, false));
    mProperties.put("Google.Mobile.De", new SearchEngineProperties(searchEngineLangagesDE_new, searchEngineLangagesDE, "mobile", false, false));
    mProperties.put("Google.Mobile.De.Web", new SearchEngineProperties(searchEngineLangagesDE_new, searchEngineLangagesDE, "mobile", false, false));
    mProperties.put("Google.Mobile.It", new SearchEngineProperties(searchEngineLangagesIT_new, searchEngineLangagesIT, "mobile", false, false));
    mProperties.put("Google.Mobile.It.Web", new SearchEngineProperties(searchEngineLangagesIT_new, searchEngineLangagesIT, "mobile", false, false));
    mProperties.put("Google.AdWords", new SearchEngineProperties(searchEngineLangagesNew, searchEngineLangages, "ppp", false, false));
    
    String[] searchEngineLangages27 = { "ae" };
    mProperties.put("Google.ae", new SearchEngineProperties(searchEngineLangages27, searchEngineLangages, "gen", true, false));
    
    String[] searchEngineLangages42 = { "at" };
    // Regional German variants (at, ch, li, lu) reuse searchEngineLangagesDE as the language array
    // and supply only their own country array.
    mProperties.put("Google.at", new SearchEngineProperties(searchEngineLangages42, searchEngineLangagesDE, "gen", true, true));
    
    String[] searchEngineLangages43 = { "nl" };
    String[] searchEngineLangages43_Shown = { "be" };
    // "Google.be" passes {"be"} as the country code and {"nl"} as the language. "Google.be.fr"
    // below keeps {"be"} but uses French.
    mProperties.put("Google.be", new SearchEngineProperties(searchEngineLangages43_Shown, searchEngineLangages43, "gen", true, true));
    
    String[] searchEngineLangages44 = { "ca" };
    mProperties.put("Google.ca", new SearchEngineProperties(searchEngineLangages44, searchEngineLangages, "gen", true, false));
    
    String[] searchEngineLangages45 = { "ch" };
    mProperties.put("Google.ch", new SearchEngineProperties(searchEngineLangages45, searchEngineLangagesDE, "gen", true, true));
    
    String[] searchEngineLangages46 = { "cl" };
    mProperties.put("Google.cl", new SearchEngineProperties(searchEngineLangages46, searchEngineLangagesES_new, "gen", true, true));
    
    mProperties.put("Google.es", new SearchEngineProperties(searchEngineLangagesES, searchEngineLangagesES_new, "gen", true, true));
    
    String[] searchEngineLangages48 = { "cr" };
    mProperties.put("Google.co.cr", new SearchEngineProperties(searchEngineLangages48, searchEngineLangagesES_new, "gen", true, true));
    
    String[] searchEngineLangages49 = { "hu" };
    String[] searchEngineLangages49_Shown = { "hu" };
    mProperties.put("Google.co.hu", new SearchEngineProperties(searchEngineLangages49_Shown, searchEngineLangages49, "gen", true, true));
    
    String[] searchEngineLangages50 = { "iw" };
    String[] searchEngineLangages50_Shown = { "il" };
    mProperties.put("Google.co.il", new SearchEngineProperties(searchEngineLangages50_Shown, searchEngineLangages50, "gen", true, true));
    mProperties.put("Google.AdWords.co.il", new SearchEngineProperties(searchEngineLangages50_Shown, searchEngineLangages50, "ppp", false, false));
    
    String[] searchEngineLangages51 = { "in" };
    mProperties.put("Google.co.in", new SearchEngineProperties(searchEngineLangages51, searchEngineLangages, "gen", true, false));
    
    String[] searchEngineLangages52 = { "je" };
    mProperties.put("Google.co.je", new SearchEngineProperties(searchEngineLangages52, searchEngineLangages, "gen", false, false));
    
    String[] searchEngineLangages53 = { "ja" };
    String[] searchEngineLangages53_Shown = { "jp" };
    mProperties.put("Google.co.jp", new SearchEngineProperties(searchEngineLangages53_Shown, searchEngineLangages53, "gen", false, true));
    
    String[] searchEngineLangages54 = { "ko" };
    String[] searchEngineLangages54_Shown = { "kr" };
    mProperties.put("Google.co.kr", new SearchEngineProperties(searchEngineLangages54_Shown, searchEngineLangages54, "gen", false, true));
    
    String[] searchEngineLangages55 = { "ls" };
    mProperties.put("Google.co.ls", new SearchEngineProperties(searchEngineLangages55, searchEngineLangages, "gen", false, false));
    
    String[] searchEngineLangages56 = { "nz" };
    mProperties.put("Google.co.nz", new SearchEngineProperties(searchEngineLangages56, searchEngineLangages, "gen", true, false));
    
    mProperties.put("Google.co.uk", new SearchEngineProperties(searchEngineLangagesUK, searchEngineLangages, "gen", true, false));
    
    String[] searchEngineLangages58 = { "th" };
    mProperties.put("Google.co.th", new SearchEngineProperties(searchEngineLangages58, searchEngineLangages, "gen", true, false));
    
    String[] searchEngineLangages59 = { "ar" };
    mProperties.put("Google.com.ar", new SearchEngineProperties(searchEngineLangages59, searchEngineLangagesES_new, "gen", true, true));
    
    String[] searchEngineLangages60 = { "au" };
    mProperties.put("Google.com.au", new SearchEngineProperties(searchEngineLangages60, searchEngineLangages, "gen", true, false));
    
    String[] searchEngineLangages61 = { "pt" };
    String[] searchEngineLangages61_Shown = { "br" };
    mProperties.put("Google.com.br", new SearchEngineProperties(searchEngineLangages61_Shown, searchEngineLangages61, "gen", true, true));
    mProperties.put("Google.AdWords.com.br", new SearchEngineProperties(searchEngineLangages61_Shown, searchEngineLangages61, "ppp", false, false));
    
    String[] searchEngineLangages62 = { "co" };
    mProperties.put("Google.com.co", new SearchEngineProperties(searchEngineLangages62, searchEngineLangagesES_new, "gen", true, true));
    
    String[] searchEngineLangages63 = { "do" };
    mProperties.put("Google.com.do", new SearchEngineProperties(searchEngineLangages63, searchEngineLangagesES_new, "gen", false, true));
    
    String[] searchEngineLangages63b = { "fj" };
    mProperties.put("Google.com.fj", new SearchEngineProperties(searchEngineLangages63b, searchEngineLangages, "gen", false, false));
    
    String[] searchEngineLangages64 = { "el" };
    String[] searchEngineLangages64_Shown = { "gr" };
    mProperties.put("Google.com.gr", new SearchEngineProperties(searchEngineLangages64_Shown, searchEngineLangages64, "gen", true, true));
    
    String[] searchEngineLangages65 = { "hk" };
    mProperties.put("Google.com.hk", new SearchEngineProperties(searchEngineLangages65, searchEngineLangages, "gen", true, false));
    
    String[] searchEngineLangages66 = { "mx" };
    mProperties.put("Google.com.mx", new SearchEngineProperties(searchEngineLangages66, searchEngineLangagesES_new, "gen", true, true));
    
    String[] searchEngineLangages67 = { "mt" };
    mProperties.put("Google.com.mt", new SearchEngineProperties(searchEngineLangages67, searchEngineLangages, "gen", true, false));
    
    String[] searchEngineLangages68 = { "nf" };
    mProperties.put("Google.com.nf", new SearchEngineProperties(searchEngineLangages68, searchEngineLangages, "gen", false, false));
    
    String[] searchEngineLangages69 = { "ni" };
    mProperties.put("Google.com.ni", new SearchEngineProperties(searchEngineLangages69, searchEngineLangagesES_new, "gen", true, true));
    
    String[] searchEngineLangages70 = { "np" };
    mProperties.put("Google.com.np", new SearchEngineProperties(searchEngineLangages70, searchEngineLangages, "gen", false, false));
    
    String[] searchEngineLangages71 = { "pa" };
    mProperties.put("Google.com.pa", new SearchEngineProperties(searchEngineLangages71, searchEngineLangagesES_new, "gen", true, true));
    
    String[] searchEngineLangages72 = { "pe" };
    mProperties.put("Google.com.pe", new SearchEngineProperties(searchEngineLangages72, searchEngineLangagesES_new, "gen", true, true));
    
    String[] searchEngineLangages73 = { "pk" };
    mProperties.put("Google.com.pk", new SearchEngineProperties(searchEngineLangages73, searchEngineLangages, "gen", true, false));
    
    String[] searchEngineLangages74 = { "pr" };
    mProperties.put("Google.com.pr", new SearchEngineProperties(searchEngineLangages74, searchEngineLangagesES_new, "gen", false, true));
    
    String[] searchEngineLangages75 = { "py" };
    mProperties.put("Google.com.py", new SearchEngineProperties(searchEngineLangages75, searchEngineLangagesES_new, "gen", false, true));
    
    String[] searchEngineLangages76 = { "ru" };
    // "Google.ru" passes searchEngineLangages76 as both arguments. The same {"ru"} instance is
    // also the language array for by, co.uz, com.ua and kz.
    mProperties.put("Google.ru", new SearchEngineProperties(searchEngineLangages76, searchEngineLangages76, "gen", false, true));
    
    String[] searchEngineLangages77 = { "by" };
    mProperties.put("Google.by", new SearchEngineProperties(searchEngineLangages77, searchEngineLangages76, "gen", true, true));
   
    String[] searchEngineLangages83 = { "uz" };
    mProperties.put("Google.co.uz", new SearchEngineProperties(searchEngineLangages83, searchEngineLangages76, "gen", false, true));
    
    String[] searchEngineLangages78 = { "sg" };
    mProperties.put("Google.com.sg", new SearchEngineProperties(searchEngineLangages78, searchEngineLangages, "gen", true, false));
    
    String[] searchEngineLangages79 = { "ua" };
    mProperties.put("Google.com.ua", new SearchEngineProperties(searchEngineLangages79, searchEngineLangages76, "gen", true, true));
    
    String[] searchEngineLangages80 = { "uy" };
    mProperties.put("Google.com.uy", new SearchEngineProperties(searchEngineLangages80, searchEngineLangagesES_new, "gen", true, true));
    
    String[] searchEngineLangages81 = { "tr" };
    String[] searchEngineLangages81_Shown = { "tr" };
    mProperties.put("Google.com.tr", new SearchEngineProperties(searchEngineLangages81_Shown, searchEngineLangages81, "gen", true, true));
    
    String[] searchEngineLangages82 = { "zh-TW" };
    String[] searchEngineLangages82_Shown = { "tw" };
    mProperties.put("Google.com.tw", new SearchEngineProperties(searchEngineLangages82_Shown, searchEngineLangages82, "gen", true, true));
    
    String[] searchEngineLangages83a = { "ve" };
    mProperties.put("Google.co.ve", new SearchEngineProperties(searchEngineLangages83a, searchEngineLangagesES_new, "gen", false, false));
    
    String[] searchEngineLangages83b = { "vn" };
    String[] searchEngineLangages83b_Shown = { "vn" };
    mProperties.put("Google.com.vn", new SearchEngineProperties(searchEngineLangages83b_Shown, searchEngineLangages83b, "gen", true, false));
    
    String[] searchEngineLangages83d = { "as" };
    mProperties.put("Google.as", new SearchEngineProperties(searchEngineLangages83d, searchEngineLangages, "gen", false, false));
    
    String[] searchEngineLangages83e = { "bi" };
    mProperties.put("Google.bi", new SearchEngineProperties(searchEngineLangages83e, searchEngineLangagesFR, "gen", false, true));
    
    String[] searchEngineLangages83f = { "cd" };
    mProperties.put("Google.cd", new SearchEngineProperties(searchEngineLangages83f, searchEngineLangagesFR, "gen", false, true));
    
    mProperties.put("Google.de", new SearchEngineProperties(searchEngineLangagesDE_new, searchEngineLangagesDE, "gen", true, true));
    
    String[] searchEngineLangages83g = { "dj" };
    mProperties.put("Google.dj", new SearchEngineProperties(searchEngineLangages83g, searchEngineLangagesFR, "gen", false, true));
    
    String[] searchEngineLangages83h = { "da" };
    String[] searchEngineLangages83h_Shown = { "dk" };
    mProperties.put("Google.dk", new SearchEngineProperties(searchEngineLangages83h_Shown, searchEngineLangages83h, "gen", true, true));
    
    String[] searchEngineLangages83i = { "fi" };
    String[] searchEngineLangages83i_Shown = { "fi" };
    mProperties.put("Google.fi", new SearchEngineProperties(searchEngineLangages83i_Shown, searchEngineLangages83i, "gen", true, true));
    
    String[] searchEngineLangages83j = { "fm" };
    mProperties.put("Google.fm", new SearchEngineProperties(searchEngineLangages83j, searchEngineLangages, "gen", false, false));
    
    mProperties.put("Google.fr", new SearchEngineProperties(searchEngineLangagesFR_new, searchEngineLangagesFR, "gen", true, true));
    
    String[] searchEngineLangages83k = { "gg" };
    // "Google.gg" takes the French language array here, while mDefaultLanguages maps "Google.gg"
    // to "en". Each table is read on its own, so the two values do not have to agree.
    mProperties.put("Google.gg", new SearchEngineProperties(searchEngineLangages83k, searchEngineLangagesFR, "gen", false, false));
    
    String[] searchEngineLangages83l = { "da" };
    String[] searchEngineLangages83l_Shown = { "gl" };
    mProperties.put("Google.gl", new SearchEngineProperties(searchEngineLangages83l_Shown, searchEngineLangages83l, "gen", false, true));
    
    String[] searchEngineLangages83m = { "gm" };
    mProperties.put("Google.gm", new SearchEngineProperties(searchEngineLangages83m, searchEngineLangages, "gen", false, false));
    
    String[] searchEngineLangages83n = { "hn" };
    mProperties.put("Google.hn", new SearchEngineProperties(searchEngineLangages83n, searchEngineLangagesES_new, "gen", false, true));
    
    String[] searchEngineLangages83o = { "ie" };
    mProperties.put("Google.ie", new SearchEngineProperties(searchEngineLangages83o, searchEngineLangages, "gen", true, false));
    
    mProperties.put("Google.it", new SearchEngineProperties(searchEngineLangagesIT_new, searchEngineLangagesIT, "gen", true, true));
    
    String[] searchEngineLangages83p = { "kz" };
    mProperties.put("Google.kz", new SearchEngineProperties(searchEngineLangages83p, searchEngineLangages76, "gen", true, true));
    
    String[] searchEngineLangages83q = { "li" };
    mProperties.put("Google.li", new SearchEngineProperties(searchEngineLangages83q, searchEngineLangagesDE, "gen", true, true));
    
    String[] searchEngineLangages86r = { "lu" };
    mProperties.put("Google.lu", new SearchEngineProperties(searchEngineLangages86r, searchEngineLangagesDE, "gen", true, true));
    
    String[] searchEngineLangages86s = { "lt" };
    String[] searchEngineLangages86s_Shown = { "lt" };
    mProperties.put("Google.lt", new SearchEngineProperties(searchEngineLangages86s_Shown, searchEngineLangages86s, "gen", true, true));
    
    String[] searchEngineLangages86t = { "lv" };
    String[] searchEngineLangages86t_Shown = { "lv" };
    mProperties.put("Google.lv", new SearchEngineProperties(searchEngineLangages86t_Shown, searchEngineLangages86t, "gen", true, true));
    
    String[] searchEngineLangages86u = { "ms" };
    mProperties.put("Google.ms", new SearchEngineProperties(searchEngineLangages86u, searchEngineLangages, "gen", false, false));
    
    String[] searchEngineLangages87 = { "mu" };
    mProperties.put("Google.mu", new SearchEngineProperties(searchEngineLangages87, searchEngineLangages, "gen", false, false));
    
    String[] searchEngineLangages88 = { "mw" };
    mProperties.put("Google.mw", new SearchEngineProperties(searchEngineLangages88, searchEngineLangages, "gen", false, false));
    
    String[] searchEngineLangages89 = { "nl" };
    String[] searchEngineLangages89_Shown = { "nl" };
    mProperties.put("Google.nl", new SearchEngineProperties(searchEngineLangages89_Shown, searchEngineLangages89, "gen", true, true));
    
    String[] searchEngineLangages90 = { "pl" };
    String[] searchEngineLangages90_Shown = { "pl" };
    mProperties.put("Google.pl", new SearchEngineProperties(searchEngineLangages90_Shown, searchEngineLangages90, "gen", false, true));
    
    String[] searchEngineLangages91 = { "pn" };
    mProperties.put("Google.pn", new SearchEngineProperties(searchEngineLangages91, searchEngineLangages, "gen", false, false));
    
    String[] searchEngineLangages92 = { "pt" };
    String[] searchEngineLangages92_Shown = { "pt" };
    mProperties.put("Google.pt", new SearchEngineProperties(searchEngineLangages92_Shown, searchEngineLangages92, "gen", true, true));
    
    String[] searchEngineLangages93 = { "rw" };
    mProperties.put("Google.rw", new SearchEngineProperties(searchEngineLangages93, searchEngineLangages, "gen", false, false));
    
    String[] searchEngineLangages94 = { "sv" };
    String[] searchEngineLangages94_Shown = { "se" };
    mProperties.put("Google.se", new SearchEngineProperties(searchEngineLangages94_Shown, searchEngineLangages94, "gen", true, true));
    
    String[] searchEngineLangages95 = { "sh" };
    mProperties.put("Google.sh", new SearchEngineProperties(searchEngineLangages95, searchEngineLangages, "gen", false, false));
    
    String[] searchEngineLangages96 = { "sm" };
    mProperties.put("Google.sm", new SearchEngineProperties(searchEngineLangages96, searchEngineLangagesIT, "gen", false, true));
    
    String[] searchEngineLangages97 = { "vg" };
    mProperties.put("Google.vg", new SearchEngineProperties(searchEngineLangages97, searchEngineLangages, "gen", false, false));
    
    String[] searchEngineLangages98 = { "ro" };
    String[] searchEngineLangages98_Shown = { "ro" };
    mProperties.put("Google.ro", new SearchEngineProperties(searchEngineLangages98_Shown, searchEngineLangages98, "gen", true, true));
    
    String[] searchEngineLangages99 = { "ph" };
    mProperties.put("Google.com.ph", new SearchEngineProperties(searchEngineLangages99, searchEngineLangages, "gen", true, false));
    
    String[] ads_searchEngineLangages44 = { "uk" };
    mProperties.put("Google.AdWords.co.uk", new SearchEngineProperties(ads_searchEngineLangages44, searchEngineLangages, "ppp", true, false));
    mProperties.put("Google.AdWords.ie", new SearchEngineProperties(searchEngineLangages83o, searchEngineLangages, "ppp", false, false));
    mProperties.put("Google.AdWords.de", new SearchEngineProperties(searchEngineLangagesDE_new, searchEngineLangagesDE, "ppp", true, true));
    mProperties.put("Google.AdWords.fr", new SearchEngineProperties(searchEngineLangagesFR_new, searchEngineLangagesFR, "ppp", true, true));
    mProperties.put("Google.AdWords.it", new SearchEngineProperties(searchEngineLangagesIT_new, searchEngineLangagesIT, "ppp", false, true));
    mProperties.put("Google.AdWords.es", new SearchEngineProperties(searchEngineLangagesES, searchEngineLangagesES_new, "ppp", true, true));
    
    String[] ads_searchEngineLangages60 = { "au" };
    mProperties.put("Google.AdWords.com.au", new SearchEngineProperties(ads_searchEngineLangages60, searchEngineLangages, "ppp", true, false));
    
    String[] ads_searchEngineLangages53 = { "ja" };
    String[] ads_searchEngineLangages53_Shown = { "jp" };
    mProperties.put("Google.AdWords.co.jp", new SearchEngineProperties(ads_searchEngineLangages53_Shown, ads_searchEngineLangages53, "ppp", false, true));
    
    String[] searchEngineLangages100 = { "my" };
    mProperties.put("Google.com.my", new SearchEngineProperties(searchEngineLangages100, searchEngineLangages, "gen", true, false));
    
    String[] searchEngineLangages101 = { "ec" };
    mProperties.put("Google.com.ec", new SearchEngineProperties(searchEngineLangages101, searchEngineLangagesES_new, "gen", true, true));
    
    // "Google.cn" is the only entry in this file whose language array has two codes, {"zh-CN",
    // "zh-TW"}. Any code that reads this array has to handle more than one element.
    String[] searchEngineLangages102 = { "zh-CN", "zh-TW" };
    String[] searchEngineLangages102_Shown = { "cn" };
    mProperties.put("Google.cn", new SearchEngineProperties(searchEngineLangages102_Shown, searchEngineLangages102, "gen", true, true));
    
    String[] searchEngineLangages103 = { "ch" };
    mProperties.put("Google.ch.fr", new SearchEngineProperties(searchEngineLangages103, searchEngineLangagesFR, "gen", true, true));
    
    String[] searchEngineLangages104 = { "ch" };
    mProperties.put("Google.ch.it", new SearchEngineProperties(searchEngineLangages104, searchEngineLangagesIT, "gen", true, true));
    
    String[] searchEngineLangages105 = { "no" };
    String[] searchEngineLangages105_Shown = { "no" };
    mProperties.put("Google.no", new SearchEngineProperties(searchEngineLangages105_Shown, searchEngineLangages105, "gen", true, true));
    
    String[] ads_searchEngineLangages83h = { "da" };
    String[] ads_searchEngineLangages83h_Shown = { "dk" };
    mProperties.put("Google.AdWords.dk", new SearchEngineProperties(ads_searchEngineLangages83h_Shown, ads_searchEngineLangages83h, "ppp", true, true));
    
    String[] ads_searchEngineLangages48 = { "ch" };
    mProperties.put("Google.AdWords.ch", new SearchEngineProperties(ads_searchEngineLangages48, searchEngineLangagesDE, "ppp", true, true));
    
    String[] ads_searchEngineLangages103 = { "ch" };
    mProperties.put("Google.AdWords.ch.it", new SearchEngineProperties(ads_searchEngineLangages103, searchEngineLangagesIT, "ppp", true, true));
    
    String[] ads_searchEngineLangages104 = { "ch" };
    mProperties.put("Google.AdWords.ch.fr", new SearchEngineProperties(ads_searchEngineLangages104, searchEngineLangagesFR, "ppp", true, true));
    
    String[] searchEngineLangages106 = { "za" };
    mProperties.put("Google.co.za", new SearchEngineProperties(searchEngineLangages106, searchEngineLangages, "gen", true, false));
    
    String[] searchEngineLangages107 = { "bo" };
    mProperties.put("Google.com.bo", new SearchEngineProperties(searchEngineLangages107, searchEngineLangagesES_new, "gen", true, true));
    
    String[] searchEngineLangages108 = { "ca" };
    mProperties.put("Google.ca.fr", new SearchEngineProperties(searchEngineLangages108, searchEngineLangagesFR, "gen", true, true));
    
    mProperties.put("Google.french", new SearchEngineProperties(searchEngineLangagesFR_new, searchEngineLangagesFR, "gen", false, true));
    mProperties.put("Google.spanish", new SearchEngineProperties(searchEngineLangagesES, searchEngineLangagesES_new, "gen", false, true));
    mProperties.put("Google.italian", new SearchEngineProperties(searchEngineLangagesIT_new, searchEngineLangagesIT, "gen", false, true));
    mProperties.put("Google.german", new SearchEngineProperties(searchEngineLangagesDE_new, searchEngineLangagesDE, "gen", false, true));
    
    String[] searchEngineLangages109T = { "be" };
    mProperties.put("Google.be.fr", new SearchEngineProperties(searchEngineLangages109T, searchEngineLangagesFR, "gen", true, true));
    
    String[] ads_searchEngineLangages43 = { "nl" };
    String[] ads_searchEngineLangages43_Shown = { "nl" };
    mProperties.put("Google.AdWords.nl", new SearchEngineProperties(ads_searchEngineLangages43_Shown, ads_searchEngineLangages43, "ppp", true, true));
    
    String[] ads_searchEngineLangages43_be = { "nl" };
    String[] ads_searchEngineLangages43_be_Shown = { "be" };
    mProperties.put("Google.AdWords.be", new SearchEngineProperties(ads_searchEngineLangages43_be_Shown, ads_searchEngineLangages43_be, "ppp", true, true));
    
    String[] ads_searchEngineLangages43_be_fr = { "be" };
    mProperties.put("Google.AdWords.be.fr", new SearchEngineProperties(ads_searchEngineLangages43_be_fr, searchEngineLangagesFR, "ppp", true, true));
    
    String[] ads_searchEngineLangages92 = { "pt" };
    String[] ads_searchEngineLangages92_Shown = { "pt" };
    mProperties.put("Google.AdWords.pt", new SearchEngineProperties(ads_searchEngineLangages92_Shown, ads_searchEngineLangages92, "ppp", true, true));
    // "Google.portuguese" shares the AdWords Portugal arrays; only the group ("gen" instead of
    // "ppp") and the booleans differ. "Google.swedish" below follows the same pattern with the
    // Swedish arrays.
    mProperties.put("Google.portuguese", new SearchEngineProperties(ads_searchEngineLangages92_Shown, ads_searchEngineLangages92, "gen", false, true));
    
    String[] ads_searchEngineLangages94 = { "sv" };
    String[] ads_searchEngineLangages94_Shown = { "se" };
    mProperties.put("Google.AdWords.se", new SearchEngineProperties(ads_searchEngineLangages94_Shown, ads_searchEngineLangages94, "ppp", true, true));
    mProperties.put("Google.swedish", new SearchEngineProperties(ads_searchEngineLangages94_Shown, ads_searchEngineLangages94, "gen", false, true));
    
    String[] searchEngineLangages110T = { "ar" };
    // "Google.Arabic" keeps the US country array but uses Arabic as its language, matching "ar" in
    // mDefaultLanguages.
    mProperties.put("Google.Arabic", new SearchEngineProperties(searchEngineLangagesNew, searchEngineLangages110T, "gen", false, true));
    
    String[] ads_searchEngineLangages66 = { "mx" };
    mProperties.put("Google.AdWords.com.mx", new SearchEngineProperties(ads_searchEngineLangages66, searchEngineLangagesES_new, "ppp", true, true));
    
    String[] ads_searchEngineLangages27 = { "ae" };
    mProperties.put("Google.AdWords.ae", new SearchEngineProperties(ads_searchEngineLangages27, searchEngineLangages, "ppp", false, false));
    
    String[] ads_searchEngineLangages51 = { "in" };
    mProperties.put("Google.AdWords.co.in", new SearchEngineProperties(ads_searchEngineLangages51, searchEngineLangages, "ppp", false, false));
    
    String[] ads_searchEngineLangages110T = { "ar" };
    String[] ads_searchEngineLangages110T_Shown = { "sa" };
    mProperties.put("Google.com.sa", new SearchEngineProperties(ads_searchEngineLangages110T_Shown, ads_searchEngineLangages110T, "gen", true, true));
    
    String[] ads_searchEngineLangages110T1 = { "ar" };
    String[] ads_searchEngineLangages110T1_Shown = { "sa" };
    mProperties.put("Google.AdWords.com.sa", new SearchEngineProperties(ads_searchEngineLangages110T1_Shown, ads_searchEngineLangages110T1, "ppp", false, false));
    
    String[] ads_searchEngineLangages110T2 = { "ar" };
    String[] ads_searchEngineLangages110T2_Shown = { "jo" };
    mProperties.put("Google.jo", new SearchEngineProperties(ads_searchEngineLangages110T2_Shown, ads_searchEngineLangages110T2, "gen", true, true));
    
    String[] ads_searchEngineLangages110T3 = { "ar" };
    String[] ads_searchEngineLangages110T3_Shown = { "jo" };
    mProperties.put("Google.AdWords.jo", new SearchEngineProperties(ads_searchEngineLangages110T3_Shown, ads_searchEngineLangages110T3, "ppp", false, false));
    
    String[] ads_searchEngineLangages110T4 = { "ar" };
    String[] ads_searchEngineLangages110T4_Shown = { "om" };
    mProperties.put("Google.com.om", new SearchEngineProperties(ads_searchEngineLangages110T4_Shown, ads_searchEngineLangages110T4, "gen", true, true));
    
    String[] ads_searchEngineLangages110T5 = { "ar" };
    String[] ads_searchEngineLangages110T5_Shown = { "om" };
    mProperties.put("Google.AdWords.com.om", new SearchEngineProperties(ads_searchEngineLangages110T5_Shown, ads_searchEngineLangages110T5, "ppp", false, false));
    
    String[] ads_searchEngineLangages110T6 = { "at" };
    mProperties.put("Google.AdWords.at", new SearchEngineProperties(ads_searchEngineLangages110T6, searchEngineLangagesDE, "ppp", false, false));
    
    String[] searchEngineLangages110r = { "bg" };
    String[] searchEngineLangages110r_Shown = { "bg" };
    mProperties.put("Google.bg", new SearchEngineProperties(searchEngineLangages110r_Shown, searchEngineLangages110r, "gen", true, true));
    
    String[] searchEngineLangages110k = { "hr" };
    String[] searchEngineLangages110k_Shown = { "hr" };
    mProperties.put("Google.hr", new SearchEngineProperties(searchEngineLangages110k_Shown, searchEngineLangages110k, "gen", true, true));
    
    String[] searchEngineLangages110m = { "no" };
    String[] searchEngineLangages110m_Shown = { "no" };
    mProperties.put("Google.AdWords.no", new SearchEngineProperties(searchEngineLangages110m_Shown, searchEngineLangages110m, "ppp", false, false));
    
    // These two arrays are used only by the space-suffixed "Google.com.tw " entry below. That
    // entry gets {"tw"} with {"zh-CN"}, while "Google.com.tw" has {"tw"} with {"zh-TW"}.
    String[] searchEngineLangages111t = { "zh-CN" };
    String[] searchEngineLangages111t_Shown = { "tw" };
    
    // These AdWords entries reuse arrays built earlier for the matching country engines
    // (searchEngineLangages106, 90, 108). The same array instances are shared between the search
    // and AdWords variants.
    mProperties.put("Google.AdWords.co.za", new SearchEngineProperties(searchEngineLangages106, searchEngineLangages, "ppp", false, false));
    mProperties.put("Google.AdWords.pl", new SearchEngineProperties(searchEngineLangages90_Shown, searchEngineLangages90, "ppp", false, false));
    mProperties.put("Google.AdWords.ca", new SearchEngineProperties(searchEngineLangages108, searchEngineLangages, "ppp", false, false));
    mProperties.put("Google.AdWords.ca.fr", new SearchEngineProperties(searchEngineLangages108, searchEngineLangagesFR, "ppp", false, false));
    
    mProperties.put("Google.News", new SearchEngineProperties(searchEngineLangagesNew, searchEngineLangages, "gen", false, false));
    mProperties.put("Google.blog", new SearchEngineProperties(searchEngineLangagesNew, searchEngineLangages, "blog", false, false));
    mProperties.put("Google.News.uk", new SearchEngineProperties(searchEngineLangagesUK, searchEngineLangages, "gen", false, false));
    // This is the key with a trailing space again. It is a separate mProperties entry from
    // "Google.com.tw" and has different arrays and flags.
    mProperties.put("Google.com.tw ", new SearchEngineProperties(searchEngineLangages111t_Shown, searchEngineLangages111t, "gen", false, false));
    
    // Called between the batches of mProperties puts. The entries after it (sk, cz, si, ee) are
    // only present once this call has returned, so anything it does that reads mProperties will
    // not see them.
    InitializeGoogleDataCenters();
    
    String[] searchEngineLangages115T = { "sk" };
    String[] searchEngineLangages115T_Shown = { "sk" };
    mProperties.put("Google.sk", new SearchEngineProperties(searchEngineLangages115T_Shown, searchEngineLangages115T, "gen", true, true));
    
    String[] searchEngineLangages117T = { "cs" };
    String[] searchEngineLangages117T_Shown = { "cz" };
    mProperties.put("Google.cz", new SearchEngineProperties(searchEngineLangages117T_Shown, searchEngineLangages117T, "gen", false, true));
    
    String[] searchEngineLangages118T = { "sl" };
    String[] searchEngineLangages118T_Shown = { "si" };
    mProperties.put("Google.si", new SearchEngineProperties(searchEngineLangages118T_Shown, searchEngineLangages118T, "gen", true, false));
    
    String[] searchEngineLangages119T = { "et" };
    String[] searchEngineLangages119T_Shown = { "ee" };
    mProperties.put("Google.ee", new SearchEngineProperties(searchEngineLangages119T_Shown, searchEngineLangages119T, "gen", false, true));
    
    // The arguments here are: key, image path, language code, country code, two booleans, then the
    // group string. The language and country order is the reverse of the SearchEngineProperties
    // calls above, where the country array comes first. For example, "Google.co.id" passes "id",
    // "id" with group "gen".
    AddSubSearchEngine("Google.bd", "com/evdevel/awebrank/searchengine/bd.gif", "ben", "bd", true, false, "gen");
    // Several sub-engines ("Google.base", "Google.unfiltered", "Google.video", "Google.image")
    // pass "en" and "us", the same codes as the main "Google" entry. They differ only in key,
    // image, host and flags.
    AddSubSearchEngine("Google.base", "com/evdevel/awebrank/searchengine/google.gif", "en", "us", false, false, "gen");
    AddSubSearchEngine("Google.AdWords.co.nz", "com/evdevel/awebrank/searchengine/nz.gif", "en", "nz", true, false, "ppp");
    AddSubSearchEngine("Google.ma.fr", "com/evdevel/awebrank/searchengine/ma.gif", "fr", "ma", true, true, "gen");
    AddSubSearchEngine("Google.ma.ma", "com/evdevel/awebrank/searchengine/ma.gif", "ar", "ma", true, true, "gen");
    AddSubSearchEngine("Google.ch.en", "com/evdevel/awebrank/searchengine/ch.gif", "en", "ch", true, false, "gen");
    AddSubSearchEngine("Google.co.id", "com/evdevel/awebrank/searchengine/id.gif", "id", "id", true, false, "gen");
    AddSubSearchEngine("Google.blog.de", "com/evdevel/awebrank/searchengine/de.gif", "de", "de", false, true, "gen");
    AddSubSearchEngine("Google.unfiltered", "com/evdevel/awebrank/searchengine/google.gif", "en", "us", false, false, "gen");
    
    // Japanese mobile variants are added only here, not through the mobile mImagePaths and
    // mProperties blocks above. Their hosts are set in mPrefixHash further down.
    AddSubSearchEngine("Google.Mobile.Jp", "com/evdevel/awebrank/searchengine/jp.gif", "ja", "jp", false, false, "mobile");
    AddSubSearchEngine("Google.Mobile.Jp.Web", "com/evdevel/awebrank/searchengine/jp.gif", "ja", "jp", false, false, "mobile");
    
    AddSubSearchEngine("Google.iran", "com/evdevel/awebrank/searchengine/ir.gif", "fa", "ir", false, true, "gen");
    AddSubSearchEngine("Google.video", "com/evdevel/awebrank/searchengine/google.gif", "en", "us", false, false, "gen");
    AddSubSearchEngine("Google.cat", "com/evdevel/awebrank/searchengine/google.gif", "ca", "ct", false, true, "gen");
    AddSubSearchEngine("Google.image", "com/evdevel/awebrank/searchengine/google.gif", "en", "us", false, false, "gen");
    AddSubSearchEngine("Google.News.De", "com/evdevel/awebrank/searchengine/de.gif", "de", "de", false, false, "gen");
    AddSubSearchEngine("Google.qa", "com/evdevel/awebrank/searchengine/qatar.gif", "ar", "qa", true, true, "gen");
    // An AdWords variant added this way still passes the "ppp" group, like the AdWords entries
    // built directly in mProperties.
    AddSubSearchEngine("Google.AdWords.qa", "com/evdevel/awebrank/searchengine/qatar.gif", "ar", "qa", true, true, "ppp");
    AddSubSearchEngine("Google.AdWords.ru", "com/evdevel/awebrank/searchengine/ru.gif", "ru", "ru", false, true, "ppp");
    AddSubSearchEngine("Google.com.sv", "com/evdevel/awebrank/searchengine/sv.gif", "es", "sv", false, true, "gen");
    AddSubSearchEngine("Google.News.au", "com/evdevel/awebrank/searchengine/au.gif", "en", "au", false, false, "gen");
    AddSubSearchEngine("Google.AdWords.cl", "com/evdevel/awebrank/searchengine/cl.gif", "es", "cl", true, true, "ppp");
    AddSubSearchEngine("Google.bh", "com/evdevel/awebrank/searchengine/bh.gif", "ar", "bh", false, true, "gen");
    AddSubSearchEngine("Google.eg", "com/evdevel/awebrank/searchengine/eg.gif", "ar", "eg", true, true, "gen");
    AddSubSearchEngine("Google.sn", "com/evdevel/awebrank/searchengine/sn.gif", "fr", "sn", true, true, "gen");
    AddSubSearchEngine("Google.lk", "com/evdevel/awebrank/searchengine/lk.gif", "en", "lk", true, false, "gen");
    AddSubSearchEngine("Google.singhalese", "com/evdevel/awebrank/searchengine/lk.gif", "si", "lk", true, false, "gen");
    AddSubSearchEngine("Google.tamil", "com/evdevel/awebrank/searchengine/lk.gif", "ta", "lk", true, false, "gen");
    AddSubSearchEngine("Google.al", "com/evdevel/awebrank/searchengine/al.gif", "sq", "al", false, false, "gen");
    AddSubSearchEngine("Google.gf", "com/evdevel/awebrank/searchengine/gf.gif", "en", "gf", false, false, "gen");
    AddSubSearchEngine("Google.ci", "com/evdevel/awebrank/searchengine/ci.gif", "fr", "ci", false, true, "gen");
    AddSubSearchEngine("Google.ng", "com/evdevel/awebrank/searchengine/ng.gif", "en", "ng", true, false, "gen");
    AddSubSearchEngine("Google.ly", "com/evdevel/awebrank/searchengine/ly.gif", "ar", "ly", false, true, "gen");
    AddSubSearchEngine("Google.ke", "com/evdevel/awebrank/searchengine/ke.gif", "en", "ke", false, false, "gen");
    AddSubSearchEngine("Google.ke.kiswahili", "com/evdevel/awebrank/searchengine/ke.gif", "sw", "ke", false, false, "gen");
    AddSubSearchEngine("Google.is", "com/evdevel/awebrank/searchengine/is.gif", "is", "is", false, true, "gen");
    AddSubSearchEngine("Google.is.en", "com/evdevel/awebrank/searchengine/is.gif", "en", "is", false, false, "gen");
    AddSubSearchEngine("Google.et", "com/evdevel/awebrank/searchengine/et.gif", "am", "et", false, false, "gen");
    AddSubSearchEngine("Google.et.en", "com/evdevel/awebrank/searchengine/et.gif", "en", "et", false, false, "gen");
    AddSubSearchEngine("Google.ba", "com/evdevel/awebrank/searchengine/ba.gif", "bs", "ba", true, false, "gen");
    AddSubSearchEngine("Google.ba.sr", "com/evdevel/awebrank/searchengine/ba.gif", "sr", "ba", true, true, "gen");
    AddSubSearchEngine("Google.ba.hr", "com/evdevel/awebrank/searchengine/ba.gif", "hr", "ba", true, true, "gen");
    AddSubSearchEngine("Google.gp", "com/evdevel/awebrank/searchengine/gp.gif", "fr", "gp", false, true, "gen");
    
    AddSubSearchEngine("Google.News.In", "com/evdevel/awebrank/searchengine/in.gif", "en", "in", false, false, "gen");
    AddSubSearchEngine("Google.images.de", "com/evdevel/awebrank/searchengine/de.gif", "de", "de", false, false, "gen");
    
    AddSubSearchEngine("Google.lu.fr", "com/evdevel/awebrank/searchengine/lu.gif", "fr", "lu", true, true, "gen");
    AddSubSearchEngine("Google.images.es", "com/evdevel/awebrank/searchengine/es.gif", "es", "es", false, false, "gen");
    AddSubSearchEngine("Google.images.jp", "com/evdevel/awebrank/searchengine/jp.gif", "ja", "jp", false, false, "gen");
    AddSubSearchEngine("Google.AdWords.fi", "com/evdevel/awebrank/searchengine/fi.gif", "fi", "fi", true, true, "ppp");
    AddSubSearchEngine("Google.AdWords.spanish", "com/evdevel/awebrank/searchengine/us.gif", "es", "us", false, true, "ppp");
    AddSubSearchEngine("Google.rs", "com/evdevel/awebrank/searchengine/rs.gif", "sr", "rs", true, true, "gen");
    AddSubSearchEngine("Google.mu.fr", "com/evdevel/awebrank/searchengine/mu.gif", "fr", "mu", false, true, "gen");
    
    // Only some keys have a host here. Keys missing from this table, such as "Google.de", get no
    // value from this table, and a Hashtable lookup for them returns null.
    mPrefixHash = new Hashtable();
    mPrefixHash.put("Google", "www.google.com");
    mPrefixHash.put("Google.unfiltered", "www.google.com");
    
    mPrefixHash.put("Google.by", "www.google.com");
    mPrefixHash.put("Google.Directory", "www.google.com");
    // News, blog, scholar, video and image variants use their own subdomains instead of "www". For
    // example, "Google.News.uk" uses "news.google.co.uk" and "Google.images.jp" uses
    // "images.google.co.jp".
    mPrefixHash.put("Google.News", "news.google.com");
    mPrefixHash.put("Google.blog", "blogsearch.google.com");
    mPrefixHash.put("Google.blog.de", "blogsearch.google.de");
    mPrefixHash.put("Google.News.uk", "news.google.co.uk");
    mPrefixHash.put("Google.ch.fr", "www.google.ch");
    mPrefixHash.put("Google.ch.it", "www.google.ch");
    mPrefixHash.put("Google.ch.en", "www.google.ch");
    mPrefixHash.put("Google.co.id", "www.google.co.id");
    mPrefixHash.put("Google.ca.fr", "www.google.ca");
    mPrefixHash.put("Google.french", "www.google.com");
    mPrefixHash.put("Google.swedish", "www.google.com");
    mPrefixHash.put("Google.spanish", "www.google.com");
    mPrefixHash.put("Google.italian", "www.google.com");
    mPrefixHash.put("Google.german", "www.google.com");
    mPrefixHash.put("Google.portuguese", "www.google.com");
    mPrefixHash.put("Google.be.fr", "www.google.be");
    mPrefixHash.put("Google.cn", "www.google.cn");
    mPrefixHash.put("Google.Arabic", "www.google.com");
    mPrefixHash.put("Google.Accessible", "www.google.com");
    mPrefixHash.put("Google.Scholar", "scholar.google.com");
    mPrefixHash.put("Google.Mobile", "www.google.com");
    mPrefixHash.put("Google.Mobile.Web", "www.google.com");
    mPrefixHash.put("Google.Mobile.Fr", "www.google.fr");
    mPrefixHash.put("Google.Mobile.Fr.Web", "www.google.fr");
    mPrefixHash.put("Google.Mobile.Uk", "www.google.co.uk");
    mPrefixHash.put("Google.Mobile.Uk.Web", "www.google.co.uk");
    mPrefixHash.put("Google.Mobile.Es", "www.google.es");
    mPrefixHash.put("Google.Mobile.Es.Web", "www.google.es");
    mPrefixHash.put("Google.Mobile.De", "www.google.de");
    mPrefixHash.put("Google.Mobile.De.Web", "www.google.de");
    mPrefixHash.put("Google.Mobile.It", "www.google.it");
    mPrefixHash.put("Google.Mobile.It.Web", "www.google.it");
    mPrefixHash.put("Google.Mobile.Jp", "www.google.co.jp");
    mPrefixHash.put("Google.Mobile.Jp.Web", "www.google.co.jp");
    mPrefixHash.put("Google.com.tw ", "www.google.com.tw");
    
    mPrefixHash.put("Google.bd", "www.google.com.bd");
    
    // This value carries a path as well as a host ("base.google.com/base"). Code that builds a URL
    // from these values must not assume each value is a bare hostname.
    mPrefixHash.put("Google.base", "base.google.com/base");
    mPrefixHash.put("Google.ma.fr", "www.google.co.ma");
    mPrefixHash.put("Google.ma.ma", "www.google.co.ma");
    mPrefixHash.put("Google.iran", "www.google.com");

    mPrefixHash.put("Google.video", "video.google.com");
    mPrefixHash.put("Google.cat", "www.google.cat");
    mPrefixHash.put("Google.image", "images.google.com");
    mPrefixHash.put("Google.News.De", "news.google.de");
    mPrefixHash.put("Google.qa", "www.google.com.qa");
    mPrefixHash.put("Google.com.sv", "www.google.com.sv");
    mPrefixHash.put("Google.News.au", "news.google.com.au");
    mPrefixHash.put("Google.bh", "www.google.com.bh");
    mPrefixHash.put("Google.eg", "www.google.com.eg");
    mPrefixHash.put("Google.sn", "www.google.sn");
    mPrefixHash.put("Google.lk", "www.google.lk");
    mPrefixHash.put("Google.singhalese", "www.google.lk");
    mPrefixHash.put("Google.tamil", "www.google.lk");
    mPrefixHash.put("Google.al", "www.google.com");
    mPrefixHash.put("Google.gf", "www.google.gf");
    mPrefixHash.put("Google.ci", "www.google.ci");
    mPrefixHash.put("Google.ng", "www.google.com.ng");
    mPrefixHash.put("Google.ly", "www.google.com.ly");
    mPrefixHash.put("Google.ke", "www.google.co.ke");
    mPrefixHash.put("Google.ke.kiswahili", "www.google.co.ke");
    mPrefixHash.put("Google.is", "www.google.is");
    mPrefixHash.put("Google.is.en", "www.google.is");
    mPrefixHash.put("Google.et", "www.google.com.et");
    mPrefixHash.put("Google.et.en", "www.google.com.et");
    mPrefixHash.put("Google.ba", "www.google.ba");
    mPrefixHash.put("Google.ba.sr", "www.google.ba");
    mPrefixHash.put("Google.ba.hr", "www.google.ba");
    mPrefixHash.put("Google.gp", "www.google.gp");
    
    mPrefixHash.put("Google.News.In", "www.google.co.in");
    mPrefixHash.put("Google.images.de", "images.google.de");
    mPrefixHash.put("Google.lu.fr", "www.google.lu");
    mPrefixHash.put("Google.images.es", "images.google.es");
    mPrefixHash.put("Google.images.jp", "images.google.co.jp");
    mPrefixHash.put("Google.AdWords.fi", "www.google.fi");
    mPrefixHash.put("Google.AdWords.spanish", "www.google.com");
    mPrefixHash.put("Google.rs", "www.google.rs");
    mPrefixHash.put("Google.mu.fr", "www.google.mu");
  }
}
