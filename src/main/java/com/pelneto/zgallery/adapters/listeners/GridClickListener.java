package com.pelneto.zgallery.adapters.listeners;

/**
 * A tap on a grid item, given as its date section and its position in that section.
 */
public interface GridClickListener {
    void onClick(int section, int relativePosition);
}
