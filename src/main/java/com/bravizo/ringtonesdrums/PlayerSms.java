/*
 * Plays and downloads one SMS tone chosen by an index into the parallel string arrays of SMS
 * titles, subtitles and links. getInstance puts the index in the arguments. onStart hands it, or a
 * saved position, to actualizarVista, which wires the play and download buttons for that entry.
 * The first play press creates a MediaPlayer that prepares asynchronously under a loading dialog,
 * and the prepared callback starts sound, fills the labels and launches the thread that advances
 * the seek bar. Later presses pause or resume. onDestroy ends that thread before releasing the
 * shared player.
 */
package com.bravizo.ringtonesdrums;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.muddzdev.styleabletoastlibrary.StyleableToast;

import java.io.IOException;
import java.util.Objects;

public class PlayerSms extends Fragment implements MediaPlayer.OnPreparedListener {
    /**
     * The key "sms" is used for both the arguments and the saved state bundle.
     */
    private static final String LLAVE_POSICION = "sms";
    /**
     * -1 stands for no chosen tone; onStart consults it only when arguments are missing.
     */
    private int posicionActual = -1;
    private TextView textoTitulo;
    private TextView textoSubtitulo;
    private TextView textoDuracion;
    private ImageButton botonPlay;
    private ImageButton botonDescargar;
    private ImageButton botonStop;
    /**
     * Stays null until the first play press, and is reset to null when setDataSource throws
     * IOException or in onDestroy.
     */
    MediaPlayer mediaPlayer;
    DownloadManager downloadManager;
    /**
     * Not started here: the prepared callback starts it so its first getDuration call sees a
     * prepared player.
     */
    Thread updateSeekBar;
    private SeekBar seekBar;
    private ProgressDialog progressDialog;

    /**
     * Factory that stores the index where a recreated fragment can find it again; getInstance(0)
     * makes onStart call actualizarVista(0).
     */
    public static PlayerSms getInstance(int posicion) {
        PlayerSms playerSms = new PlayerSms();
        Bundle args = new Bundle();
        args.putInt(LLAVE_POSICION, posicion);
        playerSms.setArguments(args);
        return playerSms;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.player_layout, container, false);
        // Needs a context for the ProgressDialog, which the fragment has by the time its view is
        // created.
        inicializar();
        botonPlay = view.findViewById(R.id.imageButtonPlay);
        botonDescargar = view.findViewById(R.id.imageButtonDescargar);
        textoTitulo = view.findViewById(R.id.textViewTitulo);
        textoSubtitulo = view.findViewById(R.id.textViewSubtitulo);
        textoDuracion = view.findViewById(R.id.textViewDuration);
        seekBar = view.findViewById(R.id.seekBar);
        // Hilo que mueve la barra según la posición de reproducción
        updateSeekBar = new Thread() {
            @Override
            public void run() {
                // The duration is captured once, so the loop's end point does not change while the
                // clip plays.
                int reproductorDuration = mediaPlayer.getDuration();
                int posicionReproduccion = 0;
                // Loops until the polled position reaches the duration read at start, checking
                // every 500 ms; an interrupt ends it.
                while (posicionReproduccion < reproductorDuration) {
                    try {
                        sleep(500);
                        posicionReproduccion = mediaPlayer.getCurrentPosition();
                        // Positions arrive in milliseconds, matching the max set from getDuration;
                        // 4000 ms of an 8000 ms tone puts the thumb halfway.
                        seekBar.setProgress(posicionReproduccion);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };


        // A first creation has no saved state and leaves posicionActual at -1.
        if (savedInstanceState != null){
            posicionActual = savedInstanceState.getInt(LLAVE_POSICION);
        }

        return view;
    }

    private void inicializar() {
        progressDialog = new ProgressDialog(getContext());
    }

    /**
     * The dialog cannot be cancelled, so it stays until onPrepared or a load error
     * dismisses it.
     */
    private void showDialog() {
        progressDialog.setCancelable(false);
        // Clears the default dialog background so only the loading_screen layout appears.
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.show();
        progressDialog.setContentView(R.layout.loading_screen);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A fragment from getInstance always has arguments, so that index wins over the saved one.
        Bundle args = getArguments();
        if (args != null){

            actualizarVista(args.getInt(LLAVE_POSICION));

        } else if (posicionActual != -1){

            actualizarVista(posicionActual);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(LLAVE_POSICION, posicionActual);

    }

    /**
     * The title, subtitle and link arrays must all contain posicion; index 1 reads tit[1], sub[1]
     * and links[1], and the download is named tit[1] + ".mp3". Calling this again replaces the
     * earlier listeners on both buttons.
     */
    public void actualizarVista(final int posicion) {
        final String[] tit = getResources().getStringArray(R.array.titulosSMS);
        final String[] sub = getResources().getStringArray(R.array.subtitulosSMS);
        String[] links = getResources().getStringArray(R.array.linksSMS);
        final String link = links[posicion];
        String nombre = tit[posicion];
        final String etiqueta = nombre + ".mp3";
        botonPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation effect = AnimationUtils.loadAnimation(getContext(), R.anim.zoom_out);
                botonPlay.startAnimation(effect);
                // With no player one is created and prepared; otherwise the press toggles between
                // pause and start on the existing player.
                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();

                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mediaPlayer.start();
                            progressDialog.dismiss();
                            textoTitulo.setText(tit[posicion]);
                            textoSubtitulo.setText(sub[posicion]);
                            // Matching the bar's max to the duration in milliseconds lets the bar
                            // and seekTo share one scale.
                            seekBar.setMax(mediaPlayer.getDuration());
                            int duracion = mediaPlayer.getDuration();
                            // Whole seconds, rounded: 2400 ms becomes "2 sec" and 2600 ms becomes
                            // "3 sec".
                            duracion = Math.round(duracion / 1000.0F);
                            textoDuracion.setText(duracion + " sec");
                            updateSeekBar.start();

                            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                @Override
                                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {

                                }

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {
                                    // Reacts only when the user lets go of the thumb, so the
                                    // thread's progress updates do not cause seeks.
                                    mediaPlayer.seekTo(seekBar.getProgress());
                                }
                            });

                            botonPlay.setImageResource(R.drawable.ic_pause_circle);

                        }
                    });
                    // A link that cannot be loaded takes the loading dialog down; the completion
                    // listener then shows the play icon again.
                    mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            progressDialog.dismiss();
                            return false;
                        }
                    });
                    try {
                        mediaPlayer.setDataSource(link);
                        // Preparation continues in the background; the dialog shown next stays
                        // until a callback closes it.
                        mediaPlayer.prepareAsync();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        // No dialog for a link that cannot be set; the next click tries again.
                        e.printStackTrace();
                        mediaPlayer.release();
                        mediaPlayer = null;
                        return;
                    }

                    // Reached only when setDataSource succeeded, since the IOException branch
                    // returns first.
                    showDialog();

                } else if (mediaPlayer.isPlaying()){
                    mediaPlayer.pause();
                    botonPlay.setImageResource(R.drawable.ic_play_circle);
                } else {
                    mediaPlayer.start();
                    // Keeps the bar on a millisecond scale when playback resumes.
                    seekBar.setMax(mediaPlayer.getDuration());
                    botonPlay.setImageResource(R.drawable.ic_pause_circle);
                }
                // Replaced on each press; at the end of the tone it shows the play icon and moves
                // the bar back to 0.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        botonPlay.setImageResource(R.drawable.ic_play_circle);
                        seekBar.setProgress(0);
                    }
                });
            }
        });

        botonDescargar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation effect = AnimationUtils.loadAnimation(getContext(), R.anim.zoom_in);
                botonDescargar.startAnimation(effect);
                Uri recurso = Uri.parse(link);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Looks up the system download service from the activity each time the button
                    // is pressed.
                    downloadManager = (DownloadManager) Objects.requireNonNull(getActivity()).getSystemService(Context.DOWNLOAD_SERVICE);
                }
                DownloadManager.Request request = new DownloadManager.Request(recurso);

                // Saves into the public Music folder with the tone's title as the file name.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC, //se guarda en MUSIC
                        etiqueta);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); //se ve en la barra de notif

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    StyleableToast.makeText(Objects.requireNonNull(getContext()), getString(R.string.guardando_ringtone), R.style.customToast).show();
                }
                // The system service downloads the file and posts a notification when it finishes.
                downloadManager.enqueue(request);

            }
        });


    }


    @Override
    public void onPause() {
        // Pausing a tone that is playing also swaps in the play icon, so playback waits for the
        // user when the screen returns.
        if (mediaPlayer == null) {
            super.onPause();
        } else if (mediaPlayer.isPlaying()){
            mediaPlayer.pause();
            botonPlay.setImageResource(R.drawable.ic_play_circle);
            super.onPause();
        } else if ((mediaPlayer != null) && (mediaPlayer.isPlaying())){
            mediaPlayer.pause();
        }
        super.onResume();

    }

    @Override
    public void onDestroy() {
        // Stops the seek-bar thread before releasing the player that it polls.
        if (mediaPlayer != null) {
            // Interrupting ends the sleep and the thread's catch returns; join blocks until then,
            // so the player is released only after polling has stopped.
            updateSeekBar.interrupt();
            try {
                updateSeekBar.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Starts the shared player when this fragment acts as a prepared listener.
        mediaPlayer.start();
    }
}
