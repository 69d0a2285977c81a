package semaphore.stocktrade.shinhan;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import android.widget.TextView;

import com.telsarix.enginesdk.av.ListScanAsyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import semaphore.stocktrade.TradeApp;

/**
 * The README's start command for the app under Robolectric (mvn -B test -Dtest=StartApp): starts
 * the launcher activity with the extras the parent app sends, pointed at the stand-ins stubs.StartAll
 * runs (sise 19100, web 19300, relay 19400, or -Dsise.port / -Dweb.port / -Dstocktrade.relayAddr),
 * grants the permissions as a user does, and prints the screen it reaches: the activity, its
 * visible texts, dialogs and toasts, and target/start-app.png. Not a test (no Test suffix): mvn
 * test leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		int sisePort = Integer.getInteger("sise.port", 19100), webPort = Integer.getInteger("web.port", 19300);
		// These properties are filled in only when unset, so a value given with -D on the command
		// line wins over the defaults.
		if (System.getProperty("stocktrade.serviceUrl") == null)
			System.setProperty("stocktrade.serviceUrl", "http://127.0.0.1:" + webPort);
		if (System.getProperty("stocktrade.relayAddr") == null)
			System.setProperty("stocktrade.relayAddr", "127.0.0.1:19400");
		Application app = RuntimeEnvironment.getApplication();
		if (new File("stubs/data/certs/testuser").isDirectory())
			StandIns.installCert(app, new File("stubs/data"), "testuser");

		Intent launch = StandIns.launchIntent(app, LoginFormPre.class, sisePort, webPort).setAction(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER);
		LoginFormPre pre = Robolectric.buildActivity(LoginFormPre.class, launch).setup().get();
		// The click leads to the permission request that the next line reads back from the shadow;
		// without it getLastRequestedPermission has nothing to return.
		pre.findViewById(R.id.btnSetting).performClick();
		ShadowActivity.PermissionsRequest request = shadowOf(pre).getLastRequestedPermission();
		shadowOf(app).grantPermissions(request.requestedPermissions);
		// Granting in the shadow alone does not move the screen on; the activity reacts only when
		// its callback gets the result. A new int array is all zeros, which is PERMISSION_GRANTED
		// for every permission.
		pre.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);

		// Robolectric records the intent LoginFormPre started instead of launching it, so that
		// intent is built into a real LoginForm here.
		LoginForm form = Robolectric.buildActivity(LoginForm.class, shadowOf(pre).getNextStartedActivity()).setup().get();
		long settle = System.currentTimeMillis() + 2000;
		// Waits until the scan task is gone, the notice check is done and at least two seconds
		// have passed, so late dialogs and toasts are up before anything is printed.
		LoginFormTest.until(() -> ListScanAsyncTask.getInstance() == null && TradeApp.isFinishedNoticeCheck() && System.currentTimeMillis() > settle);

		System.out.println("activity: " + form.getClass().getName());
		print(form.getWindow().getDecorView());
		Bitmap screen = Bitmap.createBitmap(form.getWindow().getDecorView().getWidth(), form.getWindow().getDecorView().getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		form.getWindow().getDecorView().draw(canvas);
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing()) {
				System.out.println("dialog: " + shadowOf(d).getTitle() + (d instanceof AlertDialog ? " / " + shadowOf((AlertDialog) d).getMessage() : ""));
				View v = d.getWindow().getDecorView();
				canvas.save();
				// Dialogs have their own windows, so each is drawn centred over the activity's
				// bitmap; a 1080×1920 screen and an 800×600 dialog give an offset of (140, 660).
				canvas.translate((screen.getWidth() - v.getWidth()) / 2, (screen.getHeight() - v.getHeight()) / 2);
				v.draw(canvas);
				canvas.restore();
			}
		for (Toast t : shadowOf(app).getShownToasts())
			System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(t), "text"));
		// The target directory must already exist, as it does after a Maven build.
		try (FileOutputStream out = new FileOutputStream("target/start-app.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: target/start-app.png");
	}

	/**
	 * Walks the tree depth first, and a hidden view returns at once, skipping its children as
	 * well. Empty text prints the hint in brackets, or [null] when there is no hint, and disabled
	 * views are marked.
	 */
	static void print(View v) {
		if (!v.isShown())
			return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			System.out.println("  " + v.getClass().getSimpleName() + ": " + (t.getText().length() > 0 ? t.getText() : "[" + t.getHint() + "]")
					+ (v.isEnabled() ? "" : " (disabled)"));
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
