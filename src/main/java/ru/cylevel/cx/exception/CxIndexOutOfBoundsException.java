/*
 * Index exception built from a short or a bounded message pattern, with or without a cause. The
 * two-argument forms fill in 0 as the lower bound.
 */
package ru.cylevel.cx.exception;

public class CxIndexOutOfBoundsException extends CxException {

    /**
     * Index {0} is out of bounds ({1}..{2})
     */
    static private final String MESSAGE_FULL = "Index {0} is out of bounds ({1}..{2})";
    /**
     * Index {0} is out of bounds
     */
    static private final String MESSAGE_SHORT = "Index {0} is out of bounds";

    public CxIndexOutOfBoundsException(Throwable error_, int index_) {
	super(error_, MESSAGE_SHORT, index_);
    }

    public CxIndexOutOfBoundsException(Throwable error_, int index_, int lBound_, int uBound_) {
	super(error_, MESSAGE_FULL, index_, lBound_, uBound_);
    }

    public CxIndexOutOfBoundsException(int index_) {
	super(MESSAGE_SHORT, index_);
    }

    public CxIndexOutOfBoundsException(int index_, int lBound_, int uBound_) {
	super(MESSAGE_FULL, index_, lBound_, uBound_);
    }

    /**
     * Index 7 with upper bound 5 reads "Index 7 is out of bounds (0..5)".
     */
    public CxIndexOutOfBoundsException(int index_, int uBound_) {
	this(index_, 0, uBound_);
    }

    public CxIndexOutOfBoundsException(Throwable error_, int index_, int uBound_) {
	this(error_, index_, 0, uBound_);
    }

}
