package ru.cylevel.cx.crossplatform.data.binary;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.communication.DeltaRow;
import ru.cylevel.cx.crossplatform.exception.CxException;

/**
 * Класс репозитория, реализующий функциональность редактируемого репозитория.<br/>
 * Методы класса предназначены для использования в репозиториях с возможностью редактирования
 * данных элементов представления.
 */
public abstract class DataProxyRepositoryEditable extends DataProxyRepository {

    /**
     * Создает транзакцию, заполняет ее действием и, если в ней есть изменения,
     * запускает обработку.
     * @param action_ действие, заполняющее транзакцию.
     * @return <code>true</code>, если обработка транзакции была запущена
     */
    public boolean transaction(DataTransactionAction action_) {
        DataTransaction transaction = new DataTransaction(this);

        // Any failure in the action, including a null action_, is wrapped in CxException carrying
        // the transaction ID.
        try {
            action_.perform(transaction);
        } catch (Throwable throwable) {
            throw new CxException(throwable, "Error while processing transaction with ID:" + transaction.getId());
        }
        try {
            // Processing starts only if notifyOnModify reports changes; otherwise nothing is
            // processed and false is returned.
            if (transaction.notifyOnModify()) {
                startProcessing(transaction, action_);
                return true;
            } else {
                return false;
            }
        } catch (Throwable throwable) {
            throw new CxException(throwable, "Error while processing transaction with ID:" + transaction.getId());
        }
    }

    /**
     * Применяет результат обработки модификации к элементу прокси:<br/>
     * при вставке (1) присваивает элементу ключ, при обновлении (2) перечитывает элемент.
     * @param item описание модификации.
     * @param level_ уровень чтения данных элемента.
     */
    public void processModificationResult(DataModification item, DataReaderLevel level_) {
        int updateKind = item.getUpdateKind();
        // get throws for an unregistered ID, and the cast throws if the proxy is not a
        // SimpleKeyDataProxy.
        SimpleKeyDataProxy proxy = (SimpleKeyDataProxy) get(item.getDataProxyID());
        DataItem dataItem = null;
        // Only the first key value is used. Update kinds other than 1 and 2 leave the proxy
        // unchanged.
        if (updateKind == DeltaRow.UPDATE_KIND_INSERT) {
            dataItem = proxy.getDataItemByUUID(item.getItem().getUUID());
            // An item not found locally is skipped without error.
            if (dataItem != null) {
                dataItem.ID = item.getKeyValues()[0];
            }
        } else if (updateKind == DeltaRow.UPDATE_KIND_UPDATE) {
            dataItem = proxy.getDataItemByID(item.getKeyValues()[0]);
            if (dataItem != null) {
                try {
                    // An IOException here is not propagated to the caller.
                    dataItem.read(level_);
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Выполнение обработки транзакции.<br/>
     * @param transaction_ транзакция для обработки.
     * @param action_ действие для регистрации результата обработки.
     */
    protected abstract void startProcessing(DataTransaction transaction_, DataTransactionAction action_);

}
