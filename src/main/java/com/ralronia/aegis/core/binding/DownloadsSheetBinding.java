/*
 * Turns the inflated downloads sheet into typed view references. inflate builds the view tree
 * unattached, adds it to the parent when asked, and hands it to bind. bind's constructor looks up
 * every child view by id through find. All lookups happen at bind time, so a layout that lacks any
 * id fails at once rather than when a field is first used. The root is cast to LinearLayout, so
 * the layout's root element must be one.
 */
package com.ralronia.aegis.core.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralronia.aegis.R;

/**
 * View binding for the downloads sheet layout; bind() fails if any of its views is absent.
 */
public final class DownloadsSheetBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootView;

    /**
     * Each field is assigned once in the constructor and is never null, because find throws
     * instead of returning null.
     */
    @NonNull public final TextView titleText;
    @NonNull public final ImageButton closeButton;
    @NonNull public final TextView descriptionText;
    @NonNull public final TextView savedFilesTitle;
    @NonNull public final TextView savedFilesCountText;
    @NonNull public final TextView usedSpaceTitle;
    @NonNull public final TextView usedSpaceText;
    @NonNull public final TextView deleteWeekTitle;
    @NonNull public final TextView weekCountText;
    @NonNull public final TextView weekSizeText;
    @NonNull public final Button deleteWeekButton;
    @NonNull public final TextView deleteMonthTitle;
    @NonNull public final TextView monthCountText;
    @NonNull public final TextView monthSizeText;
    @NonNull public final Button deleteMonthButton;
    @NonNull public final TextView deleteAllTitle;
    @NonNull public final TextView allCountText;
    @NonNull public final TextView totalSizeText;
    @NonNull public final Button deleteAllButton;

    /**
     * Lookups run in field order, and the first missing id ends construction, so the ids after it
     * are not checked in that call.
     */
    private DownloadsSheetBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
        titleText = find(rootView, R.id.vdo_downloads_title);
        closeButton = find(rootView, R.id.vdo_downloads_close);
        descriptionText = find(rootView, R.id.vdo_downloads_description);
        savedFilesTitle = find(rootView, R.id.vdo_saved_files_title);
        savedFilesCountText = find(rootView, R.id.vdo_saved_files_count);
        usedSpaceTitle = find(rootView, R.id.vdo_used_space_title);
        usedSpaceText = find(rootView, R.id.vdo_used_space);
        deleteWeekTitle = find(rootView, R.id.vdo_delete_week_title);
        weekCountText = find(rootView, R.id.vdo_week_count);
        weekSizeText = find(rootView, R.id.vdo_week_size);
        deleteWeekButton = find(rootView, R.id.vdo_delete_week);
        deleteMonthTitle = find(rootView, R.id.vdo_delete_month_title);
        monthCountText = find(rootView, R.id.vdo_month_count);
        monthSizeText = find(rootView, R.id.vdo_month_size);
        deleteMonthButton = find(rootView, R.id.vdo_delete_month);
        deleteAllTitle = find(rootView, R.id.vdo_delete_all_title);
        allCountText = find(rootView, R.id.vdo_all_count);
        totalSizeText = find(rootView, R.id.vdo_total_size);
        deleteAllButton = find(rootView, R.id.vdo_delete_all);
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DownloadsSheetBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so that inflate returns the layout's own root rather than the
        // parent, which bind needs for its cast. The parent still supplies the layout params.
        View root = inflater.inflate(R.layout.vdo_downloads_sheet, parent, false);
        // A true attachToParent needs a non-null parent, whatever the @Nullable on the parameter
        // says.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DownloadsSheetBinding bind(@NonNull View rootView) {
        // Throws ClassCastException when the given view is not a LinearLayout.
        return new DownloadsSheetBinding((LinearLayout) rootView);
    }

    /**
     * T is inferred from the field being assigned, so an id that points at a view of another type
     * fails with ClassCastException at that assignment.
     */
    private static <T extends View> T find(View rootView, int id) {
        // Searches the views below rootView, not rootView itself.
        T view = ViewBindings.findChildViewById(rootView, id);
        if (view == null) {
            // getResourceName gives the full package:type/entry name, so the message names the
            // exact id the layout is missing.
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }
        return view;
    }
}
