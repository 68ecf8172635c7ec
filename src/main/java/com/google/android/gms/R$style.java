/*
 * Maps seven style names to int keys; the two bare styles at 2131362011 and 2131362012 sit apart
 * from the text appearance styles at 2131362110 to 2131362113, and Theme_IAPTheme stands alone at
 * 2131362155.
 */
package com.google.android.gms;

public final class R$style {
    public static final int CastIntroOverlay = 2131362011;
    public static final int CastMiniController = 2131362012;
    public static final int TextAppearance_CastIntroOverlay_Button = 2131362110;
    public static final int TextAppearance_CastIntroOverlay_Title = 2131362111;
    public static final int TextAppearance_CastMiniController_Subtitle = 2131362112;
    public static final int TextAppearance_CastMiniController_Title = 2131362113;
    public static final int Theme_IAPTheme = 2131362155;
}
