/*
 * perform fills the transaction with changes; onSuccess or onError then reports the result, and
 * onError may receive a null transaction.
 */
package ru.cylevel.cx.crossplatform.data.binary;

/**
 * Действие, заполняющее транзакцию изменениями, и получатель результата ее обработки.
 */
public interface DataTransactionAction
{
	void perform(DataTransaction transaction_);

	/**
	 * Сервер применил изменения транзакции.
	 */
	void onSuccess(DataTransaction transaction_);

	/**
	 * @param transaction_ транзакция; <code>null</code>, если обработка не была начата
	 */
	void onError(DataTransaction transaction_, String message_, boolean isConnectionError_);
}
