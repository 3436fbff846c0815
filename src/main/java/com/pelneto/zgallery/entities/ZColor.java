package com.pelneto.zgallery.entities;

import android.graphics.Color;

/**
 * The colours a gallery screen takes for its title and background.
 */
public enum ZColor {
    WHITE(Color.WHITE), BLACK(Color.BLACK);

    public final int color;

    ZColor(int color) {
        this.color = color;
    }
}
