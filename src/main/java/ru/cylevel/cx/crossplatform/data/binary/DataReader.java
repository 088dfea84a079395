/*
 * Reads nested levels from one InputStream by handing out DataReaderLevel objects as a stack: get
 * opens the next level, and releaseLevel closes the top one. Level objects are kept and reused, so
 * each depth keeps the same object across reads. When a level is already open, get reads the new
 * level's byte size from it and sets that as the length limit. A size of null or 0 returns null
 * without opening a level. reset releases every open level and drops the stream.
 */
package ru.cylevel.cx.crossplatform.data.binary;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import ru.cylevel.cx.crossplatform.exception.CxException;
import ru.cylevel.cx.crossplatform.exception.CxInvalidOperationException;
import ru.cylevel.cx.crossplatform.utils.InternalLog;

/**
 * Класс, обеспечивающий чтение набора полей из бинарного потока.
 */
public class DataReader {

    private InputStream _stream;
    /**
     * Every level object created so far, indexed by depth.
     */
    private Vector _levels = new Vector();
    /**
     * The number of levels currently open, which is also the index the next get uses.
     */
    private int _nextLevel = 0;
    /**
     * Index of the deepest level object created so far; -1 before the first get.
     */
    private int _maxLevel = -1;

    /**
     * reset closes the stream only when this is true, and setStream clears it, so a stream given
     * through setStream is not closed by reset.
     */
    private boolean _hasBufferedStream = false;

    public DataReaderLevel get() {
        if (_stream == null) {
            throw new CxInvalidOperationException("Unable to get ParamsLevelReader, InputStream is not defined");
        }
        // Example: the first get at depth 0 reads no size. A second get while it is open reads the
        // inner size from level 0.
        boolean isInnerLevel = _nextLevel > 0;
        Integer levelDataLength = null;
        if (isInnerLevel) {
            try {
                levelDataLength = getActiveLevel().readInnerLevelSize();
                // Null and 0 both mean there is no inner level to read. Nothing is pushed, so the
                // caller must not release one.
                if (levelDataLength == null || levelDataLength.intValue() == 0) {
                    return null;
                }
            } catch (IOException ex) {
                throw new CxException(ex, "Error while reading inner DataReaderLevel length");
            }
        }
        DataReaderLevel result;
        // Example: at the start _maxLevel is -1 and _nextLevel is 0, so a level is created and
        // they become 0 and 1. After it is released, the next get reuses element 0.
        if (_nextLevel > _maxLevel) {
            result = new DataReaderLevel(this);
            _levels.addElement(result);
            _maxLevel++;
            _nextLevel++;
        } else {
            result = (DataReaderLevel) (_levels.elementAt(_nextLevel++));
        }
        // Only inner levels get a limit here; an outermost level relies on the reset it got when
        // released.
        if (isInnerLevel) {
            result.setLengthLimit(levelDataLength.intValue());
        }
        return result;
    }

    /**
     * Освобождает текущий уровень чтения и сбрасывает его состояние.
     * @param item_ освобождаемый уровень
     */
    protected void releaseLevel(DataReaderLevel item_) {
        // The depth is lowered before the reset, so a level is counted as closed even if its reset
        // throws.
        _nextLevel--;
        try {
            item_.reset();
        } catch (IOException ex) {
            throw new CxException(ex, "IO error while DataReaderLevel reset");
        } catch (Exception ex) {
            throw new CxException(ex, "Error while DataReaderLevel reset");
        }
    }

    public void reset() {
        if (_nextLevel > 0) {
            // Each pass releases the topmost open level. Failures are logged so the remaining
            // levels are still tried.
            while (_nextLevel > 0) {
                try {
                    getActiveLevel().release();
                } catch (Throwable e) {
                    InternalLog.log(e, "DataReader.reset: Error while level release");
                }
            }
        }
        if (_hasBufferedStream) {
            try {
                _stream.close();
            } catch (IOException ex) {
                InternalLog.debug(ex, "Error while closing DataReader's BufferedInputStream");
            }
            _hasBufferedStream = false;
        }
        // After this, get throws until a new stream is set.
        _stream = null;
    }

    private DataReaderLevel getActiveLevel() {
        // With no open level the index is -1 and the Vector throws.
        return (DataReaderLevel) (_levels.elementAt(_nextLevel - 1));
    }

    public void setStream(InputStream stream_) {
        _hasBufferedStream = false;
        _stream = stream_;
    }

    protected InputStream getStream() {
        return _stream;
    }
}
