package com.zenlara.android.scorepredict;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.AdapterView;

import com.zenlara.android.scorepredict.activities.FormMainPage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

// The start (README): the app as its users start it, against the stand-in server, with a picture of the
// main screen in target/screenshots/main.png. Not a test: run it with  mvn -B test -Dtest=StartApp
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTestCase
{
	@Test
	public void start() throws Exception
	{
		signIn(1, "alice1", "alice1pw", 8);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		final FormMainPage page = Robolectric.buildActivity(FormMainPage.class, launch).setup().get();
		await(() -> {
			AdapterView<?> list = (AdapterView<?>) page.findViewById(R.id.lvlivescores);
			return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
		});

		View decor = page.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File picture = new File("target/screenshots/main.png");
		picture.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(picture))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("The main screen is drawn in " + picture.getAbsolutePath());
	}
}
