package ru.cylevel.cx.exception;

/**
 * MessageFormat formats the int arguments with locale grouping. For example, 12345 becomes
 * "12,345" in an English locale.
 */
public class CxIndexOutOfBoundsException extends CxException {

    /**
     * Index {0} is out of bounds ({1}..{2})
     */
    static private final String MESSAGE_FULL = "Index {0} is out of bounds ({1}..{2})";
    /**
     * Index {0} is out of bounds
     */
    static private final String MESSAGE_SHORT = "Index {0} is out of bounds";

    public CxIndexOutOfBoundsException(Throwable error_, int columnIndex_) {
	super(error_, MESSAGE_SHORT, columnIndex_);
    }

    public CxIndexOutOfBoundsException(Throwable error_, int columnIndex_, int lBound_, int uBound_) {
	super(error_, MESSAGE_FULL, columnIndex_, lBound_, uBound_);
    }

    public CxIndexOutOfBoundsException(int columnIndex_) {
	super(MESSAGE_SHORT, columnIndex_);
    }

    public CxIndexOutOfBoundsException(int columnIndex_, int lBound_, int uBound_) {
	super(MESSAGE_FULL, columnIndex_, lBound_, uBound_);
    }

    /**
     * The lower bound defaults to 0. For example, (5, 3) gives "Index 5 is out of bounds (0..3)".
     */
    public CxIndexOutOfBoundsException(int columnIndex_, int uBound_) {
	this(columnIndex_, 0, uBound_);
    }

    public CxIndexOutOfBoundsException(Throwable error_, int columnIndex_, int uBound_) {
	this(error_, columnIndex_, 0, uBound_);
    }

}
