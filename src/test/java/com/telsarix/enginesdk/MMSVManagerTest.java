/*
 * Checks that MMSVManager.initialize refuses the mmsv.ini it copies into the working directory
 * when that file carries no verified signature. It must throw SDKVerify.IntegrityException and
 * leave getInstance null. The copy must stay on disk with a modification time equal to the one
 * SDKMetaData records for the packaged file.
 */
package com.telsarix.enginesdk;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MMSVManagerTest {
	@Test
	public void refusesToLoadMmsvWithoutVendorSignature() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		try {
			MMSVManager.initialize(new SDKContext(app));
			// Reaching this line means initialize returned normally, which counts as a failure.
			fail("mmsv.ini loaded without a verified signature");
		}
		catch (SDKVerify.IntegrityException expected) {
		}
		
		assertNull(MMSVManager.getInstance());
		File copy = new File(SDKContext.getWorkingDirectory(app) + MMSVManager.MMSV_FILE);
		assertTrue(copy.exists());
		// Equal times tie the copy to the packaged engine file of the same name.
		assertTrue(copy.lastModified() == SDKMetaData.getLastModifiedTime("telsarix/engine/" + MMSVManager.MMSV_FILE));
	}
}
