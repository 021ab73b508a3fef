package com.bravoria.reqweb.webdoc;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * An exclusive lock of a document file, so no other process opens it while the pages work on it.
 */
public class FileLock {

	private FileChannel m_channel;
	private java.nio.channels.FileLock m_lock;

	/** Locks the file; fails when it does not exist or is locked already. */
	public void CreateLock(String sPath) throws IOException {
		m_channel = FileChannel.open(Paths.get(sPath), StandardOpenOption.READ, StandardOpenOption.WRITE);
		try {
			m_lock = m_channel.tryLock();
		} catch (OverlappingFileLockException e) {
			m_lock = null;
		}
		if (m_lock == null) {
			release();
			throw new IOException("The file " + sPath + " is locked already.");
		}
	}

	/** Releases the lock; nothing happens when none is held. */
	public void release() throws IOException {
		if (m_lock != null) {
			m_lock.release();
			m_lock = null;
		}
		if (m_channel != null) {
			m_channel.close();
			m_channel = null;
		}
	}
}
