/*
 * Resolves resource IDs by name within the app's own package through Resources.getIdentifier, with
 * each getter fixing the resource type. Like getIdentifier, each getter returns 0 when no resource
 * of that name and type exists. getString builds on getStringId and falls back to the lookup key
 * when nothing is found.
 */
package com.landenex.android.share.utils;

import android.content.Context;

public class landenexResourceTools {

    public static int getLayoutId(Context context, String layout) {
        return context.getResources().getIdentifier(layout, "layout", context.getPackageName());
    }

    public static int getStringId(Context context, String string) {
        return context.getResources().getIdentifier(string, "string", context.getPackageName());
    }

    public static String getString(Context context, String string_id) {
        int stringId = getStringId(context, string_id);

        // When the lookup finds nothing, the key itself is returned, so getString(ctx, "foo")
        // gives "foo" if no string resource is named foo.
        return stringId!=0?context.getResources().getString(stringId):string_id;
    }

    public static int getStyleId(Context context, String style_id) {
        return context.getResources().getIdentifier(style_id, "style", context.getPackageName());
    }

    public static int getMipmapId(Context context, String mipmap) {
        return context.getResources().getIdentifier(mipmap, "mipmap", context.getPackageName());
    }

    public static int getId(Context context, String id) {
        return context.getResources().getIdentifier(id, "id", context.getPackageName());
    }
    public static int getColorId(Context context, String color) {
        return context.getResources().getIdentifier(color, "color", context.getPackageName());
    }
    public static int getStringArrayId(Context context, String array) {
        return context.getResources().getIdentifier(array, "array", context.getPackageName());
    }
    public static int getAnimId(Context context, String anim) {
        return context.getResources().getIdentifier(anim, "anim", context.getPackageName());
    }
    public static int getRawId(Context context, String raw) {
        return context.getResources().getIdentifier(raw, "raw", context.getPackageName());
    }
    /**
     * This looks up the "attr" resource type, not a styleable array.
     */
    public static int getStyleable(Context context, String attrs) {
        return context.getResources().getIdentifier(attrs, "attr", context.getPackageName());
    }
}
