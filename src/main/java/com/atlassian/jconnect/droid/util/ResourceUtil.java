/*
 * Looks up resource IDs by name at runtime, always within the given context's own package, with
 * one method per resource type. Each passes the name and a fixed type string to
 * Resources.getIdentifier, which returns 0 when no matching resource exists, so 0 means not found.
 */
package com.atlassian.jconnect.droid.util;

import android.content.Context;

public class ResourceUtil {
    public static int getAnimId(final Context ctx, String anim) {
        // For example, getAnimId(ctx, "fade_in") returns the same value as R.anim.fade_in when
        // that animation exists.
        return ctx.getResources().getIdentifier(anim, "anim", ctx.getPackageName());
    }

    public static int getColorId(final Context ctx, String color) {
        return ctx.getResources().getIdentifier(color, "color", ctx.getPackageName());
    }

    public static int getDrawableId(final Context ctx, String drawable) {
        return ctx.getResources().getIdentifier(drawable, "drawable", ctx.getPackageName());
    }

    /**
     * Finds IDs declared with @+id in layouts, usable with findViewById.
     */
    public static int getId(final Context ctx, String id) {
        return ctx.getResources().getIdentifier(id, "id", ctx.getPackageName());
    }

    public static int getLayoutId(final Context ctx, String layout) {
        return ctx.getResources().getIdentifier(layout, "layout", ctx.getPackageName());
    }

    public static int getMenuId(final Context ctx, String menu) {
        return ctx.getResources().getIdentifier(menu, "menu", ctx.getPackageName());
    }

    public static int getRawId(final Context ctx, String raw) {
        // Raw resources are files under res/raw; this ID can be passed to openRawResource.
        return ctx.getResources().getIdentifier(raw, "raw", ctx.getPackageName());
    }

    public static int getStringId(final Context ctx, String string) {
        return ctx.getResources().getIdentifier(string, "string", ctx.getPackageName());

    }

    public static int getStyleId(final Context ctx, String style) {
        return ctx.getResources().getIdentifier(style, "style", ctx.getPackageName());
    }

}
