/*
 * Looks up child views under one root view by id and recolors them: text color, link color, and
 * the stroke or fill of their backgrounds. Each update comes in two forms. One takes a color
 * resource id, resolved through ResourceManager.instance. The other takes a color string parsed by
 * Color.parseColor and does nothing when the string is null. Background updates change only a
 * drawable of the expected kind and leave any other background alone.
 */
package com.evdedex.infra.ui.view.resources;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.ColorRes;
import android.support.annotation.DimenRes;
import android.support.annotation.DrawableRes;
import android.view.View;
import android.widget.TextView;

// Helper class for handling dynamic resources.
public class ResourceHelper {

    /**
     * Root of every lookup: findViewById searches this view and its descendants, so ids outside
     * this tree are not found.
     */
    private View mRootView;

    /**
     * The root is fixed for the helper's lifetime, so one helper serves one inflated layout.
     */
    public ResourceHelper(View rootView) {
        mRootView = rootView;
    }

    public void updateTextColor(int textId, @ColorRes int colorResId) {
        getTextView(textId).setTextColor(getColor(colorResId));
    }

    public void updateTextColor(int textId, String color) {
        if (color != null) {
            // Color.parseColor accepts strings such as "#RRGGBB" or "#AARRGGBB" and throws
            // IllegalArgumentException for a non-null string it cannot parse.
            getTextView(textId).setTextColor(Color.parseColor(color));
        }
    }

    public void updateTextColorLink(int textId, @ColorRes int colorResId) {
        // Link color applies to clickable spans and autolinks inside the TextView, separately from
        // the plain text color.
        getTextView(textId).setLinkTextColor(getColor(colorResId));
    }

    public void updateTextColorLink(int textId, String color) {
        if (color != null) {
            getTextView(textId).setLinkTextColor(Color.parseColor(color));
        }
    }

    public void updateBackgroundStrokeColor(int viewId, @ColorRes int colorResId, @DimenRes int strokeWidthDimensionId) {
        Drawable background = mRootView.findViewById(viewId).getBackground();
        // Only a GradientDrawable (a shape background) carries a stroke. A null background or any
        // other drawable type fails the instanceof test and is left unchanged.
        if (background instanceof GradientDrawable) {
            GradientDrawable drawable = ((GradientDrawable) background);
            // The dimension comes back as a float and the cast truncates it, so a width of 1.5
            // becomes a 1-pixel stroke.
            drawable.setStroke((int) getDimension(strokeWidthDimensionId), getColor(colorResId));
        }
    }

    public void updateBackgroundStrokeColor(int viewId, String color, @DimenRes int strokeWidthDimensionId) {
        if (color != null) {
            View v = mRootView.findViewById(viewId);
            // In the string variants a view missing from the tree is skipped rather than
            // dereferenced.
            if (v != null) {
                Drawable background = mRootView.findViewById(viewId).getBackground();
                if (background instanceof GradientDrawable) {
                    GradientDrawable drawable = ((GradientDrawable) background);
                    drawable.setStroke((int) getDimension(strokeWidthDimensionId), Color.parseColor(color));
                }
            }
        }
    }

    public void updateBackgroundSolidColor(int viewId, @ColorRes int colorResId) {
        Drawable background = mRootView.findViewById(viewId).getBackground();
        if (background instanceof GradientDrawable) {
            GradientDrawable drawable = ((GradientDrawable) background);
            // setColor replaces the shape's solid fill but keeps its corners and stroke.
            drawable.setColor(getColor(colorResId));
        }
    }

    public void updateBackgroundSolidColor(int viewId, String color) {
        if (color != null) {
            View v = mRootView.findViewById(viewId);
            if (v != null) {
                Drawable background = mRootView.findViewById(viewId).getBackground();
                if (background instanceof GradientDrawable) {
                    GradientDrawable drawable = ((GradientDrawable) background);
                    drawable.setColor(Color.parseColor(color));
                }
            }
        }
    }

    public void updateBackgroundColor(int viewResourceId, @ColorRes int colorResId) {
        Drawable background = mRootView.findViewById(viewResourceId).getBackground();
        // A plain color background is a ColorDrawable, which differs from the shape case above.
        // Each method therefore recolors only the one drawable type it checks for.
        if (background instanceof ColorDrawable) {
            ((ColorDrawable) background).setColor(getColor(colorResId));
        }
    }

    public void updateBackgroundColor(int viewResourceId, String color) {
        if (color != null) {
            View v = mRootView.findViewById(viewResourceId);
            if (v != null) {
                Drawable background = v.getBackground();
                if (background instanceof ColorDrawable) {
                    ((ColorDrawable) background).setColor(Color.parseColor(color));
                }
            }
        }
    }

    private float getDimension(@DimenRes int dimensionId) {
        return ResourceManager.instance.getDimension(dimensionId);
    }

    private TextView getTextView(int textId) {
        return (TextView) mRootView.findViewById(textId);
    }

    private int getColor(@ColorRes int colorResId) {
        return ResourceManager.instance.getColor(colorResId);
    }

    /**
     * Unlike the private lookups, this one is public, so callers share the same ResourceManager
     * source for drawables.
     */
    public Drawable getDrawable(@DrawableRes int drawableResId) {
        return ResourceManager.instance.getDrawable(drawableResId);
    }
}
