package com.selvetra.ks;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

/** The certificate store: one directory per certificate under the app's files/certs. */
public class KSCertificateLoader {

	public static File getStoreDir(Context context) {
		return new File(context.getFilesDir(), "certs");
	}

	/** The store's certificates, ordered by directory name; directories without a readable certificate are left out. */
	public static Vector<KSCertificate> getUserCertificateList(Context context) throws KSException {
		Vector<KSCertificate> list = new Vector<KSCertificate>();
		File[] dirs = getStoreDir(context).listFiles();
		if (dirs == null) {
			return list;
		}
		Arrays.sort(dirs);
		for (File dir : dirs) {
			try {
				list.add(new KSCertificate(KSUtil.readFile(KSUtil.makeSignCertFilePath(dir.getPath())), dir.getPath()));
			} catch (IOException | KSException | RuntimeException e) {
				e.printStackTrace();
			}
		}
		return list;
	}
}
