// Stand-in for the TFS SDK for Java, not the real SDK.
package com.microsoft.tfs.core.clients.workitem.files;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;

/** An attached file; its content lives Base64-encoded in the state file. */
public class Attachment {
    private final int fileId;
    private final String fileName;
    private final String comment;
    private final byte[] content;
    private final URL url;

    /** Stand-in only: fileId 0 and url null until the work item is saved. */
    public Attachment(int fileId, String fileName, String comment, byte[] content, URL url) {
        this.fileId = fileId;
        this.fileName = fileName;
        this.comment = comment;
        this.content = content;
        this.url = url;
    }

    public int getFileID() { return fileId; }
    public String getFileName() { return fileName; }
    public String getComment() { return comment; }

    /** An address naming the attachment on the stand-in server; nothing serves it, use downloadTo. */
    public URL getURL() { return url; }

    public void downloadTo(File file) {
        try {
            Files.write(file.toPath(), content);
        } catch (IOException e) {
            throw new RuntimeException("Can't write attachment " + fileName + " to " + file, e);
        }
    }

    public byte[] getStandinContent() { return content; }
}
