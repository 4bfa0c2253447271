/*
 * Stand-in for the StatefulLayout library's CustomStateOptions, which is served nowhere here:
 * the image and message of a custom state, as StatefulLayout.showCustom shows them.
 */
package com.gturedi.views;

public class CustomStateOptions {

    int image;
    String message;

    public CustomStateOptions image(int image) {
        this.image = image;
        return this;
    }

    public CustomStateOptions message(String message) {
        this.message = message;
        return this;
    }
}
