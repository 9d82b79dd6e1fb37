package com.zenlara.android.scorepredict;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.zenlara.android.scorepredict.activities.FormMainPage;
import com.zenlara.android.scorepredict.tools.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test
    public void opens() throws Exception {
        ShadowLog.stream = System.out;
        System.setProperty("scorepredict.host", "http://127.0.0.1:9");
        Tools.saveLoginDetails(RuntimeEnvironment.getApplication(), 7, "alice1", "pw", "", 8, true, false);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.zenlara.android.scorepredict");
        FormMainPage a = Robolectric.buildActivity(FormMainPage.class, launch).setup().get();
        Thread.sleep(2000);
        ShadowLooper.idleMainLooper();
        ViewPager p = (ViewPager) a.findViewById(R.id.pager);
        System.out.println("pages " + p.getAdapter().getCount() + " frags " + a.getSupportFragmentManager().getFragments());
    }
}
