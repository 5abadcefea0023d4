/*
 * Holds a protobuf default instance and the parser taken from it, for use as a MessageCodec. The
 * instance is passed to MainThreadPoster.checkNotNull before any field is set, and cachedSize
 * starts at -1.
 */
package app.protobuf;

import transport.MessageCodec;

import app.widget2.MainThreadPoster;

import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;

public final class ProtoSerializer implements MessageCodec {
    public final MessageLite defaultInstance;
    public final int cachedSize;
    public final Parser parser;
    public static final ThreadLocal threadLocal = new ThreadLocal();

    public ProtoSerializer(MessageLite defaultInstance) {
        super();
        MainThreadPoster.checkNotNull(
                defaultInstance,
                "defaultInstance cannot be null"
        );

        this.defaultInstance = defaultInstance;
        this.parser = defaultInstance.getParserForType();
        this.cachedSize = -1;
    }
}
