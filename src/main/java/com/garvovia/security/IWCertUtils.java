/*
 * Unpacks the downloaded pack and checks a program against a detached signature. unzipFile writes
 * every entry under a target folder and marks files executable. checkSignature verifies a file's
 * bytes with the public key of signer.crt, which is loaded from the class path relative to this
 * class's package on every call.
 */
package com.garvovia.security;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks the conference pack and checks the signatures of its programs.
 * 
 */
public class IWCertUtils {
	/**
	 * The trusted certificate, shipped beside this class.
	 */
	private final static String m_certificateName = "signer.crt";

	/**
	 * Unpacks every entry of a zip file, making sub-folders. Each extracted file is made
	 * executable, since zip keeps no unix modes.
	 * 
	 * @param zipFile
	 *            Zip file
	 * @param destDir
	 *            Target folder, ending with a separator
	 * @throws Exception
	 *             when the file cannot be read or written
	 */
	public static void unzipFile(String zipFile, String destDir) throws Exception {
		try (ZipFile zip = new ZipFile(zipFile)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// Entry names are appended as they are, so a destDir without a trailing separator
				// misplaces files: "/tmp/x" plus "a/b" gives "/tmp/xa/b".
				File file = new File(destDir + entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					// Parents are made here too, since an entry for a file may come before, or
					// without, an entry for its folder.
					file.getParentFile().mkdirs();
					try (InputStream in = zip.getInputStream(entry)) {
						Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
					file.setExecutable(true);
				}
			}
		}
	}

	/**
	 * Verifies a SHA256withRSA signature of a file with the trusted certificate.
	 * 
	 * @param file
	 *            Signed file
	 * @param signatureFile
	 *            File holding the signature
	 * @return true when the signature matches
	 * @throws Exception
	 *             when a file or the certificate cannot be read, or the signature is malformed
	 */
	public static boolean checkSignature(String file, String signatureFile) throws Exception {
		Certificate certificate;
		// A missing resource gives a null stream, which generateCertificate rejects with an
		// exception.
		try (InputStream in = IWCertUtils.class.getResourceAsStream(m_certificateName)) {
			certificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initVerify(certificate.getPublicKey());
		// Both files are read whole into memory, so a program costs its full size in heap.
		signature.update(Files.readAllBytes(Paths.get(file)));
		// A mismatch returns false, but signature bytes of the wrong length for the key make
		// verify throw SignatureException instead.
		return signature.verify(Files.readAllBytes(Paths.get(signatureFile)));
	}
}
