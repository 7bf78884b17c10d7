package nl.knowledgeplaza.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the knowledgeplaza library's IOUtil.
 */
public class IOUtil {
	/** @return the stream's text, read to its end */
	public static String toString(InputStream pIn) throws IOException {
		return new String(pIn.readAllBytes(), StandardCharsets.UTF_8);
	}
}
