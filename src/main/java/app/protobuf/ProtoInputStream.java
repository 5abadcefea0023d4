/*
 * Serves a protobuf message as an InputStream and serializes it only on the first read. Until that
 * read, the message field holds the message. A bulk read writes it straight into the caller's
 * array, and any other read turns it into the ByteArrayInputStream buffer. The first read clears
 * message, so every later read drains only the buffer. available reports the full serialized size
 * before that point and the buffer's remaining bytes after it.
 */
package app.protobuf;

import transport.SizedStream;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ProtoInputStream extends InputStream implements SizedStream {
    public MessageLite message;
    public ByteArrayInputStream buffer;
    public final Parser parser;

    @Override
    public int available() {
        MessageLite current = this.message;
        if (current != null) {
            return current.getSerializedSize();
        }
        ByteArrayInputStream stream = this.buffer;
        if (stream != null) {
            return stream.available();
        }
        return 0;
    }

    @Override
    public int read() {
        // Single-byte reads always go through the buffer, so the whole message is serialized here
        // once.
        if (this.message != null) {
            this.buffer = new ByteArrayInputStream(this.message.toByteArray());
            this.message = null;
        }

        ByteArrayInputStream stream = this.buffer;
        return stream != null ? stream.read() : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {

        if (this.message != null) {
            int size = this.message.getSerializedSize();
            // An empty message ends the stream at once with -1 instead of building an empty
            // buffer.
            if (size == 0) {
                this.message = null;
                this.buffer = null;
                return -1;
            } else if (len >= size) {
                CodedOutputStream output = CodedOutputStream.newInstance(b, off, size);
                this.message.writeTo(output);
                output.flush();

                output.checkNoSpaceLeft();

                this.message = null;
                this.buffer = null;

                return size;
            } else {
                this.buffer = new ByteArrayInputStream(this.message.toByteArray());
                this.message = null;
            }
        }

        ByteArrayInputStream stream = this.buffer;
        return stream != null ? stream.read(b, off, len) : -1;
    }

    public ProtoInputStream(MessageLite message, Parser parser) {
        this.message = message;
        this.parser = parser;
    }
}
