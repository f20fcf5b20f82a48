/*
 * Resolves dimensions, colours and drawables by resource id against Infra's application context,
 * so callers need no Context of their own.
 */
package com.evdedex.infra.ui.view.resources;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.evdedex.infra.Infra;

/**
 * Reads the app's resources through Infra's application context.
 */
public class ResourceManager {
    public static final ResourceManager instance = new ResourceManager();

    /**
     * Returns pixels scaled for the screen's density, as Resources.getDimension does.
     */
    public float getDimension(int dimensionId) {
        return Infra.instance.getApplicationContext().getResources().getDimension(dimensionId);
    }

    /**
     * ContextCompat picks the theme-aware call where the platform has one.
     */
    public int getColor(int colorResId) {
        return ContextCompat.getColor(Infra.instance.getApplicationContext(), colorResId);
    }

    public Drawable getDrawable(int drawableResId) {
        return ContextCompat.getDrawable(Infra.instance.getApplicationContext(), drawableResId);
    }
}
