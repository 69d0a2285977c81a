/*
 * Exercises the certificate screens against certificates that MakeTestCert writes into the store
 * directory. CertListForm lists them and, in select-only mode, returns the tapped position.
 * CertMenu shows details and deletes a certificate, and Change re-encrypts the private key only
 * when given the right old password. makeCert creates one valid certificate before each test.
 * Change's three password fields are filled with keypad results that carry the planPassword extra.
 */
package semaphore.stocktrade.security.cert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.selvetra.ks.KSCertificateLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import semaphore.stocktrade.shinhan.R;
import stubs.certs.MakeTestCert;

@RunWith(RobolectricTestRunner.class)
public class CertScreensTest {
	/**
	 * The shown subject is compared lowercased, because the displayed DN can use upper-case
	 * attribute names.
	 */
	static final String DN = "cn=홍길동-1234567,ou=HTS,ou=SK,ou=증권,o=SignKorea,c=KR";
	/**
	 * The same string passes isStrongPassword in KSUtilPasswordTest.
	 */
	static final String PWD = "Tq7!mZ2#pL";
	File dir;

	@Before
	public void makeCert() throws Exception {
		// make returns the certificate's own directory, and its parent is the store that holds the
		// second certificate.
		dir = MakeTestCert.make(KSCertificateLoader.getStoreDir(RuntimeEnvironment.getApplication()), DN, PWD, 365);
	}

	private CertListForm list(boolean selectOnly) {
		CertListForm form = Robolectric.buildActivity(CertListForm.class,
				new Intent().putExtra("selectOnly", selectOnly)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return form;
	}

	@Test
	public void listSelectReturnsPosition() throws Exception {
		// A second certificate with a validity of -1 days, so the list holds two entries.
		MakeTestCert.make(dir.getParentFile(), "cn=홍길순,ou=HTS,ou=증권,o=SignKorea,c=KR", PWD, -1);
		CertListForm form = list(true);
		ListView lv = form.getListView();
		assertEquals(2, lv.getAdapter().getCount());
		// List order is not assumed. pos is the index of the second certificate, and 1 - pos is
		// the index of the one made in makeCert.
		int pos = ((CertListForm.CertItem) lv.getAdapter().getItem(0)).userCert.getPath().equals(dir.getPath()) ? 1 : 0;
		TextView subject = lv.getAdapter().getView(1 - pos, null, lv).findViewById(R.id.subject);
		assertEquals(DN.toLowerCase(), subject.getText().toString().toLowerCase());
		// In select-only mode, tapping finishes the list with the position as the result code.
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		assertTrue(form.isFinishing());
		assertEquals(pos, shadowOf(form).getResultCode());
	}

	@Test
	public void detailsAndDelete() {
		CertListForm form = list(false);
		ListView lv = form.getListView();
		// Outside select-only mode, a tap opens CertMenu instead of finishing.
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		Intent menuIntent = shadowOf(form).getNextStartedActivity();
		assertEquals(CertMenu.class.getName(), menuIntent.getComponent().getClassName());
		CertMenu menu = Robolectric.buildActivity(CertMenu.class, menuIntent).setup().get();
		assertEquals(DN.toLowerCase(), ((TextView) menu.findViewById(R.id.txtSubject)).getText().toString().toLowerCase());
		assertEquals("sha256RSA", ((TextView) menu.findViewById(R.id.txtAlg)).getText().toString());
		assertEquals("V3", ((TextView) menu.findViewById(R.id.txtVer)).getText().toString());
		menu.findViewById(R.id.btnDelete).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Confirming the delete and idling runs the removal. The certificate directory is gone and
		// the menu finishes.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dir.exists());
		assertTrue(menu.isFinishing());
	}

	private Change change(String oldPwd, String newPwd) {
		// Position 0 picks the only certificate in the store.
		Change screen = Robolectric.buildActivity(Change.class, new Intent().putExtra("position", 0)).setup().get();
		int[] ids = { R.id.editPwd1, R.id.editPwd2, R.id.editPwd3 };
		String[] values = { oldPwd, newPwd, newPwd };
		for (int i = 0; i < 3; i++) {
			// Each click starts the keypad. The result fills the fields in order: old password,
			// new password, confirmation.
			screen.findViewById(ids[i]).performClick();
			Intent keypad = shadowOf(screen).getNextStartedActivity();
			shadowOf(screen).receiveResult(keypad, 1, new Intent().putExtra("planPassword", values[i]));
		}
		screen.findViewById(R.id.btnOK).performClick();
		return screen;
	}

	@Test
	public void changePasswordRightAndWrong() throws Exception {
		File key = new File(dir, "signPri.key");
		byte[] before = Files.readAllBytes(key.toPath());
		// With a wrong old password the screen stays open and the key file is byte-for-byte
		// unchanged.
		Change wrong = change("Wrong!pw99", "New!pw9x7Q");
		assertFalse(wrong.isFinishing());
		assertArrayEquals(before, Files.readAllBytes(key.toPath()));

		assertTrue(change(PWD, "New!pw9x7Q").isFinishing());
		// Changing back from the new password to PWD returns 0. This proves the key was
		// re-encrypted and restores the original password.
		assertEquals(0, com.selvetra.ks.KSCertificateManager.changePwd(dir.getPath(), "New!pw9x7Q", PWD));
	}
}
