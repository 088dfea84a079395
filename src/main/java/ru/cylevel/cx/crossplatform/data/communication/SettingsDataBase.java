/*
 * Empty settings block nested in the login response. write and read touch no data and always
 * return false, so this base class carries no settings.
 */
package ru.cylevel.cx.crossplatform.data.communication;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.BinaryDeserializable;
import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;

public class SettingsDataBase implements BinarySerializable, BinaryDeserializable
{
    public SettingsDataBase()
    {
    }


    public boolean write(DataWriterLevel level_) throws IOException
    {
        return false;
    }

    public boolean read(DataReaderLevel level_) throws IOException
    {
        return false;
    }
}
