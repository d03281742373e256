package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for Confluence's AttachmentManager: the attachments, kept in memory. */
public class AttachmentManager {
    private final Map<Long, Attachment> attachments = new LinkedHashMap<>();

    public void saveAttachment(Attachment attachment) {
        attachments.put(attachment.getId(), attachment);
    }

    public Attachment getAttachment(long id) {
        return attachments.get(id);
    }

    public Collection<Attachment> getAttachments() {
        return attachments.values();
    }

    public List<Attachment> getLatestVersionsOfAttachments(ContentEntityObject content) {
        List<Attachment> result = new ArrayList<>();
        for (Attachment attachment : attachments.values()) {
            // Matches the page object by identity, unlike Confluence, which goes by the content's
            // id.
            if (attachment.getContainer() == content) {
                result.add(attachment);
            }
        }
        return result;
    }
}
