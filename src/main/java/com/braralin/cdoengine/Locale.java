/*
 * Singleton that passes localization calls to native code. init hands the locale resource strings
 * to the native side and deinit ends it. The getters and setters read and change the country code
 * and current language, which are held natively. getLocalizedString asks native code for a key in
 * a given language and passes a default value along, and isGDPR returns a flag computed natively.
 */
package com.braralin.cdoengine;

public class Locale
{
    private final static Locale sharedInstance;

    static {
        System.loadLibrary("openal");
        System.loadLibrary("cdoengine");

        sharedInstance = new Locale();
    }

    public static Locale getInstance() {
        return sharedInstance;
    }

    private Locale() {
    }

    public void init(String[] localesResources)
    {
        Init(localesResources);
    }

    public void deinit()
    {
        Deinit();
    }

    public String getCountryCode() {
        return CountryCode();
    }

    public void setCountryCode(String countryCode) {
        SetCountryCode(countryCode);
    }

    public boolean isGDPR() {
        return GDPR();
    }

    public String getCurrentLanguage() { return CurrentLanguage(); }

    public void setCurrentLanguage(String currentLanguage) {
        SetCurrentLanguage(currentLanguage);
    }

    public String getLocalizedString(String key, String defaultValue, String language) {
        return LocalizedString(key, defaultValue, language);
    }

    public native void Init(String[] localesResources);

    public native void Deinit();

    public native String CountryCode();

    public native void SetCountryCode(String countryCode);

    public native boolean GDPR();

    public native String CurrentLanguage();

    public native void SetCurrentLanguage(String currentLanguage);

    public native String LocalizedString(String key, String defaultValue, String language);
}
