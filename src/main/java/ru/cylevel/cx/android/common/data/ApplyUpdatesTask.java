/*
 * Sends one data transaction's modifications to the server in the background. Back on the UI
 * thread, it reads the response for each modification into the connection's data proxy repository
 * and then tells the transaction's action how the save went. doInBackground stores the connection,
 * action and transaction taken from its parameters, and onPostExecute and the read action use them
 * later, so execute must get these three in that order. The connection is told that the apply step
 * is over before any outcome reaches the action. An answer that cannot be read is reported with
 * false as the last onError argument; a failed request marks the connection lost and is reported
 * with true.
 */
package ru.cylevel.cx.android.common.data;

import java.io.IOException;

import ru.cylevel.cx.android.common.http.CxCachedBinaryHttpRequest;
import ru.cylevel.cx.android.common.http.CxRequestResult;
import ru.cylevel.cx.android.common.http.RequestHelper;
import ru.cylevel.cx.android.common.service.CxServerConnection;
import ru.cylevel.cx.android.common.service.DataProxyRepositoryHttp;
import ru.cylevel.cx.android.common.utils.CxAsyncTask;
import ru.cylevel.cx.android.common.utils.CxLog;
import ru.cylevel.cx.crossplatform.data.binary.DataModification;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataTransaction;
import ru.cylevel.cx.crossplatform.data.binary.DataTransactionAction;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;

/**
 * Posts the modifications of one transaction and applies the answer to the connection's data proxy
 * repository. The transaction's action is told the outcome.
 */
public class ApplyUpdatesTask extends CxAsyncTask<Object, String, CxRequestResult<byte[]>> {
    /**
     * Positions of the connection, the action and the transaction in the parameter array given to
     * execute.
     */
    private static final int PARAM_INDEX_CONNECTION = 0;
    private static final int PARAM_INDEX_ACTION = 1;
    private static final int PARAM_INDEX_TRANSACTION = 2;
    private CxServerConnection _connection;
    private DataTransactionAction _action;
    private DataTransaction _transaction;

    @Override
    protected CxRequestResult<byte[]> doInBackground(Object... params) { // elements: (CxServerConnection connection_, DataTransactionAction action_, DataTransaction transaction_)
        // Kept in fields because onPostExecute and _readResponseAction need them after the
        // background step has finished.
        this._connection = (CxServerConnection)params[PARAM_INDEX_CONNECTION];
        this._action = (DataTransactionAction)params[PARAM_INDEX_ACTION];
        this._transaction = (DataTransaction)params[PARAM_INDEX_TRANSACTION];
        CxLog.d(40, "Before apply updates request. TransactionID: " + _transaction.getId());
        // The request makes a single attempt, so processPost never checks the network and needs
        // no Context.
        return RequestHelper.processPost(null, new Request(_connection, _transaction));
    }

    @Override
    protected void onPostExecute(CxRequestResult<byte[]> result_) {
        super.onPostExecute(result_);
        CxLog.d(40, "{0}.onPostExecute IsOk: {1}", getClass().getSimpleName(), result_.isOk());
        // Released first, so the action may start the next transaction.
        _connection.onApplyUpdatesReady();
        // A successful request that has no content takes the else branch, the same way a failed
        // request does, so it also marks the connection lost.
        if(result_.isOk() && result_.getContent() != null) {
            try {
                // If reading throws part way through, the modifications read before that point
                // have already been applied to the repository.
                BinaryRWHelper.read(result_.getContent(), _readResponseAction);
            } catch (Exception e) {
                CxLog.w(e, "Error while processing ApplyUpdates response (TransactionID: {0})", _transaction.getId());
                _action.onError(_transaction, "Некорректный результат сохранения изменений", false);
                return;
            }
            // Reached only when the whole answer has been read without an exception.
            _action.onSuccess(_transaction);
        }
        else {
            // Any failed request counts as a lost connection, as for the callback request.
            this._connection.getDataProxyRepository().connectionLost();
            _action.onError(_transaction, "Ошибка при сохранении изменений на сервере", true);
        }
    }

    @Override
    protected void onCancelled() {
        CxLog.d(10, "{0}.onCancelled()", getClass().getSimpleName());
        super.onCancelled();
    }

    /**
     * The answer holds one response per modification, in the order they were sent. An applied
     * modification is followed by what the repository reads to update its item.
     */
    private final BinaryRWHelper.ReadAction<Object> _readResponseAction = new BinaryRWHelper.ReadAction<Object>() {
        @Override
        public Object read(DataReaderLevel level_) throws IOException {
            final DataProxyRepositoryHttp repository = _connection.getDataProxyRepository();
            // The loop walks the modifications in the transaction's order, so the answer must list
            // its responses in that same order. A modification whose readResponse returns false
            // gets no repository update.
            for (DataModification modification : _transaction.getOperations()) {
                if (modification.readResponse(level_))
                    repository.processModificationResult(modification, level_);
            }
            return null;
        }
    };

    /**
     * One attempt only (the default): a repeated request could apply the same modifications twice.
     */
    private class Request extends CxCachedBinaryHttpRequest {
        private final CxServerConnection _connection;
        private final DataTransaction _transaction;

        public Request(CxServerConnection connection_, DataTransaction transaction_) {
            super(connection_);
            this._connection = connection_;
            this._transaction = transaction_;
        }

        @Override
        public String getUrl() {
            // The URL is taken from the connection each time the request asks for it.
            return _connection.getApplyUpdatesUrl();
        }

        @Override
        protected void writeParamsData(DataWriterLevel level_) throws IOException {
            // The body is the transaction's operations, written in the order in which
            // _readResponseAction later reads their responses.
            BinaryRWHelper.writeCollection(_transaction.getOperations(), level_);
        }
    }
}
