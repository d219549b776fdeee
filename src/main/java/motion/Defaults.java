/*
 * Holds shared constant values: boxed integers and floats, points, a default property value, a
 * color filter, a typeface and a one-pixel bitmap. As interface fields they are implicitly public
 * static final, so each PointF, the PropertyValue and the ColorFilter is one shared object, and a
 * change made through any reference is seen everywhere it is read.
 */
package motion;

import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.PointF;
import android.graphics.Typeface;

import value.PropertyValue;

public interface Defaults {
    Integer ONE = 1;
    Integer TWO = 2;
    Integer THREE = 3;
    Integer FOUR = 4;
    Integer FIVE = 5;

    PointF originPoint = new PointF();
    PointF scratchPoint = new PointF();
    Float sizeSmall = 15.0f;
    Float sizeMedium = 16.0f;
    Float sizeLarge = 17.0f;
    PointF anchorPoint = new PointF();
    PointF offsetPoint = new PointF();
    Float zeroFloat = 0.0f;
    PointF centerPoint = new PointF();
    PropertyValue defaultState = new PropertyValue();
    Float unitFloat = 1.0f;
    /**
     * baseFloat and doubleBaseFloat both take the value of zeroFloat, 0.0f.
     */
    Float baseFloat = zeroFloat;
    Float doubleBaseFloat = baseFloat;
    Float twoFloat = 2.0f;
    Float threeFloat = 3.0f;
    Float fourFloat = 4.0f;
    Float fiveFloat = 5.0f;
    Float sixFloat = 6.0f;
    Float sevenFloat = 7.0f;
    Float eightFloat = 8.0f;
    Float nineFloat = 9.0f;
    Float tenFloat = 10.0f;
    Float elevenFloat = 11.0f;
    Float twelveFloat = 12.0f;
    Float twelvePointOneFloat = 12.1f;
    Float thirteenFloat = 13.0f;
    Float fourteenFloat = 14.0f;
    Float sizeSmallAlias = sizeSmall;
    Float sizeMediumAlias = sizeMedium;
    Float sizeLargeAlias = sizeLarge;
    Float eighteenFloat = 18.0f;
    ColorFilter defaultColorFilter = new ColorFilter();
    Integer[] emptyIntegerArray = new Integer[0];
    Typeface defaultTypeface = Typeface.DEFAULT;
    /**
     * Created when the interface is first initialized: a 1 by 1 bitmap with only an alpha channel.
     */
    Bitmap placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
}
