/*
 * Streams the bytes a URL serves into a local file, overwriting it. Since BaseTask swallows
 * failures, a completed download does not mean the file exists or is whole.
 */
package com.garvovia.mikogo;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Copies what a URL serves to a local file, replacing it.
 * 
 */
public class DownloadTask extends BaseTask {
	private String m_url;
	private String m_localPathAndName;

	/**
	 * DownloadTask.
	 * 
	 * @param url
	 *            Source URL (http: or file:)
	 * @param localPathAndName
	 *            Target file
	 * @param listener
	 *            Told when the download has ended
	 */
	public DownloadTask(String url, String localPathAndName, TaskCompletedListener listener) {
		super(listener);
		m_url = url;
		m_localPathAndName = localPathAndName;
	}

	@Override
	protected void doTask() throws Exception {
		// A malformed URL throws here and ends the task; try-with-resources closes the stream even
		// when the copy fails.
		try (InputStream in = new URL(m_url).openStream()) {
			// Without REPLACE_EXISTING a file left by an earlier download would make the copy
			// throw FileAlreadyExistsException.
			Files.copy(in, Paths.get(m_localPathAndName), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
