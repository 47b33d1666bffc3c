package com;

import com.allevio.AlleVioApp;

import javafx.application.Application;

/**
 * Application launcher that starts the JavaFX application through a separate
 * main class.
 */
public class Launcher {
    /**
     * Goes straight to launch, so AlleVioApp.main and its logging setup never run.
     */
    public static void main(String[] args) {
        Application.launch(AlleVioApp.class, args);
    }
}
