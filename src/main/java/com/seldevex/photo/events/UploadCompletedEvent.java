/*
 * Carries one upload record, fixed at construction and exposed only through its getter.
 */
package com.seldevex.photo.events;

import com.seldevex.photo.database.Upload;

public class UploadCompletedEvent {

    private Upload upload;

    public UploadCompletedEvent(Upload upload) {
        this.upload = upload;
    }

    public Upload getUpload() {
        return upload;
    }
}
