/*
 * Plays the launcher for PushoverWidgetProvider. It makes two widgets with Robolectric's widget
 * manager, clicks the header, fills the message list from PushoverWidgetService's factory, opens a
 * row, and checks that a later sync tells both widgets their list changed. Messages reach the app
 * from the test server through a MessageSyncher run.
 */
package net.talrorex.pushover;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import com.android.internal.appwidget.IAppWidgetService;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/** The home-screen widget; the test plays the launcher that hosts it. */
public class WidgetTest extends AppTestCase {
	/**
	 * Each call registers a new sending application named after the sender, with its message
	 * titled sender + " says".
	 */
	private void sync(String sender, String message) throws Exception {
		send(server.addApplication(sender, null), message, "title", sender + " says");
		new MessageSyncher(app).execute();
		idle();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void widgetListsMessagesOpensThemAndRefreshes() throws Exception {
		signUpAndRegister("ann@example.com", "phone");
		sync("Monitor", "disk full");
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		ShadowAppWidgetManager awm = shadowOf(manager);
		final int id = awm.createWidget(PushoverWidgetProvider.class, R.layout.widget);
		// a second instance on the home screen leaves the first one's rows working
		final int other = awm.createWidget(PushoverWidgetProvider.class, R.layout.widget);
		View w = awm.getViewFor(id);
		w.findViewById(R.id.widget_header).performClick();
		assertEquals(MessageHistoryActivity.class.getName(),
			shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// the list's rows come from the factory, through an adapter as the launcher's
		Intent si = new Intent(app, PushoverWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		final RemoteViewsFactory f = Robolectric.setupService(PushoverWidgetService.class).onGetViewFactory(si);
		f.onCreate();
		f.onDataSetChanged();
		ListView list = w.findViewById(R.id.widget_message_list);
		// Plays the launcher's adapter: the count and ids come from the factory, and each row's
		// RemoteViews is applied with the collection-child flag, which lets the row's fill-in
		// click intent fire on performItemClick.
		list.setAdapter(new BaseAdapter() {
			public int getCount() {
				return f.getCount();
			}

			public Object getItem(int p) {
				return null;
			}

			public long getItemId(int p) {
				return f.getItemId(p);
			}

			public View getView(int p, View old, ViewGroup parent) {
				RemoteViews rv = f.getViewAt(p);
				rv.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
				return rv.apply(app, parent);
			}
		});
		// A ListView creates its rows only during layout, so without measure and layout
		// getChildAt(0) would be null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		View row = list.getChildAt(0);
		assertEquals("Monitor says", text(row, R.id.widget_msg_row_title));
		assertEquals("disk full", text(row, R.id.widget_msg_row_message));
		list.performItemClick(row, 0, 0);
		MessageViewActivity shown = next();
		assertEquals("disk full", text(shown.getWindow().getDecorView(), R.id.msg_view_message));

		// the widget service of the system re-queries the factory when told the list changed
		final Set<Integer> told = new HashSet<Integer>();
		// Replaces the manager's private mService with a proxy. Each
		// notifyAppWidgetViewDataChanged is recorded by widget id and re-runs onDataSetChanged, as
		// the system's widget service would; every other call returns null.
		ReflectionHelpers.setField(manager, "mService", Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { IAppWidgetService.class }, (o, m, a) -> {
				if (m.getName().equals("notifyAppWidgetViewDataChanged")) {
					told.add(((int[]) a[1])[0]);
					assertEquals(R.id.widget_message_list, a[2]);
					f.onDataSetChanged();
				}
				return null;
			}));
		sync("Backup", "backup done");
		// Both ids must be told, so one sync refreshes each widget; a count of 2 shows the factory
		// now sees both messages.
		assertEquals(new HashSet<Integer>(Arrays.asList(id, other)), told);
		assertEquals(2, f.getCount());
	}
}
