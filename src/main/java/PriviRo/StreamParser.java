/*
 * Reads a JSON stream into a handler that is linked back to this reader; drain reads to the end
 * and discards any IOException.
 */
package PriviRo;

import java.io.IOException;
import java.io.InputStream;

public class StreamParser extends JsonStreamReader {

	public StreamParser(InputStream nis, JsonHandler json, int bufferSize, int bucketCount, boolean binary) {
		super(nis, json, bufferSize, bucketCount, binary);
		json.setReader(this);
	}

	public void drain() {
		try {
			super.readAll();
		} catch (IOException e) {
			// do nothing
		}
	}
}
