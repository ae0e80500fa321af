// Stand-in for the host platform's temporary file cache: files in a temporary folder, named by file: urls.
package kd.bos.cache;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class TempFileCache {
	private Path folder;

	private synchronized Path folder() throws IOException {
		if (folder == null) {
			folder = Files.createTempDirectory("kem-tempfile");
		}
		return folder;
	}

	/** Writes the bytes to a file of that name and returns its url; the timeout is not kept. */
	public String saveAsUrl(String fileName, byte[] data, int timeoutSeconds) {
		try {
			Path file = folder().resolve(fileName);
			Files.write(file, data);
			return file.toUri().toString();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Zips the files behind the urls into one of that name and returns its url. */
	public String compress(String zipName, String[] urls, int timeoutSeconds) {
		try {
			Path zip = folder().resolve(zipName);
			try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream zout = new ZipOutputStream(out)) {
				for (String url : urls) {
					Path file = Path.of(URI.create(url));
					zout.putNextEntry(new ZipEntry(file.getFileName().toString()));
					zout.write(Files.readAllBytes(file));
					zout.closeEntry();
				}
			}
			return zip.toUri().toString();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
