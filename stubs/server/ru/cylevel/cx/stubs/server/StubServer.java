/*
 * Serves the app's HTTP calls on a loopback port, choosing the handler by the last path segment,
 * and keeps logged-in apps as sessions keyed by the JSESSIONID cookie in a map guarded by the
 * _state lock. Dispatcher text commands, whether from standard input, command() or a loopback POST
 * to /Dispatcher, change StubState under that lock and then call notifyAll. That wakes any
 * /RequestCB long poll waiting on the lock; the poll recomputes every open view of its session and
 * returns the deltas, or returns when LongPollSeconds pass. start must run before stop, since stop
 * uses the server that start creates.
 */
package ru.cylevel.cx.stubs.server;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataItem;
import ru.cylevel.cx.crossplatform.data.binary.DataReader;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataViewDelta;
import ru.cylevel.cx.crossplatform.data.binary.DataWriter;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.GetDataRequestParams;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.data.communication.CallbackResponseData;
import ru.cylevel.cx.crossplatform.data.communication.LoginRequestData;
import ru.cylevel.cx.crossplatform.data.communication.LoginResponseData;
import ru.cylevel.cx.crossplatform.taxi.data.CallbackRequestDataExtra;
import ru.cylevel.cx.crossplatform.taxi.data.ChatMessage;
import ru.cylevel.cx.crossplatform.taxi.data.NewsPublication;
import ru.cylevel.cx.crossplatform.taxi.data.OrderStates;
import ru.cylevel.cx.stubs.server.StubState.Driver;
import ru.cylevel.cx.stubs.server.StubState.Refusal;

/**
 * Stand-in for the dispatch server (stubs/server), not the real server. It serves the HTTP calls
 * that the app makes (/Login, /Logout, /GetData, /RequestCB, /RemoteCall, /SendLog, under any
 * path such as /driver) on a loopback port, in the app's own binary format, from the state in
 * StubState. The dispatcher's part comes as one-line text commands: on standard input, through
 * command(), or POSTed to /Dispatcher from the loopback.
 *
 * Start: StubServer [port [data file [content version]]], or -Dstub.cp=N for the content version.
 */
public final class StubServer
{
	/**
	 * A logged-in app: its driver, its content version and its open views.
	 */
	static final class Session
	{
		final String ID;
		final long IDDriver;
		final int ContentVersion;
		final Map<String, StubViews.Instance> Views = new LinkedHashMap<String, StubViews.Instance>();
		long LastSeen = System.currentTimeMillis();
		long LastPoll;
		int PollGeneration;
		boolean IsClosed;

		Session(String id_, long idDriver_, int contentVersion_)
		{
			ID = id_;
			IDDriver = idDriver_;
			ContentVersion = contentVersion_;
		}
	}

	private final StubState _state;
	/** Guarded by _state. */
	private final Map<String, Session> _sessions = new HashMap<String, Session>();
	private int _nextViewID = 1;
	private HttpServer _http;

	public StubServer(Path dataFile_) throws IOException
	{
		_state = StubState.load(dataFile_);
		String cp = System.getProperty("stub.cp");
		if (cp != null)
			_state.setContentVersion(Integer.parseInt(cp));
	}

	public void setContentVersion(int value_)
	{
		synchronized (_state) {
			_state.setContentVersion(value_);
		}
	}

	/**
	 * Listens on 127.0.0.1; port 0 takes a free one. Returns the port.
	 */
	public int start(int port_) throws IOException
	{
		_http = HttpServer.create(new InetSocketAddress("127.0.0.1", port_), 50);
		_http.createContext("/", this::handle);
		_http.setExecutor(Executors.newCachedThreadPool(r_ -> {
			Thread result = new Thread(r_, "stub-http");
			result.setDaemon(true);
			return result;
		}));
		_http.start();
		return _http.getAddress().getPort();
	}

	public void stop()
	{
		synchronized (_state) {
			for (Session s : _sessions.values())
				s.IsClosed = true;
			_state.notifyAll();
		}
		_http.stop(0);
	}

	public static void main(String[] args_) throws Exception
	{
		int port = args_.length > 0 ? Integer.parseInt(args_[0]) : 8080;
		StubServer server = new StubServer(Paths.get(args_.length > 1 ? args_[1] : "stubs/server/data.txt"));
		if (args_.length > 2)
			server.setContentVersion(Integer.parseInt(args_[2]));
		port = server.start(port);
		System.out.println("Dispatch-server stand-in on http://127.0.0.1:" + port + "  (content version "
			+ server._state.getContentVersion() + "; type help)");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = in.readLine(); line != null; line = in.readLine())
			if (!line.trim().isEmpty())
				System.out.println(server.command(line));
		// no more standard input: keep serving until stopped
		Thread.currentThread().join();
	}

	/*
	 * ############################## Dispatcher #################################
	 */

	private static final String HELP = String.join("\n",
		"new <название> [| ключ=значение ...]  новый заказ в распределении (ключи: phone, address, lat, lon,",
		"                                      group, parking, cost, tariff, minutes, previous, important,",
		"                                      discount - ID дисконтной карты)",
		"hot <название> [| ключ=значение ...]  горящий заказ",
		"assign <заказ> <машина>               назначить заказ машине (машина: состояние 7)",
		"trade <заказ> <машина>                торги: машина торгуется за заказ (состояние 8)",
		"plan <заказ> <машина>                 запланировать заказ машине (заказ: Запланирована машина)",
		"chat <водитель> <текст>               сообщение водителю",
		"news <заголовок> [| content=... | category=... | group=... | important=false]  важная новость",
		"unnews <публикация>                   снять публикацию новости",
		"cp <0..4>                             версия контента для следующих входов",
		"param <поле> <значение>               параметр терминала (TerminalParams) для следующих входов",
		"setting <имя> <значение>              настройка сервера (MinApplicationVersion, SecondLogonSeconds ...)",
		"drop <водитель>                       закрыть сессии водителя (приложение входит снова)",
		"detail <заказ>                        детализация таксометра, присланная с закрытием заказа",
		"state                                 состояние");

	/**
	 * Performs one dispatcher command and returns its result text.
	 */
	public String command(String line_)
	{
		String line = line_.trim();
		String[] parts = line.split("\\s+", 2);
		String rest = parts.length > 1 ? parts[1] : "";
		synchronized (_state) {
			try {
				switch (parts[0]) {
					case "new":
					case "hot": {
						String[] nameAndOptions = rest.split("\\|");
						Map<String, String> options = new HashMap<String, String>();
						for (int i = 1; i < nameAndOptions.length; i++) {
							String[] kv = nameAndOptions[i].trim().split("=", 2);
							options.put(kv[0].trim(), kv.length > 1 ? kv[1].trim() : "true");
						}
						StubState.SOrder o = _state.newOrder(nameAndOptions[0].trim(), options,
							parts[0].equals("hot") ? OrderStates.Hot : OrderStates.Notassigned);
						return "Заказ " + o.ID + " \"" + o.Name + "\": " + OrderStates.getStateCaption(o.State);
					}
					case "assign":
					case "plan":
					case "trade": {
						String[] ids = rest.split("\\s+");
						if (ids.length < 2)
							throw new Refusal("Нужны заказ и машина");
						StubState.SOrder o = _state.order(StubState.nLong(ids[0]));
						StubState.SCar c = _state.car(StubState.nLong(ids[1]));
						if (parts[0].equals("assign")) {
							_state.assign(o, c);
							return "Заказ " + o.ID + " назначен машине " + c.ID;
						}
						if (parts[0].equals("plan")) {
							_state.plan(o, c);
							return "Заказ " + o.ID + " запланирован машине " + c.ID;
						}
						return "Машина " + c.ID + " в торгах за заказ " + o.ID + " (" + _state.startTrading(o, c) + " с)";
					}
					case "chat": {
						String[] idAndText = rest.split("\\s+", 2);
						ChatMessage m = _state.addChatMessage(StubState.nLong(idAndText[0]), idAndText.length > 1 ? idAndText[1] : null,
							false, ChatMessage.Type.Message);
						return "Сообщение " + m.ID + " водителю " + idAndText[0];
					}
					case "news": {
						String[] titleAndOptions = rest.split("\\|");
						Map<String, String> options = new HashMap<String, String>();
						for (int i = 1; i < titleAndOptions.length; i++) {
							String[] kv = titleAndOptions[i].trim().split("=", 2);
							options.put(kv[0].trim(), kv.length > 1 ? kv[1].trim() : "true");
						}
						String title = titleAndOptions[0].trim();
						if (title.isEmpty())
							throw new Refusal("Нет заголовка");
						NewsPublication p = _state.addNews(_state.newID(), title, options.get("category"), !"false".equals(options.get("important")),
							StubState.nLong(options.get("group")), options.containsKey("content") ? options.get("content") : title);
						return "Новость " + p.ID + " \"" + title + "\" опубликована";
					}
					case "unnews": {
						if (_state.Publications.remove(StubState.nLong(rest.trim())) == null)
							throw new Refusal("Публикация не найдена: " + rest.trim());
						return "Публикация " + rest.trim() + " снята";
					}
					case "cp":
						_state.setContentVersion(Integer.parseInt(rest.trim()));
						return "Версия контента для следующих входов: " + rest.trim();
					case "param": {
						String[] nameAndValue = rest.split("\\s+", 2);
						if (nameAndValue.length < 2)
							throw new Refusal("Нужны поле и значение");
						try {
							_state.setParam(nameAndValue[0], nameAndValue[1]);
						} catch (IllegalArgumentException e) {
							throw new Refusal(e.getMessage());
						}
						return "Параметр " + nameAndValue[0] + " для следующих входов: " + nameAndValue[1];
					}
					case "setting": {
						String[] nameAndValue = rest.split("\\s+", 2);
						if (nameAndValue.length < 2)
							throw new Refusal("Нужны имя и значение");
						_state.Settings.put(nameAndValue[0], nameAndValue[1]);
						return "Настройка " + nameAndValue[0] + ": " + nameAndValue[1];
					}
					case "drop": {
						long idDriver = StubState.nLong(rest.trim());
						int count = 0;
						for (Iterator<Session> it = _sessions.values().iterator(); it.hasNext();) {
							Session s = it.next();
							if (s.IDDriver == idDriver) {
								s.IsClosed = true;
								it.remove();
								count++;
							}
						}
						return "Закрыто сессий водителя " + idDriver + ": " + count;
					}
					case "detail": {
						StubState.SOrder o = _state.order(StubState.nLong(rest.trim()));
						return "Детализация заказа " + o.ID + ":\n" + (o.TaximeterInfo == null ? "нет" : o.TaximeterInfo);
					}
					case "state":
						return _state.describe() + "\nСессий: " + _sessions.size();
					case "help":
						return HELP;
					default:
						return "Неизвестная команда: " + parts[0] + "\n" + HELP;
				}
			} catch (Refusal | NumberFormatException e) {
				return "Ошибка: " + e.getMessage();
			} finally {
				_state.notifyAll();
			}
		}
	}

	/*
	 * ############################## HTTP #######################################
	 */

	private void handle(HttpExchange ex_) throws IOException
	{
		try {
			// the app's server address is host:port/driver: the call is the last segment
			String path = ex_.getRequestURI().getPath().replaceFirst("^.*(?=/[^/]*$)", "");
			Map<String, String> query = query(ex_.getRequestURI().getRawQuery());
			byte[] body = ex_.getRequestBody().readAllBytes();
			byte[] answer;
			switch (path) {
				case "/Login":
					answer = login(body, query.get("psid"));
					break;
				case "/SendLog":
					answer = sendLog(body, query);
					break;
				case "/Dispatcher":
					if (!ex_.getRemoteAddress().getAddress().isLoopbackAddress()) {
						respond(ex_, 403, new byte[0]);
						return;
					}
					StringBuilder text = new StringBuilder();
					String lines = query.containsKey("c") ? query.get("c") : new String(body, StandardCharsets.UTF_8);
					for (String line : lines.split("\n"))
						if (!line.trim().isEmpty())
							text.append(command(line)).append('\n');
					answer = text.toString().getBytes(StandardCharsets.UTF_8);
					break;
				case "/Logout":
				case "/GetData":
				case "/RequestCB":
				case "/RemoteCall": {
					Session s = session(ex_);
					if (s == null) {
						if (path.equals("/RequestCB"))
							answer = bytes(callbackError("Сессия не найдена"));
						else {
							respond(ex_, 403, new byte[0]);
							return;
						}
					}
					else if (path.equals("/Logout"))
						answer = logout(s);
					else if (path.equals("/GetData"))
						answer = getData(s, body);
					else if (path.equals("/RequestCB"))
						answer = requestCB(s, body);
					else
						answer = remoteCall(s, body);
					break;
				}
				default:
					respond(ex_, 404, new byte[0]);
					return;
			}
			respond(ex_, 200, answer);
		} catch (IOException e) {
			// the app has gone (timeout, stop) or sent something unreadable
			System.out.println(ex_.getRequestURI().getPath() + ": " + e);
		} catch (RuntimeException e) {
			e.printStackTrace();
			respond(ex_, 500, new byte[0]);
		} finally {
			ex_.close();
		}
	}

	private static void respond(HttpExchange ex_, int status_, byte[] body_) throws IOException
	{
		ex_.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex_.sendResponseHeaders(status_, body_.length == 0 ? -1 : body_.length);
		if (body_.length > 0)
			ex_.getResponseBody().write(body_);
	}

	/**
	 * Query parameters; the id=... that a retry adds is not used.
	 */
	private static Map<String, String> query(String rawQuery_)
	{
		Map<String, String> result = new HashMap<String, String>();
		if (rawQuery_ != null)
			for (String pair : rawQuery_.split("&")) {
				String[] kv = pair.split("=", 2);
				result.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		return result;
	}

	/**
	 * The session of the JSESSIONID cookie. Sessions not seen for SessionTimeoutSeconds are
	 * dropped on the way.
	 */
	private Session session(HttpExchange ex_)
	{
		String id = null;
		List<String> cookies = ex_.getRequestHeaders().get("Cookie");
		if (cookies != null)
			for (String header : cookies)
				for (String cookie : header.split(";")) {
					String[] kv = cookie.trim().split("=", 2);
					if (kv.length == 2 && kv[0].equals("JSESSIONID"))
						id = URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
				}
		synchronized (_state) {
			long now = System.currentTimeMillis();
			long timeout = _state.getIntSetting("SessionTimeoutSeconds", 120) * 1000L;
			for (Iterator<Session> it = _sessions.values().iterator(); it.hasNext();) {
				Session s = it.next();
				if (now - s.LastSeen > timeout) {
					s.IsClosed = true;
					it.remove();
				}
			}
			Session result = id == null ? null : _sessions.get(id);
			if (result != null)
				result.LastSeen = now;
			return result;
		}
	}

	interface LevelReader<T>
	{
		T read(DataReaderLevel level_) throws IOException;
	}

	static <T> T read(byte[] body_, LevelReader<T> reader_) throws IOException
	{
		DataReader reader = new DataReader();
		reader.setStream(new ByteArrayInputStream(body_));
		try {
			return reader_.read(reader.get());
		} finally {
			reader.reset();
		}
	}

	/**
	 * The bytes of one top level written by content_.
	 */
	static byte[] bytes(BinarySerializable content_) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataWriter writer = new DataWriter();
		writer.setStream(out);
		try {
			content_.write(writer.get());
			writer.reset();
		} catch (IOException | RuntimeException e) {
			writer.safeReset();
			throw e;
		}
		return out.toByteArray();
	}

	/*
	 * ############################## Calls ######################################
	 */

	private byte[] login(byte[] body_, String previousSessionID_) throws IOException
	{
		final LoginRequestData request = new LoginRequestData();
		LoginResponseData response = new LoginResponseData(new Date());
		boolean isKnownProtocol;
		try {
			isKnownProtocol = read(body_, request::read);
		} catch (IOException | RuntimeException e) {
			response.resultCode = LoginResponseData.LR_Failed;
			response.errorMessage = "Некорректный запрос: " + e.getMessage();
			return bytes(response);
		}
		synchronized (_state) {
			Driver d = null;
			for (Driver each : _state.Drivers.values())
				if (each.Login.equals(request.login))
					d = each;
			if (!isKnownProtocol || request.applicationType != LoginRequestData.APPLICATION_TAXI_X_DRIVER)
				response.resultCode = LoginResponseData.LR_UnknownProtocolVersion;
			else if (request.applicationVersion < _state.getIntSetting("MinApplicationVersion", 0))
				response.resultCode = LoginResponseData.LR_OldProtocolVersion;
			else if (d == null || !d.Password.equals(request.password))
				response.resultCode = LoginResponseData.LR_Invalid;
			else if (hasLiveSession(d.ID, previousSessionID_))
				response.resultCode = LoginResponseData.LR_SecondLogon;
			else {
				String id = null;
				for (Iterator<Session> it = _sessions.values().iterator(); it.hasNext();) {
					Session s = it.next();
					if (s.IDDriver == d.ID) {
						if (s.ID.equals(previousSessionID_))
							id = s.ID;
						s.IsClosed = true;
						it.remove();
					}
				}
				Session s = new Session(id != null ? id : UUID.randomUUID().toString().replace("-", ""), d.ID,
					_state.getContentVersion());
				_sessions.put(s.ID, s);
				try {
					response.extraData = request.requestExtraData ? StubCalls.afterLogon(_state, d.ID, s.ContentVersion, request.extraData) : null;
					response.resultCode = LoginResponseData.LR_Ok;
					response.IDUser = d.ID;
					response.sessionID = s.ID;
				} catch (Refusal e) {
					_sessions.remove(s.ID);
					response.resultCode = LoginResponseData.LR_Failed;
					response.errorMessage = e.getMessage();
				}
				_state.notifyAll();
			}
			return bytes(response);
		}
	}

	/**
	 * Another session of the driver whose long poll ran within SecondLogonSeconds (0: never).
	 * A reconnect names its own session and is let in.
	 */
	private boolean hasLiveSession(long idDriver_, String previousSessionID_)
	{
		long window = _state.getIntSetting("SecondLogonSeconds", 30) * 1000L;
		for (Session s : _sessions.values())
			if (s.IDDriver == idDriver_ && !s.ID.equals(previousSessionID_) && s.LastPoll > 0
				&& System.currentTimeMillis() - s.LastPoll < window)
				return true;
		return false;
	}

	private byte[] logout(Session s_)
	{
		synchronized (_state) {
			s_.IsClosed = true;
			_sessions.remove(s_.ID);
			_state.notifyAll();
		}
		return new byte[0];
	}

	/**
	 * Per requested view: code 1, the new instance ID (when the request had none) and a nested
	 * level with the whole data; or another code and an error text.
	 */
	private byte[] getData(final Session s_, byte[] body_) throws IOException
	{
		final List<GetDataRequestParams> requests = read(body_, l_ -> {
			List<GetDataRequestParams> result = new ArrayList<GetDataRequestParams>();
			Integer count = l_.readNInt();
			for (int i = 0; count != null && i < count; i++) {
				GetDataRequestParams p = new GetDataRequestParams();
				p.read(l_);
				result.add(p);
			}
			return result;
		});
		synchronized (_state) {
			return bytes(l_ -> {
				for (GetDataRequestParams p : requests) {
					Map<String, Object> params = new HashMap<String, Object>();
					if (p.params != null)
						for (ParamValue v : p.params)
							params.put(v.getName(), v.getValue());
					List<DataItem> items;
					try {
						items = StubViews.compute(_state, p.viewName, params, s_.ContentVersion);
					} catch (Refusal e) {
						l_.putInt(e.Code);
						l_.putString(e.getMessage());
						continue;
					}
					StubViews.Instance instance = p.instanceID == null ? null : s_.Views.get(p.instanceID);
					if (instance == null) {
						instance = new StubViews.Instance(p.instanceID != null ? p.instanceID : "View" + _nextViewID++, p.viewName, params);
						s_.Views.put(instance.ID, instance);
					}
					l_.putInt(GetDataRequestParams.RESULT_OK);
					if (p.instanceID == null)
						l_.putString(instance.ID);
					DataWriterLevel inner = l_.getWriter().get();
					StubViews.writeWhole(instance, items, inner);
					inner.release();
				}
				return true;
			});
		}
	}

	/**
	 * The long poll: held until a view of the session changes or LongPollSeconds pass, then code
	 * 10 and a DataViewDelta per changed view. A newer poll of the session ends an older one.
	 */
	private byte[] requestCB(Session s_, byte[] body_) throws IOException
	{
		CallbackRequestDataExtra request = read(body_, CallbackRequestDataExtra::readObject);
		synchronized (_state) {
			if (request.closedViews != null)
				for (String id : request.closedViews)
					s_.Views.remove(id);
			if (request.extraData != null && request.extraData.length > 0) {
				final Object[] gps = new Object[4];
				read(request.extraData, l_ -> {
					gps[0] = l_.readNLong();
					gps[1] = l_.readNDouble();
					gps[2] = l_.readNDouble();
					gps[3] = l_.readNDouble();
					return null;
				});
				_state.setLocation((Long)gps[0], (Double)gps[1], (Double)gps[2], (Double)gps[3]);
			}
			int generation = ++s_.PollGeneration;
			long deadline = System.currentTimeMillis() + _state.getIntSetting("LongPollSeconds", 30) * 1000L;
			List<DataViewDelta> changes = new ArrayList<DataViewDelta>();
			while (true) {
				s_.LastPoll = s_.LastSeen = System.currentTimeMillis();
				if (s_.IsClosed)
					return bytes(callbackError("Сессия закрыта"));
				if (s_.PollGeneration != generation)
					break;
				for (StubViews.Instance instance : s_.Views.values()) {
					DataViewDelta delta;
					try {
						delta = StubViews.diff(instance, StubViews.compute(_state, instance.View, instance.Params, s_.ContentVersion));
					} catch (Refusal e) {
						continue;
					}
					if (delta != null)
						changes.add(delta);
				}
				long left = deadline - System.currentTimeMillis();
				if (!changes.isEmpty() || left <= 0)
					break;
				try {
					_state.wait(left);
				} catch (InterruptedException e) {
					break;
				}
			}
			CallbackResponseData response = new CallbackResponseData(true);
			response.changes = changes.toArray(new DataViewDelta[changes.size()]);
			return bytes(response);
		}
	}

	private static CallbackResponseData callbackError(String message_)
	{
		CallbackResponseData result = new CallbackResponseData(false);
		result.errorMessage = message_;
		return result;
	}

	/**
	 * Per call: the method name, a level the web server would read (unused), a level with the
	 * arguments. Answer: one nested block per call.
	 */
	private byte[] remoteCall(final Session s_, byte[] body_) throws IOException
	{
		final List<byte[]> results = read(body_, l_ -> {
			List<byte[]> result = new ArrayList<byte[]>();
			Integer count = l_.readNInt();
			for (int i = 0; count != null && i < count; i++) {
				String method = l_.readString();
				DataReaderLevel web = l_.getReader().get();
				if (web != null)
					web.release();
				DataReaderLevel args = l_.getReader().get();
				try {
					result.add(StubCalls.perform(_state, s_, method, args));
				} finally {
					if (args != null)
						args.release();
				}
			}
			return result;
		});
		return bytes(l_ -> {
			for (byte[] result : results)
				l_.putWithSize(result);
			return true;
		});
	}

	/**
	 * Stores the log file the app sends, under the temporary directory.
	 */
	private byte[] sendLog(byte[] body_, Map<String, String> query_) throws IOException
	{
		String login = String.valueOf(query_.get("l")).replaceAll("[^\\w.-]", "_");
		String name = (query_.get("d") + "_" + query_.get("n")).replaceAll("[^\\w.-]", "_");
		Path dir = Paths.get(System.getProperty("java.io.tmpdir"), "cx-stub-logs", login);
		Files.createDirectories(dir);
		Files.write(dir.resolve(name), body_);
		System.out.println("Лог " + name + " от " + login + ": " + body_.length + " байт");
		return new byte[0];
	}
}
