/*
 * Carries the server's answer to a login: the result code and message from RequestResult. Only on
 * success do the user id, session id, server time, a nested settings block and extra data follow.
 * Success means code LR_Ok (10) rather than the base OK, and read and write use the base's
 * isSuccess() return to decide whether this payload follows.
 */
package ru.cylevel.cx.crossplatform.data.communication;

import java.io.IOException;
import java.util.Date;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;

/**
 * Структура данных, описывающая ответ сервера на запрос на вход в систему.
 */
public class LoginResponseData extends RequestResult
{

    /**
     * Вход выполнен успешно
     */
    public static final int LR_Ok = 10;
    /**
     * Неверный логин, либо пароль
     */
    public static final int LR_Invalid = 20;
    /**
     * Вход в систему занят другим пользователем
     */
    public static final int LR_SecondLogon = 30;
    /**
     * Вход в систему запрещен из-за устаревшей версии протокола
     */
    public static final int LR_OldProtocolVersion = 40;
    /**
     * Вход в систему запрещен из-за неизвестной версии протокола
     */
    public static final int LR_UnknownProtocolVersion = 50;

    /**
     * Незвестная ошибка при входе в систему
     */
    public static final int LR_Failed = 100;

    /**********************
     * Параметры удачного ответа
     *************************************************/

    /**
     * Идентификатор пользователя на сервере
     */
    public Long IDUser;

    /**
     * Текущее время на сервере
     */
    public Date serverTime;

    /**
     * SessionID
     */
    public String sessionID;

    /**
     * Filled on read only when a nested settings level is present.
     */
    public SettingsDataBase settings;

    /**
     * Инкапуслированные данные от сервера на клиент
     */
    public byte[] extraData;


    public LoginResponseData()
    {
    }

    /**
     * resultCode stays at the base default 0, which this class does not count as success.
     */
    public LoginResponseData(Date serverTime_)
    {
        serverTime = serverTime_;
    }

    public boolean isSuccess()
    {
        return resultCode == LR_Ok;
    }

    public boolean write(DataWriterLevel level_) throws IOException
    {
        if (super.write(level_))
        {
            level_.putNLong(IDUser);
            level_.putString(sessionID);
            level_.putDateTime(serverTime);

            // A nested level is always taken and released, even when settings is null, so the
            // stream keeps the same layout either way.
            DataWriterLevel settingsLevel = level_.getWriter().get();
            if (settings != null)
                settings.write(settingsLevel);
            settingsLevel.release();

            level_.putWithSize(extraData);
            return true;
        }
        return false;
    }

    public boolean read(DataReaderLevel level_) throws IOException
    {
        if (super.read(level_))
        {
            IDUser = level_.readNLong();
            sessionID = level_.readString();
            serverTime = level_.readDateTime();

            // A null nested level leaves settings as it was. Otherwise a new SettingsDataBase
            // reads the level and the level is released.
            DataReaderLevel settingsLevel = level_.getReader().get();
            if (settingsLevel != null)
            {
                settings = new SettingsDataBase();
                settings.read(settingsLevel);
                settingsLevel.release();
            }

            extraData = level_.readByteArray();
            return true;
        }
        return false;
    }
}
