package com.bravoria.reqweb.webclasses;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

/**
 * Saves the file uploaded with a multipart form.
 */
public class BeanUpload {

	/**
	 * Saves the first file part of the request at sPath, creating its directory. False when the
	 * request is not multipart or has no file.
	 */
	public boolean saveUploadedFile(HttpServletRequest request, String sPath) throws IOException, ServletException {
		String l_sContentType = request.getContentType();
		if (l_sContentType == null || !l_sContentType.toLowerCase().startsWith("multipart/")) {
			return false;
		}
		for (Part l_part : request.getParts()) {
			String l_sFileName = l_part.getSubmittedFileName();
			if (l_sFileName != null && l_sFileName.length() > 0) {
				File l_file = new File(sPath);
				l_file.getParentFile().mkdirs();
				InputStream l_in = l_part.getInputStream();
				try {
					Files.copy(l_in, l_file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} finally {
					l_in.close();
				}
				return true;
			}
		}
		return false;
	}
}
