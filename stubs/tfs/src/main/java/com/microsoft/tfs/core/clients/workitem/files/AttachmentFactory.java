// Stand-in for the TFS SDK for Java, not the real SDK.
package com.microsoft.tfs.core.clients.workitem.files;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class AttachmentFactory {
    private AttachmentFactory() { }

    /** Reads the file now; the attachment is uploaded when its work item is saved. */
    public static Attachment newAttachment(File file, String comment) {
        try {
            return new Attachment(0, file.getName(), comment, Files.readAllBytes(file.toPath()), null);
        } catch (IOException e) {
            throw new RuntimeException("Can't read attachment file " + file, e);
        }
    }
}
