/*
 * Robolectric test of CxDialogSingleChoiceGrouped with two items per row. It lays out the list,
 * taps the second cell of row 1 and presses OK, then checks the index passed to the callback.
 */
package ru.cylevel.cx.android.common.ui;

import static org.junit.Assert.assertEquals;

import android.view.ContextThemeWrapper;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.taxi.driver.R;
import ru.cylevel.cx.utils.Action1;

/**
 * The grid dialog lays items out in rows, but its OK action reports the chosen item's index in the
 * item list, which its callers index with.
 */
@RunWith(RobolectricTestRunner.class)
public class CxDialogSingleChoiceGroupedTest
{
	@Test
	public void okReportsIndexOfItemChosenInRow()
	{
		// The IDs 10 to 14 differ from the indices 0 to 4, so the expected result 3 cannot be
		// confused with the ID 13.
		List<NamedItem> items = new ArrayList<NamedItem>();
		for (int i = 0; i < 5; i++)
			items.add(new NamedItem(10 + i, "P" + i));
		final int[] chosen = { -1 };
		CxDialogSingleChoiceGrouped<NamedItem> dialog = new CxDialogSingleChoiceGrouped<NamedItem>(
			new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme), true, "Стоянка", items, items.get(0),
			new Action1<Integer>() {
				@Override
				public void perform(Integer index_) {
					chosen[0] = index_;
				}
			}, null, 2) {
				// Java cannot create a generic array, so the subclass supplies a NamedItem array
				// for one row of itemsPerRow_ items.
				@Override
				protected NamedItem[] createItemsArray(int itemsPerRow_) {
					return new NamedItem[itemsPerRow_];
				}
		};
		dialog.show();
		ListView list = (ListView)dialog.findViewById(R.id.listView);
		// The list is measured and laid out and the main looper drained, so the adapter's rows
		// exist before a row view is requested.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		ShadowLooper.idleMainLooper();
		// Row 1 holds items 2 and 3; the driver taps its second cell (item 3) and OK.
		list.getAdapter().getView(1, null, list).findViewById(R.id.layout_2).performClick();
		dialog.findViewById(R.id.button_ok).performClick();
		assertEquals(3, chosen[0]);
	}
}
