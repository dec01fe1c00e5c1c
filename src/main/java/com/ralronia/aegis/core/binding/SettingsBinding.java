/*
 * Binds the views of one inflated layout, whose root is a LinearLayout, to typed final fields.
 * inflate builds the view tree from R.layout.vdo_save_offline_dialog and hands its root to bind.
 * bind looks up twelve required child views by ID in a fixed order and passes them, with the root,
 * to the constructor. The first lookup that finds nothing stops the search and throws a
 * NullPointerException naming that view's resource, so every binding that bind returns has all its
 * fields set.
 */
package com.ralronia.aegis.core.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralronia.aegis.R;

public final class SettingsBinding implements ViewBinding {
    /**
     * The inflated root itself, the same object getRoot returns; the other fields are views found
     * beneath it.
     */
    @NonNull
    public final LinearLayout rootView;

    @NonNull
    public final AppCompatImageButton imageButton;

    @NonNull
    public final AppCompatButton button;

    @NonNull
    public final LinearLayout firstLayout;

    @NonNull
    public final RadioGroup firstRadioGroup;

    @NonNull
    public final RadioGroup secondRadioGroup;

    @NonNull
    public final LinearLayout secondLayout;

    @NonNull
    public final ScrollView scrollView;

    @NonNull
    public final AppCompatTextView firstText;

    /**
     * Typed as a plain TextView rather than an AppCompatTextView, so bind accepts any TextView at
     * that ID.
     */
    @NonNull
    public final TextView secondText;

    @NonNull
    public final AppCompatTextView thirdText;

    @NonNull
    public final AppCompatTextView fourthText;

    @NonNull
    public final AppCompatTextView fifthText;

    /**
     * Stores the references as given without checking them; bind is the path that guarantees each
     * one was actually found.
     */
    public SettingsBinding(@NonNull LinearLayout rootView, @NonNull AppCompatImageButton imageButton,
            @NonNull AppCompatButton button, @NonNull LinearLayout firstLayout,
            @NonNull RadioGroup firstRadioGroup, @NonNull RadioGroup secondRadioGroup,
            @NonNull LinearLayout secondLayout, @NonNull ScrollView scrollView,
            @NonNull AppCompatTextView firstText, @NonNull TextView secondText,
            @NonNull AppCompatTextView thirdText, @NonNull AppCompatTextView fourthText,
            @NonNull AppCompatTextView fifthText) {
        this.rootView = rootView;
        this.imageButton = imageButton;
        this.button = button;
        this.firstLayout = firstLayout;
        this.firstRadioGroup = firstRadioGroup;
        this.secondRadioGroup = secondRadioGroup;
        this.secondLayout = secondLayout;
        this.scrollView = scrollView;
        this.firstText = firstText;
        this.secondText = secondText;
        this.thirdText = thirdText;
        this.fourthText = fourthText;
        this.fifthText = fifthText;
    }

    /**
     * Returns the stored field rather than doing a fresh lookup, so repeated calls give the same
     * LinearLayout.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SettingsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToParent false lets parent supply layout parameters without
        // attaching the view. The view is added afterwards only on request, so parent must be
        // non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.vdo_save_offline_dialog, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SettingsBinding bind(@NonNull View rootView) {
        // Holds the ID of the lookup in progress, so after a break it still names the view that
        // was not found.
        int id;
        missingId: {
            id = R.id.a;
            // findChildViewById searches the views beneath rootView and returns null when none has
            // the ID. Each null jumps straight past the constructor call to the exception.
            AppCompatImageButton imageButton = ViewBindings.findChildViewById(rootView, id);
            if (imageButton == null) {
                break missingId;
            }

            id = R.id.c;
            AppCompatButton button = ViewBindings.findChildViewById(rootView, id);
            if (button == null) {
                break missingId;
            }

            id = R.id.C;
            LinearLayout firstLayout = ViewBindings.findChildViewById(rootView, id);
            if (firstLayout == null) {
                break missingId;
            }

            id = R.id.R;
            RadioGroup firstRadioGroup = ViewBindings.findChildViewById(rootView, id);
            if (firstRadioGroup == null) {
                break missingId;
            }

            id = R.id.S;
            RadioGroup secondRadioGroup = ViewBindings.findChildViewById(rootView, id);
            if (secondRadioGroup == null) {
                break missingId;
            }

            id = R.id.Y;
            LinearLayout secondLayout = ViewBindings.findChildViewById(rootView, id);
            if (secondLayout == null) {
                break missingId;
            }

            id = R.id.b0;
            ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
            if (scrollView == null) {
                break missingId;
            }

            id = R.id.y0;
            AppCompatTextView firstText = ViewBindings.findChildViewById(rootView, id);
            if (firstText == null) {
                break missingId;
            }

            id = R.id.o0;
            TextView secondText = ViewBindings.findChildViewById(rootView, id);
            if (secondText == null) {
                break missingId;
            }

            id = R.id.G0;
            AppCompatTextView thirdText = ViewBindings.findChildViewById(rootView, id);
            if (thirdText == null) {
                break missingId;
            }

            id = R.id.O0;
            AppCompatTextView fourthText = ViewBindings.findChildViewById(rootView, id);
            if (fourthText == null) {
                break missingId;
            }

            id = R.id.T0;
            AppCompatTextView fifthText = ViewBindings.findChildViewById(rootView, id);
            if (fifthText == null) {
                break missingId;
            }

            // The cast needs rootView to be a LinearLayout; any other root type throws
            // ClassCastException here.
            return new SettingsBinding((LinearLayout) rootView, imageButton, button, firstLayout,
                    firstRadioGroup, secondRadioGroup, secondLayout, scrollView, firstText, secondText,
                    thirdText, fourthText, fifthText);
        }
        // getResourceName turns the saved ID into its full resource name, so the message ends in
        // the package:id/entry form of whichever lookup failed.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
