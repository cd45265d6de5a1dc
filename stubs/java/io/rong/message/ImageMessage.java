// Stands in for the IM library's image message content (no registry serves it). No upload here: both
// sides of the in-memory service read the local file.
package io.rong.message;

import android.net.Uri;

import io.rong.imlib.model.MessageContent;

public class ImageMessage extends MessageContent {

    private final Uri localUri;

    private ImageMessage(Uri localUri) {
        this.localUri = localUri;
    }

    /** The image is always kept as is (no compression here), so isFull changes nothing. */
    public static ImageMessage obtain(Uri localUri, boolean isFull) {
        return new ImageMessage(localUri);
    }

    public Uri getLocalUri() {
        return localUri;
    }
}
