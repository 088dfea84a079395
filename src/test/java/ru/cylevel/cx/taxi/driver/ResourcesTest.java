/*
 * Inflates every layout id that R.layout declares, using the app's theme, and fails naming the
 * first layout that does not load.
 */
package ru.cylevel.cx.taxi.driver;

import static org.junit.Assert.assertNotNull;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The resources that aapt links from src/main/res load under Robolectric: every layout of R inflates
 * with the app's theme.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest
{
	@Test
	public void everyLayoutInflates() throws Exception
	{
		LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
		// Each public static field of R.layout holds one layout id. The FrameLayout parent only
		// supplies layout params, since attachToRoot is false. A layout that cannot inflate
		// throws, and a null result fails with the field's name.
		for (Field field : R.layout.class.getFields())
			assertNotNull(field.getName(), inflater.inflate(field.getInt(null), new FrameLayout(inflater.getContext()), false));
	}
}
