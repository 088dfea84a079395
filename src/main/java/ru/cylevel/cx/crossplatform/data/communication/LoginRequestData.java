/*
 * Builds and parses a login request with these fields in order: version and platform numbers, a
 * timestamp, debug text and role. Then come the login and password bytes masked with XOR, extra
 * data, and a flag asking for data back. write and read use the same field order and the same two
 * mask keys, so read undoes what write did. The constructor stamps the current time and the debug
 * text, and that timestamp feeds the login mask, so it must be set before write.
 */
package ru.cylevel.cx.crossplatform.data.communication;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import ru.cylevel.cx.crossplatform.data.binary.BinaryDeserializable;
import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.exception.CxInvalidOperationException;
import ru.cylevel.cx.crossplatform.utils.DataUtils;

/**
 * Структура данных, описывающая запрос на вход в систему.
 */
public class LoginRequestData implements BinarySerializable, BinaryDeserializable
{
    /**
     * Starts at PROTOCOL_CURRENT_VERSION. read returns false when the incoming value differs.
     */
    public int protocolVersion = PROTOCOL_CURRENT_VERSION;

    /**
     * Версия приложения.
     */
    public int applicationVersion;

    /**
     * Версия платформы.
     */
    public int platformVersion;

    /**
     * Тип платформы.
     */
    public int terminalType = TT_Android;

    /**
     * Тип приложения SE
     */
    public int applicationType = APPLICATION_TAXI_X_DRIVER;

    public static final int APPLICATION_TAXI_X_DRIVER = 10;
    public static final int PROTOCOL_CURRENT_VERSION = 2;

    /**
     * Android
     */
    public static final int TT_Android = 20;
    /**
     * iPhone/iPad...
     */
    public static final int TT_IOS = 40;
    /**
     * ASP.NET/IIS
     */
    public static final int TT_Windows = 30;
    /**
     * Java Phone
     */
    public static final int TT_J2ME = 10;

    /**
     * Логин пользователя
     */
    public String login;

    /**
     * Пароль пользователя
     */
    public String password;

    /**
     * Идентификатор роли
     */
    public long role;

    /**
     * Дата/Время
     */
    public Date timestamp;

    /**
     * debug info
     */
    public String debugInfo;

    /**
     * Инкапуслированные данные от клиента на сервер
     */
    public byte[] extraData;

    /**
     * Просьба вернуть данные с сервера
     */
    public boolean requestExtraData;

    public LoginRequestData()
    {
        setDebugInfo();
    }

    public boolean write(DataWriterLevel level_) throws IOException
    {
        // A blank or whitespace-only login or password is rejected before any byte is written.
        if (login == null || login.trim().length() == 0)
            throw new CxInvalidOperationException("Login is empty");
        if (password == null || password.trim().length() == 0)
            throw new CxInvalidOperationException("Password is empty");
        level_.putInt(protocolVersion);
        level_.putInt(applicationVersion);
        level_.putInt(platformVersion);
        level_.putInt(terminalType);
        level_.putInt(applicationType);
        level_.putDateTime(timestamp);
        level_.putString(debugInfo);

        level_.putLong(role);

        // Данные шифруем

        // должны быть одинаковые результаты для сервера
        Calendar cal = Calendar.getInstance();
        // timestamp must be non-null here. The constructor sets it, so it is missing only if null
        // is assigned later.
        cal.setTime(timestamp);

        byte[] logicArray = DataUtils.getBytes(login);
        // The login key is the millisecond field of the timestamp, 0 to 999. The compound XOR
        // casts back to byte, so only the key's low eight bits take effect; for example, 300 acts
        // as 44.
        int k = cal.get(Calendar.MILLISECOND);
        for (int i = 0; i < logicArray.length; i++)
        {
            logicArray[i] ^= k;
        }

        // не должны повторяться
        k = applicationVersion << 4 ^ (platformVersion << 3) + platformVersion;
        // The password key follows Java operator precedence. Plus binds tighter than shift and
        // shift tighter than XOR, so the key is (applicationVersion << 4) XOR (9 *
        // platformVersion). For versions 1 and 2 that is 16 XOR 18 = 2, and a login of length 3
        // then gives 2 XOR 3 = 1.
        k = k ^ login.length();

        byte[] passArray = DataUtils.getBytes(password);
        for (int i = 0; i < passArray.length; i++)
        {
            passArray[i] ^= k;
        }

        // The masked login, masked password and extraData each go out with a size prefix, followed
        // by the flag.
        level_.putWithSize(logicArray);
        level_.putWithSize(passArray);
        level_.putWithSize(extraData);
        level_.putBool(requestExtraData);
        return true;
    }

    /**
     * Mirrors write. On a protocol mismatch only the version is consumed and false is returned,
     * leaving the rest of the stream unread.
     */
    public boolean read(DataReaderLevel level_) throws IOException
    {
        protocolVersion = level_.readInt();
        if (protocolVersion != PROTOCOL_CURRENT_VERSION)
            return false;

        applicationVersion = level_.readInt();
        platformVersion = level_.readInt();
        terminalType = level_.readInt();
        applicationType = level_.readInt();
        timestamp = level_.readDateTime();
        debugInfo = level_.readString();

        role = level_.readLong();

        Calendar cal = Calendar.getInstance();
        cal.setTime(timestamp);

        byte[] logicArray = level_.readByteArray();
        int k = cal.get(Calendar.MILLISECOND);
        for (int i = 0; i < logicArray.length; i++)
        {
            logicArray[i] ^= k;
        }
        // The login is rebuilt before the password key is derived, because that key uses the
        // login's length, just as in write.
        login = DataUtils.getString(logicArray);

        // не должны повторяться
        k = applicationVersion << 4 ^ (platformVersion << 3) + platformVersion;
        k = k ^ login.length();

        // для сервера
        byte[] passArray = level_.readByteArray();
        for (int i = 0; i < passArray.length; i++)
        {
            passArray[i] ^= k;
        }
        password = DataUtils.getString(passArray);

        extraData = level_.readByteArray();
        requestExtraData = level_.readBool();

        return true;
    }

    /**
     * Sets timestamp to the current time on every call. On micro edition the debug text lists
     * platform properties and memory figures; elsewhere it is an empty string.
     */
    public final void setDebugInfo()
    {
        timestamp = new Date();

        StringBuffer debf = new StringBuffer();
        if (DataUtils.isMicroEdition())
        {
            appendProperty(debf, "microedition.configuration");
            appendProperty(debf, "microedition.profiles");
            appendProperty(debf, "microedition.platform");
            appendProperty(debf, "microedition.locale");
            appendProperty(debf, "microedition.encoding");

            debf.append("totalMemory:").append(Runtime.getRuntime().totalMemory()).append('\n');
            debf.append("freeMemory:").append(Runtime.getRuntime().freeMemory()).append('\n');
        }

        debugInfo = debf.toString();
    }

    /**
     * Appends one name:value line, writing null when the property is absent.
     */
    private void appendProperty(StringBuffer buffer_, String propertyName_)
    {
        String str = System.getProperty(propertyName_);
        buffer_.append(propertyName_).append(':').append((str == null ) ? "null" : str).append('\n');
    }


}
