package com.evdevel.awebrank.ui.adwordspreviewtool;

import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.searchengine.IGoogleAdwordsPreviewLanguages;
import com.evdevel.util.LocalizedStrings;

import java.util.Objects;
import java.util.ResourceBundle;

/**
 * Represents a location (country, region, language) used by the AdWords preview tool.
 */
public class AdwordsPreviewLocation {

  private String countryCode;

  private String regionCode;

  private String fallbackLanguageName;

  private String languageName;

  private String languageCode;

  private String fallbackCountryName;

  private String fallbackRegionName;

  /**
   * Cached at construction from the five code and name fields, so the fields must not change after
   * construction or hashCode and equals drift. The fallback country and region names are left out
   * of it.
   */
  private int contentHash;

  /**
   * Creates a new instance of {@link AdwordsPreviewLocation}. The fallback names given here are
   * returned by the display name getters when no localized name can be found.
   */
  public AdwordsPreviewLocation(String languageName, String fallbackCountryName,
      String countryCode, String fallbackRegionName, String regionCode,
      String fallbackLanguageName, String languageCode) {
    this.fallbackLanguageName = fallbackLanguageName;
    this.countryCode = countryCode;
    this.regionCode = regionCode;
    this.languageName = languageName;
    this.languageCode = languageCode;
    this.fallbackCountryName = fallbackCountryName;
    this.fallbackRegionName = fallbackRegionName;
    // Must run after every field is set, because the hash reads them all.
    computeHash();
  }

  /**
   * Constructor for when the fallback country and region names are not available
   */
  public AdwordsPreviewLocation(String languageName, String countryCode,
      String regionCode, String fallbackLanguageName, String languageCode) {
    // Passes null for both fallbacks, so getCountryName and getRegionDisplayName return null when
    // no localized name is found.
    this(languageName, null, countryCode, null, regionCode, fallbackLanguageName,
        languageCode);
  }

  /**
   * Any failure, including a null or wrongly typed engine, falls through to the fallback region
   * name.
   */
  public String getRegionDisplayName() {
    try {
      Object obj =
          SearchEngineRegistry.getInstance().getEngineBySubName("Google");
      // Unchecked cast; a ClassCastException here is swallowed by the catch below and yields the
      // fallback.
      IGoogleAdwordsPreviewLanguages engine = (IGoogleAdwordsPreviewLanguages) obj;

      String dispName = engine.GetRegionDisplayName(regionCode);

      if (dispName != null) {
        return dispName;
      }
    } catch (Throwable ex) {
    }

    return fallbackRegionName;
  }

  public String getCountryCode() {
    return countryCode;
  }

  /**
   * Returns the country display name for countryCode
   *
   * @return the countryDisplay name
   */
  public String getCountryName() {
    try {
      ResourceBundle locResBundle = SearchEngineRegistry.getInstance().getResourceBundle();
      // A missing bundle key throws MissingResourceException and a null countryCode throws
      // NullPointerException; both return the fallback country name. For countryCode "US" the key
      // is "country.us".
      return locResBundle.getString("country." + countryCode.toLowerCase());
    } catch (Exception ex) {
      return fallbackCountryName;
    }

  }

  public String getFallbackCountryName() {
    return fallbackCountryName;
  }

  public String getFallbackRegionName() {
    return fallbackRegionName;
  }

  public String getRegionCode() {
    return regionCode;
  }

  public String getFallbackLanguageName() {
    return fallbackLanguageName;
  }

  public String getLanguageName() {
    return languageName;
  }

  public String getLanguageCode() {
    return languageCode;
  }

  public String getLanguageDisplayName() {
    // Null and empty language codes both give null, with no bundle lookup.
    if (languageCode == null || languageCode.length() == 0) {
      return null;
    }

    ResourceBundle locResBundle = SearchEngineRegistry.getInstance().getResourceBundle();
    // Unlike the country key, the code is not lowercased here, so the bundle keys must match its
    // case.
    return LocalizedStrings.getString(locResBundle, "language." + languageCode);
  }

  private void computeHash() {
    // Standard 31-multiplier combination, with null fields counting as 0.
    int hashCode = 7;
    hashCode = 31 * hashCode + (null == countryCode ? 0 : countryCode.hashCode());
    hashCode = 31 * hashCode + (null == regionCode ? 0 : regionCode.hashCode());
    hashCode = 31 * hashCode + (null == fallbackLanguageName ? 0 : fallbackLanguageName.hashCode());
    hashCode = 31 * hashCode + (null == languageName ? 0 : languageName.hashCode());
    hashCode = 31 * hashCode + (null == languageCode ? 0 : languageCode.hashCode());

    contentHash = hashCode;
  }

  /**
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    return contentHash;
  }

  /**
   * Compares with the specified {@link Object}.
   *
   * @param other The object to be compared
   * @return true if the specified object is a {@link AdwordsPreviewLocation} with the same code
   *         and name fields
   */
  @Override
  public boolean equals(Object other) {
    // Also false for null, since instanceof is false for null.
    if (!(other instanceof AdwordsPreviewLocation)) {
      return false;
    }

    // Equality is by the same five fields that make up the cached hash; the hash is checked first.
    AdwordsPreviewLocation that = (AdwordsPreviewLocation) other;
    return that.hashCode() == hashCode()
        && Objects.equals(countryCode, that.countryCode)
        && Objects.equals(regionCode, that.regionCode)
        && Objects.equals(fallbackLanguageName, that.fallbackLanguageName)
        && Objects.equals(languageName, that.languageName)
        && Objects.equals(languageCode, that.languageCode);
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    StringBuffer retVal = new StringBuffer();

    // Example output: "Country (Language, LangDisplay, Region, Fallback)", with each part skipped
    // when it is empty. getRegionDisplayName and getCountryName each hit the registry on every
    // call here.
    retVal.append(getCountryName() != null ? getCountryName() : "");

    boolean hasLangName = getLanguageName() != null && getLanguageName().length() > 0;
    boolean hasLangCode = getLanguageCode() != null && getLanguageCode().length() > 0;
    boolean hasGoogleReg =
        getRegionDisplayName() != null && getRegionDisplayName().length() > 0;
    boolean hasFallbackLanguageName =
        getFallbackLanguageName() != null && getFallbackLanguageName().length() > 0;

    if (hasLangName || hasLangCode || hasGoogleReg || hasFallbackLanguageName) {
      retVal.append(" (");
      if (hasLangName) {
        retVal.append(getLanguageName());
      }

      if (hasLangCode) {
        if (hasLangName) {
          retVal.append(", ");
        }

        retVal.append(getLanguageDisplayName());
      }

      if (hasGoogleReg) {
        // The separator test leaves out the fallback language, because that part is always
        // appended last.
        if (hasLangName || hasLangCode) {
          retVal.append(", ");
        }

        retVal.append(getRegionDisplayName());
      }

      if (hasFallbackLanguageName) {
        if (hasLangName || hasLangCode || hasGoogleReg) {
          retVal.append(", ");
        }

        retVal.append(getFallbackLanguageName());
      }

      retVal.append(")");
    }

    return retVal.toString();
  }

}
