package com.mathworks.util;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import javax.imageio.ImageIO;

/**
 * Stand-in for the maker's com.mathworks.util.ResLoader: loads an image named relative to a class's
 * package. Never returns null (callers put the image in a Hashtable): an image that can't be read
 * becomes a blank 1x1 image.
 */
public class ResLoader {
    private final Class<?> fClass;

    public ResLoader(Class<?> c) {
        fClass = c;
    }

    public Image loadImage(String name) {
        try (InputStream in = fClass.getResourceAsStream(name)) {
            Image image = in == null ? null : ImageIO.read(in);
            if (image != null) {
                return image;
            }
        } catch (Exception e) {
            // fall through to the blank image
        }
        return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    }
}
