/*
 * Implementers get a TResult on success and a TError on failure.
 */
package ru.cylevel.cx.utils;

/**
 * Результат асинхронного действия: успех со значением или ошибка.
 */
public interface ActionCallback<TResult, TError> {

	void onSuccess(TResult result_);

	void onError(TError error_);
}
