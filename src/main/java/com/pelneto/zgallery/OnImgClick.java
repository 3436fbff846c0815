package com.pelneto.zgallery;

/**
 * A tap on the image at a position of a horizontal strip.
 */
public interface OnImgClick {
    void onClick(int position);
}
