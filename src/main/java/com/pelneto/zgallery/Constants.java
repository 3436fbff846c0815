/*
 * Groups the string keys under which values are put into and read from Intent extras, so the
 * sender and receiver of a gallery launch use one name per value.
 */
package com.pelneto.zgallery;

public final class Constants {

    /**
     * ZGallery.show writes its extras under these keys.
     */
    public class IntentPassingParams {

        public static final String IMAGES = "images";
        public static final String COUNT = "count";
        public static final String TITLE = "title";
        public static final String SELECTED_IMG_POS = "selectedImgPos";
        public static final String TOOLBAR_COLOR_ID = "toolbarColorId";
        public static final String TOOLBAR_TITLE_COLOR = "toolbarTitleColor";
        public static final String IMG_PLACEHOLDER = "placeholder";
        public static final String BG_COLOR = "bgColor";
        public static final String THUMBNAILS = "thumbnails";
        public static final String PHOTOS = "photos";
        public static final String LIST = "list";
        public static final String TYPE = "type";
    }

}
