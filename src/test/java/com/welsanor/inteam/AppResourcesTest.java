package com.welsanor.inteam;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.Resources;
import android.util.TypedValue;
import com.welsanor.inc.inteam.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.AppResources;
import unnamed.AppResources2;
import unnamed.ResourceIds2;

/** The build: manifest, resource APK, fixed ids and the R-like classes agree with each other. */
@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {

    @Test
    public void manifestThemeAndStringsResolve() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("com.welsanor.inc.inteam", app.getPackageName());
        TypedValue value = new TypedValue();
        app.setTheme(app.getApplicationInfo().theme);
        app.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorPrimary, value, true);
        assertEquals(app.getResources().getColor(R.color.colorPrimary, null), value.data);
        assertEquals("OK", app.getString(AppResources.StringRes.confirm_ok));
    }

    @Test
    public void pinnedIdsKeepTheirNumbers() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals(0x7f080006, R.drawable.abc_ab_share_pack_mtrl_alpha);
        assertEquals(AppResources2.DrawableIds.abc_ab_share_pack_mtrl_alpha, R.drawable.abc_ab_share_pack_mtrl_alpha);
        assertEquals("abc_ab_share_pack_mtrl_alpha", res.getResourceEntryName(AppResources2.DrawableIds.abc_ab_share_pack_mtrl_alpha));
        assertEquals("action_container", res.getResourceEntryName(ResourceIds2.ViewIds.action_container));
        assertEquals(ResourceIds2.FontStyleable.FontFamily[0], R.attr.fontProviderAuthority);
    }
}
