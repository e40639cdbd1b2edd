/*
 * Robolectric tests that drive MainActivity through its list and check the player fragments it
 * opens. The checks cover playback with ShadowMediaPlayer, downloads with ShadowDownloadManager,
 * and failed loads. Helpers open a row, register media info or an exception for a link, click the
 * player buttons, and idle the main looper so that posted work and callbacks run. Each test starts
 * from a fresh activity. The stored ringtone count is used to address SMS rows the same way
 * MainActivity splits positions.
 */
package com.bravizo.ringtonesdrums;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Resources res;
    private int ringtones;

    @Before
    public void start() {
        // setup() runs create, start and resume, so the list and its adapter exist before any test
        // clicks it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        res = activity.getResources();
        // This count is the boundary MainActivity uses: row `ringtones` is the first SMS tone.
        ringtones = res.getStringArray(R.array.titulosRingtones).length;
    }

    @Test
    public void browseShowsEveryToneWithTitleSubtitleAndImage() {
        List<String> titulos = unir(R.array.titulosRingtones, R.array.titulosSMS);
        List<String> subtitulos = unir(R.array.subtitulosRingtones, R.array.subtitulosSMS);
        ListView lista = activity.findViewById(R.id.lista);
        ListAdapter adapter = lista.getAdapter();
        // The adapter must hold both arrays joined, with ringtones first, in this order.
        assertEquals(titulos.size(), adapter.getCount());
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing a null convertView inflates a fresh row for each position.
            View fila = adapter.getView(i, null, lista);
            assertEquals(titulos.get(i), texto(fila, R.id.txt_titulo));
            assertEquals(subtitulos.get(i), texto(fila, R.id.txt_subtitulo));
            assertNotNull(((ImageView) fila.findViewById(R.id.imagen_menu)).getDrawable());
        }
    }

    @Test
    public void playRingtoneStreamsPausesResumesSeeksAndCompletes() {
        // The test expects the duration label rounded to the nearest second: 4600 ms shows "5
        // sec", and 2400 ms below shows "2 sec".
        reproducir(abrir(1), R.array.titulosRingtones, R.array.subtitulosRingtones, R.array.linksRingtones, 1, 4600, "5 sec");
    }

    @Test
    public void downloadRingtoneSavesItInMusicUnderItsTitle() {
        descargar(abrir(2), R.array.titulosRingtones, R.array.linksRingtones, 2);
    }

    @Test
    public void smsTonePlaysAndDownloadsThroughItsOwnArrays() {
        // One past the last ringtone row maps to PlayerSms index 1, which is why every array below
        // is read at index 1.
        Fragment player = abrir(ringtones + 1);
        assertTrue(player instanceof PlayerSms);
        reproducir(player, R.array.titulosSMS, R.array.subtitulosSMS, R.array.linksSMS, 1, 2400, "2 sec");
        descargar(player, R.array.titulosSMS, R.array.linksSMS, 1);

        // The player is kept before opening row 0 replaces the fragment, so the test can check
        // that the old one was released (state END).
        MediaPlayer mediaPlayer = reproductor(player);
        abrir(0);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer).getState());
    }

    @Test
    public void leavingPausesAndReleasesTheToneAndRecreatingKeepsIt() {
        PlayerRingtones player = (PlayerRingtones) abrir(2);
        // Media info must be registered for the link before the click, or the shadow player has no
        // duration for that source.
        conDuracion(R.array.linksRingtones, 2, 4600);
        ImageButton play = boton(player, R.id.imageButtonPlay);
        play.performClick();
        shadowOf(getMainLooper()).idle();
        MediaPlayer mediaPlayer = player.mediaPlayer;
        assertTrue(mediaPlayer.isPlaying());

        abrir(0);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer).getState());
        assertEquals(R.drawable.ic_play_circle, icono(play));

        // recreate() rebuilds the activity, and the fragment manager restores the row 0 player in
        // the container, hence index 0 for the download.
        activity = controller.recreate().get();
        descargar(activity.getSupportFragmentManager().findFragmentById(R.id.contenedor),
                R.array.titulosRingtones, R.array.linksRingtones, 0);
    }

    @Test
    public void aToneThatFailsToLoadTakesDownTheLoadingDialogAndCanBeTriedAgain() {
        // Row 0 is the first ringtone and row `ringtones` the first SMS tone, so both use index 0
        // of their link array.
        fallar(abrir(0), R.array.linksRingtones, 0);
        fallar(abrir(ringtones), R.array.linksSMS, 0);
    }

    /**
     * A bad link fails in setDataSource; an unreachable one fails later, while loading.
     */
    private void fallar(Fragment player, int links, int i) {
        ImageButton play = boton(player, R.id.imageButtonPlay);
        DataSource fuente = DataSource.toDataSource(link(links, i));
        // A registered IOException makes setDataSource throw for this source, so the load fails
        // before preparing starts.
        ShadowMediaPlayer.addException(fuente, new IOException("sin red"));
        play.performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(cargando());
        assertEquals(R.drawable.ic_play_circle, icono(play));

        // A null exception clears the earlier one. A negative preparation delay keeps the shadow
        // from finishing preparation, so the dialog stays up until the error below.
        ShadowMediaPlayer.addException(fuente, (IOException) null);
        ShadowMediaPlayer.addMediaInfo(fuente, new ShadowMediaPlayer.MediaInfo(4600, -1));
        play.performClick();
        assertTrue(cargando());
        // Simulates an I/O error arriving during loading, after setDataSource has succeeded.
        shadowOf(reproductor(player)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertFalse(cargando());
        assertEquals(R.drawable.ic_play_circle, icono(play));
    }

    private void reproducir(Fragment player, int titulos, int subtitulos, int links, int i, int ms, String duracion) {
        conDuracion(links, i, ms);
        ImageButton play = boton(player, R.id.imageButtonPlay);
        play.performClick();
        // The dialog is checked before the looper idles, while preparation is still pending.
        assertTrue(cargando());

        // Idling lets the zero-delay preparation complete, which starts playback.
        shadowOf(getMainLooper()).idle();
        MediaPlayer mediaPlayer = reproductor(player);
        assertTrue(mediaPlayer.isPlaying());
        assertFalse(cargando());
        assertEquals(res.getStringArray(titulos)[i], texto(player.getView(), R.id.textViewTitulo));
        assertEquals(res.getStringArray(subtitulos)[i], texto(player.getView(), R.id.textViewSubtitulo));
        assertEquals(duracion, texto(player.getView(), R.id.textViewDuration));
        SeekBar seekBar = player.getView().findViewById(R.id.seekBar);
        // The seek bar range is the duration in milliseconds.
        assertEquals(ms, seekBar.getMax());
        assertEquals(R.drawable.ic_pause_circle, icono(play));

        play.performClick();
        assertFalse(mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_play_circle, icono(play));
        play.performClick();
        assertTrue(mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_pause_circle, icono(play));

        // setProgress alone does not seek. The seek happens when the listener's
        // onStopTrackingTouch runs, and the shadow records it as pending.
        seekBar.setProgress(1000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(1000, shadowOf(mediaPlayer).getPendingSeek());

        // Advancing the clock by the whole duration lets playback complete, which resets the icon
        // and the progress to 0.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
        assertEquals(R.drawable.ic_play_circle, icono(play));
        assertEquals(0, seekBar.getProgress());
    }

    private void descargar(Fragment player, int titulos, int links, int i) {
        boton(player, R.id.imageButtonDescargar).performClick();
        ShadowDownloadManager descargas = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // Each test gets its own download manager, so this click must be the only request.
        assertEquals(1, descargas.getRequestCount());
        DownloadManager.Request request = descargas.getRequest(0);
        assertEquals(link(links, i), shadowOf(request).getUri().toString());
        // The file is saved under Music, named after the tone's title with .mp3.
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Music/" + res.getStringArray(titulos)[i] + ".mp3"));
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, shadowOf(request).getNotificationVisibility());
        assertEquals(activity.getString(R.string.guardando_ringtone), ShadowToast.getTextOfLatestToast());
    }

    private Fragment abrir(int fila) {
        ListView lista = activity.findViewById(R.id.lista);
        // Position and id are both the row number; a null view is enough to fire the activity's
        // listener.
        lista.performItemClick(null, fila, fila);
        // Idling runs the committed transaction, so the container holds the new player.
        shadowOf(getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.contenedor);
    }

    private static MediaPlayer reproductor(Fragment player) {
        // Each player class has its own mediaPlayer field, so the cast depends on which kind of
        // fragment was opened.
        return player instanceof PlayerSms ? ((PlayerSms) player).mediaPlayer : ((PlayerRingtones) player).mediaPlayer;
    }

    private static boolean cargando() {
        // No dialog may have been shown yet, so null counts as not loading.
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    private void conDuracion(int links, int i, int ms) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(link(links, i)), new ShadowMediaPlayer.MediaInfo(ms, 0));
    }

    private String link(int links, int i) {
        return res.getStringArray(links)[i];
    }

    private List<String> unir(int primero, int segundo) {
        List<String> todos = new ArrayList<>(Arrays.asList(res.getStringArray(primero)));
        todos.addAll(Arrays.asList(res.getStringArray(segundo)));
        return todos;
    }

    private static ImageButton boton(Fragment player, int id) {
        return player.getView().findViewById(id);
    }

    private static int icono(ImageButton boton) {
        // The shadow reports which drawable resource the current image was created from, so icons
        // can be compared by resource id.
        return shadowOf(boton.getDrawable()).getCreatedFromResId();
    }

    private static String texto(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
