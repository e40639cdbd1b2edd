package com.bravizo.ringtonesdrums.modelo;

/**
 * One row of the list: title, subtitle and drawable resource id of its image.
 */
public class ListItems {
    /**
     * All fields are final, so a row cannot change after it is handed to the adapter.
     */
    private final String titulo;
    private final String subtitulo;
    private final int imagen;

    public ListItems(String titulo, String subtitulo, int imagen) {
        this.titulo = titulo;
        this.subtitulo = subtitulo;
        this.imagen = imagen;
    }

    public String getTitulo() {
        return titulo;
    }

    public String getSubtitulo() {
        return subtitulo;
    }

    public int getImagen() {
        return imagen;
    }
}
