/*
 * Shows a list of ListItems as rows built from the template_list layout, putting each item's
 * title, subtitle and image into the row. The constructor passes the layout and list to
 * ArrayAdapter, which supplies getItem, and getView fills one row per position.
 */
package com.bravizo.ringtonesdrums.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravizo.ringtonesdrums.R;
import com.bravizo.ringtonesdrums.modelo.ListItems;

import java.util.List;

public class ListAdapter extends ArrayAdapter<ListItems> {

    public ListAdapter(Context  context, List<ListItems> items) {
        super(context, R.layout.template_list, items);

    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Each call inflates a new row rather than reusing convertView, with no parent attached.
        View fila = LayoutInflater.from(getContext()).inflate(R.layout.template_list, null);

        TextView titulo     = fila.findViewById(R.id.txt_titulo);
        TextView descripcion= fila.findViewById(R.id.txt_subtitulo);
        ImageView img       = fila.findViewById(R.id.imagen_menu);

        titulo.setText(getItem(position).getTitulo());
        descripcion.setText(getItem(position).getSubtitulo());
        // getImagen is used as a drawable resource id, so it must name an existing resource.
        img.setImageResource(getItem(position).getImagen());



        return fila;
    }
}
