package ru.cylevel.cx.android.common.service;

import java.util.UUID;

import ru.cylevel.cx.android.common.data.ParameterValuesParcelable;
import ru.cylevel.cx.utils.Action2;

/**
 * Метод, вызыветлся асинхронно в сервисе, и имеет первым параметром идентификатор транзакции.
 */
public interface AsyncCallMethod extends Action2<UUID, ParameterValuesParcelable> {

}
