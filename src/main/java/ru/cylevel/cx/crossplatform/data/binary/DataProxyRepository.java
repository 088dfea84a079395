/*
 * Caches proxies in a Hashtable keyed by id and controls how they are created, shared and let go.
 * initializeNewProxy reads a new proxy's data, initializes it, sets its count to 1 and registers
 * it. reuseProxy adds a reference for another caller of an existing proxy. When a proxy's last
 * reference is released, proxyReleased checks that the id is registered and passes the proxy to
 * the subclass's onProxyReleased. finalizeProxy and remove are tools the subclass can use there.
 * Lookups come in pairs: get and remove throw when the id is missing, while tryGet and tryRemove
 * return null.
 */
package ru.cylevel.cx.crossplatform.data.binary;

import java.io.IOException;
import java.util.Hashtable;

import ru.cylevel.cx.crossplatform.exception.CxEmptyNameException;
import ru.cylevel.cx.crossplatform.exception.CxInvalidArgumentException;
import ru.cylevel.cx.crossplatform.exception.CxNullArgumentException;
import ru.cylevel.cx.crossplatform.utils.DataUtils;
import ru.cylevel.cx.crossplatform.utils.InternalLog;

/**
 * Обеспечивает кеширование, повторное использование и получение списков данных.
 */
public abstract class DataProxyRepository {

    /**
     * Single Hashtable calls are synchronized, but only register, proxyReleased and
     * initializeNewProxy also lock the repository.
     */
    private Hashtable _dataProxies = new Hashtable();

    protected DataProxy get(String viewID_) throws CxInvalidArgumentException {
        DataProxy container = tryGet(viewID_);
        if (container == null) {
            throw newProxyNotRegistered(viewID_);
        }
        return container;
    }

    protected DataProxy tryGet(String viewID_) {
        // Only null is rejected, so an empty id is simply looked up. tryRemove, by contrast,
        // refuses blank ids.
        if (viewID_ == null) {
            throw new CxNullArgumentException("viewID_");
        }
        // A missing id yields null, which get turns into an exception.
        Object result = _dataProxies.get(viewID_);
        if (result != null) {
            result = (DataProxy) result;
        } else {
            result = null;
        }
        return (DataProxy) result;
    }

    protected DataProxy remove(String viewID_) throws CxInvalidArgumentException {
        DataProxy result = tryRemove(viewID_);
        if (result == null) {
            throw newProxyNotRegistered(viewID_);
        }
        return result;
    }

    protected DataProxy tryRemove(String viewID_) throws CxInvalidArgumentException {
        // Null, empty and whitespace-only ids are refused before the map is touched.
        if (DataUtils.isNullOrWhiteSpace(viewID_)) {
            throw new CxInvalidArgumentException("viewID_", "Identifier cannot be empty");
        }
        return (DataProxy) _dataProxies.remove(viewID_);
    }

    protected synchronized void register(String viewID_, DataProxy proxy_) {
        // Only null is tested, so a blank id can be registered.
        if (viewID_ == null) {
            throw new CxEmptyNameException("viewID_");
        }
        if (proxy_ == null) {
            throw new CxNullArgumentException("proxy_");
        }
        // A second registration under the same id throws. The check and the put run under the
        // repository lock, so two synchronized callers cannot both pass the check.
        if (tryGet(viewID_) != null) {
            throw new CxInvalidArgumentException("viewID_",
                    "View with ID: " + viewID_ + " already registered");
        }
        put(viewID_, proxy_);
    }

    /**
     * Метод вызывается из подчиненного прокси при его освобождении.
     */
    protected final synchronized void proxyReleased(DataProxy proxy_) {
        if (proxy_ == null) {
            throw new CxNullArgumentException("proxy_");
        }
        // The lookup is by id only, so it confirms that some proxy holds that id, not that it is
        // this instance.
        String proxyID = proxy_.getID();
        if (DataUtils.isNullOrWhiteSpace(proxyID)) {
            throw new CxInvalidArgumentException("proxy_", "Proxy identifier cannot be empty");
        }
        if (tryGet(proxyID) == null) {
            throw newProxyNotRegistered(proxyID);
        }
        // Reached only for a registered id. What release means is decided by the subclass.
        onProxyReleased(proxy_);
    }

    protected abstract void onProxyReleased(DataProxy proxy_);

    /**
     * Инициализирует экземпляр нового объекта
     * @param id_ идентификатор создаваемого объекта
     * @param viewName_ имя вьюхи, используемое для создания объекта
     * @param parameters_ параметр создания
     */
    protected synchronized void initializeNewProxy(DataProxy proxy_, String id_, String viewName_,
            Object parameters_, DataReaderLevel level_) throws IOException {
        // Order matters: data is read first, then owner and id are set, then the count becomes 1,
        // and only then is the proxy stored. If register throws on a duplicate id, the proxy stays
        // initialized and counted but unstored. The error is logged and rethrown.
        try {
            if (level_ != null) {
                proxy_.readData(level_);
            }
            proxy_.initialize(this, id_, viewName_, parameters_);
            proxy_.incRef();
            register(id_, proxy_);
        } catch (IOException ex) {
            InternalLog.log(ex, "IOException while initializing Proxy (ID: ", id_,
                ", ViewName: ", viewName_, ", Params: ", parameters_, ")");
            throw ex;
        } catch (RuntimeException runtimeEx) {
            InternalLog.log(runtimeEx, "RuntimeException while initializing Proxy (ID: ", id_,
                ", ViewName: ", viewName_, ", Params: ", parameters_, ")");
            throw runtimeEx;
        }
    }

    protected String getProxyViewName(DataProxy proxy_) {
        return proxy_.getViewName();
    }

    protected Object getProxyParameters(DataProxy proxy_) {
        return proxy_.getParameters();
    }

    protected int reuseProxy(DataProxy proxy_) {
        // Not synchronized on the repository; the proxy's own lock protects the count.
        return proxy_.incRef();
    }

    protected void finalizeProxy(DataProxy proxy_) {
        // Closing only clears the active flag. It neither removes the proxy from the map nor
        // changes its count.
        if (proxy_ == null) {
            throw new CxNullArgumentException("proxy_");
        }
        proxy_.close();
    }

    private void put(String viewID_, DataProxy proxy_) {
        _dataProxies.put(viewID_, proxy_);
    }

    /**
     * Builds the exception without throwing it, so callers write the throw themselves.
     */
    protected static CxInvalidArgumentException newProxyNotRegistered(String viewID_) {
        return new CxInvalidArgumentException("viewID_", "Proxy with ID: \"" + viewID_ + "\" is not registered");
    }
    
    /**
     * Вызывается при изменении данных прокси.<br>
     * Может быть перегружен наследником для реализации дополнительной функциональности при
     * получении событий изменения данных прокси.
     * @param proxy_ изменившаяся прокси
     * @param byDelta_ признак изменения, пришедшего через дельту
     */
    protected void dataProxyChanged(DataProxy proxy_, boolean byDelta_) {

    }
}
