/*
 * Supplies JSON readers and writers over text, character sources, appendables and byte streams.
 * Byte streams are decoded or encoded with the charset from Text.defaultCharset. It can also
 * expose a token iterator as an InputStream. A chunker pulls tokens one at a time and writes each
 * through a JSON writer into a shared string buffer. It turns that text into bytes, then empties
 * the buffer, so each chunk holds only new output.
 */
package oracle.dbtools.json;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Iterator;

import oracle.dbtools.common.util.AbstractIterator;
import oracle.dbtools.common.util.ChunkedInputStream;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Readers;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONReader;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONToken;
import oracle.dbtools.plugin.api.json.JSONWriter;

@Provides
public class JSONStreamsProvider implements JSONStreams {
  
	@Inject
	public JSONStreamsProvider() {}

	@Override
	public JSONReader jsonReader(CharSequence text) {
		return jsonReader(Readers.reader(text));
	}

	@Override
	public JSONReader jsonReader(InputStream stream) {
		// Bytes are decoded with the same charset that jsonWriter(OutputStream) uses for encoding.
		return jsonReader(new InputStreamReader(stream, Text.defaultCharset()));
	}

	@Override
	public JSONReader jsonReader(Readable stream) {
		return new JSONReaderImpl(stream);
	}

	@Override
	public JSONWriter jsonWriter(Appendable stream) {
		return new JSONWriterImpl(stream);
	}

	@Override
	public JSONWriter jsonWriter(OutputStream stream) {
		return jsonWriter(new OutputStreamWriter(stream, Text.defaultCharset()));
	}

	public InputStream inputStream(Iterator<JSONToken> reader) {
		// Tokens are consumed lazily, only as the returned stream is read.
		return new ChunkedInputStream(new JSONChunker(reader));
	}

	private final static class JSONChunker extends AbstractIterator<byte[]> implements ChunkedInputStream.Chunker {
		private final StringBuilder text;
		private final JSONWriter writer;
		private final Iterator<JSONToken> json;

		public JSONChunker(Iterator<JSONToken> json) {
			this.json = json;
			this.text = new StringBuilder();
			this.writer = new JSONWriterImpl(text);
		}

		@Override
		public void close() throws IOException {
			// Closing the chunker closes the underlying token iterator through Closeables.
			Closeables.close(json);
		}

		@Override
		protected byte[] advance() {
			try {
				byte[] chunk = null;
				// Keeps taking tokens until one produces non-empty output or the tokens run out.
				// If the tokens run out before any output, chunk stays null.
				for (boolean empty = true, more = true; empty && more; ) {
					if (json.hasNext()) {
						JSONToken token = json.next();
						writer.append(token);
						chunk = text.toString().getBytes(Text.defaultCharset());
						// Emptying the buffer stops the next chunk from repeating text already
						// returned.
						text.delete(0, text.length());
						empty = chunk.length == 0;
					} else {
						more = false;
					}
				}
				return chunk;
			} catch (RuntimeException e) {
				throw e;
			}
		}
	}
}
