/*
 * Checks the permission step before login. Tapping the button makes LoginFormPre request four
 * storage and phone permissions. If all are granted, it starts LoginForm with the extras it was
 * launched with and finishes. If any is denied, it shows a refusal dialog and finishes once that
 * is dismissed. A third test checks that the policy link opens WebViewActivity at a URL built from
 * stocktrade.serviceUrl.
 */
package semaphore.stocktrade.shinhan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginFormPreTest {
	/**
	 * Order matters, because the request is compared element by element.
	 */
	static final String[] PERMISSIONS = { "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE",
			"android.permission.READ_PHONE_STATE", "android.permission.READ_PHONE_NUMBERS" };

	/** The user taps the button, the system asks for the permissions and the user answers with results. */
	private LoginFormPre answer(int... results) {
		Intent launch = StandIns.launchIntent(RuntimeEnvironment.getApplication(), LoginFormPre.class, 19100, 19300);
		LoginFormPre pre = Robolectric.buildActivity(LoginFormPre.class, launch).setup().get();
		pre.findViewById(R.id.btnSetting).performClick();
		ShadowActivity.PermissionsRequest request = shadowOf(pre).getLastRequestedPermission();
		assertArrayEquals(PERMISSIONS, request.requestedPermissions);
		// Robolectric records the request as a started activity with the request-permissions
		// action. Taking it here leaves getNextStartedActivity free for the activity started
		// afterwards.
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(pre).getNextStartedActivity().getAction());
		// Only entries answered as granted are granted to the application, so later permission
		// checks agree with the results array.
		for (int i = 0; i < results.length; i++)
			if (results[i] == PackageManager.PERMISSION_GRANTED)
				shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions[i]);
		// Delivered with the request's own code, as the system would.
		pre.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		shadowOf(Looper.getMainLooper()).idle();
		return pre;
	}

	@Test
	public void grantedGoesOnToLoginWithTheParentsExtras() {
		LoginFormPre pre = answer(0, 0, 0, 0);
		Intent next = shadowOf(pre).getNextStartedActivity();
		assertEquals(LoginForm.class.getName(), next.getComponent().getClassName());
		// These values come from the launch intent, so they show the extras being passed through
		// to LoginForm.
		assertEquals("tong0001", next.getStringExtra("userId"));
		assertEquals(5930, next.getIntExtra("stockCode", -1));
		assertTrue(pre.isFinishing());
	}

	@Test
	public void oneDeniedShowsTheRefusalAndEnds() {
		LoginFormPre pre = answer(0, 0, PackageManager.PERMISSION_DENIED, 0);
		// After one denial, no activity is started.
		assertNull(shadowOf(pre).getNextStartedActivity());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("사용권한이 없어 어플을 시작할 수 없습니다.", shadowOf(dialog).getMessage().toString());
		// Dismissing the refusal and idling lets the dialog's handler finish the activity.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(pre.isFinishing());
	}

	@Test
	public void policyLinkOpensThePageOnTheServiceServer() {
		// The page URL is this base plus the policy path with p=2.
		System.setProperty("stocktrade.serviceUrl", "http://127.0.0.1:19300");
		try {
			LoginFormPre pre = Robolectric.buildActivity(LoginFormPre.class).setup().get();
			pre.findViewById(R.id.personal_data).performClick();
			Intent page = shadowOf(pre).getNextStartedActivity();
			WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
			assertEquals("http://127.0.0.1:19300/Web/Policy/PrivatePolicy.aspx?p=2", shadowOf(web.webView).getLastLoadedUrl());
			// Back from the web page finishes the activity.
			web.onBackPressed();
			assertTrue(web.isFinishing());
		} finally {
			System.clearProperty("stocktrade.serviceUrl");
		}
	}
}
