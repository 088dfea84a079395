/*
 * Logs in to the server in the background and reports the outcome through a logon callback.
 * doInBackground builds a LoginRequestData from positional execute arguments and takes one of two
 * paths. A first login asks for extra data and falls back to the second address if the first
 * request fails. A reconnect posts only to the first address, optionally with the previous session
 * ID, and fetches extra data through a supplied callback. onPostExecute, which onCancelled also
 * calls, sets up the owning service from a successful response or maps the result code to a
 * callback method, and a session opened after cancellation is disconnected instead.
 */
package ru.cylevel.cx.android.common.service;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.RemoteException;

import java.io.IOException;

import ru.cylevel.cx.android.common.http.CxBinaryHttpRequest;
import ru.cylevel.cx.android.common.http.CxRequestResult;
import ru.cylevel.cx.android.common.http.RequestHelper;
import ru.cylevel.cx.android.common.utils.CxAsyncTask;
import ru.cylevel.cx.android.common.utils.CxLog;
import ru.cylevel.cx.android.gpsservice.GpsService;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.communication.LoginRequestData;
import ru.cylevel.cx.crossplatform.data.communication.LoginResponseData;
import ru.cylevel.cx.exception.CxInvalidOperationException;
import ru.cylevel.cx.utils.Func4;

public class LoginTask extends CxAsyncTask<Object, String, CxRequestResult<LoginResponseData>> {

    
    /**
     * Positions of the execute arguments: two server addresses, login, password, extra data bytes,
     * and an optional previous session ID that is read only if the array has six or more entries.
     */
    private static final int PARAM_INDEX_ADDRESS1 = 0;
	private static final int PARAM_INDEX_ADDRESS2 = 1; 
	private static final int PARAM_INDEX_LOGIN = 2;
    private static final int PARAM_INDEX_PASSWORD = 3; 
    private static final int PARAM_INDEX_EXTRA_DATA = 4; 
    private static final int PARAM_INDEX_PREVIOUS_SESSION = 5; 
    /**
     * With a count of 1 the reconnect loop makes a single attempt, so the 1000 ms pause between
     * attempts is never reached.
     */
    private static final int RECONNECT_ATTEMPTS_COUNT = 1;
    private static final int RECONNECT_ATTEMPT_PAUSE_MSEC = 1000;
    
    private final CxServiceLogonCallback _callback;
    private final CxMainService _owner;
    private final boolean _isReconnect;
    private final boolean _hasGPS; 
   
    private String _address1;
    private String _address2; 
    private Request _currentRequest;
    private LoginRequestData requestData;
    private int _attemptsCount = 0;
    /**
     * Result from the first address. onPostExecute compares it with the final result to tell
     * whether the second address was also tried. In the reconnect loop, a non-null value means the
     * next attempt must pause first.
     */
    private CxRequestResult<LoginResponseData> _firstServerResult;
    /**
     * Called after a successful reconnect with the RemoteCall URL, session ID, user ID and GPS
     * flag, to fetch the extra data that the reconnect request does not ask for.
     */
    private Func4<String, String, Long, Boolean, byte[]> _reconnectExtraDataRequestCB; 
    

    public LoginTask(CxMainService owner_, CxServiceLogonCallback callback_, boolean isReconnect_, Func4<String, String, Long, Boolean, byte[]> reconnectExtraDataRequestCB_) {
        super();
        _callback = callback_;
        _owner = owner_;
        _isReconnect = isReconnect_; 
        // GPS availability is checked only for reconnects, because only the reconnect path passes
        // it to the extra data callback.
        _hasGPS = _isReconnect ? GpsService.check(owner_) : false; 
        _reconnectExtraDataRequestCB = reconnectExtraDataRequestCB_; 
    }

    @Override
    protected CxRequestResult<LoginResponseData> doInBackground(Object... parameters_) {
    	
		String reconnectParameter = null; 
		
    	requestData = new LoginRequestData();
        requestData.login = (String) parameters_[PARAM_INDEX_LOGIN];
        requestData.password = (String) parameters_[PARAM_INDEX_PASSWORD];
        requestData.terminalType = LoginRequestData.TT_Android;
        setVersionInfo();
        
        requestData.extraData = (byte[]) parameters_[PARAM_INDEX_EXTRA_DATA]; 
        
        // Extra data may be absent only on a reconnect that has a callback to fetch it later.
        // Every other case fails before any request is sent.
        if (requestData.extraData == null && (!_isReconnect || _reconnectExtraDataRequestCB == null))
        {
        	throw new CxInvalidOperationException( "OfflineData is not specified"); 
        }
        
        
        	
        _address1 = (String) parameters_[PARAM_INDEX_ADDRESS1];
        _address2 = (String) parameters_[PARAM_INDEX_ADDRESS2]; 
        // The previous session ID is optional, so shorter argument arrays are accepted and leave
        // it null, which keeps the psid query parameter off the URL.
        if (parameters_.length > PARAM_INDEX_PREVIOUS_SESSION)
        	reconnectParameter = (String)parameters_[PARAM_INDEX_PREVIOUS_SESSION]; 

        if (_isReconnect){
        	
        	requestData.requestExtraData = false; // we requesting reconnect so dont need extra data 
        	
        	_attemptsCount = 0; 
        	while(_attemptsCount < RECONNECT_ATTEMPTS_COUNT){ 
        		// Cancellation is checked before each attempt. Because the task is cancelled, the
        		// null returned here reaches onCancelled and then the cancelled branch of
        		// onPostExecute.
        		if (isCancelled()){
        	        CxLog.w("Reconnecting has canceled"); 
        			return null; 
        		}
        		if (_firstServerResult != null) // if it isnt first attempt, so waiting
        			try {
						Thread.sleep(RECONNECT_ATTEMPT_PAUSE_MSEC);
					} catch (InterruptedException e) {
			            CxLog.w(e, "Error wile reconnecting attempt sleeping"); 
					}
        		
            	_currentRequest = new Request(_address1, requestData, reconnectParameter);
                _firstServerResult = RequestHelper.processPost(_owner, _currentRequest);
                LoginResponseData logonResponse = _firstServerResult.getContent(); 
                // A reconnect counts as successful only when the HTTP result is OK, the content
                // was parsed, and the server reports success. If the extra data callback fails,
                // the failure is logged and the login result is still returned.
                if (_firstServerResult.isOk() && logonResponse != null && logonResponse.isSuccess())
                { 
                    if(_reconnectExtraDataRequestCB != null){
                        LoginResponseData response = logonResponse;
                        try {
                            response.extraData = _reconnectExtraDataRequestCB.perform(_address1 + "/RemoteCall", response.sessionID, response.IDUser, _hasGPS);
    					} catch (Throwable e) {
    			            CxLog.w(e, "Error while GetAfterLogonInfo");
    					}
                    }        		
                	return _firstServerResult;
                }
        		_attemptsCount++; 
            }
        	// After every attempt fails, the last server result is returned so that onPostExecute
        	// reports its error.
        	return _firstServerResult;
        }
        else {
        	
        	requestData.requestExtraData = true; // requesting extra data  
        	
            _currentRequest = new Request(_address1, requestData);
            CxRequestResult<LoginResponseData> result;
            _firstServerResult = RequestHelper.processPost(_owner, _currentRequest);
            // The second address is tried only when the first request failed and a second address
            // was given. A null second address leaves the first result as the final one.
            if (!_firstServerResult.isOk() && _address2 != null) {
                _currentRequest = new Request(_address2, requestData);
                result = RequestHelper.processPost(_owner, _currentRequest);
            } else {
                result = _firstServerResult;
            }
            return result;
        }

    }

    private void setVersionInfo() {
    
    	requestData.terminalType = LoginRequestData.TT_Android; 
    	
    	// If the package lookup fails, the exception is swallowed and both version fields keep
    	// their defaults, since platformVersion is set only after the lookup succeeds.
    	PackageManager manager = _owner.getPackageManager();
        try {
			PackageInfo info = manager.getPackageInfo( _owner.getPackageName(), 0);
	        requestData.applicationVersion = info.versionCode;
	        requestData.platformVersion = Build.VERSION.SDK_INT;
        } catch (PackageManager.NameNotFoundException e) {
        }
        
    }

    public CxMainService getOwner() {
        return _owner;
    }

    // AsyncTask calls onCancelled instead of onPostExecute once the task was cancelled
    @Override
    protected void onCancelled(CxRequestResult<LoginResponseData> result) {
        onPostExecute(result);
    }

    @Override
    protected void onPostExecute(CxRequestResult<LoginResponseData> result) {
        super.onPostExecute(result);
        
        if (isCancelled()){
            CxLog.w("Connecting has canceled"); 
        	
			// result is null when cancellation happened inside the reconnect loop, so it is
			// checked before use.
			LoginResponseData content = result == null ? null : result.getContent(); 
        	// A login that succeeded on the server after cancellation still opened a session. Its
        	// ID and the address that granted it go to the disconnect task, and the callback is
        	// not told anything.
        	if (content != null && result.isOk() && content.isSuccess() && content.sessionID != null) {
        		CxServerConnection.startDisconnectTask(_owner, _currentRequest.getServerAddress(), content.sessionID);
        	} 
        	return; 
        }

        
        if (result.getResult() == CxRequestResult.RR_OK) {
            LoginResponseData resultContent = result.getContent();
            try {
                switch (resultContent.resultCode) {
                    case LoginResponseData.LR_Ok:
                        try {
							String sessionID = resultContent.sessionID;
							// The request keeps the exact address reference it was built with, so
							// the identity comparison below selects the other configured address
							// as the alternate for the service content.
							String address = _currentRequest.getServerAddress();
							ApplicationServiceContent serviceContent = ServiceContentFactory.create(requestData.applicationType, requestData.role, requestData.login, requestData.password, address, address == _address1 ? _address2 : _address1,
							        sessionID, resultContent.extraData, _owner);
                            // processOK runs only when setup finishes. Each catch below reports
                            // its own error and breaks out of the switch before reaching it.
                            getOwner().setup(sessionID, address, resultContent.serverTime, requestData.login, requestData.password, requestData.role, serviceContent);
                        } catch (CxInvalidPostLogonRequestResult e) {
                            CxLog.w(e, "Error while processing logon result"); 
                            String uiMessage = e.getUIMessage();
                            if (_callback != null)
                            	_callback.processError("Ошибка при подключении к серверу:\n" + ((uiMessage != null && uiMessage.length() > 0) ? uiMessage : "Некорректный результат пост-авторизационного запроса"));
                            break;
						} catch (CxServiceContentInitializeException iex) {
                            CxLog.w(iex, "Unable to initialize ServiceContent");
                            if (_callback != null)
                            	_callback.processError( iex.getInnerMessage() == null ? "Ошибка при инициализации приложения" : "Ошибка при инициализации приложения:\n" + iex.getInnerMessage());
                            break;
						} catch (CxServiceContentUpdateRequiredException uex) {
                            CxLog.w(uex, "Unable to initialize ServiceContent (update required)");
                            if (_callback != null)
                            	_callback.processUpdateRequired();
                            break;
                        }
						catch (Exception ex) {
                            CxLog.w(ex, "Error while processing logon result"); 
                            if (_callback != null)
                            	_callback.processError("Ошибка при обработке результата подключения");
                            break;
                        }
                        if (_callback != null)
                        	_callback.processOK();
                        break;
                    case LoginResponseData.LR_Invalid:
                        if (_callback != null)
                        	_callback.processInvalidPassword();
                        break;
                    case LoginResponseData.LR_SecondLogon:
                        if (_callback != null)
                        	_callback.processSecondLogon("Под данной учетной записью уже произведен вход в систему, повторите попытку через 30 секунд");
                        break;
                    case LoginResponseData.LR_OldProtocolVersion:
                        if (_callback != null)
                        	_callback.processUpdateRequired();
                        break;
                    case LoginResponseData.LR_UnknownProtocolVersion:
                        if (_callback != null)
                        	_callback.processError( "Версия сервера не совместима с версией данного приложения");
                    	break;
                    case LoginResponseData.LR_Failed:
                        if (_callback != null)
                        	_callback.processError( "Ошибка при подключении к серверу:\n" + resultContent.errorMessage);
                    	break; 
                    default:
                        CxLog.w("Unsupported login result code: " + resultContent.resultCode);
                        if (_callback != null)
                        	_callback.processError("Ошибка при подключении к серверу. Некорректный результат подключения: " + resultContent.resultCode);
                        break;
                }
            } catch (RemoteException e) {
                CxLog.d(10, e, "Error while callback to UI");
            }
        } else {
            try {
                if (_callback != null) {
                    // Differing results mean the second address was also tried, and that selects
                    // between the two failure messages.
                    if (_firstServerResult != result)
                        _callback.processError("Не удалось подключиться ни к одному серверу");
                    else
                        _callback.processError("Не удалось подключиться к серверу");
                }
            } catch (RemoteException e) {
                CxLog.d(10, e, "Error while callback to UI");
            }
        }

    }

    

    private class Request extends CxBinaryHttpRequest<LoginResponseData> {

        private String _serverAddress;
        private LoginRequestData _parameters;
        private String _previousSessionID; 

        public Request(String serverAddress_, LoginRequestData parameters_) {
            this(serverAddress_, parameters_, null); 
        }
        public Request(String serverAddress_, LoginRequestData parameters_, String previousSessionID_) {
            // No connection object is passed to the base request; the server address and login
            // data are held here instead.
            super(null);
            _serverAddress = serverAddress_;
            _parameters = parameters_;
            _previousSessionID = previousSessionID_; 
        }

        @Override
        public int getRequestTimeout() {
            return 60 * 1000;
        }

        public String getServerAddress() {
            return _serverAddress;
        }

        @Override
        public String getUrl() {
        	// For example, address "server" with previous session "abc" gives
        	// "server/Login?psid=abc".
        	String url = _serverAddress + "/Login"; 
        	if (_previousSessionID != null){
        		url += "?psid="+_previousSessionID; 
        	}
            return url;
        }

        @Override
        protected void writeParamsData(DataWriterLevel level_) throws IOException {
            _parameters.write(level_);
        }

        /**
         * Error status codes and both timeouts yield null, so the request result carries no
         * LoginResponseData.
         */
        @Override
        public LoginResponseData handleErrorResponse(int responseCode_) {
            CxLog.w("Error while connecting to the server. Response code: "+responseCode_);
            return null;
        }

        @Override
        public LoginResponseData handleConnectionTimeout(Throwable e_) {
            return null;
        }

        @Override
        public LoginResponseData handleReadTimeout(Throwable e_) {
            return null;
        }

        @Override
        protected LoginResponseData handleResponseSuccess(DataReaderLevel level_) throws IOException {
            LoginResponseData result = new LoginResponseData();
            result.read(level_);
            return result;
        }

    }

}
