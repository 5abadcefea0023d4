/*
 * A protobuf-lite builder whose three setters write file metadata, file URL and file data into the
 * message being built.
 */
package app.proto.builders;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;

import app.proto.common.FileData;

public final class MessageBuilder extends GeneratedMessageLite.Builder implements MessageLiteOrBuilder {
    /**
     * copyOnWrite runs first so the builder's own copy is changed and not an already built
     * message; the cast needs the builder to wrap a ChannelUpdateParams.
     */
    public final void setFileMetadata(FileMetadata value) {
        copyOnWrite();
        ChannelUpdateParams
        .setFileMetadata((ChannelUpdateParams) this.instance, value);
    }

    public final void setFileUrl(String value) {
        copyOnWrite();
        ChannelUpdateParams
        .setFileUrl((ChannelUpdateParams) this.instance, value);
    }

    public final void setFileData(FileData value) {
        copyOnWrite();
        ChannelUpdateParams
        .setFileData((ChannelUpdateParams) this.instance, value);
    }

    public MessageBuilder(GeneratedMessageLite lite) {
        super(lite);
    }
}
