/*
 * Serves driver news publications and news item content. beforeSetReady builds a view over the
 * server's publication list, requested for the default group. Its first load fills or merges into
 * _publications and then marks the module ready. Later delta events keep _publications in step and
 * play a sound for important, undelivered items. Sync methods let clients ask whether publications
 * exist, fetch the undelivered ones, and mark one delivered. The async "Taxi.GetNewsItem" serves
 * content from cache files named Info_<ID>[_<UUID>] and falls back to a server load that then
 * writes the cache.
 */
package ru.cylevel.cx.android.taxi.driver.service.v1_3;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import android.content.Context;

import ru.cylevel.cx.android.common.data.DataActionCallback;
import ru.cylevel.cx.android.common.data.ParameterValuesParcelable;
import ru.cylevel.cx.android.common.service.AsyncCallMethod;
import ru.cylevel.cx.android.common.service.CxMainService;
import ru.cylevel.cx.android.common.service.ServiceModule;
import ru.cylevel.cx.android.common.service.SyncCallMethod;
import ru.cylevel.cx.android.common.utils.CxLog;
import ru.cylevel.cx.android.taxi.driver.data.GenericDataProxy;
import ru.cylevel.cx.android.taxi.driver.data.NewsItemsSet;
import ru.cylevel.cx.android.taxi.driver.data.NewsPublicationSet;
import ru.cylevel.cx.android.taxi.driver.service.common.ExtraFunctionsModule;
import ru.cylevel.cx.android.taxi.driver.service.common.GenericDataProxyWrapper;
import ru.cylevel.cx.android.taxi.driver.service.common.ServiceContent;
import ru.cylevel.cx.android.taxi.driver.utils.DataHelper;
import ru.cylevel.cx.android.taxi.driver.utils.Sounds;
import ru.cylevel.cx.crossplatform.data.binary.DataItem;
import ru.cylevel.cx.crossplatform.data.binary.DataProxy;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.taxi.data.AfterLogonInfo;
import ru.cylevel.cx.crossplatform.taxi.data.NewsItem;
import ru.cylevel.cx.crossplatform.taxi.data.NewsPublication;
import ru.cylevel.cx.crossplatform.taxi.data.TerminalParams;
import ru.cylevel.cx.crossplatform.utils.DataUtils;
import ru.cylevel.cx.crossplatform.utils.IOUtils;
import ru.cylevel.cx.utils.CxCollections;
import ru.cylevel.cx.utils.CxComparer;

public class ExtraFunctionsModule_1_3<TAfterLogonInfo extends AfterLogonInfo, TTerminalParams extends TerminalParams,
        TServiceContent extends ServiceContent<TAfterLogonInfo, TTerminalParams>> extends
        ExtraFunctionsModule<TAfterLogonInfo, TTerminalParams, TServiceContent> {
    
    public ExtraFunctionsModule_1_3(TServiceContent owner_, ServiceModule oldModule, CxMainService service_) {
        super(owner_);
        _service = service_;
        // Only an older instance of this class or a subclass passes its list on; the list object
        // itself is shared, so delivery flags set earlier survive a module swap. Any other or null
        // module starts with an empty list.
        ExtraFunctionsModule_1_3<?, ?, ?> ancestor = (ExtraFunctionsModule_1_3<?, ?, ?>) ((oldModule instanceof ExtraFunctionsModule_1_3) ? oldModule
                : null);
        if (ancestor != null) {
            // Переносим данные из предыдущей ревизии
            _publications = ancestor._publications;
        } else {
            // Создаем новую коллекцию данных
            _publications = new ArrayList<NewsPublication>();
        }
    }
    
    /**
     * Stays null until beforeSetReady runs, which is why "Taxi.HasPublications" checks it for
     * null.
     */
    protected GenericDataProxyWrapper<NewsPublication> _viewNewsPublications;
    private CxMainService _service;
    /**
     * Publications kept apart from the view's own items, each carrying the TmpIsDelivered flag
     * that clients set. It is final so the same list can be handed to the next module instance.
     */
    private final List<NewsPublication> _publications;
    
    @Override
    public void registerSyncMethods(Map<String, SyncCallMethod> methods_) {
        super.registerSyncMethods(methods_);
        
        methods_.put("Taxi.HasPublications", new SyncCallMethod() {
            @Override
            public void perform(ParamValue[] params_, ParameterValuesParcelable results_) {
                // Reads the view's list, not _publications, so the answer is false until the first
                // load has finished.
                GenericDataProxy<NewsPublication> publications = _viewNewsPublications == null ? null
                        : _viewNewsPublications.get();
                boolean hasItems = (publications != null) && !publications.getInnerList().isEmpty();
                results_.getValues().add(new ParamValue("RESULT", hasItems));
            }
        });
        
        methods_.put("Taxi.GetUndeliveredPublications", new SyncCallMethod() {
            @Override
            public void perform(ParamValue[] params_, ParameterValuesParcelable results_) {
                List<NewsPublication> publications = _publications;
                // An empty list is replaced by null before encoding; otherwise only items matching
                // SELECTOR_IS_UNDELIVERED are sent.
                if ((publications != null) && !publications.isEmpty())
                    publications = CxCollections.select(publications, NewsPublicationSet.SELECTOR_IS_UNDELIVERED);
                else publications = null;
                
                DataHelper.putAsBase64(publications, results_, "публикации");
            }
        });
        
        methods_.put("Taxi.SetIsDelivered", new SyncCallMethod() {
            @Override
            public void perform(ParamValue[] params_, ParameterValuesParcelable results_) {
                // params_[0] must hold a Long publication ID. An unknown ID changes nothing, and
                // the method never adds a result value.
                Long priorItemID = (Long) params_[0].getValue();
                NewsPublication publication = CxCollections.first(ExtraFunctionsModule_1_3.this._publications,
                        priorItemID, NewsPublicationSet.SELECTOR_BY_ID);
                if (publication != null) publication.TmpIsDelivered = true;
            }
        });
    }
    
    @Override
    public void registerAsyncMethods(Map<String, AsyncCallMethod> methods_) {
        super.registerAsyncMethods(methods_);
        
        methods_.put("Taxi.GetNewsItem", new AsyncCallMethod() {
            @Override
            public void perform(final UUID id_, ParameterValuesParcelable params_) {
                // The ID is required. The optional UUID names the content version, and cached
                // files for any other version are deleted.
                Long newsItemID = (Long) params_.getConstValue("ID");
                String newsItemUUID = (String) params_.getConstValue("UUID");
                if (newsItemID == null) {
                    callFailed(id_, "Не указан ID новости", false);
                } else {
                    String content = readContentAndCheckFiles(newsItemID, newsItemUUID);
                    if (content != null) {
                        callSuccess(id_, new ParamValue("RESULT", content));
                    } else {
                        CxLog.w("Loading NewsItem: {0}", newsItemID);
                        // Cache miss: the item is fetched by ID. The result set is released in
                        // finally on both the success and the failure branch.
                        getOwner().getProxyRepository().load("Taxi.NewsItem", "Taxi.News.ByID", true,
                                new ParameterValuesParcelable(new ParamValue("inID", newsItemID)),
                                new DataActionCallback<NewsItemsSet>() {
                                    @Override
                                    public void onSuccess(NewsItemsSet result_) {
                                        try {
                                            NewsItem info = result_.firstOrNull();
                                            if (info == null) {
                                                callFailed(id_, "Новость не найдена", false);
                                            } else if ((info.Content == null) || (info.Content.length() == 0)) {
                                                callFailed(id_, "Новость не содержит информацию", false);
                                            } else {
                                                // The cache is written before answering, so a later
                                                // request with the same ID and UUID is served from
                                                // the file.
                                                writeInfo(info);
                                                callSuccess(id_, new ParamValue("RESULT", info.Content));
                                            }
                                        } finally {
                                            result_.release();
                                        }
                                    }
                                    
                                    @Override
                                    public void onError(boolean isConnectionError_, String message_) {
                                        // The connection-error flag is passed through, so the
                                        // caller can tell network trouble from a server-side
                                        // refusal.
                                        callFailed(id_, DataHelper.getErrorMessage("Не удалось загрузить новость:\n",
                                                message_, isConnectionError_), isConnectionError_);
                                    }
                                });
                    }
                }
            }
            
            // Matches "Info_<ID>" exactly or with a "_" suffix, so ID 42 never picks up
            // "Info_421". With ID 42 and UUID "ab", the file "Info_42_ab" is read, while "Info_42"
            // and "Info_42_cd" are deleted. Without a UUID, every match is read and the last one
            // wins. The result is null when nothing usable is found.
            private String readContentAndCheckFiles(Long newsItemID, String newsItemUUID) {
                String content = null;
                boolean hasUUID = ((newsItemUUID != null) && (newsItemUUID.length() > 0));
                String[] files = _service.fileList();
                String nameStart = "Info_" + newsItemID;
                CxLog.d(20, "Searching cached NewsItem: {0}_{1}", nameStart, newsItemUUID);
                for (String fileName : files) {
                    // Имя файла: "Info_<ID>" или "Info_<ID>_<UUID>"
                    if (fileName.equals(nameStart) || fileName.startsWith(nameStart + "_")) {
                        if (hasUUID && !fileName.endsWith("_" + newsItemUUID)) {
                            CxLog.w("Remove expired cached NewsItem: {0}_{1}", nameStart, newsItemUUID);
                            _service.deleteFile(fileName);
                        } else {
                            CxLog.w("Found cached NewsItem: {0}_{1}", nameStart, newsItemUUID);
                            content = readInfo(fileName);
                        }
                    }
                }
                
                return content;
            }
            
        });
    }
    
    @Override
    protected boolean beforeSetReady() {
        _viewNewsPublications = new GenericDataProxyWrapper<NewsPublication>("Taxi.NewsPublication",
                "Taxi.News.Publications", true, getProxyRepository()) {
            @Override
            protected ParamValue[] getParameters() {
                // Recomputed on each load, so a change to the default group applies to the next
                // request.
                Long idDefaultGroup = getParamsDefaultGroupID();
                return new ParamValue[] { new ParamValue("inIDGroup", idDefaultGroup) };
            }
            
            @Override
            public void onError(boolean isConnectionError_, String message_) {
                super.onError(isConnectionError_, message_);
                // Only non-connection errors mark the module failed; connection errors get only
                // the base handling.
                if (!isConnectionError_) setModuleFailure("Не удалось загрузить данные модуля новостей");
            }
            
            @Override
            protected void beforeSubscribeOnDelta() {
                // A fresh list takes a copy of every loaded item. An inherited list is merged item
                // by item, which keeps its delivery flags. No sound plays on either path.
                boolean hasPublications = !ExtraFunctionsModule_1_3.this._publications.isEmpty();
                if (hasPublications) {
                    for (NewsPublication newPublication : getList()) {
                        processPublication(newPublication);
                    }
                } else {
                    CxCollections.copy(getList(), ExtraFunctionsModule_1_3.this._publications,
                            NewsPublicationSet.CONVERTER_COPY);
                }
                // Readiness is signalled here, after the first data arrives, which is why
                // beforeSetReady returns false.
                ExtraFunctionsModule_1_3.this.setReady();
            }
            
            @Override
            public void onDeltaInsert(DataProxy owner_, DataItem item_) {
                super.onDeltaInsert(owner_, item_);
                processPublicationAndNotify((NewsPublication) item_);
            }
            
            @Override
            public void onDeltaUpdate(DataProxy owner_, DataItem item_) {
                super.onDeltaUpdate(owner_, item_);
                processPublicationAndNotify((NewsPublication) item_);
            }
            
            @Override
            public void onDeltaDelete(DataProxy owner_, DataItem item_) {
                super.onDeltaDelete(owner_, item_);
                // The view list has already dropped the item; its copy in _publications goes too.
                CxCollections.remove(ExtraFunctionsModule_1_3.this._publications, item_.ID, NewsPublicationSet.SELECTOR_BY_ID);
            }
            
            private void processPublicationAndNotify(NewsPublication item_) {
                // The UI refresh and the new-order sound happen only when processPublication
                // reports an important, undelivered item.
                if (processPublication(item_)) {
                    getOwner().refreshUI();
                    Sounds.play(Sounds.ID_order_new, null);
                }
            }
            
            private List<NewsPublication> getList() {
                return get().getInnerList();
            }
            
            private boolean processPublication(NewsPublication newPublication) {
                // For a known ID, the delivered flag survives only if the content UUID is
                // unchanged and the item did not just become important. Example: a stored,
                // delivered item with IsImportant false receives an update with IsImportant true
                // and the same UUID. wasNotSetIsImportant is false, so TmpIsDelivered turns false
                // and the method returns true.
                NewsPublication publication = CxCollections.first(ExtraFunctionsModule_1_3.this._publications,
                        newPublication.ID, NewsPublicationSet.SELECTOR_BY_ID);
                
                if (publication != null) {
                    boolean wasNotSetIsImportant = !newPublication.IsImportant
                            || (publication.IsImportant == newPublication.IsImportant);
                    boolean isSameUUID = CxComparer.isEqual(publication.ContentUUID, newPublication.ContentUUID);
                    publication.TmpIsDelivered = publication.TmpIsDelivered && isSameUUID && wasNotSetIsImportant;
                    // Properties are copied onto the stored object, keeping its identity in
                    // _publications. That is the object "Taxi.SetIsDelivered" finds and flags.
                    newPublication.copyPropertiesTo(publication);
                } else {
                    // An unseen ID is added as a copy, so the stored item is a separate object
                    // from the view's item.
                    publication = newPublication.copy();
                    ExtraFunctionsModule_1_3.this._publications.add(publication);
                }
                
                // True exactly when the stored publication is important and not yet delivered.
                return !(publication.TmpIsDelivered || !publication.IsImportant);
            }
        };
        
        // Loading starts here; completion arrives later through beforeSubscribeOnDelta or onError.
        _viewNewsPublications.startLoad();
        
        return false;
    }
    
    private Long getParamsDefaultGroupID() {
        Long idDefaultGroup = (Long) getOwner().Params.get().getExtra("DefaultGroupID");
        // A group ID of 0 is treated as no group and sent as null.
        if ((idDefaultGroup != null) && (idDefaultGroup == 0)) idDefaultGroup = null;
        return idDefaultGroup;
    }
    
    /** Сохраняет данные о новости в кэш приложения */
    private void writeInfo(NewsItem info) {
        OutputStream stream = null;
        String fileName = "Info_" + info.ID;
        try {
            // Builds the same Info_<ID>[_<UUID>] name that readContentAndCheckFiles looks for;
            // without a UUID the file is plain "Info_<ID>".
            if ((info.ContentUUID != null) && (info.ContentUUID.length() > 0)) fileName += "_" + info.ContentUUID;
            CxLog.w("Saving NewsItem content in cache: " + fileName);
            stream = _service.openFileOutput(fileName, Context.MODE_PRIVATE);
            // Write errors are only logged, so a failed save just means the next request loads
            // from the server again.
            stream.write(DataUtils.getBytes(info.Content));
        } catch (FileNotFoundException e) {
            CxLog.w(e, "Unable to save content to file: " + fileName);
        } catch (IOException e) {
            CxLog.w(e, "Unable to save content to file: " + fileName);
        } finally {
            // Close errors are ignored; the write outcome has already been logged.
            if (stream != null) try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }
    
    /** Читает кэш данных о новости */
    private String readInfo(String fileName) {
        String content = null;
        InputStream stream = null;
        try {
            stream = _service.openFileInput(fileName);
            // Any read error leaves content null, which makes "Taxi.GetNewsItem" fall back to
            // loading from the server.
            content = DataUtils.readUTF(IOUtils.toByteArray(stream));
        } catch (FileNotFoundException e) {
            CxLog.w(e, "Unable to read content from file: " + fileName);
        } catch (IOException e) {
            CxLog.w(e, "Unable to read content from file: " + fileName);
        } finally {
            if (stream != null) try {
                stream.close();
            } catch (IOException e) {
            }
        }
        return content;
    }
    
}
