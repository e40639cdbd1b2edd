/*
 * Builds one list with every ringtone row first and every SMS tone row after it, both read from
 * paired title and subtitle string arrays. Tapping a row swaps the fragment in the container below
 * the list for a player. The click position is split using the number of ringtone rows, so each
 * player receives an index that counts only within its own group of arrays.
 */
package com.bravizo.ringtonesdrums;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bravizo.ringtonesdrums.adapter.ListAdapter;
import com.bravizo.ringtonesdrums.modelo.ListItems;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the ringtones, then the SMS tones; tapping a row shows its player below the list.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        List<ListItems> items = new ArrayList<>();
        // The ringtone count is kept final so the click listener can use it to tell the two groups
        // apart.
        final int ringtones = agregar(items, R.array.titulosRingtones, R.array.subtitulosRingtones);
        agregar(items, R.array.titulosSMS, R.array.subtitulosSMS);

        ListView lista = findViewById(R.id.lista);
        lista.setAdapter(new ListAdapter(this, items));
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With 3 ringtone rows, position 2 opens PlayerRingtones index 2, and position 4
                // opens PlayerSms index 4 - 3 = 1.
                Fragment player = position < ringtones
                        ? PlayerRingtones.getInstance(position)
                        : PlayerSms.getInstance(position - ringtones);
                getSupportFragmentManager().beginTransaction().replace(R.id.contenedor, player).commit();
            }
        });
    }

    /**
     * Adds one row per title and returns how many were added.
     */
    private int agregar(List<ListItems> items, int titulos, int subtitulos) {
        String[] tit = getResources().getStringArray(titulos);
        String[] sub = getResources().getStringArray(subtitulos);
        // The titles array sets the row count, so the subtitles array needs at least as many
        // entries.
        for (int i = 0; i < tit.length; i++) {
            items.add(new ListItems(tit[i], sub[i], R.drawable.ic_play_circle));
        }
        return tit.length;
    }
}
