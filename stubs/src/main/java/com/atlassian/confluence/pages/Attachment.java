package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.Label;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Stand-in for Confluence's Attachment: a file attached to a page, with its comment and labels. */
public class Attachment extends ContentEntityObject {
    private final String contentType;
    private final String comment;
    private final Page container;
    private final File file;
    private final List<Label> labels = new ArrayList<>();

    public Attachment(Page container, String fileName, String contentType, String comment, Date created, File file, String... labels) {
        super(fileName, created, created);
        this.container = container;
        this.contentType = contentType;
        this.comment = comment;
        this.file = file;
        for (String label : labels) {
            this.labels.add(new Label(label));
        }
    }

    public String getFileName() {
        return getTitle();
    }

    public String getContentType() {
        return contentType;
    }

    public String getComment() {
        return comment;
    }

    public String getVersionComment() {
        return comment;
    }

    public Page getContainer() {
        return container;
    }

    public List<Label> getLabels() {
        return labels;
    }

    /** The attachment's data, null where it has none. */
    public File getFile() {
        return file;
    }

    /**
     * Unlike Confluence, this stub leaves the file name unencoded and adds no version or
     * modification-date query.
     */
    public String getDownloadPath() {
        return "/download/attachments/" + container.getId() + "/" + getFileName();
    }

    public String getUrlPath() {
        return container.getUrlPath() + "?preview=" + getDownloadPath();
    }
}
