/*
 * Holds the crash reporter's engine versions and native-crash flag, empty and false by default,
 * and hands out copies through clone.
 */
package net.zalvovan.crash;

/**
 * Settings that the game gives the crash reporter at init: the engine versions its reports name
 * and whether native crashes are collected. A copy is handed out, so the reporter's own settings
 * stay as given.
 */
public class CrashReportConfig implements Cloneable {
    private String unityVersion = "";
    private String unrealVersion = "";
    private boolean ndkSupport = false;

    public String getUnityVersion() {
        return unityVersion;
    }

    public String getUnrealVersion() {
        return unrealVersion;
    }

    public boolean getNdkSupport() {
        return ndkSupport;
    }

    @Override
    public CrashReportConfig clone() {
        try {
            // A field-by-field copy is enough here, since the fields are immutable strings and a
            // boolean; the class is Cloneable, so the catch is never reached.
            return (CrashReportConfig) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
