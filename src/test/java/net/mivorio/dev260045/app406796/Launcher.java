/*
 * Hosts an app activity under Robolectric the way a device would. start() adjusts Robolectric so
 * bound services are real and bind intents are not also filed as starts, gives media sources a
 * length, and launches the named station through its MAIN/LAUNCHER entry. pump() is the loop every
 * step returns through. Each pass idles the main looper, opens real http reads for media players
 * that are playing, delivers startService intents, idles IntentService worker loopers and carries
 * out stopService and stopSelf, repeating until nothing more happened. The state they share is
 * startIds together with Robolectric's bound-service records, in which a started service lists the
 * launcher as one of its clients.
 */
package net.mivorio.dev260045.app406796;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.android.internal.view.menu.MenuBuilder;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Not a test: the host, doing Android's part and no more. It starts a station
 * through its launcher intent, runs the services the app starts and binds (Robolectric records them
 * but runs neither), runs the main looper, applies scripted user actions and prints the screen after
 * each. Run by
 *     mvn -q test -Dtest=Launcher -Dstation=Radio78086 -Dactions="row 0; wait 1000; shot target/screen.png"
 * Tests drive the app the same way: Launcher.start(Radio78086.class).act("row 0").screenText().
 */
@RunWith(Launcher.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	/**
	 * Public so tests can drive the lifecycle themselves, e.g. pause().stop().destroy() in
	 * teardown.
	 */
	public ActivityController<? extends Activity> controller;
	public Activity activity;
	private final Application app = RuntimeEnvironment.getApplication();
	/** The started services, with the id of their latest start. */
	private final Map<ComponentName, Integer> startIds = new HashMap<>();
	/** The media players made, with the connection to the http source each reads. */
	private final Map<MediaPlayer, HttpURLConnection> players = Collections.synchronizedMap(new HashMap<>());
	/** The connections opened, closed when the next launcher starts. */
	private static final List<HttpURLConnection> connections = new Vector<>();
	/**
	 * Toasts already reported; screenText prints only the latest one, even if several were shown
	 * since its last call.
	 */
	private int toasts;

	/** Robolectric's runner; without -Dstation the start is skipped before Android is made. */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected boolean isIgnored(FrameworkMethod method) {
			// With no -Dstation the property reads as "", so a plain test run skips run() without
			// building an Android environment.
			return super.isIgnored(method) || System.getProperty("station", "").isEmpty();
		}
	}

	/** The README's start: -Dstation names the activity, -Dactions the steps, ';' between them. */
	@Test
	public void run() throws Exception {
		final String station = System.getProperty("station");
		// The station is a simple class name in this package, e.g. "Radio78086" resolves to
		// net.mivorio.dev260045.app406796.Radio78086.
		final Launcher launcher = start(Class.forName(getClass().getPackage().getName() + "." + station));
		System.out.print("== " + station + "\n" + launcher.screenText());
		// Blank pieces, such as the one after a trailing ';', are skipped; act trims the rest
		// itself.
		for (String action : System.getProperty("actions", "").split(";")) {
			if (!action.trim().isEmpty()) {
				System.out.print("== " + action.trim() + "\n" + launcher.act(action).screenText());
			}
		}
	}

	/** Starts the activity as the launcher does: by its MAIN/LAUNCHER entry; created, started, resumed. */
	public static Launcher start(Class<?> station) {
		// A bound service is created, handed the client's intent in onBind and destroyed by the last
		// unbind, as on Android (else Robolectric gives every client one fixed binder).
		System.setProperty("robolectric.bindRealServices", "true");
		// Robolectric also files each bindService intent as a started one; those are left out.
		ReflectionHelpers.setField(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "startedServices",
				new Vector<Intent.FilterComparison>() {
					@Override
					public synchronized boolean add(Intent.FilterComparison intent) {
						// When ShadowInstrumentation.bindService is on the call stack the intent
						// is dropped, but true is still returned, so the caller sees a normal add;
						// every other intent is recorded.
						return StackWalker.getInstance().walk(frames -> frames.anyMatch(f -> f.getMethodName().equals("bindService")
								&& f.getClassName().equals(ShadowInstrumentation.class.getName()))) || super.add(intent);
					}
				});
		// Robolectric's MediaPlayer plays a source as it is told: a live stream (the radio server's
		// ".../live" paths) has no length and never ends; any other source lasts 30 seconds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			// Reads the shadow source's private dataSource string to tell a live stream from a
			// file.
			final boolean live = ReflectionHelpers.<String>getField(source, "dataSource").endsWith("/live");
			// The live stream gets duration -1; every other source gets 30000 ms; both get no
			// preparation delay.
			final ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(live ? -1 : 30000, 0);
			if (live) {
				// The default events, including the completion at the end of the duration, are
				// dropped; the only event left is at Integer.MAX_VALUE ms, so playback never
				// reaches an end.
				info.events.clear();
				info.scheduleInfoAtOffset(Integer.MAX_VALUE, MediaPlayer.MEDIA_INFO_UNKNOWN, 0);
			}
			return info;
		});
		final Launcher l = new Launcher();
		// The list is static and outlives a launcher; disconnecting ends the reader threads a
		// previous start left, so the server stops counting those listeners.
		connections.forEach(HttpURLConnection::disconnect);
		connections.clear();
		// Each new player is tracked with no connection yet; streams() opens one once the player
		// prepares. The listener is replaced at every start, so only the newest launcher tracks
		// players.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> l.players.put(player, null));
		final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(l.app.getPackageName());
		// Looks the class up among the manifest's MAIN/LAUNCHER activities, so an activity without
		// that entry cannot be started this way.
		for (ResolveInfo info : l.app.getPackageManager().queryIntentActivities(main, 0)) {
			if (info.activityInfo.name.equals(station.getName())) {
				l.controller = Robolectric.buildActivity(station.asSubclass(Activity.class), Intent.makeMainActivity(
						new ComponentName(info.activityInfo.packageName, info.activityInfo.name))
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
			}
		}
		if (l.controller == null) {
			throw new IllegalArgumentException(station.getName() + " is no MAIN/LAUNCHER activity of the manifest");
		}
		// setup() runs create, start, postCreate, resume and makes the window visible.
		l.activity = l.controller.setup().get();
		// Pumps so services started from onCreate or onResume run before the caller looks at the
		// screen.
		return l.pump();
	}

	/** Robolectric's records of the running services by component: the bound ones, and the started ones added here. */
	private static Map<ComponentName, Object> records() {
		// Started services are put into this same map in startServices, so service() finds both
		// kinds under their component.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(
				Shadow.extract(ShadowInstrumentation.getInstrumentation()), "realBoundServices"), "records");
	}

	private static Service instance(Object record) {
		return record == null ? null : ReflectionHelpers.getField(record, "service");
	}

	/** The running instance of a service class, or null. */
	public <T extends Service> T service(Class<T> cls) {
		return cls.cast(instance(records().get(new ComponentName(app, cls))));
	}

	/** Runs the main looper, started services and IntentService workers until all are idle. */
	public Launcher pump() {
		while (true) {
			// The looper goes first so posted work runs and may start or stop services; streams()
			// then sees players that were prepared in that work.
			ShadowLooper.idleMainLooper();
			streams();
			boolean busy = startServices();
			// A copy, since a stop in this pass may remove records.
			for (Object record : new ArrayList<>(records().values())) {
				if (instance(record) instanceof IntentService) {
					// An IntentService handles intents on its own looper, which nothing else runs
					// here; idling it finishes its queued work.
					shadowOf((Looper) ReflectionHelpers.getField(instance(record), "mServiceLooper")).idle();
				}
			}
			// stop() is true only for a service that was started, so such a stop forces another
			// pass.
			for (Intent stop; (stop = shadowOf(app).getNextStoppedService()) != null; ) {
				busy |= stop(stop.getComponent());
			}
			for (ComponentName name : new ArrayList<>(startIds.keySet())) {
				// stopSelf() or stopSelf(id) of the latest start stops a service; an older id does not.
				final ShadowService shadow = shadowOf(instance(records().get(name)));
				if (shadow.isStoppedBySelf()) {
					// The two ids come from stopSelf(id) and stopSelfResult(id); 0 in both means a
					// plain stopSelf().
					final int id = Math.max(shadow.getStopSelfId(), shadow.getStopSelfResultId());
					// Clears the recorded request, else the same stop would be acted on again in
					// every pass.
					ReflectionHelpers.setField(shadow, "selfStopped", false);
					ReflectionHelpers.setField(shadow, "stopSelfId", 0);
					ReflectionHelpers.setField(shadow, "stopSelfResultId", 0);
					// With the latest start at id 2, stopSelf(1) is ignored and stopSelf(2) stops
					// it; a non-matching id short-circuits, so no stop happens.
					busy |= (id == 0 || id == startIds.get(name)) && stop(name);
				}
			}
			// Only returns when no service work was done in this pass and no main-looper message
			// is due.
			if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) {
				return this;
			}
		}
	}

	/** Hands each startService intent to its service, created at its first start. */
	@SuppressWarnings("unchecked")
	private boolean startServices() {
		boolean any = false;
		// The for update sets any after each intent, so any is true once at least one was
		// delivered.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; any = true) {
			final ComponentName name = intent.getComponent();
			Object record = records().get(name);
			// At its first start the service is built with that intent and created through
			// Robolectric, wrapped in a record of Robolectric's own type, and put among the bound
			// ones.
			if (record == null) {
				final ClassLoader loader = getClass().getClassLoader();
				record = ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(loader,
						"org.robolectric.shadows.RealBoundServices$ServiceRecord"), ClassParameter.from(ComponentName.class, name));
				ReflectionHelpers.setField(record, "service", Robolectric.buildService(ReflectionHelpers.loadClass(loader,
						name.getClassName()).asSubclass(Service.class), intent).create().get());
				records().put(name, record);
			}
			// The launcher counts as a client, so an unbind does not destroy a started service.
			((Set<Object>) ReflectionHelpers.getField(record, "connections")).add(this);
			// Start ids count from 1 per component, so a first start gets 1 and the next gets 2;
			// they start again at 1 after stop() removes the entry.
			instance(record).onStartCommand(intent, 0, startIds.merge(name, 1, Integer::sum));
		}
		return any;
	}

	/** Stops a started service: destroyed now, or by the last unbind while clients are bound. */
	private boolean stop(ComponentName name) {
		final Object record = records().get(name);
		// A service that was never started, or has already been stopped, is left alone and reports
		// no work.
		if (startIds.remove(name) == null || record == null) {
			return false;
		}
		final Set<?> clients = ReflectionHelpers.getField(record, "connections");
		// Only the launcher's own client entry is dropped; bound clients keep the service alive
		// until their last unbind.
		clients.remove(this);
		if (clients.isEmpty()) {
			records().remove(name);
			instance(record).onDestroy();
		}
		return true;
	}

	/**
	 * Robolectric's MediaPlayer reads nothing; a device's player reads its http source from preparing
	 * until it is stopped, reset or released, and so the server sees a listener.
	 */
	private void streams() {
		// Iterates over a copy because entries are replaced in the loop.
		for (MediaPlayer player : new ArrayList<>(players.keySet())) {
			final ShadowMediaPlayer shadow = shadowOf(player);
			// The URI is "" unless the player has a source and is preparing, prepared, started or
			// paused, so a stopped, reset or released player counts as reading nothing.
			final String uri = shadow.getDataSource() == null || !EnumSet.of(ShadowMediaPlayer.State.PREPARING,
					ShadowMediaPlayer.State.PREPARED, ShadowMediaPlayer.State.STARTED, ShadowMediaPlayer.State.PAUSED)
					.contains(shadow.getState()) ? "" : ReflectionHelpers.getField(shadow.getDataSource(), "dataSource");
			// When the source changed or the player stopped, the old connection is disconnected;
			// its reader then ends with an IOException.
			if (players.get(player) != null && !players.get(player).getURL().toString().equals(uri)) {
				players.put(player, null).disconnect();
			}
			// Only http sources are read; asset and file sources open nothing.
			if (players.get(player) == null && uri.startsWith("http")) {
				try {
					final HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
					// Also kept in the static list, so the next start() can disconnect it if it is
					// still open.
					connections.add(connection);
					players.put(player, connection);
					// Drains the body in the background so the server keeps the connection open
					// and counts a listener.
					final Thread reader = new Thread(() -> {
						try (InputStream in = connection.getInputStream()) {
							in.transferTo(OutputStream.nullOutputStream());
						} catch (IOException e) {
							// disconnected, or the server is not there
						}
					});
					// A daemon thread, so an open stream does not keep the JVM running after the
					// tests.
					reader.setDaemon(true);
					reader.start();
				} catch (IOException e) {
					// A failure to open the connection is turned into an unchecked exception, so
					// it ends the step.
					throw new UncheckedIOException(e);
				}
			}
		}
	}

	/** One step: click <id>, row <n>, longpress <n>, context <title>, menu <id>, back, wait <ms>, shot <png>. */
	public Launcher act(String action) throws Exception {
		// Splits at the first run of whitespace only: "context Track info" gives "context" and
		// "Track info".
		final String[] words = action.trim().split("\\s+", 2);
		final String arg = words.length > 1 ? words[1] : "";
		switch (words[0]) {
			case "click": view(arg).performClick(); break;
			case "row": row(Integer.parseInt(arg)).performClick(); break;
			case "longpress": row(Integer.parseInt(arg)).performLongClick(); break;
			case "context": contextItem(arg); break;
			// The menu id is the resource id of that name, e.g. "menu refresh" uses R.id.refresh.
			case "menu": optionsMenu().performIdentifierAction(id(arg), 0); break;
			case "back": back(); break;
			case "wait": sleep(Long.parseLong(arg)); break;
			case "shot": shot(new File(arg)); break;
			default: throw new IllegalArgumentException("unknown action: " + action);
		}
		// Every step ends with a pump, so the next step and screenText see the settled state.
		return pump();
	}

	public int id(String name) {
		// getIdentifier returns 0 when the app has no id of that name.
		return app.getResources().getIdentifier(name, "id", app.getPackageName());
	}

	public View view(String id) {
		return activity.findViewById(id(id));
	}

	/** Row n of the list R.id.recycler, scrolled into sight. */
	public View row(int n) {
		final RecyclerView list = (RecyclerView) view("recycler");
		// Scrolling only requests a layout; idling the looper lays the list out, so the holder for
		// position n exists afterwards.
		list.scrollToPosition(n);
		ShadowLooper.idleMainLooper();
		if (list.findViewHolderForAdapterPosition(n) == null) {
			throw new IllegalArgumentException("the list has no row " + n);
		}
		return list.findViewHolderForAdapterPosition(n).itemView;
	}

	/** Chooses an item of the open context menu, as its dialog does. */
	private void contextItem(String title) {
		// The window keeps the context menu a long press opened in mContextMenu; when none is open
		// it is null and the loop below does not run.
		final MenuBuilder menu = ReflectionHelpers.getField(activity.getWindow(), "mContextMenu");
		for (int i = 0; menu != null && i < menu.size(); i++) {
			if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
				menu.performItemAction(menu.getItem(i), 0);
				return;
			}
		}
		// Reached when no item's title matches exactly, or no context menu is open.
		throw new IllegalArgumentException("no context menu item " + title);
	}

	/** The options menu, as the action bar holds it. */
	public Menu optionsMenu() {
		// Uses the first Toolbar found in the decor view, depth-first.
		return find(activity.getWindow().getDecorView(), Toolbar.class).getMenu();
	}

	private static <T extends View> T find(View v, Class<T> cls) {
		// Depth-first in child order: a view of the class is returned at once; otherwise the first
		// match among its descendants, or null.
		for (int i = 0; !cls.isInstance(v) && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			final T found = find(((ViewGroup) v).getChildAt(i), cls);
			if (found != null) {
				return found;
			}
		}
		return cls.isInstance(v) ? cls.cast(v) : null;
	}

	/** Back goes to the window in front: an open dialog, else the activity. */
	private void back() {
		if (dialog() != null) {
			dialog().onBackPressed();
		} else {
			activity.onBackPressed();
		}
		if (activity.isFinishing()) {
			// When the back press finished the activity, the controller takes it through pause,
			// stop and destroy, as the system would.
			controller.pause().stop().destroy();
		}
	}

	/** Lets ms pass in real time, the main looper's clock with it, while services and threads work. */
	public Launcher sleep(long ms) throws InterruptedException {
		// Milliseconds to nanoseconds.
		final long end = System.nanoTime() + ms * 1000000;
		for (long last = System.nanoTime(), now; last < end; last = now) {
			// Sleeps at most 20 ms per round and at least 1 ms; for 50 ms the rounds sleep about
			// 20, 20 and 11 ms.
			Thread.sleep(Math.min(20, (end - last) / 1000000 + 1));
			now = System.nanoTime();
			// Advances the looper's clock by the measured real time, so timers fire in step with
			// threads working in real time.
			ShadowLooper.idleMainLooper(now - last, TimeUnit.NANOSECONDS);
			streams();
			// Delivers new starts but not stops; the pump that act() does afterwards handles
			// stops.
			startServices();
		}
		return this;
	}

	/** Draws the screen, and an open dialog over it, into a PNG file. */
	public void shot(File file) throws Exception {
		final View decor = activity.getWindow().getDecorView();
		final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		if (dialog() != null) {
			final View d = dialog().getWindow().getDecorView();
			// Dims the activity with translucent black, as behind a dialog.
			canvas.drawColor(0x99000000);
			// Centres the dialog's window on the screen.
			canvas.translate((bitmap.getWidth() - d.getWidth()) / 2f, (bitmap.getHeight() - d.getHeight()) / 2f);
			d.draw(canvas);
		}
		// Creates missing parent directories, so a path like target/screen.png works from the
		// start.
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The dialog open over the activity, or null. */
	public Dialog dialog() {
		final Dialog dialog = ShadowDialog.getLatestDialog();
		// Only the latest dialog counts, and only while it shows over an activity that is not
		// destroyed.
		return dialog != null && dialog.isShowing() && !activity.isDestroyed() ? dialog : null;
	}

	/** The shown texts of the activity and of an open dialog; activities started and a toast shown since the last call. */
	public String screenText() {
		// A finished activity prints only a marker, though its dialog, started activities and a
		// toast are still reported.
		final StringBuilder text = new StringBuilder(activity.isDestroyed() ? "(activity finished)\n" : "");
		if (!activity.isDestroyed()) {
			texts(activity.getWindow().getDecorView(), text);
		}
		if (dialog() != null) {
			texts(dialog().getWindow().getDecorView(), text.append("-- dialog\n"));
		}
		// Drains Robolectric's queue of started activities, so each one is listed once.
		for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
			text.append("-- activity started: ").append(started.getAction()).append(' ').append(started.getExtras()).append('\n');
		}
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			text.append("-- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		return text.toString();
	}

	/** A shown TextView gives its text; a shown bar or clickable image with an app id gives [id progress/max]. */
	private void texts(View v, StringBuilder text) {
		// A hidden view is skipped together with its children.
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			text.append(((TextView) v).getText()).append('\n');
		} else if ((v instanceof ProgressBar || (v instanceof ImageView && v.isClickable())) && v.getId() > 0x7f000000) {
			// A determinate bar prints as "[name progress/max]"; an indeterminate bar or a
			// clickable image prints only its name.
			final ProgressBar bar = v instanceof ProgressBar && !((ProgressBar) v).isIndeterminate() ? (ProgressBar) v : null;
			text.append('[').append(app.getResources().getResourceEntryName(v.getId()))
					.append(bar == null ? "" : " " + bar.getProgress() + "/" + bar.getMax()).append("]\n");
		}
		// Recurses in child order, so the lines follow the layout's order.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			texts(((ViewGroup) v).getChildAt(i), text);
		}
	}
}
