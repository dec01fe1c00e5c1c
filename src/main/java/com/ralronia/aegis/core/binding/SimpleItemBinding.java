/*
 * Binds a LinearLayout root and its two required children, an ImageView and a TextView, from
 * R.layout.vdo_option_item. inflate hands the root to bind, which checks each child in turn and
 * throws if one is missing.
 */
package com.ralronia.aegis.core.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralronia.aegis.R;

public final class SimpleItemBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootView;

    @NonNull
    public final ImageView icon;

    @NonNull
    public final TextView title;

    public SimpleItemBinding(@NonNull LinearLayout rootView, @NonNull ImageView icon,
            @NonNull TextView title) {
        this.rootView = rootView;
        this.icon = icon;
        this.title = title;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SimpleItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The view is attached only after inflation, as in the other binding, so parent must be
        // non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.vdo_option_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SimpleItemBinding bind(@NonNull View rootView) {
        // Keeps the last ID tried so the exception below can name whichever of the two lookups
        // failed, e.g. R.id.j0 when only the icon is present.
        int id;
        missingId: {
            id = R.id.q;
            ImageView icon = ViewBindings.findChildViewById(rootView, id);
            if (icon == null) {
                break missingId;
            }

            id = R.id.j0;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            // Requires the root to be a LinearLayout; any other root type throws
            // ClassCastException.
            return new SimpleItemBinding((LinearLayout) rootView, icon, title);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
