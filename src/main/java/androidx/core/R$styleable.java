/*
 * Holds arrays of attribute ids for reading styled attributes of color state list items, font
 * families and font family fonts. Each array mixes platform attribute ids with this app's own attr
 * constants, and a value's position in its array is its index.
 */
package androidx.core;

public abstract class R$styleable {
    public static final int[] ColorStateListItem = {16843173, 16843551, 16844359, com.prirorio.app.R.attr.alpha, com.prirorio.app.R.attr.lStar};
    public static final int[] FontFamily = {com.prirorio.app.R.attr.fontProviderAuthority, com.prirorio.app.R.attr.fontProviderCerts, com.prirorio.app.R.attr.fontProviderFetchStrategy, com.prirorio.app.R.attr.fontProviderFetchTimeout, com.prirorio.app.R.attr.fontProviderPackage, com.prirorio.app.R.attr.fontProviderQuery, com.prirorio.app.R.attr.fontProviderSystemFontFamily};
    public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, com.prirorio.app.R.attr.font, com.prirorio.app.R.attr.fontStyle, com.prirorio.app.R.attr.fontVariationSettings, com.prirorio.app.R.attr.fontWeight, com.prirorio.app.R.attr.ttcIndex};
}
