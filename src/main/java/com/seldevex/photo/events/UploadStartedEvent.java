/*
 * Carries one upload record, fixed at construction and exposed only through its getter.
 */
package com.seldevex.photo.events;

import com.seldevex.photo.database.Upload;

public class UploadStartedEvent {

    private Upload upload;

    public UploadStartedEvent(Upload upload) {
        this.upload = upload;
    }

    public Upload getUpload() {
        return upload;
    }
}
