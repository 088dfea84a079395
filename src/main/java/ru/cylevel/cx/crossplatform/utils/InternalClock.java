/*
 * Global time source: now() returns the device time until a subclass instance that overrides
 * getNow is installed. From then on all callers share that instance's time.
 */
package ru.cylevel.cx.crossplatform.utils;

import java.util.Date;

/**
 * Часы приложения. Пока экземпляр не установлен, now() возвращает локальное время устройства;
 * установленный экземпляр (например, часы, синхронизированные с сервером) подменяет его через
 * getNow().
 */
public class InternalClock {

    private static InternalClock _instance;

    public static Date now() {
        // Reads the field once, so a concurrent setInstance(null) between the check and the call
        // cannot cause a NullPointerException.
        InternalClock instance = _instance;
        return instance == null ? new Date() : instance.getNow();
    }

    /**
     * The last instance set wins; null returns now() to the local time.
     */
    public static void setInstance(InternalClock instance_) {
        _instance = instance_;
    }

    public static boolean hasInstance() {
        return _instance != null;
    }

    /**
     * Текущее время этих часов. По умолчанию локальное время.
     */
    public Date getNow() {
        return new Date();
    }
}
