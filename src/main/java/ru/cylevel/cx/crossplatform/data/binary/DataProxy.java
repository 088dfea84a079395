/*
 * Abstract base for a data list that a repository creates, shares by reference count and keeps in
 * step with server deltas. The repository calls initialize, then incRef once per user, and release
 * lowers the count; when it reaches zero the owner is told through proxyReleased. readDelta reads
 * a given number of DeltaRow entries and sends each to the subclass's insert, update or delete
 * handler. reload runs readData for a full reread and notifies reload listeners before and after
 * it. Delta processing and listener edits share one lock, while reference counting and close share
 * another.
 */
package ru.cylevel.cx.crossplatform.data.binary;

import java.io.IOException;
import java.util.Vector;

import ru.cylevel.cx.crossplatform.data.communication.DeltaRow;
import ru.cylevel.cx.crossplatform.exception.CxInvalidOperationException;
import ru.cylevel.cx.crossplatform.exception.CxNullArgumentException;
import ru.cylevel.cx.crossplatform.utils.InternalLog;

/**
 * Класс, представляющий интерфейс для работы со списком данных.<br>
 * Обеспечивает:<br>
 * - чтение изменений в коллекции<br>
 * - обработка дельт из сообщений от сервера<br>
 * - повторное использование одного из зарегистриророванных экземпляров прокси
 * при создании из зарегистрированного в системе класса
 */
public abstract class DataProxy implements BinarySerializable, DataProxyBase {

    /**
     * Set by initialize; the repository registers the proxy under this same id, and proxyReleased
     * looks it up by it.
     */
    protected String _id;

    private String _viewName;
    private Object _parameters;
    /**
     * Stays false until initialize succeeds and turns false again in close; isActive reads it
     * without a lock.
     */
    private boolean _isActive = false;
    /**
     * Starts at 0, so the repository's incRef after initialize makes it 1; release refuses to go
     * below 1.
     */
    private int _refCount;
    /**
     * Guards readDelta and the listener list, so adding or removing a reload listener waits for a
     * running delta batch.
     */
    private final Object _syncDeltaProcessing = new Object();
    /**
     * Guards _refCount and the close flag so a release and a close cannot interleave.
     */
    private final Object _syncRefCountAndClose = new Object();
    private DataProxyRepository _owner = null;
    /**
     * Reload listeners in registration order; duplicates are allowed, and each copy is called.
     */
    private Vector _reloadListeners = new Vector();

    /**
     * Вызывается после создания экземпляра прокси класса и чтения всех данных.
     */
    protected final void initialize(DataProxyRepository owner_, String id_, String viewName_, Object parameters_) throws IOException {
        // Both checks run before any field is set, so a rejected call leaves the proxy inactive
        // and without an owner.
        if (owner_ == null)
            throw new CxNullArgumentException("owner_");
        if (id_ == null)
            throw new CxNullArgumentException("id_");
        // The repository calls readData before this method, so subclass reading runs while _owner
        // and _id are still unset.
        _isActive = true;
        _owner = owner_;
        _id = id_;
        _viewName = viewName_;
        _parameters = parameters_;
    }

    public DataProxyRepository getOwner() {
        return _owner;
    }
    
    public String getID() {
        return _id;
    }

    /**
     * Уменьшает счетчик ссылок. Когда ссылок не остается, уведомляет владельца
     * об освобождении прокси.
     * @return <code>true</code>, если освобождена последняя ссылка
     */
    @Override
    public boolean release() {
        synchronized (_syncRefCountAndClose) {
            // Example: after one incRef the count is 1, and release makes it 0 and returns true. A
            // second release finds 0 and throws.
            if (_refCount <= 0) {
                throw new CxInvalidOperationException("DataProxy already released and uregistered: "
                    + this);
            }
            // The owner is notified while this lock is held, and proxyReleased is synchronized on
            // the repository, so the locks are taken proxy first, then repository.
            boolean isLastRef = (--_refCount <= 0);
            if (isLastRef) {
                _owner.proxyReleased(this);
            }
            return isLastRef;
        }
    }

    /**
     * Помечает прокси как неактивный.
     */
    protected void close() {
        // Takes the reference-count lock so the flag cannot change in the middle of a release.
        synchronized(_syncRefCountAndClose) {
            _isActive = false;
        }
    }

    public boolean isActive() {
        return _isActive;
    }

    /**
     * Реализует процесс чтения дельты (группы UPDATE, INSERT и DELETE операций).
     */
    public void readDelta(DataReaderLevel level_, int count_) throws IOException {
        // The whole batch runs under one lock, so rows from two messages never interleave.
        synchronized (_syncDeltaProcessing) {
            for (int i = 0; i < count_; i++) {
                // A fresh DeltaRow is read per entry. The flags are tested in the order insert,
                // update, delete, and a row with none set is read and skipped. Only the delete
                // handler gets no reader level.
                DeltaRow delta = new DeltaRow();
                delta.read(level_);
                if (delta.isInsert) {
                    processDeltaInsert(delta, level_);
                } else if (delta.isUpdate) {
                    processDeltaUpdate(delta, level_);
                } else if (delta.isDelete) {
                    processDeltaDelete(delta);
                }
            }
        }
    }

    protected String getViewName() {
        return _viewName;
    }

    protected Object getParameters() {
        return _parameters;
    }

    /**
     * Реализует полное перечтение данных.
     * @throws IOException 
     */
    public void reload(DataReaderLevel level_) throws IOException {
        // The finally block makes readData run even if the before-notification throws. afterReload
        // fires only when readData returns normally. reload does not take the delta lock.
        try {
            notifyOnReload(true);
        } finally {
            readData(level_);
        }
        notifyOnReload(false);
    }

    /**
     * Регистрирует прослушиватель событий перезагрузки данной коллекции.
     * @param listener_ прослушиватель, генерирующий события.
     * @throws CxNullArgumentException если <code>listener_</code> равен <code>null</code>
     */
    @Override
    public void addOnReload(DataProxyReloadListener listener_) {
        // A null listener is rejected here, so notifyOnReload never casts a null entry.
        if (listener_ == null)
            throw new CxNullArgumentException("listener_");
        synchronized (_syncDeltaProcessing) {
            _reloadListeners.addElement(listener_);
        }
    }
    
    @Override
    public boolean removeOnReload(DataProxyReloadListener listener_) {
        if (listener_ == null)
            throw new CxNullArgumentException("listener_");
        synchronized (_syncDeltaProcessing) {
            return _reloadListeners.removeElement(listener_);
        }
    }

    protected void notifyOnReload(boolean isBefore_) {
        // Returns early when no listener is registered, so no array is built.
        if (_reloadListeners == null || _reloadListeners.isEmpty())
            return;
        // Iterates over a snapshot, so a listener that adds or removes listeners during its
        // callback does not disturb this loop.
        Object[] listeners = _reloadListeners.toArray();
        int length = listeners.length;
        DataProxyReloadListener listener = null;

        for(int i = 0; i < length; i++) {
            listener = (DataProxyReloadListener)listeners[i];
            // An Exception from one listener is logged and the rest are still called. Errors are
            // not caught.
            try {
                if (isBefore_) {
                    listener.beforeReload(this);
                } else {
                    listener.afterReload(this);
                }
            } catch (Exception exception) { // Не считаем необходимым генерировать исключение, если кто то из слушателей отработал некорректно.
                InternalLog.log(exception, "Error while OnReload notification. Listener ",
                    listener, " caused error while ", (isBefore_ ? "beforeReload call" : "afterReload call"));
            }
        }
    }

    @Override
    public abstract void addOnReceiveDelta(OnReceiveDeltaListener listener_);

    @Override
    public abstract boolean removeOnReceiveDelta(OnReceiveDeltaListener listener_);

    @Override
    public abstract DataItem getDataItemByID(final long id_);

    public abstract int size();
    
    @Override
    public abstract boolean write(DataWriterLevel level_)  throws IOException;

    public abstract String getDataType();

    protected abstract void readData(DataReaderLevel level_) throws IOException;

    public abstract void readData(DataReaderLevel level_, int count_) throws IOException;

    protected abstract void processDeltaInsert(DeltaRow item_, DataReaderLevel level_) throws IOException;

    protected abstract void processDeltaUpdate(DeltaRow item_, DataReaderLevel level_) throws IOException;

    protected abstract void processDeltaDelete(DeltaRow item_);
    
    protected abstract void removeAllElements();
    
    protected abstract void onChange(DataItem item_, int kind_);

    /**
     * Для получения типов полей дельты при обработке
     */
    public abstract int[] getFieldsTypes();

    @Override
    public void performOnChanged() {
        // Always reports byDelta as false. The repository's default dataProxyChanged does nothing.
        _owner.dataProxyChanged(this, false);
    }

    /**
     * The repository calls this on creation and on each reuse; the returned value is the new
     * count, for example 1 to 2.
     */
    protected int incRef() {
        synchronized (_syncRefCountAndClose) {
            return ++_refCount;
        }
    }

    @Override
    public String toString() {
        // Reads _refCount without the lock, so the printed count may be stale.
        return getClass().getSimpleName() + "(ID: " + _id
                + ", Name: " + _viewName + ", Params: " + _parameters + ", RefCount: " + _refCount + ")";
    }
}
