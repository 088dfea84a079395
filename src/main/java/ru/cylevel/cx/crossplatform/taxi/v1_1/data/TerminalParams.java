/*
 * Extends the earlier terminal parameters with one flag, CanGoOffline, written after every field
 * the parent writes and read back from the same position, so reader and writer must both use this
 * layout.
 */
package ru.cylevel.cx.crossplatform.taxi.v1_1.data;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;

public class TerminalParams extends ru.cylevel.cx.crossplatform.taxi.v1_0.data.TerminalParams {

    public boolean CanGoOffline;
    
    @Override
    public boolean write(DataWriterLevel level_) throws IOException {
        super.write(level_);
        
        // Written last; write returns true whatever the parent's write returned.
        level_.putBool(CanGoOffline);
        
        return true;
    }

    @Override
    public boolean read(DataReaderLevel level_) throws IOException {
        super.read(level_);
        
        CanGoOffline = level_.readBool();
        
        return true;
    }

    @Override
    protected String getPropertiesText() {
        return super.getPropertiesText() + ", CanGoOffline=" + CanGoOffline;
    }
}
