// Stand-in for the QuadFlask colour picker (not served by any registry): told of each colour the user taps.
package com.flask.colorpicker;

public interface OnColorSelectedListener {
    void onColorSelected(int selectedColor);
}
