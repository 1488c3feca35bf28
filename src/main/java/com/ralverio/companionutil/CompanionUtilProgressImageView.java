/*
 * An ImageView that records the drawable id given by its XML src attribute, so the image can be
 * reset to that drawable later. Only the constructors that receive attributes record it; the
 * others leave the id at 0.
 */
package com.ralverio.companionutil;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

@SuppressWarnings("WeakerAccess")
@SuppressLint("AppCompatCustomView")
public class CompanionUtilProgressImageView extends ImageView {

    @SuppressWarnings("unused")
    public CompanionUtilProgressImageView(Context context) {
        super(context);

    }

    public CompanionUtilProgressImageView(Context context, AttributeSet attr) {
        super(context, attr);
        // Only constructors that receive XML attributes record the src id. The one-argument
        // constructor leaves it at 0.
        constructorInternal(attr);
    }

    @SuppressWarnings("unused")
    public CompanionUtilProgressImageView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        constructorInternal(attr);
    }

    public final void constructorInternal(AttributeSet attr) {
        // Acquires a src attribute set for Progress View.
        for (int i = 0; i < attr.getAttributeCount(); i++) {
            String name = attr.getAttributeName(i);               // attribute name
            if (name.equals("src")) { // [android]namespace + "src" = "@drawable/xxxxx"
                // getAttributeResourceValue returns the default 0 when the value is not a resource
                // reference.
                mInitialResourceId = attr.getAttributeResourceValue(i, 0);
            }
        }
    }

    public int mInitialResourceId = 0; // @drawable id specified with src

    public void setInitialImageResource() {
        // With no src recorded, this passes 0 to setImageResource.
        setImageResource(mInitialResourceId);
    }

    public int getInitialImageResourceId() {
        return mInitialResourceId;
    }
}
