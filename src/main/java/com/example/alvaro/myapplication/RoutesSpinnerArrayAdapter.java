/*
 * Shows route names in a spinner, for both the closed view and the drop-down, by setting each
 * Route's getRoute() text on a row built from the given layout. The layout's root must be a
 * TextView, since both methods cast the inflated or recycled view to one.
 */
package com.example.alvaro.myapplication;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class RoutesSpinnerArrayAdapter extends ArrayAdapter<Route> {
    private LayoutInflater inflater;
    private int resource;

    public RoutesSpinnerArrayAdapter(Context context, int resourceId, List<Route> objects) {
        super(context, resourceId, objects);
        resource = resourceId;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        // A recycled view is reused and only its text is replaced; otherwise a new row is inflated
        // against parent without being attached to it.
        if (convertView == null) {
            textView = (TextView) inflater.inflate(resource, parent, false);
        } else {
            textView = (TextView) convertView;
        }
        textView.setText(getItem(position).getRoute());
        return textView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        if (convertView == null) {
            textView = (TextView) inflater.inflate(resource, parent, false);
        } else {
            textView = (TextView) convertView;
        }
        textView.setText(getItem(position).getRoute());
        return textView;
    }

}
