/*
 * Holds an ad popup's placement as four final floats set once in the constructor; toString prints
 * them in that order, such as Rect(10.0, 20.0, 50.0, 30.0).
 */
package com.zalvovan.uiview.virtualad;

/**
 * Where an ad popup sits, in percent of the display: its left and top corner and its size.
 */
public class Rect {
    public final float x;
    public final float y;
    public final float width;
    public final float height;

    public Rect(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return "Rect(" + x + ", " + y + ", " + width + ", " + height + ")";
    }
}
