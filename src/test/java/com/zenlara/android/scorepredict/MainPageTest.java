/*
 * Checks that the launcher's intent opens FormMainPage and that, for a signed-in user, the page
 * fills all six of its lists from the service and its pager then reports six pages.
 */
package com.zenlara.android.scorepredict;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.AdapterView;

import com.zenlara.android.scorepredict.activities.FormMainPage;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

// The main screen, opened as the launcher opens it, for a registered user.
public class MainPageTest extends AppTestCase
{
	@Test
	public void launcherOpensSixTabsHoldingTheServiceData() throws Exception
	{
		signIn(1, "alice1", "alice1pw", 8);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(FormMainPage.class.getName(), launch.getComponent().getClassName());

		final FormMainPage page = Robolectric.buildActivity(FormMainPage.class, launch).setup().get();

		final ViewPager pager = (ViewPager) page.findViewById(R.id.pager);
		// The adapters fill asynchronously after the first sync, so the test waits until the pager
		// has an adapter and each of the six lists has at least one row before counting pages.
		await(() -> pager.getAdapter() != null && rows(page, R.id.lvlivescores) > 0 && rows(page, R.id.lvlivetable) > 0
				&& rows(page, R.id.lvtable) > 0 && rows(page, R.id.lvcupdraw) > 0 && rows(page, R.id.lvfixtures) > 0
				&& rows(page, R.id.lvmessageboard) > 0);
		assertEquals(6, pager.getAdapter().getCount());
	}

	private static int rows(FormMainPage page, int listId)
	{
		AdapterView<?> list = (AdapterView<?>) page.findViewById(listId);
		// This returns 0 while the view is not yet inflated or its adapter is unset, so the await
		// condition can be polled safely before the page is ready.
		return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}
}
