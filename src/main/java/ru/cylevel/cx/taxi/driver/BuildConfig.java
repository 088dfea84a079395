package ru.cylevel.cx.taxi.driver;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
